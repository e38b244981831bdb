/*
 * Per-call holder of the servlet request and response given to controller methods, with shortcuts
 * for the strData and funcId request parameters.
 */
package com.je.core.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 控制器方法参数：当前请求、应答与常用请求参数
 */
public class MethodArgument {
	private final HttpServletRequest request;
	private final HttpServletResponse response;

	public MethodArgument(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public String getStrData() {
		// Returns null when the parameter is absent and the first value when it is repeated.
		return request.getParameter("strData");
	}

	public String getFuncId() {
		return request.getParameter("funcId");
	}
}
