package com.belrevex.magic.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Units used across the app:
 * <ul>
 * <li>dayIndex: days since 1970-01-01 on the local calendar, taken with the zone's raw offset
 * (no daylight saving), so day n is [n * 86400000 - rawOffset, (n + 1) * 86400000 - rawOffset) in
 * epoch ms;</li>
 * <li>seconds30: 30-second slots since local midnight, 0 to 2879;</li>
 * <li>minuteCount: minutes.</li>
 * </ul>
 * parseDateFromDayIndex gives the UTC midnight of the day (n * 86400000); callers subtract the
 * raw offset themselves to get the local midnight.
 */
public class TimeUtil {

	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	private static final long SECONDS30_MS = 30 * 1000L;

	private static long rawOffset() {
		return TimeZone.getDefault().getRawOffset();
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	private static Date parse(String pattern, String text) {
		try {
			return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---- day index and 30-second slots ----

	public static int getDayIndexFrom1970(long time) {
		return (int) Math.floor((time + rawOffset()) / (double) DAY_MS);
	}

	public static int getCurrentDay() {
		return getDayIndexFrom1970(System.currentTimeMillis());
	}

	public static Date parseDateFromDayIndex(int dayIndex) {
		return new Date(dayIndex * DAY_MS);
	}

	/**
	 * The local time of hourIndex o'clock on day dayIndex.
	 */
	public static Date parseDateFromDayIndexAndHourIndex(int dayIndex, int hourIndex) {
		return new Date(dayIndex * DAY_MS + hourIndex * 60 * 60 * 1000L - rawOffset());
	}

	/**
	 * The epoch ms of slot seconds30 on day dayIndex, e.g. day 16436 slot 1080 is 09:00 local
	 * on 2015-01-01.
	 */
	public static long parseTimeFromDayIndexAndSeconds30Count(int dayIndex, int seconds30) {
		return dayIndex * DAY_MS + seconds30 * SECONDS30_MS - rawOffset();
	}

	/**
	 * A time of day (in 30-second slots) as epoch ms on 1970-01-01 local; getSeconds30CountFromTime
	 * reads it back.
	 */
	public static long getTimeFromSeconds30Count(int seconds30) {
		return seconds30 * SECONDS30_MS - rawOffset();
	}

	/**
	 * The local time of day of time, in 30-second slots.
	 */
	public static int getSeconds30CountFromTime(long time) {
		long ms = (time + rawOffset()) % DAY_MS;
		if (ms < 0) {
			ms += DAY_MS;
		}
		return (int) (ms / SECONDS30_MS);
	}

	public static int getSeconds30FromHourAndMinute(int hour, int minute) {
		return (hour * 60 + minute) * 2;
	}

	public static int getHourFromMinuteCount(int minuteCount) {
		return minuteCount / 60;
	}

	public static int getMinuteFromMinuteCount(int minuteCount) {
		return minuteCount % 60;
	}

	// ---- formats ----

	/** "HH:mm" of a minute count, e.g. 480 gives "08:00". */
	public static String formatTimeFromMinuteCount(int minuteCount) {
		return String.format(Locale.US, "%02d:%02d", getHourFromMinuteCount(minuteCount),
				getMinuteFromMinuteCount(minuteCount));
	}

	/** "mm:ss" below an hour, "H:mm:ss" from an hour on, e.g. 75 gives "01:15". */
	public static String formatTimeFromSecondCount(int seconds) {
		int hours = seconds / 3600;
		int minutes = seconds % 3600 / 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, secs);
	}

	public static String formatDateByHM(Date date) {
		return format("HH:mm", date);
	}

	public static String formatDateByMMDD(Date date) {
		return format("MM-dd", date);
	}

	/** "yyyy-MM-dd"; parseDateByYMD reads it back. */
	public static String formatDateByYYMMDD(Date date) {
		return format("yyyy-MM-dd", date);
	}

	public static String formatDateByYMDHM(Date date) {
		return format("yyyy-MM-dd HH:mm", date);
	}

	public static String formatDateByYMDHMLong(Date date) {
		return format("yyyy-MM-dd HH:mm:ss", date);
	}

	/** The date in the locale's own medium form, e.g. "Mar 1, 2014" or "2014年3月1日". */
	public static String formatDateByLocaleYMD(Date date) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
	}

	/** "yyyy-MM-dd" to local midnight of that day; null if the text does not parse. */
	public static Date parseDateByYMD(String text) {
		return parse("yyyy-MM-dd", text);
	}

	/** "yyyy-MM-dd HH:mm" (hour may have one digit); null if the text does not parse. */
	public static Date parseDateByYMDHM(String text) {
		return parse("yyyy-MM-dd HH:mm", text);
	}

	// ---- calendar days ----

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/** 0 for Sunday to 6 for Saturday, the bit order of the alarm cycle. */
	public static int getCurrentDayOfWeek() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
	}

	public static Date afterDate(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/** Local midnight at the start of the day of time. */
	public static long getBeginOfDay(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/** Local midnight at the end of the day of time ("24:00"), the start of the next day. */
	public static long getEndOfDay(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getBeginOfDay(time));
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}

	public static boolean isSameDate(Date date1, Date date2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isToday(Date date) {
		return isSameDate(new Date(), date);
	}

	/** True when date is the calendar day before now. */
	public static boolean isYesterday(Date now, Date date) {
		return isSameDate(afterDate(now, -1), date);
	}

	/** True when date is two calendar days before now. */
	public static boolean isTheDayBeforeYesterday(Date now, Date date) {
		return isSameDate(afterDate(now, -2), date);
	}

	public static boolean isWeekend(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
	}

	/** Whole years from the birthday to today, one less before this year's birthday. */
	public static int parseAgeFromBirthdayTime(long birthday) {
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTimeInMillis(birthday);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
						&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}
}
