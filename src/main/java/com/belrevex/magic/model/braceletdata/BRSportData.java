/*
 * Hourly activity bucket holding a user id, a day index, an hour index, active time, step count
 * and distance. Its constructors set more or fewer of these fields, and any field a constructor
 * skips stays zero. BRDailyData finds entries by hourIndex and, in its deprecated total, sums
 * activeTime as half-minutes and halves the sum to minutes.
 */
package com.belrevex.magic.model.braceletdata;

public class BRSportData {
	/**
	 * user id
	 */
	public int userId;
	/**
	 * day index
	 */
	public int dayIndex;
	
	/**
	 * hour index
	 */
	public int hourIndex;
	
	/**
	 * active time
	 */
	public int activeTime;

	/**
	 * step count
	 */
	public int stepCount;
	
	/**
	 * distance
	 */
	public int distance;
	
	public BRSportData() {
		super();
	}
	
	/**
	 * activeTime, distance and userId stay 0.
	 */
	public BRSportData(int dayIndex, int hourIndex, int stepCount) {
		super();
		this.dayIndex = dayIndex;
		this.hourIndex = hourIndex;
		this.stepCount = stepCount;
	}

	/**
	 * distance and userId stay 0, so distance totals built from these entries count nothing for
	 * them.
	 */
	public BRSportData(int dayIndex, int hourIndex, int activeTime, int stepCount) {
		super();
		this.dayIndex = dayIndex;
		this.hourIndex = hourIndex;
		this.activeTime = activeTime;
		this.stepCount = stepCount;
	}
	
	
	
	
	
	public BRSportData(int userId, int dayIndex, int hourIndex, int activeTime,
			int stepCount, int distance) {
		super();
		this.userId = userId;
		this.dayIndex = dayIndex;
		this.hourIndex = hourIndex;
		this.activeTime = activeTime;
		this.stepCount = stepCount;
		this.distance = distance;
	}

	/**
	 * Sets every field except userId, which stays 0.
	 */
	public BRSportData(int dayIndex, int hourIndex, int activeTime,
			int stepCount, int distance) {
		super();
		this.dayIndex = dayIndex;
		this.hourIndex = hourIndex;
		this.activeTime = activeTime;
		this.stepCount = stepCount;
		this.distance = distance;
	}

	/**
	 * userId and distance are left out of this text.
	 */
	@Override
	public String toString() {
		return "BRSportData [dayIndex=" + dayIndex + ", hourIndex="
				+ hourIndex + ", activeTime=" + activeTime + ", stepCount="
				+ stepCount + "]";
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getDayIndex() {
		return dayIndex;
	}
	
	public void setDayIndex(int dayIndex) {
		this.dayIndex = dayIndex;
	}
	
	public int getHourIndex() {
		return hourIndex;
	}
	
	public void setHourIndex(int hourIndex) {
		this.hourIndex = hourIndex;
	}
	
	public int getActiveTime() {
		return activeTime;
	}
	
	public void setActiveTime(int activeTime) {
		this.activeTime = activeTime;
	}
	
	public int getStepCount() {
		return stepCount;
	}
	
	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}
	
	
	
}
