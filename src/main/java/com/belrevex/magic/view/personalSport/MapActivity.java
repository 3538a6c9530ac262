/*
 * Shows the current personal-sport session on a map: a location client delivers fixes about once a
 * second, each accepted fix moves the my-location marker, and when the position changes the track
 * recorded in the sport mediator is redrawn as a route with start and end markers. Distance,
 * elapsed time and average speed from the mediator are refreshed on every redraw and whenever the
 * screen resumes. The first fix, and the next fix after the locate button is pressed, also zoom
 * and pan the map to it. Map lifecycle calls are forwarded from the activity's own, and the
 * location client is stopped on destroy.
 */
package com.belrevex.magic.view.personalSport;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.model.sports.PersonalSportLocation;
import com.belrevex.magic.util.TimeUtil;

import java.text.NumberFormat;
import java.util.List;

public class MapActivity extends BaseActivity implements OnClickListener {
    
    private ImageView backButton;
    
    private ImageView locationButton;
    
    private TextView distanceText;
    
    private TextView timeText;
    
    private TextView speedText;
    
    private SportMediator sportMediator;
    
    /**
     * Reused by updateStats, which sets at most two fraction digits before each use; the output
     * follows the default locale.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();
    
    /**
     * One shared object that every accepted fix overwrites and hands to the overlay again.
     */
    LocationData locData = null;
    
    public LocationReceiver locationListener = new LocationReceiver();
    
    LocationClient locationClient;
    
    MyLocationOverlay myLocationOverlay = null;
    
    MyLocationMapView mapView = null;
    
    private MapController mMapController = null;
    
    /**
     * Point, in microdegrees, at which the track was last redrawn; starts null and is seeded from
     * the final recorded location, or from the first fix when nothing is recorded.
     */
    GeoPoint lastPoint;
    
    /**
     * True until the first accepted fix is handled; while true every fix is accepted whatever its
     * source and the map animates to it.
     */
    boolean firstFix = true;
    
    /**
     * Set by requestLocation and cleared once a fix is handled, so the next fix is accepted and
     * centred even if it is not from GPS.
     */
    boolean locateRequested; 
    
    /**
     * Time of the last handled click in milliseconds; clicks within 800 ms of it are ignored.
     */
    private long lastClickTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.ps_map_by_baidu);
           
        bindViews();
        sportMediator = (SportMediator) singletonLocator.getService("personalSportMediator");
        
        mapView = (MyLocationMapView) findViewById(R.id.map);
        
        mMapController = mapView.getController();
        
        // Level 19 is also reapplied each time the map animates to a fix.
        mapView.getController().setZoom(19);
        mapView.getController().enableClick(true);
        mapView.setBuiltInZoomControls(false);
        locationClient = new LocationClient(this);
        
        locData = new LocationData();
        
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        // Scan span in milliseconds, so while the client runs the listener gets a fix about every
        // second.
        option.setScanSpan(1000);
        locationClient.setLocOption(option);
        locationClient.start();
        
        myLocationOverlay = new MyLocationOverlay(mapView);
        myLocationOverlay.setData(locData);
        mapView.getOverlays().add(myLocationOverlay);
        myLocationOverlay.enableCompass();
        mapView.refresh();
    }
    
    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.icon_map_back);
        backButton.setOnClickListener(this); 
        
        locationButton = (ImageView) findViewById(R.id.icon_location);
        locationButton.setOnClickListener(this);
        
        distanceText = (TextView) findViewById(R.id.map_distance);
        timeText = (TextView) findViewById(R.id.map_time);
        speedText = (TextView) findViewById(R.id.map_speed);
    }
    
    /**
     * 手动触发一次定位请求
     */
    public void requestLocation() {
        
        locateRequested = true;
        locationClient.requestLocation();
        ToastHelper.showToast(R.string.ps_locating, this);
    }
    
    // 画轨迹 
    private void drawTrack() {
        updateStats();
        List<PersonalSportLocation> sportLocations = sportMediator.getLocations();
        
        // A route needs a start and an end, so with fewer than two recorded points only the stats
        // are refreshed and no route is drawn.
        if (sportLocations.size() >= 2) {
            
            GeoPoint[] gePoint = new GeoPoint[sportLocations.size()];
            
            for (int i = 0; i < sportLocations.size(); i++) {
                PersonalSportLocation location = sportLocations.get(i);
                // Degrees are scaled to integer microdegrees for GeoPoint, e.g. latitude 30.5
                // becomes 30500000; the int cast drops any remaining fraction.
                gePoint[i] = new GeoPoint((int) (location.getLatitude() * 1E6), 
                        (int) (location.getLongitude() * 1E6));
            }
            this.drawRouteOverlay(gePoint);
        } else {
            return;
        } 
    }
    
    private void updateStats() {
        numberFormat.setMaximumFractionDigits(2);
        
        double distance = sportMediator.getDistance();
        // Under 1000 the distance is shown in metres, otherwise in kilometres, e.g. 2345.678
        // becomes 2.35 with at most two fraction digits.
        if (distance < 1000) {
            distanceText.setText(String.format(getString(R.string.ps_map_distance_format_m),
                    numberFormat.format(distance)));
        } else {
            distanceText.setText(String.format(getString(R.string.ps_map_distance_format_km),
                    numberFormat.format(distance / 1000)));
        }
        
        int seconds = sportMediator.getSeconds();
        timeText.setText(TimeUtil.formatTimeFromSecondCount(seconds));
        
        // Average speed in km/h over the session: 1500 m in 600 s gives 1.5 * 3600 / 600 = 9; at 0
        // seconds the old speed text is kept, which avoids dividing by zero.
        if (seconds > 0) {
            speedText.setText(String.format(getString(R.string.ps_map_speed_format_kmh), numberFormat
                    .format(distance / 1000 * 3600 / seconds)));
        }
    }
    
    /** 画出经过各轨迹点的路线
     */
    public void drawRouteOverlay(GeoPoint[] geo) {
        
        // drawTrack only calls this with at least two points, so start and end are different array
        // entries.
        GeoPoint geoStart = geo[0]; // 开始点
        
        GeoPoint geoEnd = geo[geo.length - 1]; // 结束点
        
        // 用轨迹点生成自定义路线
        MKRoute route = new MKRoute();
        route.customizeRoute(geoStart, geoEnd, geo);
        
        RouteOverlay routeOverlay = new RouteOverlay(this, mapView);
        
        routeOverlay.setData(route);
        
        // 设置自定义起终点图标
        routeOverlay.setStMarker(getResources().getDrawable(R.drawable.icon_map_begin));
        routeOverlay.setEnMarker(getResources().getDrawable(R.drawable.btn_location));
        
        // Clearing every overlay removes the old route, so the my-location overlay added in
        // onCreate is added back after the new route.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(routeOverlay);
        mapView.getOverlays().add(myLocationOverlay);
        mapView.refresh();
    }
        
    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
        // Redrawing here brings the track and stats in line with the mediator each time the screen
        // comes to the front, before any new fix arrives.
        drawTrack();
    }
    
    @Override
    protected void onDestroy() {
        // The listener is removed and the client stopped before the map is destroyed, and both
        // fields are nulled so these checks skip work if reached again.
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
            locationClient = null;
        }
        if (mapView != null) {
            mapView.destroy();
            mapView = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mapView.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // A tap less than 800 ms after the last handled one is dropped, e.g. a second tap 500 ms
        // later does nothing; only handled taps move lastClickTime.
        if (currentTime - lastClickTime >= 800) {
            lastClickTime = currentTime;
            switch (v.getId()) {
            case R.id.icon_map_back:// 返回
                finish();
                break;
            case R.id.icon_location:// 定位
                requestLocation();
                break;
            default:
                break;
            }
        }
    }
    
    public class LocationReceiver implements BDLocationListener {
    
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            } else {
                // Both coordinates below 1.0, such as 0.0 and 0.0, are treated as no fix and
                // ignored.
                if (location.getLatitude() < 1.0 && location.getLongitude() < 1.0) {
                    return; // 经纬度均小于1时视为无效坐标
                }
            }
            
            // After the first fix, a non-GPS fix is only logged once more than one location is
            // recorded, unless the user asked to locate; GPS fixes always go through.
            if (location.getLocType() != BDLocation.TypeGpsLocation
                    && sportMediator.getLocations().size() > 1 && !locateRequested && !firstFix) {
                Log.e("MapActivity", "location.getLocType()   " + location.getLocType());
            } else {
                Log.i("MapActivity", "location " + location.getLatitude() + " "
                    + location.getLongitude());
                
                // 更新定位数据
                locData.latitude = location.getLatitude();
                locData.longitude = location.getLongitude();
                // 更新图层数据执行刷新后生效
                locData.accuracy = location.getRadius();
                locData.direction = location.getDerect();
                
                myLocationOverlay.setData(locData);
                
                // 更新地图
                if (mapView != null) {
                    mapView.refresh();
                }
                
                // Converted to microdegrees so it can be compared exactly with lastPoint.
                GeoPoint geoPoint = new GeoPoint((int) (locData.latitude * 1E6),
                        (int) (locData.longitude * 1E6));
                Log.i("MapActivity", "" + geoPoint);
                // Seeded once, from the final recorded location if there is one, so the first fix
                // redraws the track unless it lands on that exact point.
                if (lastPoint == null) {
                    List<PersonalSportLocation> sportLocations = sportMediator.getLocations();
                    if (sportLocations.size() > 0) {
                        PersonalSportLocation lastlocation = sportLocations.get(sportLocations
                                .size() - 1);
                        
                        lastPoint = new GeoPoint((int) (lastlocation.getLatitude() * 1E6),
                                (int) (lastlocation.getLongitude() * 1E6));
                    } else {
                        lastPoint = geoPoint;
                    }
                    
                }
                
                // The track is rebuilt only when the fix falls on a different microdegree point,
                // so a user standing still does not cause repeated overlay rebuilds.
                if (!isSamePoint(lastPoint, geoPoint)) {
                    drawTrack();
                    lastPoint = geoPoint;
                }
                
                // Both flags are cleared after animating, so later fixes move the marker without
                // moving the map.
                if (locateRequested || firstFix) {
                    Log.d("LocationOverlay", "receive location, animate to it");
                    mapView.getController().setZoom(19);
                    mMapController.animateTo(geoPoint);
                    locateRequested = false;
                    firstFix = false;
                }
            }
        }
        
        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
        
        /**
         * Exact integer comparison, so points one microdegree apart count as different.
         */
        private boolean isSamePoint(GeoPoint gPoint1, GeoPoint gPoint2) {
            return gPoint1.getLatitudeE6() == gPoint2.getLatitudeE6()
                    && gPoint1.getLongitudeE6() == gPoint2.getLongitudeE6();
        }
    
    }
}
