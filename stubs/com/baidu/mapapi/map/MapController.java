/*
 * Stand-in for the Baidu map SDK's MapController (com.baidu.mapapi.map): keeps the zoom, centre,
 * span and click setting it is given for its MapView; no map is rendered from them.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

    private float zoom;
    private boolean clickEnabled;
    private GeoPoint center;
    private int latSpanE6;
    private int lonSpanE6;

    MapController() {
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void enableClick(boolean enabled) {
        this.clickEnabled = enabled;
    }

    /** There is no map to animate, so the point simply becomes the centre. */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        this.center = point;
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        this.latSpanE6 = latSpanE6;
        this.lonSpanE6 = lonSpanE6;
    }

    float getZoom() {
        return zoom;
    }

    GeoPoint getCenter() {
        return center;
    }
}
