package com.belrevex.magic.view.guide;

import static backend.AccountBackend.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.UserDao;
import com.belrevex.magic.model.User;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.SplashActivity;
import com.belrevex.magic.view.register.RegisterActivity;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;
import com.belrevex.magic.view.welcome.WelcomeActivity;
import com.belrevex.magic.view.welcome.WelcomeActivityNew;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.AccountBackend;

/** Job 1, the first-run tour to the chooser; and the tour after an update, routed on from there. */
@RunWith(RobolectricTestRunner.class)
public class GuideTourTest {

	@Rule
	public AccountBackend backend = new AccountBackend();

	private static Intent launch() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
	}

	@Test
	public void firstLaunchTourEndsOnTheChooser() throws Exception {
		Robolectric.buildActivity(SplashActivity.class, launch()).setup();
		Intent tourIntent = started();
		assertEquals(FirstGuideActivity.class.getName(), tourIntent.getComponent().getClassName());

		FirstGuideActivity tour = Robolectric.buildActivity(FirstGuideActivity.class, tourIntent).setup().get();
		ViewPager pager = (ViewPager) tour.findViewById(R.id.buyingguide);
		Button start = (Button) tour.findViewById(R.id.btn_rightnow);
		assertEquals(3, pager.getAdapter().getCount());
		assertNotEquals(View.VISIBLE, start.getVisibility());
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		Intent chooserIntent = started();
		assertEquals(WelcomeActivityNew.class.getName(), chooserIntent.getComponent().getClassName());
		assertTrue(tour.isFinishing());

		WelcomeActivityNew chooser = Robolectric.buildActivity(WelcomeActivityNew.class, chooserIntent).setup().get();
		String versionName = tour.getPackageManager().getPackageInfo(tour.getPackageName(), 0).versionName;
		assertEquals("v" + versionName, ((TextView) chooser.findViewById(R.id.welcome_version)).getText().toString());
		chooser.findViewById(R.id.register).performClick();
		assertEquals(RegisterActivity.class.getName(), started().getComponent().getClassName());
		chooser.findViewById(R.id.learn).performClick();
		assertEquals(BuyingGuideActivity.class.getName(), started().getComponent().getClassName());
		chooser.findViewById(R.id.login).performClick();
		assertEquals(WelcomeActivity.class.getName(), started().getComponent().getClassName());
	}

	/** A signed-in user without a body profile: after the update tour, the profile step (flag 5). */
	@Test
	public void updateTourGoesToTheFirstUnfinishedStep() throws Exception {
		User user = new User();
		user.setId(7);
		user.setNickname("Runner");
		UserDao.saveUser(user);
		PreferenceHelper.saveInt("userId", 7);

		Robolectric.buildActivity(SplashActivity.class, launch()).setup();
		Intent tourIntent = started();
		assertEquals(UpdateGuideActivity.class.getName(), tourIntent.getComponent().getClassName());
		UpdateGuideActivity tour = Robolectric.buildActivity(UpdateGuideActivity.class, tourIntent).setup().get();
		ViewPager pager = (ViewPager) tour.findViewById(R.id.viewPager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		HomeRig.findButton(pager, tour.getString(R.string.update_guide_enter)).performClick();

		Intent next = started();
		assertEquals(SettingsUserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(5, next.getFlags());
		assertTrue(tour.isFinishing());
	}
}
