/*
 * Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location): keeps the
 * settings the app gives. LocationClient (a small replacement over Android's location providers)
 * reads only the scan span, the interval between fixes, and whether the priority is GpsFirst (GPS
 * fixes only); the rest is kept and not acted on.
 */
package com.baidu.location;

public class LocationClientOption {

    public static final int GpsFirst = 1;

    private boolean openGps;
    private int priority;
    private String coorType;
    private int scanSpan;
    private String addrType;
    private boolean cacheDisabled;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Milliseconds between fixes. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void disableCache(boolean disable) {
        this.cacheDisabled = disable;
    }

    int getScanSpan() {
        return scanSpan;
    }

    int getPriority() {
        return priority;
    }
}
