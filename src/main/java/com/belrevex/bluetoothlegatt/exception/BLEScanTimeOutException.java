/*
 * BLEException fixed to error code -8, so its message starts with that code's text.
 */
package com.belrevex.bluetoothlegatt.exception;

public class BLEScanTimeOutException extends BLEException {

	/**
	 * 蓝牙设备搜索超时
	 */

	/**
	 * 蓝牙设备搜索超时异常
	 */
	private static final long serialVersionUID = 1L;

	public BLEScanTimeOutException() {
		super(-8);
	}
}
