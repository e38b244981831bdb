/*
 * Sends an XML body by HTTP POST with HttpURLConnection and returns the response body decoded as
 * UTF-8.
 */
package com.je.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 服务端 HTTP 调用工具
 */
public class JavaAjaxUtil {
	/**
	 * POST 一段 XML，返回应答正文
	 */
	public static String sendPost4Xml(String url, String xml) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			// setDoOutput(true) is needed before getOutputStream can send a request body.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			// Closing the output stream ends the body before the response is read.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			// For an HTTP error status, getInputStream throws IOException, and that reaches the
			// caller as UncheckedIOException.
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
