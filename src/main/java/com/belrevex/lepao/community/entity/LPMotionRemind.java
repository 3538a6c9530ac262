package com.belrevex.lepao.community.entity;

/**
 * The sit-still reminder: the bracelet alerts when fewer than level steps fall in timeWindow
 * between startTime and endTime (all times in half-minutes; 65535/65535 turns it off); action is
 * how it alerts.
 */
public class LPMotionRemind {

	private int timeWindow;
	private int startTime;
	private int endTime;
	private int level;
	private int action;

	public int getTimeWindow() {
		return timeWindow;
	}

	public void setTimeWindow(int timeWindow) {
		this.timeWindow = timeWindow;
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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}
}
