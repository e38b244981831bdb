/*
 * Multiplies two doubles through BigDecimal.valueOf, so 0.1 × 3 gives 0.3 and not
 * 0.30000000000000004.
 */
package com.je.core.util;

import java.math.BigDecimal;

/**
 * 精确的十进制运算
 */
public class MathExtend {
	public static double multiply(double v1, double v2) {
		return BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)).doubleValue();
	}
}
