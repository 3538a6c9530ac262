package com.belrevex.magic.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.mediator.SportMediator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.TimeUnit;

/**
 * Sport tracking: while StartPersonalSportActivity keeps LocationService bound, the phone's GPS
 * fixes (fed to Robolectric's LocationManager) become the sport's track points and distance.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	@Test
	public void gpsFixesWhileBoundBecomeTrackPointsAndDistance() {
		Application app = RuntimeEnvironment.getApplication();
		SportMediator sport = (SportMediator) MainApplication.getInstance().getServiceLocator()
				.getService("personalSportMediator");
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().bind();
		gps.simulateLocation(fix(39.900, 116.400, 1));
		gps.simulateLocation(fix(39.900, 116.400, 2)); // standing still: no new point
		gps.simulateLocation(fix(39.901, 116.400, 3)); // about 111 m north
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, sport.getLocations().size());
		assertEquals(39.901, sport.getLocations().get(1).getLatitude(), 1e-9);
		assertEquals(111.0, sport.getDistance(), 1.0);
		int moves = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.belrevex.magic.action.LOCATION".equals(sent.getAction())) {
				moves++;
			}
		}
		assertEquals(1, moves);

		service.unbind();
		gps.simulateLocation(fix(39.902, 116.400, 4));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, sport.getLocations().size());
	}

	private static Location fix(double latitude, double longitude, int second) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5f);
		location.setTime(second * 1000L);
		location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(second));
		return location;
	}
}
