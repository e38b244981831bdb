/*
 * Makes a random UUID and drops its hyphens, giving 32 lowercase hex characters.
 */
package com.je.core.util;

import java.util.UUID;

/**
 * 32 位十六进制主键
 */
public class JEUUID {
	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
