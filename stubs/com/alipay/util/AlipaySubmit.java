/*
 * STAND-IN: a small replacement of Alipay's merchant kit request builder (outside code that can't
 * be had here): signs the parameters with MD5 and the merchant key and returns the HTML form that
 * submits itself to the gateway. AlipayNotify checks a notification's signature the same way.
 */
package com.alipay.util;

import com.alipay.config.AlipayConfig;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class AlipaySubmit {

	public static String buildRequest(Map<String, String> params, String method, String buttonName) {
		Map<String, String> signed = signable(params);
		signed.put("sign", sign(params));
		signed.put("sign_type", "MD5");
		StringBuilder html = new StringBuilder("<form id=\"alipaysubmit\" name=\"alipaysubmit\" action=\"")
				.append(escape(AlipayConfig.gateway + "?_input_charset=" + AlipayConfig.input_charset))
				.append("\" method=\"").append(method).append("\">");
		for (Map.Entry<String, String> param : signed.entrySet()) {
			html.append("<input type=\"hidden\" name=\"").append(param.getKey())
					.append("\" value=\"").append(escape(param.getValue())).append("\"/>");
		}
		html.append("<input type=\"submit\" value=\"").append(buttonName).append("\" style=\"display:none;\"></form>");
		return html.append("<script>document.forms['alipaysubmit'].submit();</script>").toString();
	}

	/** MD5 of the signable parameters, joined as name=value&..., with the merchant key */
	static String sign(Map<String, String> params) {
		StringBuilder signText = new StringBuilder();
		for (Map.Entry<String, String> param : signable(params).entrySet()) {
			signText.append(signText.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
		}
		return md5(signText + AlipayConfig.key);
	}

	/** The non-empty parameters but sign and sign_type, sorted by name */
	private static Map<String, String> signable(Map<String, String> params) {
		Map<String, String> signable = new TreeMap<String, String>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getValue() != null && !param.getValue().isEmpty()
					&& !param.getKey().equals("sign") && !param.getKey().equals("sign_type")) {
				signable.put(param.getKey(), param.getValue());
			}
		}
		return signable;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
