/*
 * Exception with code -2 whose message is always the same parameter-error text, whatever caused
 * it.
 */
package com.belrevex.magic.core.exception;

import com.belrevex.magic.core.MCException;

/**
 * MCParamsException 传入参数异常对象
 * 
 */
public class MCParamsException extends MCException {

	private static final long serialVersionUID = 5520343320238675114L;

	public MCParamsException() {
		super(-2);
	}

	@Override
	public String getMessage() {
		return "参数异常";
	}
}
