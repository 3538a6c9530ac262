/*
 * Stand-in for the Baidu map SDK's MyLocationOverlay (com.baidu.mapapi.map): keeps the map view,
 * the location data and the compass flag it is given; nothing is drawn.
 */
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {

    private final MapView mapView;
    private LocationData data;
    private boolean compassEnabled;

    public MyLocationOverlay(MapView mapView) {
        this.mapView = mapView;
    }

    public void setData(LocationData data) {
        this.data = data;
    }

    public boolean enableCompass() {
        compassEnabled = true;
        return true;
    }
}
