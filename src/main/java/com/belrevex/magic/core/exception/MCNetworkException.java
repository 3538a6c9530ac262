/*
 * Exception with code -3 that HttpUtil throws when no network is available, before any request is
 * built; its message is fixed text.
 */
package com.belrevex.magic.core.exception;

import com.belrevex.magic.core.MCException;

/**
 * MCNetworkException 网络异常对象
 * 
 */
public class MCNetworkException extends MCException {

	private static final long serialVersionUID = -5832635163042803262L;

	public MCNetworkException() {
		super(-3);
	}

	@Override
	public String getMessage() {
		return "网络异常";
	}
}
