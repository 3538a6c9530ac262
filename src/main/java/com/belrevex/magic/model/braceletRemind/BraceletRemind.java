package com.belrevex.magic.model.braceletRemind;

import java.io.Serializable;

/**
 * The bracelet's sit-still reminder (t_bracelet_remind). duration, startTime and endTime count
 * 30-second units; whether it is on is kept in the preferences, not in the table.
 */
public class BraceletRemind implements Serializable {
	private static final long serialVersionUID = 1L;

	private int duration;
	private int startTime;
	private int endTime;
	private boolean braceletRemindOn;

	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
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
	public boolean isBraceletRemindOn() {
		return braceletRemindOn;
	}
	public void setBraceletRemindOn(boolean braceletRemindOn) {
		this.braceletRemindOn = braceletRemindOn;
	}
}
