package com.belrevex.magic.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.NationalStandardPhoneDao;
import com.belrevex.magic.dao.UserDao;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.model.User;
import com.belrevex.magic.util.Version;
import com.belrevex.magic.view.guide.FirstGuideActivity;
import com.belrevex.magic.view.register.RegisterAvatarActivity;
import com.belrevex.magic.view.register.WebviewActivity;
import com.belrevex.magic.view.welcome.WelcomeActivityNew;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/** The app's start: the Application loads the asset data, then the launcher routes. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private BackendServer server;

	@Before
	public void startServer() throws Exception {
		// the start-up's version check reaches the server replacement
		server = new BackendServer().start(0);
		server.useAsHttpProxy();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void waitForData() throws InterruptedException {
		for (int i = 0; i < 500 && !MainApplication.dataLoaded; i++) {
			Thread.sleep(20);
		}
		assertTrue(MainApplication.dataLoaded);
	}

	/** Starts the launcher with the intent given and returns the screen it opens. */
	private static Intent launch(Intent intent) throws InterruptedException {
		waitForData();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		for (int i = 0; i < 20 && !splash.isFinishing(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		return Shadows.shadowOf(splash).getNextStartedActivity();
	}

	private static Intent launch() throws InterruptedException {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private static void guideSeen() {
		PreferenceHelper.saveInt("guideVersionCode", Version.getVerCode(RuntimeEnvironment.getApplication()));
	}

	private static void saveUser(String nickname) {
		User user = new User();
		user.setId(7);
		user.setEmail("runner@example.com");
		user.setNickname(nickname);
		user.setGenderCode(1);
		user.setBirthday(631152000000L);
		user.setWeight(70);
		user.setHeight(175);
		user.setTarget(8000);
		UserDao.saveUser(user);
		PreferenceHelper.saveInt("userId", 7);
	}

	@Test
	public void applicationLoadsTheAssetDataIntoTheMediators() throws Exception {
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		waitForData();
		assertEquals(2, ((PersonalTrainingMediator) app.getServiceLocator().getService("scheduleMediator")).getProgrammes().size());
		// of the six hobbies only the sport types 1, 2, 3 and 6 are kept
		assertEquals(4, ((SportMediator) app.getServiceLocator().getService("personalSportMediator")).getHobbies().size());
		assertTrue(NationalStandardPhoneDao.getInstance().exists("phone_b", "PB-200", "pb200"));
	}

	@Test
	public void firstLaunchShowsTheTour() throws Exception {
		assertEquals(FirstGuideActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void routesByTheSavedUser() throws Exception {
		guideSeen();
		assertEquals(WelcomeActivityNew.class.getName(), launch().getComponent().getClassName());
		saveUser("");
		assertEquals(RegisterAvatarActivity.class.getName(), launch().getComponent().getClassName());
		saveUser("Runner");
		assertEquals(HomepageActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void pushedMessageOpensTheMessage() throws Exception {
		Intent intent = new Intent().putExtra("from", 3).putExtra("id", 12);
		Intent next = launch(intent);
		assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(12, next.getIntExtra("id", 0));
	}
}
