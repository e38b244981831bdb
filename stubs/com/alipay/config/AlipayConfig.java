/*
 * STAND-IN: a small replacement of Alipay's merchant kit configuration (outside code that can't be
 * had here). The values come from the system variables ALI_PAY_PARTNER, ALI_PAY_SELLER_ID,
 * ALI_PAY_KEY and ALI_PAY_GATEWAY of the settings.
 */
package com.alipay.config;

import com.je.core.util.WebUtils;

public class AlipayConfig {
	public static boolean init = false;
	public static String service = "create_direct_pay_by_user";
	public static String partner;
	public static String seller_id;
	public static String key;
	public static String gateway;
	public static String input_charset = "utf-8";
	public static String payment_type = "1";
	public static String anti_phishing_key = "";
	public static String exter_invoke_ip = "";

	public static void init() {
		partner = WebUtils.getSysVar("ALI_PAY_PARTNER");
		seller_id = WebUtils.getSysVar("ALI_PAY_SELLER_ID");
		key = WebUtils.getSysVar("ALI_PAY_KEY");
		gateway = WebUtils.getSysVar("ALI_PAY_GATEWAY");
		init = true;
	}
}
