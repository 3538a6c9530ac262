/*
 * Exception with code -3, the same code the network exception uses, whose message is always the
 * fixed network-error text.
 */
package com.belrevex.magic.core.exception;

import com.belrevex.magic.core.MCException;

/**
 * MCJSONException Json异常对象
 * 
 */
public class MCJSONException extends MCException {

	private static final long serialVersionUID = 8464324927309260333L;

	public MCJSONException() {
		super(-3);
	}

	@Override
	public String getMessage() {
		return "网络异常";
	}

}
