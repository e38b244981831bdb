/*
 * Unchecked platform exception that keeps a PlatformExceptionEnum category next to the message and
 * cause.
 */
package com.je.core.exception;

/**
 * 平台运行时异常
 */
public class PlatformException extends RuntimeException {
	private final PlatformExceptionEnum errorType;

	public PlatformException(String message, PlatformExceptionEnum errorType, Throwable cause) {
		super(message, cause);
		this.errorType = errorType;
	}
}
