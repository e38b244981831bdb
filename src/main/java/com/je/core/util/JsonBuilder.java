package com.je.core.util;

/**
 * 应答 JSON 构造
 */
public class JsonBuilder {
	/**
	 * @param json 已是 JSON 的结果
	 * @return {"success":true,"obj":json}
	 */
	public String returnSuccessJson(String json) {
		return "{\"success\":true,\"obj\":" + json + "}";
	}
}
