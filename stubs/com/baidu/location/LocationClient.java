/*
 * Small replacement for the Baidu location SDK's LocationClient (com.baidu.location, old 3.x/4.x
 * API). Between start() and stop() it asks Android's own LocationManager for GPS-provider fixes at
 * the option's scan span and hands each to the registered listeners, on the main thread, as a
 * BDLocation of type 61 (GPS fix); unless the option asks GpsFirst, the network provider's fixes
 * reach them too, as type 161 (network fix). There is no address lookup.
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

    private final LocationListener gpsListener = new FixListener(BDLocation.TypeGpsLocation);
    private final LocationListener networkListener = new FixListener(BDLocation.TypeNetWorkLocation);

    /** Hands the fixes of one Android provider on as BDLocations of one type. */
    private class FixListener implements LocationListener {
        private final int locType;

        FixListener(int locType) {
            this.locType = locType;
        }

        @Override
        public void onLocationChanged(Location location) {
            deliver(location, locType);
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
    }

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
            if (usesNetwork()) {
                locationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        Math.max(0, option.getScanSpan()), 0f, networkListener, Looper.getMainLooper());
            }
            started = true;
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to use the GPS provider", e);
        }
    }

    public void stop() {
        if (started) {
            locationManager().removeUpdates(gpsListener);
            locationManager().removeUpdates(networkListener);
            started = false;
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Asks for a fix now: the GPS provider's latest known one, if any, is handed to the listeners
     * shortly after (and the network provider's, where the client uses it). Returns 0 when asked,
     * 1 when the client is not started.
     */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        postLastKnown(LocationManager.GPS_PROVIDER, BDLocation.TypeGpsLocation);
        if (usesNetwork()) {
            postLastKnown(LocationManager.NETWORK_PROVIDER, BDLocation.TypeNetWorkLocation);
        }
        return 0;
    }

    private void postLastKnown(String provider, final int locType) {
        final Location last = locationManager().getLastKnownLocation(provider);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (started) {
                        deliver(last, locType);
                    }
                }
            });
        }
    }

    private boolean usesNetwork() {
        return option.getPriority() != LocationClientOption.GpsFirst;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void deliver(Location fix, int locType) {
        BDLocation location = new BDLocation(fix, locType);
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }
}
