/*
 * BLEException fixed to error code -7, so its message starts with that code's text.
 */
package com.belrevex.bluetoothlegatt.exception;

public class BLESendTimeOutException extends BLEException {

	/**
	 * 发送消息蓝牙超时
	 */
	private static final long serialVersionUID = 1L;

	public BLESendTimeOutException() {
		super(-7);
	}
}
