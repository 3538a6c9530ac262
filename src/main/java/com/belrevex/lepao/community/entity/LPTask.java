package com.belrevex.lepao.community.entity;

/**
 * The daily task stored on the bracelet: its step goal.
 */
public class LPTask {

	private int step;

	public LPTask(int step) {
		this.step = step;
	}

	public int getStep() {
		return step;
	}
}
