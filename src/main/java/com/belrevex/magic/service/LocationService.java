/*
 * Tracks the device position while the service is bound and feeds new fixes to a shared sport
 * mediator, which it looks up by name from the application's service locator. Binding creates and
 * starts a Baidu LocationClient with GPS first, bd09ll coordinates and a one-second scan span.
 * Unbinding unregisters the client and stops it. onReceiveLocation adds the accepted fixes to the
 * mediator. From the second distinct fix on, it also adds the distance moved and broadcasts the
 * LOCATION action.
 */
package com.belrevex.magic.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.util.MapUtil;

public class LocationService extends Service implements BDLocationListener {
	private static final String TAG = "LocationService";
	LocationClient mLocClient;
	private Intent intent = new Intent("com.belrevex.magic.action.LOCATION");
	private SportMediator personalSportMediator;
	BDLocation lastLocation;

	@Override
	public void onCreate() {
		super.onCreate();
		// The mediator is fetched in onCreate, before any bind can start updates, so
		// onReceiveLocation can use it.
		personalSportMediator = (SportMediator) MainApplication.getInstance().getServiceLocator().getService("personalSportMediator");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setPriority(LocationClientOption.GpsFirst);
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1 * 1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		// Returning null gives clients no interface; binding here only serves to start location
		// updates.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (mLocClient != null) {
			mLocClient.unRegisterLocationListener(this);
			mLocClient.stop();
			mLocClient = null;
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null) {
			int locType = location.getLocType();
			// Only fixes of type 61 are used; any other type is logged and dropped.
			if (locType != 61) {
				Log.e(TAG, "location.getLocType()   " + location.getLocType());
			} else if (lastLocation == null) {
				lastLocation = location;
				personalSportMediator.addLocation(location);
			} else if (!isSame(lastLocation, location)) {
				personalSportMediator.addLocation(location);
				personalSportMediator.addDistance(MapUtil.getDistance(lastLocation, location));
				lastLocation = location;
				this.sendBroadcast(intent);
			}
		}
	}

	/**
	 * 比较当前的坐标与上一个坐标是否相同
	 * 
	 * @param lastLocation
	 * @param location
	 * @return true： 两次坐标相同， false：两次坐标不同。
	 */
	private boolean isSame(BDLocation lastLocation, BDLocation location) {
		// Exact double equality means any change in either coordinate, however small, counts as a
		// new position.
		return lastLocation.getLatitude() == location.getLatitude() && lastLocation.getLongitude() == location.getLongitude();
	}


	@Override
	public void onReceivePoi(BDLocation poiLocation) {


	}

}
