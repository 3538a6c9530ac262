package com.belrevex.bluetoothlegatt.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the status byte of a bracelet reply (byte 4 of the frame) to text. Status 0 to 3 are
 * accepted by Response; anything else is a device error.
 */
public abstract class DeviceErrors {

	protected static final Map<Integer, String> messages;

	static {
		// No device status codes are documented in this tree; every code gets the default text
		// with its number until one is.
		messages = new HashMap<Integer, String>();
	}

	public static String getErrorMessage(byte status) {
		// The byte is read unsigned, so 0xFF is 255, not -1.
		int code = status & 0xFF;
		return messages.containsKey(code) ? messages.get(code) : "设备错误(" + code + ")";
	}

}
