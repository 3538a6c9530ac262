package com.belrevex.magic.util;

import android.location.Location;

import com.baidu.location.BDLocation;

public class MapUtil {

	/**
	 * Metres between two location fixes along the earth's surface.
	 */
	public static double getDistance(BDLocation from, BDLocation to) {
		float[] results = new float[1];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(),
				to.getLongitude(), results);
		return results[0];
	}
}
