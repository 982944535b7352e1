/*
 * Holds one public string constant, prefix, for other code to read.
 */
package com.android.common.download.config;

/**
 * 常量配置
 */
public class Config {
	public static final String prefix = "com.ixnonex.shidishui.cn";
}
