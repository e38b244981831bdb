/*
 * STAND-IN: the platform's sign-in service. Each request is signed in as the user that its headers
 * name (X-User-Id, X-User-Name, X-Jtgs-Id, X-Jtgs-Mc, X-Zh-Id, X-Saas-Admin; values in UTF-8). A
 * request without X-User-Id runs with no user signed in.
 */
package com.je.stub;

import com.je.core.util.SecurityUserHolder;
import com.je.rbac.model.EndUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class SignInFilter implements Filter {

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		if (request.getHeader("X-User-Id") != null) {
			SecurityUserHolder.setCurrentUser(new EndUser(header(request, "X-User-Id"), header(request, "X-User-Name"),
					header(request, "X-Jtgs-Id"), header(request, "X-Jtgs-Mc"), header(request, "X-Zh-Id"),
					Boolean.parseBoolean(header(request, "X-Saas-Admin"))));
		}
		try {
			chain.doFilter(request, response);
		} finally {
			SecurityUserHolder.setCurrentUser(null);
		}
	}

	private static String header(HttpServletRequest request, String name) {
		String value = request.getHeader(name);
		return value == null ? null : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}
}
