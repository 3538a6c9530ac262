/*
 * Stand-in for the Baidu map SDK's LocationData (com.baidu.mapapi.map): the data of the
 * my-location overlay, as fields the app writes and reads.
 */
package com.baidu.mapapi.map;

public class LocationData {

    public double latitude;

    public double longitude;

    /** Accuracy radius in metres. */
    public float accuracy;

    /** Direction in degrees. */
    public float direction;
}
