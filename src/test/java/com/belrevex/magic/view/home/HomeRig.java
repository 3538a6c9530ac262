package com.belrevex.magic.view.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.User;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.util.Version;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.AccountBackend;

/**
 * Test helper for the homepage screens: the server replacement (AccountBackend), a user logged in
 * through UserMediator with a complete profile, and the homepage opened the way the app opens it
 * (SplashActivity's routing).
 */
public class HomeRig extends AccountBackend {

	/**
	 * The app's background tasks still running (the homepage's cloud sync, message count) end in
	 * this test, against its server: left over, they would answer into the next test's app.
	 */
	@Override
	protected void after() {
		try {
			for (int round = 0; round < 3; round++) {
				CountDownLatch done = new CountDownLatch(1);
				AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
				long end = System.currentTimeMillis() + 10000;
				while (done.getCount() > 0 && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(5);
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			super.after();
		}
	}

	/** Registers an account with a full profile on the server and logs in as it; the phone is on Wi-Fi. */
	public User logIn(String email) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		onWifi();
		addAccount(email, "password1");
		setProfile(email, "Runner", 1, 631152000000L, 60, 170);
		userMediator().login(email, "password1", activity);
		// a returning user: the guide of this version was seen
		PreferenceHelper.saveInt("guideVersionCode", Version.getVerCode(activity));
		return userMediator().getUser();
	}

	public static UserMediator userMediator() {
		return (UserMediator) MainApplication.getInstance().getServiceLocator().getService("userMediator");
	}

	/** Starts the app at its launcher and returns the intent it routes to the homepage with. */
	public static Intent homeIntent() throws Exception {
		Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		Intent next = started();
		assertEquals(HomepageActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	public static HomepageActivity openHome() throws Exception {
		return Robolectric.buildActivity(HomepageActivity.class, homeIntent()).setup().get();
	}

	/** Taps the row of the item (MenuResources) in the homepage's left menu. */
	public static void tapMenuRow(HomepageActivity home, int item) {
		ListView rows = ReflectionHelpers.getField(ReflectionHelpers.getField(home, "magicSlidingMenu"), "leftList");
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if ((Integer) rows.getAdapter().getItem(i) == item) {
				rows.getAdapter().getView(i, null, rows).findViewById(R.id.sliding_menu_layout).performClick();
			}
		}
	}

	/** Puts an app of the package on the phone, with a launcher entry (as the app's checks look for). */
	public static void installLauncherApp(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	/** The button under view (itself or a descendant) that shows the text; null if none. */
	public static Button findButton(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** What a call to the server replacement answers (the envelope's data), made with the saved token. */
	public static String serverCall(String url, String[] keys, Object[] values) throws Exception {
		return HttpUtil.urlDecode(HttpUtil.postWithParams(url, keys, values));
	}

	/** Puts records on the server as another phone of the user would have uploaded them. */
	public static void uploadElsewhere(LPSportData... records) throws Exception {
		JSONArray array = new JSONArray();
		for (LPSportData data : records) {
			JSONObject o = new JSONObject();
			o.put("dayIndex", data.getDayIndex());
			o.put("begin", data.getBegin());
			o.put("duration", data.getDuration());
			o.put("isSleep", data.isSleep() ? 1 : 0);
			o.put("state", data.getState());
			o.put("steps", data.getSteps());
			o.put("distance", data.getDistance());
			o.put("stepsPart", 0);
			o.put("distancePart", 0);
			array.put(o);
		}
		HttpUtil.postWithParams("http://api.fitband.example/magic/s/v1/sports/originalDataUpload", new String[] { "token", "data" },
				new Object[] { PreferenceHelper.getString("token", ""), array.toString() });
	}

	/** The steps of the records the server holds for the user on a day. */
	public static int serverSteps(int dayIndex) throws Exception {
		long from = TimeUtil.parseTimeFromDayIndexAndSeconds30Count(dayIndex, 0);
		JSONArray records = new JSONObject(serverCall("http://api.fitband.example/magic/s/v1/sports/originalDataDownload",
				new String[] { "token", "from", "to", "_result_type" },
				new Object[] { PreferenceHelper.getString("token", ""), from + "", (from + 86400000L) + "", "stream" }))
				.getJSONArray("originalDatas");
		int steps = 0;
		for (int i = 0; i < records.length(); i++) {
			steps += records.getJSONObject(i).getInt("steps");
		}
		return steps;
	}

	/** Waits for the homepage's cloud sync (the one it starts, or a pull to refresh) to finish. */
	public static void awaitCloudSync(User user, long after) throws Exception {
		idleUntil(() -> PreferenceHelper.getLong(user.getId(), "lastCloudSyncTime", 0) > after);
	}

	/** A raw bracelet record of the day, a walk (distance 3/4 m a step) or a sleep. */
	public static LPSportData record(int dayIndex, int begin, int duration, boolean sleep, int steps) {
		LPSportData data = new LPSportData();
		data.setDayIndex(dayIndex);
		data.setBegin(begin);
		data.setDuration(duration);
		data.setSleep(sleep);
		data.setSteps(steps);
		data.setDistance(sleep ? 0 : steps * 3 / 4);
		return data;
	}
}
