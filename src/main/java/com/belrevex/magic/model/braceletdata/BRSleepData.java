/*
 * Sleep period from a start day and time to an end day and time, with times as half-minute offsets
 * within the day, plus a state code, a user id and a belongDay value. The three-argument
 * constructor splits absolute half-minute timestamps into day and offset using 2880 slots per day.
 * toString adds HH:mm text by halving the offsets into minutes.
 */
package com.belrevex.magic.model.braceletdata;

public class BRSleepData {
	
	/**
	 * no sleep data
	 */
	public static final int NO_SLEEP_DATA = -1;
	/**
	 * These codes run 0 to 2, unlike BRDetailData's sleep states 3 to 5, so values from one class
	 * cannot be used directly as the other's.
	 */
	public static final int ACTIVE = 0;
	/**
	 * light sleep
	 */
	public static final int LIGHT_SLEEP = 1;
	/**
	 * deep sleep
	 */
	public static final int DEEP_SLEEP = 2;
	
	
	
	public int userId;
	
	
	public int startDay;
	/**
	 * start time
	 */
	public int startTime;
	
	/**
	 * end day index
	 */
	public int endDay;
	
	/**
	 * end time
	 */
	public int endTime;
	
	/**
	 * 0:active 1: light 2:deep -1: no data(null data)
	 */
	public int state;
	
	public long belongDay;
	
	@Override
	public String toString() {
		return "BRSleepData [startDay=" + startDay + ", startTime=" + startTime
				+ "-" + formatTimeTextByMinute(startTime / 2) + ", endDay="
				+ endDay + ", endTime=" + endTime + "-"
				+ formatTimeTextByMinute(endTime / 2) + ", state=" + state
				+ ", belongDay=" + belongDay + "]";
	}

	/**
	 * Zero-padded HH:mm from minutes into the day; 150 gives "02:30".
	 */
	private static String formatTimeTextByMinute(int time) {
		if (time == 0) {
			return "00:00";
		}
		StringBuilder sb = new StringBuilder();
		int hour = time / 60;
		int minute = time % 60;
		
		if (hour < 10) {
			sb.append("0");
		}
		sb.append(hour);
		sb.append(":");
		if (minute < 10) {
			sb.append("0");
		}
		sb.append(minute);
		return sb.toString();
	 }

	public BRSleepData() {
		super();
	}

	public BRSleepData(int startDay, int startTime, int endDay, int endTime,
			int state) {
		super();
		this.startDay = startDay;
		this.startTime = startTime;
		this.endDay = endDay;
		this.endTime = endTime;
		this.state = state;
	}
	
	public BRSleepData(int timeStart, int timeEnd, int state) {
		super();
		// Example: timeStart 6000 gives startDay 2 and startTime 240, shown as 02:00. The end is
		// split the same way and may fall on a later day.
		this.startDay = timeStart / (60 * 60 * 24 / 30);
		this.startTime = timeStart % (60 * 60 * 24 / 30);
		
		this.endDay = timeEnd / (60 * 60 * 24 / 30);
		
		this.endTime = timeEnd % (60 * 60 * 24 / 30);
		this.state = state;
	}

	public int getStartTime() {
		return startTime;
	}
	
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	
	public int getEndTime() {
		return endTime;
	}
	
	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public int getStartDay() {
		return startDay;
	}
	
	public void setStartDay(int startDay) {
		this.startDay = startDay;
	}
	
	public int getEndDay() {
		return endDay;
	}
	
	public void setEndDay(int endDay) {
		this.endDay = endDay;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public long getBelongDay() {
		return belongDay;
	}

	public void setBelongDay(long belongDay) {
		this.belongDay = belongDay;
	}
	
}
