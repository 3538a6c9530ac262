package com.belrevex.magic.model.personalTraining;

import java.io.Serializable;

/**
 * One training day of a schedule as the user ran it (t_excution).
 */
public class Excution implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	/** 1 done, 0 not yet */
	private int isDone;
	private int usedMinutes;
	private int remainPostponeTimes;
	/** epoch ms */
	private long date;

	public int getId() {
		return id;
	}
	public void setId(long id) {
		this.id = (int) id;
	}
	public int getIsDone() {
		return isDone;
	}
	public void setIsDone(int isDone) {
		this.isDone = isDone;
	}
	public int getUsedMinutes() {
		return usedMinutes;
	}
	public void setUsedMinutes(int usedMinutes) {
		this.usedMinutes = usedMinutes;
	}
	public int getRemainPostponeTimes() {
		return remainPostponeTimes;
	}
	public void setRemainPostponeTimes(int remainPostponeTimes) {
		this.remainPostponeTimes = remainPostponeTimes;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
}
