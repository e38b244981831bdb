/*
 * Error categories for PlatformException; it has one value, JE_SAAS_PAY_ERROR.
 */
package com.je.core.exception;

/**
 * 平台异常类型
 */
public enum PlatformExceptionEnum {
	JE_SAAS_PAY_ERROR
}
