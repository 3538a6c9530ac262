package com.belrevex.magic.view.personalSport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.RouteOverlay;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.component.SlidableButton;
import com.belrevex.magic.component.slidingmenu.MenuResources;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.PersonalSportDao;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.model.sports.PersonalSport;
import com.belrevex.magic.service.LocationService;
import com.belrevex.magic.service.TimerService;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.home.TimerGoActivity;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * GPS personal sport: the sport and mode chosen from the left menu, the countdown, the live run fed
 * by the timer and the phone's GPS (pause, lock, map), the reached target, the result and its
 * share, and the history by month.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalSportTest {

	@Rule
	public HomeRig rig = new HomeRig();

	private ServiceController<TimerService> timer;
	private ServiceController<LocationService> location;
	private ActivityController<StartPersonalSportActivity> runScreen;

	@After
	public void stopServices() {
		if (timer != null) {
			timer.destroy();
		}
		if (location != null) {
			location.unbind().destroy();
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SportMediator sport() {
		return (SportMediator) MainApplication.getInstance().getServiceLocator().getService("personalSportMediator");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private PersonalSportActivity openSetting() throws Exception {
		HomeRig.idleUntil(() -> MainApplication.dataLoaded);
		return Robolectric.buildActivity(PersonalSportActivity.class,
				new Intent(HomeRig.app(), PersonalSportActivity.class)).setup().get();
	}

	/** The set-up screen's start button, the countdown run out, the run's services up. */
	private StartPersonalSportActivity start(PersonalSportActivity setting) throws Exception {
		// as on Android, unbinding a service calls no onServiceDisconnected
		shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
		setting.findViewById(R.id.btn_start).performClick();
		runScreen = Robolectric.buildActivity(StartPersonalSportActivity.class, HomeRig.started()).setup();
		StartPersonalSportActivity run = runScreen.get();
		IntentForResult countdown = HomeRig.startedForResult(run);
		assertEquals(2, countdown.requestCode);
		assertEquals(TimerGoActivity.class.getName(), countdown.intent.getComponent().getClassName());
		TimerGoActivity go = Robolectric.buildActivity(TimerGoActivity.class, countdown.intent).setup().get();
		assertEquals("3", text(go, R.id.timer_go_count));
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertEquals(go.getString(R.string.timer_go), text(go, R.id.timer_go_count));
		assertNull(shadowOf(app()).peekNextStartedService()); // the sport waits for the countdown
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(go.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(go).getResultCode());
		shadowOf(run).receiveResult(countdown.intent, Activity.RESULT_OK, null);

		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(TimerService.class.getName(), service.getComponent().getClassName());
		assertFalse(shadowOf(app()).getBoundServiceConnections().isEmpty());
		// Android would now run both services
		timer = Robolectric.buildService(TimerService.class, service).create();
		location = Robolectric.buildService(LocationService.class).create().bind();
		return run;
	}

	private static void gps(double latitude, int second) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(116.4);
		fix.setAccuracy(5f);
		fix.setTime(second * 1000L);
		fix.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(second));
		shadowOf((LocationManager) HomeRig.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	private static void awaitSeconds(int seconds) throws Exception {
		HomeRig.idleUntil(() -> sport().getSeconds() >= seconds);
	}

	private static boolean started(Class<?> service) {
		for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null;) {
			if (next.getComponent().getClassName().equals(service.getName())) {
				return true;
			}
		}
		return false;
	}

	private static boolean stopped(Class<?> service) {
		for (Intent next; (next = shadowOf(app()).getNextStoppedService()) != null;) {
			if (next.getComponent().getClassName().equals(service.getName())) {
				return true;
			}
		}
		return false;
	}

	/** Clicks on the run screen closer than 500 ms apart are dropped. */
	private static void click(Activity activity, int id) throws Exception {
		Thread.sleep(510);
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void sportTypeAndModeChosenFromTheLeftMenu() throws Exception {
		rig.logIn("sport@example.com");
		HomepageActivity home = HomeRig.openHome();
		HomeRig.tapMenuRow(home, MenuResources.M_PERSONAL_SPORT);
		HomeRig.idleUntil(() -> MainApplication.dataLoaded);
		PersonalSportActivity setting = Robolectric.buildActivity(PersonalSportActivity.class, HomeRig.started())
				.setup().get();
		// the first visit's guide flips away for good
		assertEquals(View.VISIBLE, setting.findViewById(R.id.new_guide).getVisibility());
		setting.findViewById(R.id.entrance).performClick();
		assertFalse(PreferenceHelper.getBoolean("isFirstInPersonalSport", true));

		// the type picker lists the hobbies the app knows a sport for: walk, run, ride, climb
		setting.findViewById(R.id.sport_type).performClick();
		IntentForResult typePick = HomeRig.startedForResult(setting);
		assertEquals(0, typePick.requestCode);
		PersonalSportTypeActivity types = Robolectric.buildActivity(PersonalSportTypeActivity.class, typePick.intent)
				.setup().get();
		ListView list = (ListView) types.findViewById(R.id.sport_type_list_view);
		assertEquals(4, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(types.isFinishing());
		shadowOf(setting).receiveResult(typePick.intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
		assertEquals(setting.getString(R.string.ps_sport_type_run), text(setting, R.id.sport_type_selected));

		// a distance goal picked on the wheel
		setting.findViewById(R.id.sport_pattern).performClick();
		IntentForResult modePick = HomeRig.startedForResult(setting);
		assertEquals(1, modePick.requestCode);
		PersonalSportPatternActivity modes = Robolectric.buildActivity(PersonalSportPatternActivity.class,
				modePick.intent).setup().get();
		modes.findViewById(R.id.sport_pattern_layout_distance).performClick();
		Dialog wheel = ShadowDialog.getLatestDialog();
		((WheelView) ((ViewGroup) wheel.findViewById(R.id.content)).getChildAt(0)).setCurrentItem(3);
		wheel.findViewById(R.id.positiveButton).performClick();
		assertTrue(modes.isFinishing());
		shadowOf(setting).receiveResult(modePick.intent, shadowOf(modes).getResultCode(), shadowOf(modes).getResultIntent());
		assertEquals(setting.getString(R.string.ps_sport_mode_distance), text(setting, R.id.sport_pattern_selected));
		assertEquals("2.0" + setting.getString(R.string.unit_km), text(setting, R.id.sport_pattern_detail));

		setting.findViewById(R.id.btn_start).performClick();
		Intent run = HomeRig.started();
		assertEquals(StartPersonalSportActivity.class.getName(), run.getComponent().getClassName());
		assertEquals(2, run.getIntExtra("typeId", 0));
		assertEquals("2.0", run.getStringExtra("distance"));
		assertEquals(2, sport().getSportType());
		assertEquals(2, sport().getPace());
		assertEquals(2.0, sport().getMaxSpeed(), 0);
		assertTrue(setting.isFinishing());
	}

	@Test
	public void runTracksTimeDistanceSpeedAndCaloriesWithPauseLockAndMap() throws Exception {
		rig.logIn("runner@example.com");
		StartPersonalSportActivity run = start(openSetting());
		gps(39.900, 1);
		gps(39.901, 2); // about 111 m north
		awaitSeconds(2);
		int seconds = sport().getSeconds();
		assertEquals(TimeUtil.formatTimeFromSecondCount(seconds), text(run, R.id.timerTextView));
		assertEquals("0.11", text(run, R.id.km));
		assertTrue(Double.parseDouble(text(run, R.id.km_per_hour)) > 0);
		assertTrue(Integer.parseInt(text(run, R.id.calorie)) >= 0);

		// pause stops the timer service, resume starts it again
		click(run, R.id.btn_pause);
		assertFalse(sport().isActive());
		assertTrue(stopped(TimerService.class));
		click(run, R.id.btn_pause);
		assertTrue(sport().isActive());
		assertTrue(started(TimerService.class));

		// locked: the screen stays bright and no button nor back works until the bar is slid
		click(run, R.id.sport_lock);
		assertEquals(View.VISIBLE, run.findViewById(R.id.locked_layout).getVisibility());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		click(run, R.id.btn_pause);
		assertTrue(sport().isActive());
		assertTrue(run.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(ShadowDialog.getLatestDialog());
		SlidableButton bar = (SlidableButton) run.findViewById(R.id.locked);
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		run.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5000, 0, 0));
		run.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5000, 0, 0));
		assertEquals(View.INVISIBLE, run.findViewById(R.id.locked_layout).getVisibility());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// the live map draws the route so far
		click(run, R.id.next);
		MapActivity map = Robolectric.buildActivity(MapActivity.class, HomeRig.started()).setup().get();
		assertTrue(text(map, R.id.map_distance).matches("111(\\.\\d+)? m"));
		MapView mapView = (MapView) map.findViewById(R.id.map);
		assertTrue(mapView.getOverlays().get(0) instanceof RouteOverlay);
	}

	@Test
	public void reachedDistanceTargetOpensTheDialogAndOnlyThenFinishes() throws Exception {
		rig.logIn("target@example.com");
		StartPersonalSportActivity run = startWithGoal(2); // 222 m of 500
		click(run, R.id.btn_finish); // the goal is not reached: the question, cancelled
		targetNotReachedAsked(run).findViewById(R.id.negativeButton).performClick();
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertTrue(sport().isRecording());

		gps(39.9046, 3); // 511 m
		int now = sport().getSeconds();
		awaitSeconds(now + 1);
		Intent dialog = HomeRig.started();
		assertNotNull(shadowOf((Vibrator) HomeRig.app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertEquals(PersonalSportReachTargetDialogActivity.class.getName(), dialog.getComponent().getClassName());
		PersonalSportReachTargetDialogActivity reached = Robolectric.buildActivity(
				PersonalSportReachTargetDialogActivity.class, dialog).setup().get();
		assertEquals(reached.getString(R.string.ps_sport_target_completed), text(reached, R.id.dialog_content));
		assertEquals(View.GONE, reached.findViewById(R.id.positive_btn).getVisibility());
		reached.findViewById(R.id.negative_btn).performClick();
		assertTrue(reached.isFinishing());

		click(run, R.id.btn_finish);
		assertEquals(PersonalSportResultActivity.class.getName(),
				HomeRig.started().getComponent().getClassName());
	}

	/**
	 * The mode picker answers a goal (mode 2: half a kilometre, 3: five minutes), the run starts
	 * and the phone moves 222 m.
	 */
	private StartPersonalSportActivity startWithGoal(int modeId) throws Exception {
		PersonalSportActivity setting = openSetting();
		Bundle mode = new Bundle();
		mode.putInt("typeId", 2);
		mode.putInt("modeId", modeId);
		mode.putString("distance", "0.5");
		mode.putString("time", "5");
		setting.findViewById(R.id.sport_pattern).performClick();
		shadowOf(setting).receiveResult(HomeRig.startedForResult(setting).intent, 1, new Intent().putExtras(mode));
		StartPersonalSportActivity run = start(setting);
		gps(39.900, 1);
		gps(39.902, 2);
		HomeRig.idleUntil(() -> sport().getLocations().size() == 2);
		return run;
	}

	private static Dialog targetNotReachedAsked(Activity run) {
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(run.getString(R.string.ps_target_not_achieved_confirm_exit),
				((TextView) ask.findViewById(R.id.message)).getText().toString());
		return ask;
	}

	/** A five-minute goal: Finish a few seconds in asks first; confirming ends the run. */
	@Test
	public void finishBeforeTheTimeGoalAsksThenEndsTheRun() throws Exception {
		rig.logIn("time@example.com");
		StartPersonalSportActivity run = startWithGoal(3);
		click(run, R.id.btn_finish);
		assertNull(shadowOf(app()).getNextStartedActivity());
		targetNotReachedAsked(run).findViewById(R.id.positiveButton).performClick();
		assertEquals(PersonalSportResultActivity.class.getName(), HomeRig.started().getComponent().getClassName());
		assertFalse(sport().isRecording());
	}

	@Test
	public void finishedRunShowsItsResultRouteAndShares() throws Exception {
		rig.logIn("result@example.com");
		StartPersonalSportActivity run = start(openSetting());
		gps(39.900, 1);
		gps(39.910, 2); // about 1.11 km north
		awaitSeconds(2);
		click(run, R.id.btn_finish);
		Intent intent = HomeRig.started();
		PersonalSport done = (PersonalSport) intent.getSerializableExtra("personalSport");
		assertFalse(sport().isRecording());
		assertTrue(run.isFinishing());
		assertEquals(1111, done.getDistance(), 5);
		assertEquals(done.getDistance(), PersonalSportDao.getInstance().findById(done.getId()).getDistance());

		PersonalSportResultActivity result = Robolectric.buildActivity(PersonalSportResultActivity.class, intent)
				.setup().get();
		assertEquals("1.11", text(result, R.id.result_kilometres));
		assertEquals(result.getString(R.string.unit_km), text(result, R.id.distance_unit));
		assertEquals(TimeUtil.formatTimeFromSecondCount((int) (done.getDuration() / 1000)), text(result, R.id.result_time));
		assertEquals(String.valueOf(done.getCalorie()), text(result, R.id.result_calories));
		assertTrue(text(result, R.id.result_speed).endsWith("km/h"));
		assertTrue(((MapView) result.findViewById(R.id.map)).getOverlays().get(0) instanceof RouteOverlay);

		// the result screen is in front
		RunningTaskInfo top = new RunningTaskInfo();
		top.topActivity = result.getComponentName();
		shadowOf((ActivityManager) result.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		result.findViewById(R.id.next).performClick();
		// the map's picture made, the chooser of where to share it opens
		HomeRig.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && result.getString(R.string.share_choose)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

		Thread.sleep(810);
		result.onBackPressed();
		assertEquals(PersonalSportHistoryActivity.class.getName(), HomeRig.started().getComponent().getClassName());
	}

	/** The run screen made anew mid-run (the phone turned): its buttons and services work on. */
	@Test
	public void runScreenMadeAnewKeepsItsButtons() throws Exception {
		rig.logIn("turned@example.com");
		start(openSetting());
		awaitSeconds(1);
		StartPersonalSportActivity run = runScreen.recreate().get();
		click(run, R.id.btn_pause);
		assertFalse(sport().isActive());
		click(run, R.id.btn_finish);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(run.isFinishing());
		assertFalse(sport().isRecording());
	}

	@Test
	public void tooShortRunIsDiscardedWithTheAppsMessage() throws Exception {
		rig.logIn("short@example.com");
		StartPersonalSportActivity run = start(openSetting());
		gps(39.900, 1);
		awaitSeconds(1);
		click(run, R.id.btn_finish);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(run.getString(R.string.ps_no_sport_detected_confirm_exit),
				((TextView) confirm.findViewById(R.id.message)).getText().toString());
		confirm.findViewById(R.id.positiveButton).performClick();
		assertTrue(run.isFinishing());
		assertFalse(sport().isRecording());
		assertEquals(0, sport().getLocations().size());
		assertNull(shadowOf(app()).getNextStartedActivity());
		Calendar now = Calendar.getInstance();
		assertEquals(0, PersonalSportDao.getInstance().findByMonth(MainApplication.getInstance().userId,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1).size());
	}

	@Test
	public void historyListsTheMonthFromPhoneAndServerAndOpensAResult() throws Exception {
		rig.logIn("history@example.com");
		PersonalSport local = phoneAndServerRuns();

		PersonalSportActivity setting = openSetting();
		ViewGroup bar = (ViewGroup) setting.findViewById(R.id.title).getParent();
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof Button) {
				bar.getChildAt(i).performClick();
			}
		}
		PersonalSportHistoryActivity history = Robolectric.buildActivity(PersonalSportHistoryActivity.class,
				HomeRig.started()).setup().get();
		ListView list = (ListView) history.findViewById(R.id.listView);
		HomeRig.idleUntil(() -> list.getAdapter().getCount() >= 3);
		Calendar now = Calendar.getInstance();
		View summary = list.getAdapter().getView(0, null, list);
		assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月",
				((TextView) summary.findViewById(R.id.textView1)).getText().toString());
		assertEquals("2次", ((TextView) summary.findViewById(R.id.textView2)).getText().toString());
		assertEquals("3.00km", ((TextView) summary.findViewById(R.id.textView3)).getText().toString());
		// newest first; the phone's run went up to the server
		assertEquals(local.getCreateTime(), ((SportHistoryAdapter) list.getAdapter()).getItems().get(1).sport.getCreateTime());
		HomeRig.idleUntil(() -> serverRuns() == 2);

		list.performItemClick(list.getAdapter().getView(2, null, list), 2, list.getAdapter().getItemId(2));
		Intent opened = HomeRig.started();
		assertEquals(PersonalSportResultActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1000, ((PersonalSport) opened.getSerializableExtra("personalSport")).getDistance());
		assertEquals("1\u5c0f\u65f605\u520600\u79d2", ((TextView) list.getAdapter().getView(2, null, list)
				.findViewById(R.id.textView3)).getText().toString());
		// summary rows open nothing
		list.performItemClick(summary, 0, 0);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void historyOfflineListsThePhonesRunsOnly() throws Exception {
		rig.logIn("offline@example.com");
		phoneAndServerRuns();
		ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		PersonalSportHistoryActivity history = Robolectric.buildActivity(PersonalSportHistoryActivity.class,
				new Intent(app(), PersonalSportHistoryActivity.class)).setup().get();
		ListView list = (ListView) history.findViewById(R.id.listView);
		HomeRig.idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2.00km", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView3))
				.getText().toString());
		shadowOf(network).setActiveNetworkInfo(wifi);
		assertEquals(1, serverRuns()); // nothing was sent
	}

	/** One run of an hour ago kept on the phone only (returned), one of over an hour before uploaded from another phone. */
	private static PersonalSport phoneAndServerRuns() throws Exception {
		long started = System.currentTimeMillis() - 3600000L;
		SportMediator mediator = sport();
		mediator.setStartTime(started);
		mediator.setSportType(1);
		mediator.setDistance(2000);
		mediator.setSeconds(1200);
		PersonalSport local = mediator.finishSport(started + 1200000L, 0);
		JSONObject other = new JSONObject().put("createTime", started - 60000L).put("duration", 3900000L)
				.put("distance", 1000).put("calorie", 50).put("type", 2);
		HomeRig.serverCall("http://api.runner.example/magic/s/v1/sports/uploadPersonalSport",
				new String[] { "token", "personalSport" },
				new Object[] { PreferenceHelper.getString("token", ""), other.toString() });
		return local;
	}

	/** How many runs of this month the server holds for the user. */
	private static int serverRuns() throws Exception {
		Calendar now = Calendar.getInstance();
		return new JSONObject(HomeRig.serverCall("http://api.runner.example/magic/s/v1/sports/getPersonalSportList",
				new String[] { "year", "month", "token" },
				new Object[] { now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, PreferenceHelper.getString("token", "") }))
				.getJSONArray("personalSports").length();
	}
}
