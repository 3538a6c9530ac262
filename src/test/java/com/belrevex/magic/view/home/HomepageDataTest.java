package com.belrevex.magic.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.belrevex.magic.view.home.HomeRig.record;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.lepao.community.ProtocolConfig;
import com.belrevex.lepao.community.SportDevice;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.component.progressBar.CircleProgressView;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.social.MagicEvent;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.braceletAlarm.BraceletAlarmTest;
import com.belrevex.magic.view.detail.DetailGraphicActivity;
import com.belrevex.magic.view.sync.BraceletSyncDialogActivity;
import com.belrevex.magic.view.sync.NoSleepDataActivity;
import com.belrevex.simulator.AudioBracelet;
import com.belrevex.simulator.BraceletJack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The homepage's report, days and feed, from the records stored here and on the server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomepageDataTest {

	@Rule
	public HomeRig rig = new HomeRig();

	/** Stores records as a bracelet sync leaves them (not yet uploaded). */
	static void store(User user, LPSportData... records) {
		List<LPSportData> list = new ArrayList<LPSportData>();
		for (LPSportData data : records) {
			list.add(data);
		}
		BraceletOriginalDataDao.getInstance().replaceRangeData(list, user.getId(), 0);
	}

	static String text(HomepageActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	static CircleProgressView ring(HomepageActivity home) {
		ViewGroup layout = (ViewGroup) home.findViewById(R.id.homepage_layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof CircleProgressView) {
				return (CircleProgressView) layout.getChildAt(i);
			}
		}
		throw new AssertionError("no ring");
	}

	/** The ring's percentage once its animation has run, as drawn on the screen. */
	static String drawnPercent(final HomepageActivity home, final String expected) throws Exception {
		final View decor = home.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		HomeRig.idleUntil(() -> {
			decor.draw(new Canvas(bitmap));
			return expected.equals(ring(home).getPercentText());
		});
		return ring(home).getPercentText();
	}

	@Test
	public void todaysRingAndTilesFromStoredRecords() throws Exception {
		User user = rig.logIn("today@example.com");
		int today = TimeUtil.getCurrentDay();
		// 3000 steps walked in 30 minutes, 2250 m, by a user of 60 kg: 0.2 * 75 m/min * 30 min * 60 kg / 200
		store(user, record(today, 20, 60, false, 3000));
		HomepageActivity home = HomeRig.openHome();

		assertEquals("Today", text(home, R.id.title));
		assertEquals("2.25", text(home, R.id.tab2_textView));
		assertEquals("135", text(home, R.id.tab1_textView));
		drawnPercent(home, "25");
		home.findViewById(R.id.circle_image_progress_bg).performClick();
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(DetailGraphicActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("25", detail.getStringExtra("progress"));
	}

	/** A network fix on the phone: the homepage sends the log-in place once, then stops locating. */
	@Test
	public void logInPlaceSentOnceFromANetworkFix() throws Exception {
		rig.logIn("place@example.com");
		ShadowLocationManager locations = shadowOf((LocationManager) HomeRig.app().getSystemService(Context.LOCATION_SERVICE));
		locations.simulateLocation(networkFix(39.9));
		HomepageActivity home = HomeRig.openHome();
		HomeRig.idleUntil(() -> rig.logCount("loginInfo") == 1);
		LocationClient client = ReflectionHelpers.getField(home, "mLocClient");
		assertFalse(client.isStarted());
		locations.simulateLocation(networkFix(40.0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, rig.logCount("loginInfo"));
	}

	static Location networkFix(double latitude) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(116.4);
		fix.setAccuracy(40f);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	/** Draws the screen (animations start when drawn) until the condition holds. */
	static void drawUntil(HomepageActivity home, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		View decor = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		HomeRig.idleUntil(() -> {
			decor.draw(new Canvas(bitmap));
			return condition.call();
		});
	}

	/** Clicks as a user does, more than the 800 ms the homepage takes as one click apart. */
	static void click(HomepageActivity home, int id) throws Exception {
		Thread.sleep(810);
		home.findViewById(id).performClick();
	}

	/** Early in the morning: the night is stored, no step yet. */
	@Test
	public void lastNightsSleepOnTheSwitch() throws Exception {
		User user = rig.logIn("sleep@example.com");
		int today = TimeUtil.getCurrentDay();
		store(user, record(today - 1, 2760, 120, true, 120), // 23:00 one hour light
				record(today, 0, 180, true, 0), // 0:00 ninety minutes deep
				record(today, 180, 120, true, 60)); // one hour light
		HomepageActivity home = HomeRig.openHome();
		click(home, R.id.btn_switch_data);
		drawUntil(home, () -> text(home, R.id.tab1_textView).equals("2h0min"));
		assertEquals("1h30min", text(home, R.id.tab2_textView));
		assertEquals("Light sleep", text(home, R.id.tip1));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void noSleepDataScreenWhenTodayHasNone() throws Exception {
		User user = rig.logIn("nosleep@example.com");
		HomepageActivity home = HomeRig.openHome();
		click(home, R.id.btn_switch_data);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(NoSleepDataActivity.class.getName(), next.getComponent().getClassName());

		// its sync button, with no bracelet plugged in, asks for one
		NoSleepDataActivity noSleep = Robolectric.buildActivity(NoSleepDataActivity.class, next).setup().get();
		noSleep.findViewById(R.id.sync).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(noSleep).getNextStartedActivity());
		noSleep.findViewById(R.id.back).performClick();
		assertTrue(noSleep.isFinishing());

		// with the bracelet in the jack, the sleep sync's success opens the detail graph
		dialog.dismiss();
		AudioBracelet bracelet = BraceletJack.plugIn(new AudioBracelet());
		try {
			bracelet.userId = user.getId();
			PreferenceHelper.saveInt("local_whiteLevel", 1);
			PreferenceHelper.saveInt("local_commType", ProtocolConfig.PHASE_WAVE);
			SportDevice protocol = (SportDevice) MainApplication.getInstance().getServiceLocator().getService("protocol");
			protocol.init(HomeRig.app());
			protocol.setPaused(true);
			noSleep = Robolectric.buildActivity(NoSleepDataActivity.class, next).setup().get();
			noSleep.findViewById(R.id.sync).performClick();
			IntentForResult ask = HomeRig.startedForResult(noSleep);
			BraceletSyncDialogActivity sync = Robolectric.buildActivity(BraceletSyncDialogActivity.class, ask.intent)
					.setup().get();
			HomeRig.idleUntil(sync::isFinishing);
			BraceletAlarmTest.returnTo(noSleep, ask, sync);
			assertEquals(DetailGraphicActivity.class.getName(), HomeRig.started().getComponent().getClassName());
			assertTrue(noSleep.isFinishing());
		} finally {
			BraceletJack.release();
		}
	}

	@Test
	public void earlierDaysAndRecordsFromTheServer() throws Exception {
		User user = rig.logIn("days@example.com");
		int today = TimeUtil.getCurrentDay();
		// another phone uploaded yesterday's walk and one eight days ago
		HomeRig.uploadElsewhere(record(today - 1, 600, 40, false, 2000), record(today - 8, 600, 40, false, 4000));
		HomepageActivity home = HomeRig.openHome();
		HomeRig.awaitCloudSync(user, 0);

		click(home, R.id.right_button);
		assertEquals("No data for tomorrow yet", ShadowToast.getTextOfLatestToast());
		click(home, R.id.left_button);
		assertEquals(TimeUtil.formatDateByMMDD(TimeUtil.parseDateFromDayIndex(today - 1)), text(home, R.id.title));
		drawUntil(home, () -> text(home, R.id.tab2_textView).equals("1.50"));

		// past the week the home sync brought, the days before come down from the server
		assertTrue(BraceletOriginalDataDao.getInstance().getDayData(today - 8, user.getId()).isEmpty());
		for (int day = 2; day <= 6; day++) {
			click(home, R.id.left_button);
		}
		HomeRig.idleUntil(() -> text(home, R.id.title).equals(
				TimeUtil.formatDateByMMDD(TimeUtil.parseDateFromDayIndex(today - 6))));
		assertEquals(1, BraceletOriginalDataDao.getInstance().getDayData(today - 8, user.getId()).size());
		click(home, R.id.left_button);
		click(home, R.id.left_button);
		drawUntil(home, () -> text(home, R.id.tab2_textView).equals("3.00"));
		click(home, R.id.left_button);
		assertEquals("This is the earliest data", ShadowToast.getTextOfLatestToast());
		click(home, R.id.title);
		assertEquals("Today", text(home, R.id.title));
	}

	@Test
	public void cloudBackupAndRestoreWhenTheHomepageOpens() throws Exception {
		User user = rig.logIn("backup@example.com");
		int today = TimeUtil.getCurrentDay();
		store(user, record(today, 20, 60, false, 3000));
		HomeRig.uploadElsewhere(record(today - 2, 600, 40, false, 2000));
		HomepageActivity home = HomeRig.openHome();
		HomeRig.awaitCloudSync(user, 0);

		assertEquals(3000, HomeRig.serverSteps(today));
		assertTrue(BraceletOriginalDataDao.getInstance().getUnuploadedData(today, user.getId()).isEmpty());
		assertEquals(2000, BraceletOriginalDataDao.getInstance().getDayData(today - 2, user.getId()).get(0).getSteps());
	}

	/** The feed's cards as the list shows them: the step or sleep-hour count of each. */
	static List<String> feed(HomepageActivity home) {
		ListView list = (ListView) home.findViewById(R.id.list_view);
		List<String> cards = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof MagicEvent) {
				View row = list.getAdapter().getView(i, null, list);
				cards.add(((TextView) row.findViewById(R.id.countTexView1)).getText().toString());
			}
		}
		return cards;
	}

	/** A finger drawn over the list from one height to another. */
	static void swipe(ListView list, int fromY, int toY) {
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 100,
					fromY + (toY - fromY) * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void feedPullToRefreshBacksUpAndLoadMoreGoesAWeekBack() throws Exception {
		User user = rig.logIn("feed@example.com");
		int today = TimeUtil.getCurrentDay();
		store(user, record(today - 1, 2760, 120, true, 120), record(today, 0, 180, true, 0),
				record(today, 960, 20, false, 1000));
		HomeRig.uploadElsewhere(record(today - 2, 600, 40, false, 2000), record(today - 10, 600, 40, false, 4000));
		HomepageActivity home = HomeRig.openHome();
		HomeRig.awaitCloudSync(user, 0);
		// today's walk and sleep (2 h), then the walk two days ago that the sync brought down
		assertEquals(java.util.Arrays.asList("1000", "2", "2000"), feed(home));

		// the bracelet left more steps; pulling the list down backs them up, the list telling each step
		store(user, record(today, 1000, 20, false, 500));
		long before = System.currentTimeMillis();
		ListView list = (ListView) home.findViewById(R.id.list_view);
		List<String> statuses = new ArrayList<String>();
		((TextView) ReflectionHelpers.getField(list, "statusText")).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}

			public void afterTextChanged(Editable text) {
				statuses.add(text.toString());
			}
		});
		swipe(list, 10, 810);
		HomeRig.awaitCloudSync(user, before);
		int uploading = statuses.indexOf(home.getString(R.string.common_uploading));
		assertTrue(statuses.toString(), uploading >= 0 && statuses.indexOf(home.getString(R.string.common_downloading)) > uploading);
		assertEquals(1500, HomeRig.serverSteps(today));
		assertEquals("1500", feed(home).get(0));

		// at the end of the list, the week before is fetched
		swipe(list, 400, 10);
		HomeRig.idleUntil(() -> feed(home).contains("4000"));
		assertEquals(1, BraceletOriginalDataDao.getInstance().getDayData(today - 10, user.getId()).size());
	}
}
