/*
 * BLEException fixed to error code -3, so its message starts with that code's text.
 */
package com.belrevex.bluetoothlegatt.exception;

public class BLENotEnabledException extends BLEException {

	/**
	 * 设备未打开蓝牙,或系统没有蓝牙硬件
	 */
	private static final long serialVersionUID = 1L;

	public BLENotEnabledException() {
		super(-3);
	}
}
