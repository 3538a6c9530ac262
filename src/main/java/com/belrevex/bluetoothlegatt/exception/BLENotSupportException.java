/*
 * BLEException fixed to error code -1, so its message starts with that code's text.
 */
package com.belrevex.bluetoothlegatt.exception;

public class BLENotSupportException extends BLEException {

	/**
	 * 相关应用不被支持
	 */

	/**
	 * 应用不被支持异常
	 */
	private static final long serialVersionUID = 1L;

	public BLENotSupportException() {
		super(-1);
	}
}
