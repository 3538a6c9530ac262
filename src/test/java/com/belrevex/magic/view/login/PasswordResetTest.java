package com.belrevex.magic.view.login;

import static backend.AccountBackend.idleUntil;
import static backend.AccountBackend.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.view.register.RegisterAvatarActivity;
import com.belrevex.magic.view.register.ValidPhoneNumberActivity;
import com.belrevex.magic.view.welcome.WelcomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AccountBackend;

/**
 * Job 6, as far as the code goes: no screen opens the phone step or the reset form (README,
 * "Screens no code reaches"), so they start here with the extras the code reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

	private static final String PHONE = "13800138000";

	@Rule
	public AccountBackend backend = new AccountBackend();

	@Before
	public void phoneOnWifi() {
		backend.onWifi();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The SMS code is sent, then the number registers with it and goes on to the nickname step;
	 * then the reset form, given the number and code, sets a new password for it.
	 */
	@Test
	public void phoneRegistrationThenPasswordReset() throws Exception {
		LoginPwResetActivity phoneStep = Robolectric.buildActivity(LoginPwResetActivity.class).setup().get();
		type(phoneStep, R.id.reset_phone, PHONE);
		phoneStep.findViewById(R.id.next_btn).performClick();
		Intent codeStep = started();
		assertEquals(ValidPhoneNumberActivity.class.getName(), codeStep.getComponent().getClassName());
		assertEquals("请查收短信", ShadowToast.getTextOfLatestToast());
		assertTrue(phoneStep.isFinishing());
		String code = backend.telCode(PHONE);
		assertNotNull(code);

		ActivityController<ValidPhoneNumberActivity> controller = Robolectric.buildActivity(ValidPhoneNumberActivity.class, codeStep).setup();
		ValidPhoneNumberActivity register = controller.get();
		assertTrue(((TextView) register.findViewById(R.id.ur_phone_number)).getText().toString().contains(PHONE));
		type(register, R.id.captch, code);
		type(register, R.id.pwd, "secret123");
		register.findViewById(R.id.next).performClick();
		assertEquals(RegisterAvatarActivity.class.getName(), started().getComponent().getClassName());
		AccountBackend.Account account = backend.account(PHONE);
		assertNotNull(account);
		assertEquals(account.id, PreferenceHelper.getInt("userId", 0));
		assertTrue(register.isFinishing());
		controller.pause().stop().destroy();

		// a new code for the reset (no screen of the code asks for it: README, "Screens no code reaches")
		UserMediator users = (UserMediator) MainApplication.getInstance().getServiceLocator().getService("userMediator");
		users.sendTelCode(PHONE);
		PwResetActivity reset = Robolectric.buildActivity(PwResetActivity.class,
				new Intent().putExtra("phoneNumber", PHONE).putExtra("telCode", backend.telCode(PHONE))).setup().get();
		type(reset, R.id.account, PHONE);
		type(reset, R.id.pw_first, "newsecret1");
		type(reset, R.id.pw_second, "newsecret1");
		reset.findViewById(R.id.next_btn).performClick();
		assertEquals(WelcomeActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(users.login(PHONE, "newsecret1", reset));
		try {
			users.login(PHONE, "secret123", reset);
			fail("the old password still logs in");
		} catch (MCException refused) {
		}
	}

	@Test
	public void phoneAndCodeStepsRefuseMissingOrBadInput() throws Exception {
		LoginPwResetActivity phoneStep = Robolectric.buildActivity(LoginPwResetActivity.class).setup().get();
		phoneStep.findViewById(R.id.next_btn).performClick();
		assertEquals("手机号不能为空哦！", ShadowToast.getTextOfLatestToast());
		assertNull(backend.telCode(PHONE));

		Intent withNumber = new Intent().putExtra("phoneNumber", PHONE);
		ValidPhoneNumberActivity register = Robolectric.buildActivity(ValidPhoneNumberActivity.class, withNumber).setup().get();
		String[][] cases = {
				{ "", "secret123", register.getString(R.string.register_check_null_tip) },
				{ "123456", "short", register.getString(R.string.register_check_password_tip) },
				{ "123456", "secret123", "操作失败" } };
		for (String[] c : cases) {
			ShadowToast.reset();
			type(register, R.id.captch, c[0]);
			type(register, R.id.pwd, c[1]);
			register.findViewById(R.id.next).performClick();
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		assertNull(backend.account(PHONE));
		register.findViewById(R.id.back).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(register.isFinishing());
	}

	/** The reset form checks its fields; a number with no account is refused by the server. */
	@Test
	public void passwordResetRefusesMissingOrBadInput() throws Exception {
		PwResetActivity reset = Robolectric.buildActivity(PwResetActivity.class,
				new Intent().putExtra("phoneNumber", PHONE).putExtra("telCode", "123456")).setup().get();
		type(reset, R.id.account, "runner@example.com");
		type(reset, R.id.pw_first, "newsecret1");
		reset.findViewById(R.id.next_btn).performClick();
		assertEquals("所填项不能为空哦！", ShadowToast.getTextOfLatestToast());

		type(reset, R.id.pw_second, "newsecret2");
		reset.findViewById(R.id.next_btn).performClick();
		assertEquals("两次输入的密码不同，请重新输入！", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		type(reset, R.id.pw_second, "newsecret1");
		reset.findViewById(R.id.next_btn).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名不正确", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(reset).peekNextStartedActivity());
	}
}
