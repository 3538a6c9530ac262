/*
 * Checked exception for the Bluetooth layer, holding a numeric error code plus free key-value
 * details added through addMsg.
 */
package com.belrevex.bluetoothlegatt.exception;

import java.util.HashMap;
import java.util.Map;

public class BLEException extends Exception {
	private int errCode; 
	private Map<String, String> messages;

	/**
	 * 
	 * @param errno
	 *            int, 相关的错误号
	 */
	public BLEException(int errno) {
		errCode = errno;
		messages = new HashMap<String, String>();
	}

	/**
	 * 添加错误的详细描述
	 * 
	 * @param key
	 *            String
	 * @param value
	 *            String
	 */
	public void addMsg(String key, String value) {
		messages.put(key, value);
	}

	public int getErrCode() {
		return errCode;
	}

	/**
	 * @return 返回key相关的错误描述
	 */
	public String getMessage(String key) {
		return messages.get(key);
	}

	/**
	 * @return 返回完整的错误描述
	 */
	public String getMessage() { // 重写
		// The text BLEErrorMessages gives for the code comes first, then one key:value line per
		// detail in HashMap order, not the order they were added.
		StringBuilder sb = new StringBuilder();
		sb.append(BLEErrorMessages.getMessage(errCode)).append('\n');
		for (String key : messages.keySet()) {
			sb.append(key).append(':').append(messages.get(key)).append('\n');

		}
		return sb.toString();
	}

}
