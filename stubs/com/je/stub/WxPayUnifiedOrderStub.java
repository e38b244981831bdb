/*
 * STAND-IN: WeChat Pay's unified-order server (an outside service), answered by this program at
 * /stub/wxpay/pay/unifiedorder. Point the system variable WX_PAY_UNIFIEDORDER_URL here. An order
 * with all that it needs gets SUCCESS and a code_url made from it; one that lacks a field gets
 * FAIL with a return_msg naming it.
 */
package com.je.stub;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WxPayUnifiedOrderStub {
	private static final String[] REQUIRED = {"appid", "mch_id", "nonce_str", "sign", "body", "out_trade_no",
			"total_fee", "spbill_create_ip", "notify_url", "trade_type", "product_id"};

	@PostMapping(value = "/stub/wxpay/pay/unifiedorder", produces = "text/xml;charset=UTF-8")
	public String unifiedOrder(@RequestBody String xml) throws DocumentException {
		Element order = DocumentHelper.parseText(xml).getRootElement();
		for (String field : REQUIRED) {
			if (order.elementText(field) == null || order.elementText(field).isEmpty()) {
				return "<xml><return_code>FAIL</return_code><return_msg>missing " + field + "</return_msg></xml>";
			}
		}
		String prepayId = "wx" + order.elementText("out_trade_no");
		return "<xml><return_code>SUCCESS</return_code><return_msg>OK</return_msg><result_code>SUCCESS</result_code>"
				+ "<prepay_id>" + prepayId + "</prepay_id><trade_type>" + order.elementText("trade_type") + "</trade_type>"
				+ "<code_url>weixin://wxpay/bizpayurl?pr=" + prepayId + "</code_url></xml>";
	}
}
