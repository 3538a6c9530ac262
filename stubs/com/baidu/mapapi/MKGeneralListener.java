/*
 * Stand-in for the Baidu map SDK's MKGeneralListener (com.baidu.mapapi, old 2.x API): the two
 * callbacks the app implements. Here BMapManager.init reports the key refused (300) through
 * onGetPermissionState; onGetNetworkState is never called.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {

    void onGetNetworkState(int iError);

    void onGetPermissionState(int iError);
}
