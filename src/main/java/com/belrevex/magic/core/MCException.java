/*
 * Checked exception carrying a numeric code. getMessage derives the text at call time: -1 gives a
 * network-error text and any other code goes through ErrorMessages, so setCode also changes the
 * message.
 */
package com.belrevex.magic.core;

public class MCException extends Exception {

	private static final long serialVersionUID = 8617797484724096031L;
	
	public static final int MSG_NO_EXCEPTION = 0;
	public static final int MSG_WITH_EXCEPTION = 1;
	
	private int code;
	
	public MCException(int code) {
		this.code = code;
	}
	
	@Override
	public String getMessage() {
		if(code == -1)
			return "网络异常";
		
		return ErrorMessages.getErrorMessage(code);
	}
	
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
