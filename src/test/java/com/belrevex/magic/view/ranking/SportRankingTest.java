package com.belrevex.magic.view.ranking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.R;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The day's step ranking the server replacement works out from the steps users uploaded. */
@RunWith(RobolectricTestRunner.class)
public class SportRankingTest {

	@Rule
	public HomeRig rig = new HomeRig();

	/** Users who uploaded 1000, 2000, ... steps today, each from a phone of their own. */
	void othersWalked(int count) throws Exception {
		for (int i = 1; i <= count; i++) {
			rig.logIn("walker" + i + "@example.com");
			HomeRig.uploadElsewhere(walk(i * 1000));
		}
	}

	static LPSportData walk(int steps) {
		LPSportData data = new LPSportData();
		data.setDayIndex(TimeUtil.getCurrentDay());
		data.setBegin(0);
		data.setDuration(60);
		data.setSteps(steps);
		data.setDistance(steps * 3 / 4);
		return data;
	}

	/** Opens the ranking the way the app does: the left menu's top right button on the homepage. */
	static SportRankingActivity openRanking() throws Exception {
		return openRanking(HomeRig.openHome());
	}

	static SportRankingActivity openRanking(HomepageActivity home) throws Exception {
		home.findViewById(R.id.btn_top_right).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(SportRankingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SportRankingActivity.class, intent).setup().get();
	}

	static String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		TextView text = (TextView) row.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	@Test
	public void ownRankPinnedAndTheListInPages() throws Exception {
		othersWalked(24);
		rig.logIn("me@example.com");
		HomeRig.uploadElsewhere(walk(12500));
		SportRankingActivity ranking = openRanking();
		ListView self = (ListView) ranking.findViewById(R.id.selfListView);
		ListView list = (ListView) ranking.findViewById(R.id.rankingListView);
		HomeRig.idleUntil(() -> list.getAdapter().getCount() == 20);
		// 12 walkers went further
		assertEquals("13", row(self, 0, R.id.orderTextView));
		assertEquals("12500\u6b65", row(self, 0, R.id.stepsTextView));
		assertEquals("24000\u6b65", row(list, 0, R.id.stepsTextView));
		assertEquals("", row(list, 0, R.id.orderTextView)); // a gold medal instead
		assertEquals("12500\u6b65", row(list, 12, R.id.stepsTextView));

		// scrolled to the end, the next page comes
		list.setSelection(19);
		HomeRig.idleUntil(() -> list.getAdapter().getCount() == 25);
		assertEquals("25", row(list, 24, R.id.orderTextView));
		assertEquals("1000\u6b65", row(list, 24, R.id.stepsTextView));

		// the refresh button starts again from the top
		ArrayList<View> refresh = new ArrayList<View>();
		ranking.getWindow().getDecorView().findViewsWithText(refresh, ranking.getString(R.string.ranking_refresh),
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		refresh.get(0).performClick();
		HomeRig.idleUntil(() -> list.getAdapter().getCount() == 20);
		assertEquals("24000\u6b65", row(list, 0, R.id.stepsTextView));
	}

	@Test
	public void outageShowsTheNetworkErrorAndNoStepsTodayLeavesTheUserUnranked() throws Exception {
		rig.logIn("idle@example.com");
		HomepageActivity home = HomeRig.openHome();
		String proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // the server can't be reached
		SportRankingActivity ranking = openRanking(home);
		HomeRig.idleUntil(() -> ranking.findViewById(R.id.netErrorLayout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, ranking.findViewById(R.id.rankingtLayout).getVisibility());

		// back online, a tap on the error refreshes: no steps today, so no place among the ranked
		System.setProperty("http.proxyPort", proxyPort);
		ranking.findViewById(R.id.netErrorLayout).performClick();
		ListView self = (ListView) ranking.findViewById(R.id.selfListView);
		HomeRig.idleUntil(() -> self.getAdapter() != null && self.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, ranking.findViewById(R.id.rankingtLayout).getVisibility());
		View row = self.getAdapter().getView(0, null, self);
		assertEquals(View.GONE, row.findViewById(R.id.orderTextView).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.medalImageView).getVisibility());
		assertEquals("0\u6b65", row(self, 0, R.id.stepsTextView));
		assertEquals("Runner", row(self, 0, R.id.nickNameTextView));
		assertEquals(0, ((ListView) ranking.findViewById(R.id.rankingListView)).getAdapter().getCount());
	}
}
