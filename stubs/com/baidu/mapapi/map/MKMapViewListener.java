/*
 * Stand-in for the Baidu map SDK's MKMapViewListener (com.baidu.mapapi.map): the callbacks the app
 * implements. The plain MapView here calls only onGetCurrentMap, after getCurrentMap().
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public interface MKMapViewListener {

    void onMapAnimationFinish();

    void onMapLoadFinish();

    void onClickMapPoi(MapPoi poi);

    void onMapMoveFinish();

    void onGetCurrentMap(Bitmap bitmap);
}
