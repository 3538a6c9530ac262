package com.belrevex.bluetoothlegatt.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps BLEException codes to text. Negative codes are raised by the app's own BLE layer; positive
 * codes are the device status byte of a reply frame.
 */
public abstract class BLEErrorMessages {

	protected static final Map<Integer, String> messages;

	static {
		messages = new HashMap<Integer, String>();

		messages.put(-1, "设备不支持蓝牙4.0");
		messages.put(-2, "请求数据超出帧长度");
		messages.put(-3, "蓝牙未打开");
		messages.put(-4, "手环返回数据格式错误");
		messages.put(-5, "手环返回数据类型错误");
		messages.put(-7, "蓝牙发送超时");
		messages.put(-8, "搜索手环超时");
	}

	public static String getMessage(int code) {
		// Device status codes and any other code not in the table get the generic text.
		return messages.containsKey(code) ? messages.get(code) : "手环通讯失败";
	}

}
