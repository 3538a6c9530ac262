/*
 * Stand-in for the Baidu map SDK's RouteOverlay (com.baidu.mapapi.map): keeps the route and the
 * start and end markers it is given; nothing is drawn and there is no map to animate.
 */
package com.baidu.mapapi.map;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.search.MKRoute;

public class RouteOverlay extends Overlay {

    private final Activity activity;
    private final MapView mapView;
    private MKRoute route;
    private Drawable startMarker;
    private Drawable endMarker;

    public RouteOverlay(Activity activity, MapView mapView) {
        this.activity = activity;
        this.mapView = mapView;
    }

    public void setData(MKRoute route) {
        this.route = route;
    }

    public void setStMarker(Drawable marker) {
        this.startMarker = marker;
    }

    public void setEnMarker(Drawable marker) {
        this.endMarker = marker;
    }

    public void animateTo() {
    }
}
