/*
 * Keeps the signed-in EndUser separately for each thread.
 */
package com.je.core.util;

import com.je.rbac.model.EndUser;

/**
 * 当前请求登录的用户
 */
public class SecurityUserHolder {
	/**
	 * Each thread sees only the user set on it, and PCDynaServiceTemplate reads it for the audit
	 * columns.
	 */
	private static final ThreadLocal<EndUser> CURRENT_USER = new ThreadLocal<EndUser>();

	/**
	 * @return 当前登录用户，未登录时为 null
	 */
	public static EndUser getCurrentUser() {
		return CURRENT_USER.get();
	}

	public static void setCurrentUser(EndUser user) {
		// Passing null removes the entry, so a pooled thread does not carry the previous user on.
		if (user == null) {
			CURRENT_USER.remove();
		} else {
			CURRENT_USER.set(user);
		}
	}
}
