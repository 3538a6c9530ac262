package com.belrevex.magic.view.register;

import static backend.AccountBackend.idleUntil;
import static backend.AccountBackend.started;
import static backend.AccountBackend.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.UserDao;
import com.belrevex.magic.model.User;
import com.belrevex.magic.view.guide.BraceletActivateGuideActivity;
import com.belrevex.magic.view.settings.ProfileWizard;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;
import com.belrevex.magic.view.welcome.WelcomeActivityNew;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AccountBackend;

/** Job 2: register by e-mail, then nickname and avatar, then the body profile; and the forms' rules. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Rule
	public AccountBackend backend = new AccountBackend();

	@Before
	public void phoneOnWifi() {
		backend.onWifi();
	}

	private RegisterActivity openRegister() throws Exception {
		WelcomeActivityNew chooser = Robolectric.buildActivity(WelcomeActivityNew.class).setup().get();
		chooser.findViewById(R.id.register).performClick();
		return Robolectric.buildActivity(RegisterActivity.class, started()).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void registerThenNicknameAvatarAndBodyProfile() throws Exception {
		RegisterActivity register = openRegister();
		type(register, R.id.account, "new.runner@example.com");
		type(register, R.id.password, "secret123");
		register.findViewById(R.id.register).performClick();
		Intent avatarIntent = started();
		assertEquals(RegisterAvatarActivity.class.getName(), avatarIntent.getComponent().getClassName());
		assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		AccountBackend.Account account = backend.account("new.runner@example.com");
		assertNotNull(account);
		assertEquals(account.id, PreferenceHelper.getInt("userId", 0));
		assertFalse(PreferenceHelper.getString("token", "").isEmpty());
		assertEquals("new.runner@example.com", UserDao.findUserById(account.id).getEmail());

		// the avatar: from the album, cropped, uploaded
		RegisterAvatarActivity avatarStep = Robolectric.buildActivity(RegisterAvatarActivity.class, avatarIntent).setup().get();
		ImageView avatar = (ImageView) avatarStep.findViewById(R.id.avatar);
		Drawable before = avatar.getDrawable();
		avatar.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.photo_pick_album).performClick();
		IntentForResult gallery = startedForResult(avatarStep);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals(5, gallery.requestCode);
		File photo = photo(avatarStep);
		shadowOf(avatarStep).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		IntentForResult crop = startedForResult(avatarStep);
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(7, crop.requestCode);
		assertEquals(photo.getAbsolutePath(), crop.intent.getStringExtra("path"));
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.crop_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(avatarStep).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		idleUntil(() -> avatar.getDrawable() != before);

		type(avatarStep, R.id.nickname, "Runner");
		avatarStep.findViewById(R.id.next_btn).performClick();
		Intent wizardIntent = started();
		assertEquals(SettingsUserInfoActivity.class.getName(), wizardIntent.getComponent().getClassName());
		assertEquals(SettingsUserInfoActivity.FROM_REGISTER, wizardIntent.getFlags());
		account = backend.account("new.runner@example.com");
		assertEquals("Runner", account.nickname);
		assertTrue(backend.hasHeadImage(account.portrait));

		// the body profile
		SettingsUserInfoActivity wizard = Robolectric.buildActivity(SettingsUserInfoActivity.class, wizardIntent).setup().get();
		int target = ProfileWizard.fillInMale(wizard, 1990);
		ProfileWizard.next(wizard);
		assertEquals(BraceletActivateGuideActivity.class.getName(), started().getComponent().getClassName());
		account = backend.account("new.runner@example.com");
		assertEquals(1, account.genderCode);
		assertEquals(120, account.weight);
		assertEquals("1990-03-14", new SimpleDateFormat("yyyy-MM-dd").format(new Date(account.birthday)));
		assertEquals(target, account.target);
		User stored = UserDao.findUserById(account.id);
		assertEquals(120, stored.getWeight());
		assertEquals(account.height, stored.getHeight());
		assertEquals(account.birthday, stored.getBirthday());
	}

	@Test
	public void registerFormRefusesWhatTheRulesForbid() throws Exception {
		backend.addAccount("taken@example.com", "secret123");
		RegisterActivity register = openRegister();
		String[][] cases = {
				{ "", "secret123", register.getString(R.string.register_check_null_tip) },
				{ "not-an-address", "secret123", register.getString(R.string.register_check_email_tip) },
				{ "a@example.com", "short", register.getString(R.string.register_check_password_tip) },
				{ "taken@example.com", "secret123", "此账号已存在" } };
		for (String[] c : cases) {
			ShadowToast.reset();
			type(register, R.id.account, c[0]);
			type(register, R.id.password, c[1]);
			register.findViewById(R.id.register).performClick();
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		((CheckBox) register.findViewById(R.id.checkbox)).setChecked(false);
		type(register, R.id.account, "b@example.com");
		register.findViewById(R.id.register).performClick();
		assertEquals(register.getString(R.string.register_dontagree_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(1, backend.accounts().size());
		assertNull(shadowOf(register).peekNextStartedActivity());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
	public void termsAndPrivacyOpenTheirPages() throws Exception {
		RegisterActivity register = openRegister();
		// the whole form fits the default 320x470 dp screen
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(register.findViewById(R.id.privacy).getWidth() > 0);
		Rect shown = new Rect();
		assertTrue(register.findViewById(R.id.register).getGlobalVisibleRect(shown));
		assertEquals(register.findViewById(R.id.register).getHeight(), shown.height());
		register.findViewById(R.id.clause).performClick();
		WebviewActivity terms = Robolectric.buildActivity(WebviewActivity.class, started()).setup().get();
		assertEquals(register.getString(R.string.register_clause), ((TextView) terms.findViewById(R.id.title)).getText().toString());
		assertEquals("http://www.brand.example/use_confer.html", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
		terms.findViewById(R.id.back).performClick();
		assertTrue(terms.isFinishing());

		register.findViewById(R.id.privacy).performClick();
		WebviewActivity privacy = Robolectric.buildActivity(WebviewActivity.class, started()).setup().get();
		assertEquals(register.getString(R.string.register_privavy), ((TextView) privacy.findViewById(R.id.title)).getText().toString());
		assertEquals("http://www.brand.example/privacy_confer.html", shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** The nickname step: empty, too short, taken by another account; and no way back. */
	@Test
	public void nicknameStepRefusesBadNicknamesAndTheBackKey() throws Exception {
		backend.addAccount("other@example.com", "secret123");
		backend.setProfile("other@example.com", "Runner", 1, 631152000000L, 70, 175);
		RegisterActivity register = openRegister();
		type(register, R.id.account, "new.runner@example.com");
		type(register, R.id.password, "secret123");
		register.findViewById(R.id.register).performClick();
		RegisterAvatarActivity avatarStep = Robolectric.buildActivity(RegisterAvatarActivity.class, started()).setup().get();

		String[][] cases = {
				{ "", avatarStep.getString(R.string.register_check_nic_null_tip) },
				{ "R", avatarStep.getString(R.string.register_check_nic_tip) },
				{ "Runner", "该昵称已存在" } };
		for (String[] c : cases) {
			ShadowToast.reset();
			type(avatarStep, R.id.nickname, c[0]);
			avatarStep.findViewById(R.id.next_btn).performClick();
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(avatarStep.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(avatarStep.getString(R.string.register_info_null_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(avatarStep.isFinishing());
		assertNull(shadowOf(avatarStep).peekNextStartedActivity());
		assertEquals("", backend.account("new.runner@example.com").nickname);
	}

	private static File photo(Activity activity) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		File file = new File(activity.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
