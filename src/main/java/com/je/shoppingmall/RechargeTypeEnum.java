/*
 * Recharge methods, each with a code and a display name, and a lookup from code to name.
 */
package com.je.shoppingmall;

/**
 * 充值方式
 */
public enum RechargeTypeEnum {
	ALIPAY("10", "支付宝"),
	WECHAT("20", "微信");

	private final String code;
	private final String name;

	RechargeTypeEnum(String code, String name) {
		this.code = code;
		this.name = name;
	}

	/**
	 * @return 编码对应的名称，未知编码为 null
	 */
	public static String getRechargeTypeName(String code) {
		for (RechargeTypeEnum type : values()) {
			// Comparing the constant's code against the argument means a null code returns null
			// instead of throwing; "20" returns "微信".
			if (type.code.equals(code)) {
				return type.name;
			}
		}
		return null;
	}
}
