/*
 * Keeps a step counter added on top of a base value, finds the date of a day's first stored
 * bracelet record, and turns a day's step count into a percentage of the current user's stored
 * target.
 */
package com.belrevex.magic.mediator;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.dao.UserDao;
import com.belrevex.magic.model.braceletdata.BRDailyData;
import com.belrevex.magic.util.TimeUtil;

import java.text.DecimalFormat;
import java.util.Date;

public class SportMediator2 {

	private double ratio = 0d;
	private int baseCount = 0;
	private int count = 0;

	public void increaseCount() {
		count++;
	}

	public int getTotalCount() {
		return count + baseCount;
	}

	/**
	 * Falls back to the current time when the day has no stored record; otherwise the date comes
	 * from the record's own day index and begin value.
	 */
	public Date getDataDate(int dayIndex) {
		LPSportData firstSportData = BraceletOriginalDataDao.getInstance().getFirstData(dayIndex);
		Date date;
		if (firstSportData != null) {
			long time = TimeUtil.parseTimeFromDayIndexAndSeconds30Count(firstSportData.getDayIndex(),
					firstSportData.getBegin());
			date = new Date(time);
		} else {
			date = new Date();
		}
		return date;
	}

	public static String formatStepPercent(BRDailyData sportData) {
		// Divides by the target stored for the application-wide user id, e.g. 4500 steps against
		// 10000 gives "45.0" with one decimal place.
		double percent = (double) sportData.stepCount * 100 / UserDao.getTargetCalorie(MainApplication.getInstance().userId);
		return new DecimalFormat("0.0").format(percent);
	}
}
