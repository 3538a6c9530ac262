package com.belrevex.magic.model;

import com.belrevex.magic.model.braceletdata.BRDailyData;

import java.util.List;

/**
 * The weekly trend: seven daily summaries, oldest first, with the week's totals.
 */
public class Trend {
	public List<BRDailyData> days;
	public int totalSteps;
	public int totalCalories;
	/** km */
	public double totalDistance;
	/** the best day's steps, the top of the chart */
	public int maxSteps;

	public static Trend newInstance(List<BRDailyData> week) {
		Trend trend = new Trend();
		trend.days = week;
		for (BRDailyData day : week) {
			trend.totalSteps += day.getStepCount();
			trend.totalCalories += day.getCalorieCount();
			trend.totalDistance += day.getDistanceCount();
			trend.maxSteps = Math.max(trend.maxSteps, day.getStepCount());
		}
		return trend;
	}
}
