/*
 * Builds a WeChat Pay unified-order request. The constructor collects the order fields and the
 * appid and mch_id settings into a sorted map. toString renders the non-empty fields as XML, in
 * name order, and adds a sign element. The static sign method computes that signature and can also
 * be given the parameters of an incoming notification.
 */
package com.je.pay.vo;

import com.je.core.util.JEUUID;
import com.je.core.util.WebUtils;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 微信支付统一下单。toString() 为签名后的下单 XML，公众号、商户号与商户密钥取系统变量
 * WX_PAY_APPID、WX_PAY_MCH_ID、WX_PAY_KEY。
 */
public class Pay {
	/**
	 * The TreeMap keeps keys in name order, so the XML elements come out alphabetically.
	 */
	private final Map<String, String> params = new TreeMap<String, String>();

	/**
	 * @param totalFee 金额，单位分
	 * @param timeExpire yyyyMMddHHmmss
	 * @param platform PC 为扫码支付（NATIVE）
	 */
	public Pay(String outTradeNo, String productId, String body, int totalFee, String timeExpire, String notifyUrl, String platform) {
		params.put("appid", WebUtils.getSysVar("WX_PAY_APPID"));
		params.put("mch_id", WebUtils.getSysVar("WX_PAY_MCH_ID"));
		// A fresh nonce for each instance makes every request differ.
		params.put("nonce_str", JEUUID.uuid());
		params.put("body", body);
		params.put("out_trade_no", outTradeNo);
		// The amount is sent as a whole number of fen.
		params.put("total_fee", String.valueOf(totalFee));
		params.put("time_expire", timeExpire);
		params.put("notify_url", notifyUrl);
		// "PC" maps to NATIVE; any other value is passed through as the trade type.
		params.put("trade_type", "PC".equals(platform) ? "NATIVE" : platform);
		params.put("product_id", productId);
		params.put("spbill_create_ip", localAddress());
	}

	// 调用统一下单接口的本机地址
	private static String localAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// If the host name cannot be resolved, the loopback address is used instead.
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	@Override
	public String toString() {
		StringBuilder xml = new StringBuilder("<xml>");
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Null and empty values are skipped here just as sign skips them, so the XML and the
			// signed set match.
			if (param.getValue() != null && !param.getValue().isEmpty()) {
				xml.append('<').append(param.getKey()).append("><![CDATA[").append(param.getValue())
						.append("]]></").append(param.getKey()).append('>');
			}
		}
		// Values go into CDATA without escaping; the signature is recomputed on every call from
		// the same map.
		return xml.append("<sign>").append(sign(params)).append("</sign></xml>").toString();
	}

	/**
	 * 微信支付签名：非空参数（sign 除外）按名排序拼接，加上商户密钥后取 MD5。下单与校验回调通知共用。
	 */
	public static String sign(Map<?, ?> params) {
		StringBuilder signText = new StringBuilder();
		// A sorted copy orders the keys, which must be comparable with one another. For example
		// {b=2, a=1, sign=X} gives "a=1&b=2&key=" followed by the key.
		for (Map.Entry<?, ?> param : new TreeMap<Object, Object>(params).entrySet()) {
			// The sign entry is excluded so a received notification's own signature does not enter
			// the computation.
			if (param.getValue() != null && !param.getValue().toString().isEmpty() && !"sign".equals(param.getKey())) {
				signText.append(param.getKey()).append('=').append(param.getValue()).append('&');
			}
		}
		// The merchant key is appended last, with no trailing "&".
		signText.append("key=").append(WebUtils.getSysVar("WX_PAY_KEY"));
		return md5(signText.toString());
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// %032X gives 32 uppercase hex digits and restores leading zeros that BigInteger
			// drops.
			return String.format("%032X", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is not reached in practice.
			throw new IllegalStateException(e);
		}
	}
}
