package com.belrevex.magic.view.trendline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.R;
import com.belrevex.magic.component.slidingmenu.MenuResources;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.model.User;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.detail.DetailGraphicTest;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;

import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The weekly trend of the stored days, opened from the left menu's trend row. */
@RunWith(RobolectricTestRunner.class)
public class TrendTest {

	@Rule
	public HomeRig rig = new HomeRig();

	static LPSportData walk(int dayIndex, int begin, int steps) {
		LPSportData data = new LPSportData();
		data.setDayIndex(dayIndex);
		data.setBegin(begin);
		data.setDuration(60);
		data.setSteps(steps);
		data.setDistance(steps * 3 / 4);
		return data;
	}

	static String text(TrendActivity trend, int id) {
		return ((TextView) trend.findViewById(id)).getText().toString();
	}

	/** Clicks the trend row of the homepage's left menu and opens the screen it starts. */
	static TrendActivity openTrend() throws Exception {
		return openTrend(HomeRig.openHome());
	}

	static TrendActivity openTrend(HomepageActivity home) throws Exception {
		HomeRig.tapMenuRow(home, MenuResources.M_TRENDLINE);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(TrendActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TrendActivity.class, intent).setup().get();
	}

	@Test
	public void weekOfStoredDaysWithPreviousWeekAndBestDay() throws Exception {
		User user = rig.logIn("trend@example.com");
		int today = TimeUtil.getCurrentDay();
		int monday = today - (today + 3) % 7;
		BraceletOriginalDataDao.getInstance().replaceRangeData(Arrays.asList(walk(monday - 7, 960, 4000),
				walk(monday, 960, 2000), walk(today, 1200, 3000)), user.getId(), 0);
		// the best day, uploaded a month ago
		HomeRig.uploadElsewhere(walk(today - 30, 960, 6000));

		TrendActivity trend = openTrend();
		assertEquals(TimeUtil.formatDateByMMDD(TimeUtil.parseDateFromDayIndex(monday)) + " – "
				+ TimeUtil.formatDateByMMDD(TimeUtil.parseDateFromDayIndex(monday + 6)), text(trend, R.id.trend_week));
		assertEquals("5000 steps", text(trend, R.id.trend_steps));
		assertEquals("3.75 km", text(trend, R.id.trend_distance));
		assertEquals(7, ((android.view.ViewGroup) trend.findViewById(R.id.trend_days)).getChildCount());
		assertFalse(trend.findViewById(R.id.trend_next).isEnabled());
		HomeRig.idleUntil(() -> text(trend, R.id.trend_best).startsWith("Your best day: 6000 steps, 4.50 km, on "
				+ TimeUtil.formatDateByYYMMDD(new Date(TimeUtil.parseTimeFromDayIndexAndSeconds30Count(today - 30, 0)))));

		trend.findViewById(R.id.trend_prev).performClick();
		assertEquals("4000 steps", text(trend, R.id.trend_steps));
		assertTrue(trend.findViewById(R.id.trend_next).isEnabled());
		trend.findViewById(R.id.trend_next).performClick();
		assertEquals("5000 steps", text(trend, R.id.trend_steps));

		trend.findViewById(R.id.back).performClick();
		assertTrue(trend.isFinishing());
	}

	@Test
	public void offlineTheWeekStillShowsAndSharesWithoutTheBestDay() throws Exception {
		User user = rig.logIn("offline@example.com");
		int today = TimeUtil.getCurrentDay();
		BraceletOriginalDataDao.getInstance().replaceRangeData(Arrays.asList(walk(today, 960, 2000)), user.getId(), 0);
		HomeRig.uploadElsewhere(walk(today - 30, 960, 6000));
		HomepageActivity home = HomeRig.openHome();
		String proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // the server can't be reached
		TrendActivity trend = openTrend(home);
		assertEquals("2000 steps", text(trend, R.id.trend_steps));
		// the share runs after the failed look-up of the best day (one task after the other)
		String shared = DetailGraphicTest.shareToWeibo(trend);
		System.setProperty("http.proxyPort", proxyPort);
		assertEquals("This week I walked 2000 steps (1.50 km) and burned "
				+ text(trend, R.id.trend_calories).replace(" kcal", "") + " kcal.", shared);
		assertEquals("", text(trend, R.id.trend_best));
	}
}
