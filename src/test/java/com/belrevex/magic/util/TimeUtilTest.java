package com.belrevex.magic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The day index and 30-second slots that bracelet records, the homepage and sync are keyed by,
 * and the date texts the calendar and plan screens pass between each other.
 */
public class TimeUtilTest {

	/** 2015-01-01 00:00 in UTC+8. */
	private static final long NEW_YEAR_2015 = 1420041600000L;

	private TimeZone savedZone;

	@Before
	public void setZone() {
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(savedZone);
	}

	@Test
	public void dayIndexCountsLocalDaysAndRoundTripsWithSlots() {
		assertEquals(16436, TimeUtil.getDayIndexFrom1970(NEW_YEAR_2015));
		assertEquals(16435, TimeUtil.getDayIndexFrom1970(NEW_YEAR_2015 - 1));
		// a record of day 16436 beginning at slot 1080 is 09:00 local that day
		long nine = TimeUtil.parseTimeFromDayIndexAndSeconds30Count(16436, 1080);
		assertEquals(NEW_YEAR_2015 + 9 * 3600 * 1000L, nine);
		assertEquals(16436, TimeUtil.getDayIndexFrom1970(nine));
		// callers take the local midnight as parseDateFromDayIndex minus the raw offset
		assertEquals(NEW_YEAR_2015, TimeUtil.parseDateFromDayIndex(16436).getTime()
				- TimeZone.getDefault().getRawOffset());
	}

	@Test
	public void alarmSlotsRoundTripThroughTheServerTimeAndReadAsClockTime() {
		long sent = TimeUtil.getTimeFromSeconds30Count(960);
		assertEquals(960, TimeUtil.getSeconds30CountFromTime(sent));
		assertEquals("08:00", TimeUtil.formatDateByHM(new Date(sent)));
		assertEquals(960, TimeUtil.getSeconds30FromHourAndMinute(8, 0));
		assertEquals("08:00", TimeUtil.formatTimeFromMinuteCount(960 / 2));
	}

	@Test
	public void dateTextsParseBackAndDurationsFormat() {
		Date today = TimeUtil.parseDateByYMD(TimeUtil.formatDateByYYMMDD(new Date(NEW_YEAR_2015 + 5000000L)));
		assertEquals(NEW_YEAR_2015, today.getTime());
		assertEquals(NEW_YEAR_2015 + (7 * 60 + 30) * 60000L,
				TimeUtil.parseDateByYMDHM("2015-01-01 7:30").getTime());
		assertEquals("01:15", TimeUtil.formatTimeFromSecondCount(75));
		assertEquals("1:02:05", TimeUtil.formatTimeFromSecondCount(3725));
		assertEquals(NEW_YEAR_2015 + 24 * 3600 * 1000L, TimeUtil.getEndOfDay(NEW_YEAR_2015 + 1000));
	}

	@Test
	public void relativeDaysAndWeekends() {
		Date now = new Date(NEW_YEAR_2015 + 60000L);
		assertTrue(TimeUtil.isYesterday(now, new Date(NEW_YEAR_2015 - 1)));
		assertTrue(TimeUtil.isTheDayBeforeYesterday(now, TimeUtil.afterDate(now, -2)));
		assertFalse(TimeUtil.isYesterday(now, now));
		// 2015-01-03 was a Saturday, 2015-01-05 a Monday
		assertTrue(TimeUtil.isWeekend(TimeUtil.afterDate(now, 2)));
		assertFalse(TimeUtil.isWeekend(TimeUtil.afterDate(now, 4)));
	}
}
