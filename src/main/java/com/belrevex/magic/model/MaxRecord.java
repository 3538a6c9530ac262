package com.belrevex.magic.model;

/**
 * The user's best day in history, the first element of getMaxRecordInHistory's
 * maxRecordInHistory array (gson): its steps, distance in metres and the day (epoch ms).
 */
public class MaxRecord {
	public int steps;
	public int distance;
	public long time;
}
