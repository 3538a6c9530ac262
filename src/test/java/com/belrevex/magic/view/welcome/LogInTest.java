package com.belrevex.magic.view.welcome;

import static backend.AccountBackend.idleUntil;
import static backend.AccountBackend.started;
import static backend.AccountBackend.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.UserDao;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.register.RegisterAvatarActivity;
import com.belrevex.magic.view.settings.ProfileWizard;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import backend.AccountBackend;

/** Jobs 3 to 5: log in with a password, with QQ, or as a visitor; and where each lands. */
@RunWith(RobolectricTestRunner.class)
public class LogInTest {

	private static final long BIRTHDAY_1990 = 631152000000L;

	@Rule
	public AccountBackend backend = new AccountBackend();

	@Before
	public void phoneOnWifi() {
		backend.onWifi();
	}

	/** The log-in form as the chooser opens it. */
	private WelcomeActivity openLogIn() throws Exception {
		WelcomeActivityNew chooser = Robolectric.buildActivity(WelcomeActivityNew.class).setup().get();
		chooser.findViewById(R.id.login).performClick();
		return Robolectric.buildActivity(WelcomeActivity.class, started()).setup().get();
	}

	private Intent logIn(String account, String password) throws Exception {
		WelcomeActivity form = openLogIn();
		((EditText) form.findViewById(R.id.login_account)).setText(account);
		((EditText) form.findViewById(R.id.login_password)).setText(password);
		form.findViewById(R.id.login).performClick();
		return started();
	}

	private static UserMediator userMediator() {
		return (UserMediator) MainApplication.getInstance().getServiceLocator().getService("userMediator");
	}

	@Test
	public void logInWithAFinishedAccountLandsOnTheHomepage() throws Exception {
		backend.addAccount("runner@example.com", "secret123");
		backend.setProfile("runner@example.com", "Runner", 1, BIRTHDAY_1990, 70, 175);
		Intent home = logIn("runner@example.com", "secret123");
		assertEquals(HomepageActivity.class.getName(), home.getComponent().getClassName());
		int id = backend.account("runner@example.com").id;
		assertEquals(id, PreferenceHelper.getInt("userId", 0));
		assertFalse(PreferenceHelper.getString("token", "").isEmpty());
		assertEquals("Runner", UserDao.findUserById(id).getNickname());
		assertEquals(175, UserDao.findUserById(id).getHeight());
	}

	@Test
	public void logInLandsOnTheFirstUnfinishedStep() throws Exception {
		backend.addAccount("nameless@example.com", "secret123");
		assertEquals(RegisterAvatarActivity.class.getName(), logIn("nameless@example.com", "secret123").getComponent().getClassName());

		backend.addAccount("bodiless@example.com", "secret123");
		backend.setProfile("bodiless@example.com", "Walker", 0, BIRTHDAY_1990, 0, 0);
		Intent profile = logIn("bodiless@example.com", "secret123");
		assertEquals(SettingsUserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(SettingsUserInfoActivity.FROM_ADD_INFO, profile.getFlags());
	}

	@Test
	public void logInFormRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		backend.addAccount("runner@example.com", "secret123");
		WelcomeActivity form = openLogIn();
		((EditText) form.findViewById(R.id.login_account)).setText("runner@example.com");
		((EditText) form.findViewById(R.id.login_password)).setText("   ");
		form.findViewById(R.id.login).performClick();
		assertEquals(form.getString(R.string.account_login_null_tip), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		((EditText) form.findViewById(R.id.login_password)).setText("wrong-password");
		form.findViewById(R.id.login).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).peekNextStartedActivity());
		assertEquals(0, PreferenceHelper.getInt("userId", 0));
	}

	/** The first QQ log-in makes the account of the openid; the next one finds it again. */
	@Test
	public void qqLogInReachesTheAccountOfTheOpenid() throws Exception {
		HomeRig.installLauncherApp("com.tencent.mobileqq");
		WelcomeActivity form = openLogIn();
		form.findViewById(R.id.qq_login_wrap).performClick();
		Intent profile = started();
		assertEquals(SettingsUserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(SettingsUserInfoActivity.FROM_QQ_LOGIN, profile.getFlags());
		assertEquals(1, backend.accounts().size());
		AccountBackend.Account account = backend.accounts().get(0);
		assertEquals("QQ", account.platformType);
		assertEquals(account.id, PreferenceHelper.getInt("userId", 0));

		backend.setQQProfile(account.platformId, "QQ Runner", 1, BIRTHDAY_1990, 70, 175);
		openLogIn().findViewById(R.id.qq_login_wrap).performClick();
		assertEquals(HomepageActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(1, backend.accounts().size());
		assertEquals("QQ Runner", UserDao.findUserById(account.id).getNickname());
	}

	/** Without the QQ app the log-in goes through QQ's web page instead. */
	@Test
	public void qqLogInWithoutTheQQAppOpensTheWebSignIn() throws Exception {
		WelcomeActivity form = openLogIn();
		form.findViewById(R.id.qq_login_wrap).performClick();
		IntentForResult web = startedForResult(form);
		assertEquals(QQLoginAuthActivity.class.getName(), web.intent.getComponent().getClassName());
		assertEquals(0, web.requestCode);
		QQLoginAuthActivity auth = Robolectric.buildActivity(QQLoginAuthActivity.class, web.intent).setup().get();
		String url = shadowOf((WebView) auth.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://openmobile.qq.com/oauth2.0/m_authorize?response_type=token"));
		auth.findViewById(R.id.back).performClick();
		assertTrue(auth.isFinishing());
		assertEquals(0, backend.accounts().size());
	}

	/** A visitor's profile stays on the phone; the wizard ends on the homepage. */
	@Test
	public void visitorFillsInTheProfileAndReachesTheHomepage() throws Exception {
		WelcomeActivity form = openLogIn();
		form.findViewById(R.id.visitor_login).performClick();
		Intent wizardIntent = started();
		assertEquals(SettingsUserInfoActivity.FROM_VISITOR, wizardIntent.getFlags());
		SettingsUserInfoActivity wizard = Robolectric.buildActivity(SettingsUserInfoActivity.class, wizardIntent).setup().get();
		// no way back and nothing to sync on the visitor's wizard
		assertEquals(View.INVISIBLE, wizard.findViewById(R.id.back).getVisibility());
		assertEquals(View.INVISIBLE, wizard.findViewById(R.id.sync).getVisibility());
		ProfileWizard.fillInMale(wizard, 1990);
		ProfileWizard.next(wizard);
		assertEquals(HomepageActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(0, userMediator().getUser().getId());
		assertEquals(1, userMediator().getUser().getGenderCode());
		assertEquals(0, backend.accounts().size());
	}
}
