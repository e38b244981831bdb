/*
 * Generic JDBC create, read and update over DynaBean rows, where the table code is the table name
 * and its primary key is the table code plus "_ID". Reads append whereSql after "where 1=1" and
 * bind params to its ? marks. Each row comes back as a DynaBean with $TABLE_CODE$ and $PK_CODE$
 * set. Writes send every key not starting with "$". The buildModel*Info methods stamp audit
 * columns from the current thread's user, so they must run before insert or update to be written.
 * buildCode draws numbers from per-key counters in JE_CORE_CODE.
 */
package com.je.core.service;

import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * DynaBean 的增删改查服务模板。whereSql 以 " AND" 开头，可以 order by 结尾，params 为其中的 ? 参数。
 */
@Service
public class PCDynaServiceTemplate {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public DynaBean selectOne(String tableCode, String whereSql, Object... params) {
		// " limit 1" goes last, so an order by inside whereSql still decides which row is first.
		// The method returns null when no row matches.
		List<DynaBean> beans = selectList(tableCode, whereSql + " limit 1", params);
		return beans.isEmpty() ? null : beans.get(0);
	}

	public DynaBean selectOneByPk(String tableCode, String pkValue) {
		// For example, table JE_SAAS_CP is looked up by the column JE_SAAS_CP_ID.
		return selectOne(tableCode, " AND " + tableCode + "_ID = ?", pkValue);
	}

	public List<DynaBean> selectList(String tableCode, String whereSql, Object... params) {
		List<DynaBean> beans = new ArrayList<DynaBean>();
		// "1=1" lets whereSql be empty or begin with " AND". Only params are bound; the table code
		// and whereSql go into the SQL text as they are.
		for (Map<String, Object> row : jdbcTemplate.queryForList("select * from " + tableCode + " where 1=1" + whereSql, params)) {
			// The codes are put first, then the row's column values are copied over them under the
			// labels JDBC returns.
			DynaBean bean = new DynaBean(tableCode, true);
			bean.setBeanValues(row);
			beans.add(bean);
		}
		return beans;
	}

	public long selectCount(String tableCode, String whereSql, Object... params) {
		return jdbcTemplate.queryForObject("select count(*) from " + tableCode + " where 1=1" + whereSql, Long.class, params);
	}

	/**
	 * 写入所有非 $…$ 的键，无主键时生成主键
	 */
	public DynaBean insert(DynaBean bean) {
		// getPkValue is null when the key column is missing or null; the generated key is 32 hex
		// characters.
		if (bean.getPkValue() == null) {
			bean.set(bean.getPkCode(), JEUUID.uuid());
		}
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : bean.getValues().entrySet()) {
			// Keys starting with "$", such as $TABLE_CODE$ and $PK_CODE$, are bean metadata and
			// not columns.
			if (!entry.getKey().startsWith("$")) {
				columns.add(entry.getKey());
				values.add(entry.getValue());
			}
		}
		// Keys A and B give "insert into T (A,B) values (?,?)". Column order follows the bean's
		// insertion order, and the primary key column is always among the columns.
		jdbcTemplate.update("insert into " + bean.getTableCode() + " (" + String.join(",", columns) + ") values ("
				+ String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
		return bean;
	}

	/**
	 * 按 $PK_CODE$ 更新所有非 $…$ 的键
	 */
	public DynaBean update(DynaBean bean) {
		String pkCode = bean.getPkCode();
		List<String> sets = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : bean.getValues().entrySet()) {
			// The primary key is left out of the set list and bound only in the where clause.
			if (!entry.getKey().startsWith("$") && !entry.getKey().equals(pkCode)) {
				sets.add(entry.getKey() + " = ?");
				values.add(entry.getValue());
			}
		}
		// The key value goes last so it meets the final ? in "where pk = ?".
		values.add(bean.getPkValue());
		// For example, keys T_ID, A and B give "update T set A = ?,B = ? where T_ID = ?" with
		// values (A, B, key).
		jdbcTemplate.update("update " + bean.getTableCode() + " set " + String.join(",", sets) + " where " + pkCode + " = ?", values.toArray());
		return bean;
	}

	public void buildModelCreateInfo(DynaBean bean) {
		// The user is null when none was set on this thread; the audit columns are then still
		// written, with null user fields.
		EndUser user = SecurityUserHolder.getCurrentUser();
		// The time is stored as text in the form yyyy-MM-dd HH:mm:ss.
		bean.set("SY_CREATETIME", DateUtils.formatDateTime(new Date()));
		bean.set("SY_CREATEUSERID", user == null ? null : user.getUserId());
		bean.set("SY_CREATEUSERNAME", user == null ? null : user.getUsername());
	}

	public void buildModelModifyInfo(DynaBean bean) {
		EndUser user = SecurityUserHolder.getCurrentUser();
		bean.set("SY_MODIFYTIME", DateUtils.formatDateTime(new Date()));
		bean.set("SY_MODIFYUSERID", user == null ? null : user.getUserId());
		bean.set("SY_MODIFYUSERNAME", user == null ? null : user.getUsername());
	}

	/**
	 * 生成字段编号：日期加上该表该字段的流水号，每次调用都取新号
	 */
	public String buildCode(String fieldCode, String tableCode, DynaBean bean) {
		// One counter per table and field, for example "JE_PAY_ORDER.ORDER_NO".
		String codeKey = tableCode + "." + fieldCode;
		// Both statements run on one connection inside the callback. LAST_INSERT_ID is per
		// connection, so the select reads the value this insert just set.
		long serial = jdbcTemplate.execute((ConnectionCallback<Long>) connection -> {
			// The first call for a key inserts serial 1; later calls hit the duplicate key and add
			// one. The LAST_INSERT_ID(expr) form records the new value in both cases, which
			// requires CODE_KEY to be a unique key.
			try (PreparedStatement next = connection.prepareStatement("insert into JE_CORE_CODE (CODE_KEY, CODE_SERIAL) values (?, LAST_INSERT_ID(1))"
					+ " on duplicate key update CODE_SERIAL = LAST_INSERT_ID(CODE_SERIAL + 1)");
				 PreparedStatement read = connection.prepareStatement("select LAST_INSERT_ID()")) {
				next.setString(1, codeKey);
				next.executeUpdate();
				try (ResultSet resultSet = read.executeQuery()) {
					resultSet.next();
					return resultSet.getLong(1);
				}
			}
		});
		// The serial is padded to six digits after the yyyyMMdd date, so serial 42 gives the date
		// followed by "000042". The counter is keyed only by table and field, so it does not
		// restart each day.
		return DateUtils.formatDate(new Date(), "yyyyMMdd") + String.format("%06d", serial);
	}
}
