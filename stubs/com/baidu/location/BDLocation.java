/*
 * Stand-in for the Baidu location SDK's BDLocation (com.baidu.location): one position fix.
 * Here every fix comes from an Android provider through LocationClient: the GPS provider's are of
 * type TypeGpsLocation (61), the network provider's of type TypeNetWorkLocation (161). Its
 * coordinates are the provider's WGS84 degrees (no Baidu offset) and it carries no address (city
 * and province are null).
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {

    /** Loc type of a GPS fix. */
    public static final int TypeGpsLocation = 61;

    /** Loc type of a network fix. */
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final float radius;
    private final float derect;

    /** A GPS fix made from an Android Location. */
    public BDLocation(Location fix) {
        this(fix, TypeGpsLocation);
    }

    /** A fix of the given type made from an Android Location (LocationClient makes them this way). */
    public BDLocation(Location fix, int locType) {
        this.locType = locType;
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        altitude = fix.getAltitude();
        radius = fix.getAccuracy();
        derect = fix.getBearing();
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }

    /** Direction of travel in degrees (the SDK's own spelling). */
    public float getDerect() {
        return derect;
    }

    /** Fixes here carry no address. */
    public String getCity() {
        return null;
    }

    /** Fixes here carry no address. */
    public String getProvince() {
        return null;
    }
}
