/*
 * Stand-in for the Baidu location SDK's BDLocationListener (com.baidu.location, old 3.x/4.x API):
 * the two callbacks the app implements. Here LocationClient (a small replacement over Android's
 * LocationManager) calls onReceiveLocation with each GPS fix; onReceivePoi is never called.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation poiLocation);
}
