/*
 * Holds one table row as a key-to-value map. The reserved keys $TABLE_CODE$ and $PK_CODE$ carry
 * the table code and key column, and PCDynaServiceTemplate leaves them out of SQL. The typed
 * getters convert stored values, treating null and "" as the default.
 */
package com.je.core.util.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 动态实体：一行表数据。表 T 的主键列为 T_ID，$TABLE_CODE$ 与 $PK_CODE$ 为表编码与主键编码。
 */
public class DynaBean {
	public static final String TABLE_CODE = "$TABLE_CODE$";
	public static final String PK_CODE = "$PK_CODE$";

	/**
	 * Insertion order is kept, and it sets the column order in an insert.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	/**
	 * @param tableCode 表编码
	 * @param initCodes 为 true 时同时设置 $TABLE_CODE$ 与 $PK_CODE$
	 */
	public DynaBean(String tableCode, boolean initCodes) {
		// With false, both codes are unset, so getTableCode, getPkCode and getPkValue return null.
		if (initCodes) {
			values.put(TABLE_CODE, tableCode);
			values.put(PK_CODE, tableCode + "_ID");
		}
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	public void setStr(String key, String value) {
		values.put(key, value);
	}

	public void setBeanValues(Map<String, Object> beanValues) {
		// Existing keys are overwritten, including the $ codes if the map holds them.
		values.putAll(beanValues);
	}

	public Map<String, Object> getValues() {
		// Returns the live map, so changes to it change the bean.
		return values;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public String getStr(String key) {
		Object value = values.get(key);
		// Any type becomes text, for example Integer 5 becomes "5".
		return value == null ? null : String.valueOf(value);
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int defaultValue) {
		Object value = values.get(key);
		// For example "12" gives 12, a Double 1.9 truncates to 1, and the text "1.5" throws
		// NumberFormatException.
		if (value == null || "".equals(value)) {
			return defaultValue;
		}
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
	}

	public double getDouble(String key) {
		return getDouble(key, 0);
	}

	public double getDouble(String key, double defaultValue) {
		Object value = values.get(key);
		// A Number is converted directly and any other value is parsed from its text, for example
		// "2.5" gives 2.5.
		if (value == null || "".equals(value)) {
			return defaultValue;
		}
		return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value));
	}

	public String getTableCode() {
		return getStr(TABLE_CODE);
	}

	public String getPkCode() {
		return getStr(PK_CODE);
	}

	public String getPkValue() {
		// Looks up the value stored under the key column, for example T_ID for table T.
		return getStr(getPkCode());
	}
}
