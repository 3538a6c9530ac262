package com.belrevex.lepao.community.entity;

/**
 * One raw bracelet record: from dayIndex (days since 1970, local) and begin (half-minutes of the
 * day) it lasts duration half-minutes with steps steps and distance metres. isSleep tells that the
 * bracelet was in sleep mode (steps then counts body movements); state is the class
 * ByteConverter.convert gives the record (BRDetailData.STATE_*). stepsPart and distancePart are
 * kept with the record in storage and in the cloud; the audio bracelet leaves them 0.
 */
public class LPSportData {

	public int dayIndex;
	public int begin;
	public int duration;
	public boolean isSleep;
	public int state;
	public int steps;
	public int distance;
	public int stepsPart;
	public int distancePart;

	public int getDayIndex() {
		return dayIndex;
	}

	public void setDayIndex(int dayIndex) {
		this.dayIndex = dayIndex;
	}

	public int getBegin() {
		return begin;
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public boolean isSleep() {
		return isSleep;
	}

	public void setSleep(boolean isSleep) {
		this.isSleep = isSleep;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getStepsPart() {
		return stepsPart;
	}

	public void setStepsPart(int stepsPart) {
		this.stepsPart = stepsPart;
	}

	public int getDistancePart() {
		return distancePart;
	}

	public void setDistancePart(int distancePart) {
		this.distancePart = distancePart;
	}
}
