/*
 * Enumerates the reporting periods hour, day, week and month with codes 0 to 3. valueOf(int) maps
 * a code back to its period and throws RuntimeException for any other number.
 */
package com.belrevex.magic.model.sports;

public enum TimeUnit
{
	perHour(0), perDay(1), perWeek(2), perMonth(3);

	private int code;

	private TimeUnit(int code)
	{
		this.code = code;
	}

	public int code()
	{
		return this.code;
	}

	public static TimeUnit valueOf(int code)
	{
		switch (code)
		{
		case 0:
			return perHour;
		case 1:
			return perDay;
		case 2:
			return perWeek;
		case 3:
			return perMonth;
		default:
			throw new RuntimeException("wrong code:" + code);
		}
	}
}
