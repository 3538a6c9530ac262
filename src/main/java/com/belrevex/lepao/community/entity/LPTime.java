/*
 * Holds a calendar date and a half-minute counter, and turns them into epoch milliseconds in the
 * device's default time zone.
 */
package com.belrevex.lepao.community.entity;

import java.util.Calendar;

public class LPTime {

	// times 以半分钟为单位计数：times / 2 为当天的分钟数，奇数再加 30 秒
	public int year;
	public int month;
	public int day;
	public int dayOfWeek;
	public int times;
	public int dayIndex;
	
	public long getTime(){
		int minutes = times / 2;
		Calendar calendar  = Calendar.getInstance();
		// Calendar months count from zero, hence month - 1; e.g. times 1381 gives 690 minutes, so
		// 11:30:30.
		calendar.set(year, month - 1, day, minutes / 60, minutes % 60, (times%2)*30 );
		return calendar.getTimeInMillis();
	}
}
