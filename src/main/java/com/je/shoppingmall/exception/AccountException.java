/*
 * Checked exception that carries a result code next to its message, so callers must catch or
 * declare it.
 */
package com.je.shoppingmall.exception;

/**
 * 账户操作异常，errorCode 为结果编码
 */
public class AccountException extends Exception {
	private final String errorCode;

	public AccountException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
