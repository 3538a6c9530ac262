/*
 * Shows a finished sport record received as the serializable personalSport extra: distance,
 * calories, duration, average speed and its route on a map. After the route overlay is added, a
 * delayed task recentres and zooms the map to fit the points. Sharing asks the map for a snapshot;
 * the map then calls onGetCurrentMap, which builds a share image in the background and opens the
 * share dialog. The back button and the system back key both finish this screen and open the
 * history list, and clicks less than 800 ms apart are ignored.
 */
package com.belrevex.magic.view.personalSport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.sports.PersonalSport;
import com.belrevex.magic.model.sports.PersonalSportLocation;
import com.belrevex.magic.util.ScreenShot;
import com.belrevex.magic.util.ShareUtil;
import com.belrevex.magic.util.TimeUtil;

import java.text.NumberFormat;
import java.util.List;

public class PersonalSportResultActivity extends BaseActivity implements
		View.OnClickListener, MKMapViewListener {

	protected UserMediator userMediator;
	private TextView kilometresText;
	private TextView caloriesText;
	private TextView timeText;
	private TextView speedText;
	private ImageButton backButton;
	private TextView distanceUnitText;
	private long lastClickTime;
	private MapView mapView;
	private PersonalSport sport;
	/**
	 * True from the share click until the image task ends, so a second share cannot start in the
	 * meantime.
	 */
	private boolean sharing;
	private NumberFormat numberFormat = NumberFormat.getNumberInstance();
	/**
	 * Kept for the share helpers that are called from the background task.
	 */
	private Activity activity = this;

	public void initViews() {
		backButton = (ImageButton) findViewById(R.id.back);
		((TextView) findViewById(R.id.title))
				.setText(R.string.title_sport_result);
		backButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setImageResource(R.drawable.sel_btn_share);
		nextButton.setOnClickListener(this);

		kilometresText = (TextView) findViewById(R.id.result_kilometres);
		caloriesText = (TextView) findViewById(R.id.result_calories);
		distanceUnitText = (TextView) findViewById(R.id.distance_unit);
		timeText = (TextView) findViewById(R.id.result_time);
		speedText = (TextView) findViewById(R.id.result_speed);
	}

	private void initMap() {
		mapView = (MapView) findViewById(R.id.map);
		mapView.getController().setZoom(16.0f);
		mapView.getController().enableClick(true);
		mapView.setBuiltInZoomControls(false);
		mapView.regMapViewListener(MainApplication.getInstance().mapManager,
				this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ps_result_v2);
		userMediator = (UserMediator) singletonLocator
				.getService("userMediator");
		sport = (PersonalSport) this.getIntent()
				.getSerializableExtra("personalSport");

		initViews();
		initMap();
		this.showSummary();
		drawRoute();
	}

	@Override
	public void onBackPressed() {
		backButton.performClick();
	}

	/**
	 * 显示概要信息
	 */
	private void showSummary() {
		double distance = sport.getDistance();
		// Duration is divided by 1000 and truncated to whole seconds, the unit used for the time
		// display and the speed below.
		int time = (int) (sport.getDuration() / 1000);
		
		sport.getType();
		
		// Every figure below shows at most two decimals: 523.456 appears as 523.46.
		numberFormat.setMaximumFractionDigits(2);
		
		
		// 显示距离
		if (distance < 1000) {
			kilometresText.setText(numberFormat.format(distance)); // 以m为单位显示距离
			distanceUnitText.setText(this.getString(R.string.unit_m));
		} else {
			kilometresText.setText(numberFormat.format(distance / 1000)); // 以km为单位显示距离
			distanceUnitText.setText(this.getString(R.string.unit_km));
		}

		// 显示卡路里
		userMediator.getUser();
		double calories = sport.getCalorie();
		caloriesText.setText(numberFormat.format(calories));

		// 显示时间
		timeText.setText(TimeUtil.formatTimeFromSecondCount(time));

		// 显示速度
		double speed = distance / 1000 * 3600 / time;
		// Speed in km/h is kilometres over hours: 3000 m in 900 s gives 3 * 3600 / 900 = 12.
		speedText.setText(String.format(
				getString(R.string.ps_map_speed_format_kmh),
				numberFormat.format(speed)));
	}

	/**
	 * 画出路线图
	 */
	private void drawRoute() {
		List<PersonalSportLocation> locations = sport
				.getPersonalSportLocations();

		// With no points there is no route to draw, and the map keeps its default view.
		if (locations == null || locations.size() == 0)
			return;

		GeoPoint[] points = new GeoPoint[locations.size()];
		for (int i = 0; i < locations.size(); i++) {
			PersonalSportLocation loc = locations.get(i);
			// Degrees are scaled by a million to the integer microdegrees GeoPoint takes: 39.9
			// becomes 39900000.
			points[i] = new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc
					.getLongitude() * 1E6));
		}

		// The route runs from the first recorded point to the last, through every point in order.
		GeoPoint startPoint = points[0];
		GeoPoint endPoint = points[points.length - 1];
		// 定义路线
		MKRoute route = new MKRoute();
		route.customizeRoute(startPoint, endPoint, points);

		// 画出路线
		RouteOverlay routeOverlay = new RouteOverlay(this, mapView);
		routeOverlay.setData(route);
		// 设置起点图标
		routeOverlay
				.setStMarker(getResources().getDrawable(R.drawable.ps_result_start));
		// 设置终点图标
		routeOverlay
				.setEnMarker(getResources().getDrawable(R.drawable.ps_result_end));

		routeOverlay.animateTo();
		// Clearing first makes this route the map's only overlay.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(routeOverlay);
		mapView.refresh();
		
		
		/**
		 * 延时重置地图范围和中心点
		 */
		final GeoPoint center = new GeoPoint(
				(endPoint.getLatitudeE6()+startPoint.getLatitudeE6())/2,
				(endPoint.getLongitudeE6()+startPoint.getLongitudeE6())/2);
		
		// The span is twice the largest offset of any route point from the midpoint, so every
		// point fits around the midpoint.
		int maxLatOffset = 0;
		int maxLonOffset = 0;
		// The centre is the midpoint of the start and end points only. For a route that ends where
		// it began, the centre is that spot, and the doubled offsets below are what fit the rest
		// of the route.
		for (GeoPoint p : points) {
			maxLatOffset = Math.max(maxLatOffset,
					Math.abs(p.getLatitudeE6() - center.getLatitudeE6()));
			maxLonOffset = Math.max(maxLonOffset,
					Math.abs(p.getLongitudeE6() - center.getLongitudeE6()));
		}
		final int latSpan = maxLatOffset * 2;
		
		final int lonSpan = maxLonOffset * 2;
		
		// The handler is created on the main thread, so the recentring runs there one second
		// later. The null check covers the screen being destroyed before then.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mapView == null) {
					return;
				}
				mapView.getController().setCenter(center);
			mapView.getController().zoomToSpan(latSpan, lonSpan);
			}
		}, 1000);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mapView is nulled after destroy so the delayed recentring task can see that it is gone.
		if (mapView != null) {
			mapView.destroy();
			mapView = null;
		}
	}

	@Override
	public void onClick(View v) {
		// 防止连续点击
		long now = System.currentTimeMillis();
		// Clicks within 800 ms of the last accepted one are dropped, for both back and share.
		if (now - lastClickTime < 800) {
			return;
		}
		lastClickTime = now;

		switch (v.getId()) {
		// 按下退出按钮
		case R.id.back:
			// Closes this screen and then opens a fresh history list.
			finish();
			Intent passIntent = new Intent(this,
					PersonalSportHistoryActivity.class);
			startActivity(passIntent);
			break;

		// 按下分享
		case R.id.next:
			if (!sharing) {
				sharing = true;
				ProgressHelper.show(
						getString(R.string.ps_preparing_image), activity,
						false);
				// Only requests the snapshot. The bitmap arrives later in onGetCurrentMap.
				mapView.getCurrentMap();
			}
			break;
		}
	}

	@Override
	public void onMapAnimationFinish() {

	}

	@Override
	public void onMapLoadFinish() {

	}

	@Override
	public void onClickMapPoi(MapPoi poi) {

	}

	@Override
	public void onMapMoveFinish() {

	}

	@Override
	public void onGetCurrentMap(Bitmap b) {
		// Builds the share image off the main thread. onPostExecute then runs on the main thread
		// to close the progress dialog and show the share dialog.
		new AsyncTask<Bitmap, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Bitmap... params) {
				return createShareImage(params);
			};

			@Override
			protected void onPostExecute(String result) {
				showShare(result);
			}

			protected String createShareImage(Bitmap... params) {
				return ScreenShot.makeShareImage(params[0],
						PersonalSportResultActivity.this.activity);
			}

			protected void showShare(String path) {
				ProgressHelper.dismiss();
				// 无论图片是否生成成功都允许再次分享
				sharing = false;
				// With a null path no share dialog opens.
				if (path != null) {
					ShareUtil.showShareDialog(activity, path);
				}
			}
		}.execute(b);
	}
}
