package com.je.core.service;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 直接执行 SQL 的服务模板
 */
@Service
public class PCServiceTemplate {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * 执行增删改 SQL
	 * @return 匹配的行数
	 */
	public long executeSql(String sql) {
		return jdbcTemplate.update(sql);
	}

	/**
	 * 执行增删改 SQL，params 为其中的 ? 参数
	 * @return 匹配的行数
	 */
	public long executeSql(String sql, Object... params) {
		return jdbcTemplate.update(sql, params);
	}

	/**
	 * 执行查询 SQL，每行以列标签为键
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public List<Map> queryMapBySql(String sql) {
		return (List) jdbcTemplate.queryForList(sql);
	}
}
