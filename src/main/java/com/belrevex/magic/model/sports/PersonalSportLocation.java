package com.belrevex.magic.model.sports;

import java.io.Serializable;

/**
 * One GPS point of a recorded sport (personal_sport_location).
 */
public class PersonalSportLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private double longitude;
	private double latitude;
	private double altitude;
	/** epoch ms */
	private long time;

	public PersonalSportLocation(double longitude, double latitude, double altitude, long time) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.time = time;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public long getTime() {
		return time;
	}
}
