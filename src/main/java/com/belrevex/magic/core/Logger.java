/*
 * Wraps android.util.Log so output is printed only while the static enabled switch is true, and it
 * starts out false. The one-argument error logs under the fixed tag "L" so those lines can be
 * filtered together.
 */
package com.belrevex.magic.core;

import android.util.Log;

public class Logger {
	
	/** 调试输出总开关 */
	public static boolean enabled=false;
	
	/**
	 * 打印调试信息
	 */
	public static void debug(String tag, String msg) {
		if(enabled) {
			Log.d(tag, msg);
		}
	}
	
	/**
	 * 打印详细信息
	 */
	public static void verbose(String tag, String msg) {
		if(enabled) {
			Log.v(tag, msg);
		}
	}
	
	/**
	 * 打印普通信息
	 */
	public static void info(String tag, String msg) {
		if(enabled) {
			Log.i(tag, msg);
		}
	}
	
	/**
	 * 打印错误信息
	 */
	public static void error(String tag, String msg) {
		if(enabled) {
			Log.e(tag, msg);
		}
	}	
	
	private static final String DEFAULT_TAG = "L";
	
	/**
	 * 通过一样的Tag打印信息(方便日志过滤)
	 */
	public static void error(String msg) {
		if(enabled) {
			Log.e(DEFAULT_TAG, msg);
		}
	}

	
}
