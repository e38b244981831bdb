package com.je.core.util;

/**
 * 字符串工具
 */
public class StringUtil {
	/**
	 * True only for non-null strings of at least one character; a string of spaces counts as not
	 * empty.
	 */
	public static boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}
}
