/*
 * Holds the absolute path of the je.webroot setting in a static field once Spring creates this
 * component.
 */
package com.je.document.util;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 文件工具：webrootAbsPath 为程序对外提供静态文件的 web 根目录（设置 je.webroot）
 */
@Component
public class JeFileUtil {
	/**
	 * Null until Spring constructs the bean.
	 */
	public static String webrootAbsPath;

	public JeFileUtil(@Value("${je.webroot}") String webroot) {
		// A relative setting is resolved against the process's working directory.
		webrootAbsPath = new File(webroot).getAbsolutePath();
	}
}
