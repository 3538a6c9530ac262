/*
 * Maps a battery percentage to the number of days left and to a battery icon index.
 */
package com.belrevex.magic.util;

public class BraceletSyncUtil {
	private static final String TAG = BraceletSyncUtil.class.getSimpleName();

	/**
	 * 得到电量还能使用的天数
	 */
	public static int getBatteryLeftDay(int batteryVal) {
		if (batteryVal == 100) {
			return 6;
		}
		float baseValue = (float) (100.0 / 6.0);
		// Splits 0-99 into six bands of one day each. For example, 50 / 16.67 truncates to 3, plus
		// 1 gives 4 days; 100 is handled above as 6.
		int result = (int) ((batteryVal % 100) / baseValue) + 1;

		return result;
	}

	/**
	 * Get battery icon index from 0-6
	 */
	public static int getBatteryImgIndex(int batteryValue) {
		if (batteryValue == 100) {
			return 6;
		}
		float countValue = (float) (100.0 / 7.0);
		// Uses seven bands of about 14.3 each, so 50 gives 3 and 99 gives 6.
		int result = (int) ((batteryValue % 100) / countValue);
		return result;
	}

}
