/*
 * Reads the settings named "sysvar." plus a name through Spring's Environment, exposed through one
 * static method.
 */
package com.je.core.util;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 系统变量：设置中的 sysvar.名称（application.properties），运行时可用参数、系统属性或环境变量覆盖
 */
@Component
public class WebUtils {
	/**
	 * Set when Spring creates this bean; calling getSysVar before that throws
	 * NullPointerException.
	 */
	private static Environment environment;

	public WebUtils(Environment environment) {
		WebUtils.environment = environment;
	}

	public static String getSysVar(String name) {
		// Returns null when the setting is absent.
		return environment.getProperty("sysvar." + name);
	}
}
