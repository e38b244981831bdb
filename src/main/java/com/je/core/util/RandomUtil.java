/*
 * Builds random strings of a given length from a caller-supplied character set.
 */
package com.je.core.util;

import java.security.SecureRandom;

/**
 * 随机串工具
 */
public class RandomUtil {
	/**
	 * One shared SecureRandom, which is thread-safe, serves all calls.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 从给定字符集中随机取 length 个字符
	 */
	public static String produceResultByCustom(String chars, int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from chars. Length 0 returns "", and an empty
			// chars string with a positive length throws IllegalArgumentException.
			builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return builder.toString();
	}
}
