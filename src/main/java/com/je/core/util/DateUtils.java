/*
 * Formats Dates with SimpleDateFormat patterns, with fixed shortcuts for date only and for date
 * and time.
 */
package com.je.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化工具
 */
public class DateUtils {

	/** yyyy-MM-dd */
	public static String formatDate(Date date) {
		return formatDate(date, "yyyy-MM-dd");
	}

	public static String formatDate(Date date, String pattern) {
		// A new SimpleDateFormat is made on each call because instances are not thread-safe; it
		// uses the JVM's default time zone and locale.
		return new SimpleDateFormat(pattern).format(date);
	}

	/** yyyy-MM-dd HH:mm:ss */
	public static String formatDateTime(Date date) {
		return formatDate(date, "yyyy-MM-dd HH:mm:ss");
	}

	/** 记录时间（SY_CREATETIME 等），同 formatDateTime：yyyy-MM-dd HH:mm:ss */
	public static String formatTime(Date date) {
		// Delegates, so the output is identical to formatDateTime.
		return formatDateTime(date);
	}
}
