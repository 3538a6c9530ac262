/*
 * Stand-in for the Baidu map SDK's MapPoi (com.baidu.mapapi.map): a tapped point of interest, named
 * by the app's MKMapViewListener only; the plain MapView here has no POIs to tap.
 */
package com.baidu.mapapi.map;

public class MapPoi {
}
