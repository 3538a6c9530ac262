/*
 * Two-state enum with codes 0 and 1. code() and valueOf(int) convert both ways, and any other
 * number throws RuntimeException.
 */
package com.belrevex.magic.model.social;

public enum UserStatus
{
	userStart(0),
	UserEnd(1);

	private int code;

	private UserStatus(int code)
	{
		this.code = code;
	}

	public int code()
	{
		return this.code;
	}

	public static UserStatus valueOf(int code)
	{
		switch (code)
		{
		case 0:
			return userStart;
		case 1:
			return UserEnd;
		default:
			throw new RuntimeException("wrong code:" + code);
		}
	}
}
