/*
 * Creates a directory path together with any missing parent directories.
 */
package com.je.core.util;

import java.io.File;

/**
 * 文件操作工具
 */
public class FileOperate {
	/**
	 * 创建目录（含上级目录），已存在时不做处理
	 */
	public static void createFolder(String folderPath) {
		new File(folderPath).mkdirs();
	}
}
