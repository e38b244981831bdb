/*
 * STAND-IN: a small replacement of Alipay's merchant kit notification check (outside code that can't
 * be had here): a notification is genuine when its sign is the MD5 signature that AlipaySubmit makes
 * of its other parameters with the merchant key.
 */
package com.alipay.util;

import java.util.Map;

public class AlipayNotify {

	public static boolean verify(Map<String, String> params) {
		return params.get("sign") != null && params.get("sign").equals(AlipaySubmit.sign(params));
	}
}
