/*
 * Small replacement for the Baidu location SDK's LocationClient (com.baidu.location, old 3.x/4.x
 * API). Between start() and stop() it asks Android's own LocationManager for GPS-provider fixes at
 * the option's scan span and hands each to the registered listeners, on the main thread, as a
 * BDLocation of type 61 (GPS fix). There is no network or cell positioning and no address lookup.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private static final String TAG = "LocationClient";

    private final Context context;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        try {
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    Math.max(0, option.getScanSpan()), 0f, gpsListener, Looper.getMainLooper());
            started = true;
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to use the GPS provider", e);
        }
    }

    public void stop() {
        if (started) {
            locationManager().removeUpdates(gpsListener);
            started = false;
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Asks for a fix now: the GPS provider's latest known one, if any, is handed to the listeners
     * shortly after. Returns 0 when asked, 1 when the client is not started.
     */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        final Location last = locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (started) {
                        deliver(last);
                    }
                }
            });
        }
        return 0;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void deliver(Location fix) {
        BDLocation location = new BDLocation(fix);
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }
}
