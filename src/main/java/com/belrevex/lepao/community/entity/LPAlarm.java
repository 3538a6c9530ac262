package com.belrevex.lepao.community.entity;

/**
 * One bracelet alarm: its slot index, the alert time in half-minutes of the day and the weekday
 * mask (bit 0 = day 0).
 */
public class LPAlarm {

	private int index;
	private int alertTime;
	private int cycle;

	public LPAlarm(int index, int alertTime, int cycle) {
		this.index = index;
		this.alertTime = alertTime;
		this.cycle = cycle;
	}

	public int getIndex() {
		return index;
	}

	public int getAlertTime() {
		return alertTime;
	}

	public int getCycle() {
		return cycle;
	}
}
