package com.belrevex.magic.view.detail;

import static org.junit.Assert.assertEquals;
import static com.belrevex.magic.view.home.HomeRig.record;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.R;
import com.belrevex.magic.component.charts.GraphScrollView;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.model.User;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.SinaWeiboAuthActivity;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** A day's detail chart with its summary and list, opened from the homepage's ring; sharing it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailGraphicTest {

	@Rule
	public HomeRig rig = new HomeRig();

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void sportDayFromTheRingWithSummaryListAndShare() throws Exception {
		User user = rig.logIn("detail@example.com");
		int today = TimeUtil.getCurrentDay();
		// 08:00 half an hour's walk, 10:00 ten minutes more
		BraceletOriginalDataDao.getInstance().replaceRangeData(Arrays.asList(
				record(today, 960, 60, false, 3000), record(today, 1200, 20, false, 1000)), user.getId(), 0);
		HomepageActivity home = HomeRig.openHome();
		home.findViewById(R.id.circle_image_progress_bg).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();

		DetailGraphicActivity detail = open(intent);
		View root = detail.getWindow().getDecorView();
		assertEquals(View.VISIBLE, root.findViewById(R.id.sportSummaryControl).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.sleepSummaryControl).getVisibility());
		assertEquals("4000", text(root, R.id.stepsTextView));
		assertEquals("3.00", text(root, R.id.distanceTextView));
		// the list page holds the day's two walks; the chart opens on the first
		ViewPager pages = (ViewPager) root.findViewById(R.id.viewpager_detail);
		assertEquals("  " + detail.getString(R.string.graphic_detail_tip), pages.getAdapter().getPageTitle(1).toString());
		pages.setCurrentItem(1);
		ListView list = (ListView) root.findViewById(R.id.detailListView);
		assertEquals(2, list.getAdapter().getCount());
		GraphScrollView chart = (GraphScrollView) root.findViewById(R.id.gScrollView);
		int dayWidth = root.findViewById(R.id.detailChartControl).getWidth();
		assertEquals(dayWidth / 3 - chart.getWidth() / 2, chart.getScrollX()); // 08:00 in the middle

		String shared = shareToWeibo(detail);
		assertTrue(shared, shared.contains("walked 4000 steps (3.00 km)"));
	}

	/** Shares the screen to Sina Weibo (installed) from the share chooser; returns the text it sends. */
	public static String shareToWeibo(Activity detail) throws Exception {
		installSinaWeibo();
		inFront(detail);
		detail.findViewById(R.id.share).performClick();
		String title = detail.getString(R.string.share_choose);
		HomeRig.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent weibo = shadowOf(detail).getNextStartedActivity();
		assertEquals(SinaWeiboAuthActivity.class.getName(), weibo.getComponent().getClassName());
		return weibo.getStringExtra("content");
	}

	/** The screen is the one the phone shows (the share chooser only shows over the app in front). */
	static void inFront(Activity activity) {
		RunningTaskInfo top = new RunningTaskInfo();
		top.topActivity = activity.getComponentName();
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
	}

	@Test
	public void lastNightsSleepFromItsFeedCard() throws Exception {
		User user = rig.logIn("night@example.com");
		int today = TimeUtil.getCurrentDay();
		BraceletOriginalDataDao.getInstance().replaceRangeData(Arrays.asList(
				record(today - 1, 2760, 120, true, 120), // 23:00 one hour light
				record(today, 0, 180, true, 0), // 0:00 ninety minutes deep
				record(today, 180, 120, true, 60), // one hour light
				record(today, 960, 20, false, 1000)), user.getId(), 0);
		HomepageActivity home = HomeRig.openHome();
		HomeRig.awaitCloudSync(user, 0);
		Intent intent = clickFeedCard(home, 2);

		DetailGraphicActivity detail = open(intent);
		View root = detail.getWindow().getDecorView();
		assertEquals(View.VISIBLE, root.findViewById(R.id.sleepSummaryControl).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.sportSummaryControl).getVisibility());
		assertEquals(TimeUtil.formatDateByMMDD(TimeUtil.parseDateFromDayIndex(today)), text(root, R.id.dateTextView));
		assertEquals("3 30", text(root, R.id.sleeptime_hour) + " " + text(root, R.id.sleeptime_minute));
		assertEquals("1 30", text(root, R.id.deep_time_hour) + " " + text(root, R.id.deep_time_minute));
		assertEquals("2 0", text(root, R.id.light_time_hour) + " " + text(root, R.id.light_time_minute));
		assertEquals("02:30", text(root, R.id.wakeup_time));
		String shared = shareToWeibo(detail);
		assertTrue(shared, shared.contains("slept 3 h 30 min, with 1 h 30 min of deep sleep"));

		// the chart starts at midnight of the day; dragged back it shows the evening before, then
		// forward past the night (02:40) the next record is the morning walk: the sport summary
		ListView list = (ListView) root.findViewById(R.id.detailListView);
		GraphScrollView chart = (GraphScrollView) root.findViewById(R.id.gScrollView);
		int dayWidth = root.findViewById(R.id.detailChartControl).getWidth() / 2;
		assertEquals(dayWidth - chart.getWidth() / 2, chart.getScrollX());
		assertEquals(3, list.getAdapter().getCount());
		chart.scrollTo(0, 0);
		assertEquals(TimeUtil.formatDateByMMDD(TimeUtil.parseDateFromDayIndex(today - 1)), text(root, R.id.dateTextView));
		assertEquals(1, list.getAdapter().getCount());
		chart.scrollTo(dayWidth + dayWidth / 9 - chart.getWidth() / 2, 0);
		assertEquals(detail.getString(R.string.home_today), text(root, R.id.dateTextView));
		assertEquals(View.VISIBLE, root.findViewById(R.id.sportSummaryControl).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.sleepSummaryControl).getVisibility());
		assertEquals("1000", text(root, R.id.stepsTextView));
	}

	/** Opens the detail screen with the intent the homepage gave; its window gets the focus, as on a phone. */
	static DetailGraphicActivity open(Intent intent) {
		DetailGraphicActivity detail = Robolectric.buildActivity(DetailGraphicActivity.class, intent).setup()
				.windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idle();
		return detail;
	}

	/** Clicks the homepage's feed cards until one opens the detail screen with the flag. */
	static Intent clickFeedCard(HomepageActivity home, int flag) {
		ListView feed = (ListView) home.findViewById(R.id.list_view);
		for (int i = 0; i < feed.getAdapter().getCount(); i++) {
			feed.performItemClick(feed.getAdapter().getView(i, null, feed), i, feed.getAdapter().getItemId(i));
			Intent next = shadowOf(home).getNextStartedActivity();
			if (next != null && DetailGraphicActivity.class.getName().equals(next.getComponent().getClassName())
					&& next.getFlags() == flag) {
				return next;
			}
		}
		throw new AssertionError("no feed card opens the detail screen with flag " + flag);
	}

	static void installSinaWeibo() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.sina.weibo";
		info.activityInfo.name = "com.sina.weibo.MainTabActivity";
		shadowOf(HomeRig.app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}
}
