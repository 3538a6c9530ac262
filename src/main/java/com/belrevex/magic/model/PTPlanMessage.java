package com.belrevex.magic.model;

import com.belrevex.magic.model.personalTraining.Training;

import java.util.Date;

/**
 * One row of the training plan lists: type 0 a week header, 1 a day row, 2 a training row.
 */
public class PTPlanMessage {
	private int type;
	private String week;
	private String day;
	private boolean done;
	private String time;
	private Date trainingDate;
	private Training training;

	public PTPlanMessage(String week) {
		this.type = 0;
		this.week = week;
	}

	public PTPlanMessage(String day, boolean done, String time, Date trainingDate) {
		this.type = 1;
		this.day = day;
		this.done = done;
		this.time = time;
		this.trainingDate = trainingDate;
	}

	public PTPlanMessage(Training training) {
		this.type = 2;
		this.training = training;
	}

	public int getType() {
		return type;
	}

	public String getWeek() {
		return week;
	}

	public String getDay() {
		return day;
	}

	public boolean isDone() {
		return done;
	}

	public String getTime() {
		return time;
	}

	public Date getTrainingDate() {
		return trainingDate;
	}

	public Training getTraining() {
		return training;
	}
}
