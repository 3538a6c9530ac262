package com.belrevex.magic.model.braceletdata;

/**
 * One bar of a chart: its top and bottom values and the time text under it.
 */
public class Stick {
	private double high;
	private double low;
	private String date;

	public Stick(double high, double low, String date) {
		this.high = high;
		this.low = low;
		this.date = date;
	}

	public double getHigh() {
		return high;
	}

	public double getLow() {
		return low;
	}

	public String getDate() {
		return date;
	}
}
