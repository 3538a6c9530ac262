/*
 * Stand-in for the Baidu map SDK's MKRoute (com.baidu.mapapi.search): a custom route, keeping the
 * start, end and points it is given. No route search is made here.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKRoute {

    private GeoPoint start;
    private GeoPoint end;
    private GeoPoint[] points;

    public void customizeRoute(GeoPoint start, GeoPoint end, GeoPoint[] points) {
        this.start = start;
        this.end = end;
        this.points = points;
    }
}
