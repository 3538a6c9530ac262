package com.belrevex.magic.view.settings;

import static backend.AccountBackend.idleUntil;
import static backend.AccountBackend.started;
import static backend.AccountBackend.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.service.TimerService;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.personalSport.PersonalSportActivity;
import com.belrevex.magic.view.personalSport.StartPersonalSportActivity;
import com.belrevex.magic.view.register.CropImageActivity;
import com.belrevex.magic.view.welcome.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The profile from the left menu's avatar: nickname and avatar, body data, the QQ platform id, logging out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private static final String EMAIL = "profile@example.com";

	@Rule
	public HomeRig rig = new HomeRig();

	/** Opens the homepage and taps the avatar at the top of its left menu. */
	private static SettingsProfileActivity openFromMenu() throws Exception {
		HomepageActivity home = HomeRig.openHome();
		View head = ReflectionHelpers.getField(ReflectionHelpers.getField(home, "magicSlidingMenu"), "headImage");
		head.performClick();
		Intent intent = started();
		assertEquals(SettingsProfileActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsProfileActivity.class, intent).setup().get();
	}

	private static File photo(Activity activity) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 80, 40));
		File file = new File(activity.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static Dialog confirmShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void nicknameAndAvatar() throws Exception {
		rig.logIn(EMAIL);
		SettingsProfileActivity profile = openFromMenu();
		assertEquals("Runner", ((TextView) profile.findViewById(R.id.nickname)).getText().toString());
		assertEquals(EMAIL, ((TextView) profile.findViewById(R.id.email)).getText().toString());
		assertEquals(View.GONE, profile.findViewById(R.id.platformid_layout).getVisibility());

		profile.findViewById(R.id.settings_basic_info).performClick();
		SettingsAvatarActivity edit = Robolectric.buildActivity(SettingsAvatarActivity.class, started()).setup().get();
		EditText nickname = (EditText) edit.findViewById(R.id.nickname);
		assertEquals("Runner", nickname.getText().toString());
		nickname.setText("");
		edit.findViewById(R.id.next_btn).performClick();
		assertEquals(edit.getString(R.string.profile_nickname_cannot_be_empty), ShadowToast.getTextOfLatestToast());

		ImageView avatar = (ImageView) edit.findViewById(R.id.avatar);
		Drawable before = avatar.getDrawable();
		avatar.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_pick_album).performClick();
		IntentForResult gallery = startedForResult(edit);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(edit))));
		IntentForResult crop = startedForResult(edit);
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.crop_confirm).performClick();
		shadowOf(edit).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		idleUntil(() -> avatar.getDrawable() != before);

		nickname.setText("Sprinter");
		edit.findViewById(R.id.next_btn).performClick();
		idleUntil(edit::isFinishing);
		assertEquals(edit.getString(R.string.profile_update_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Sprinter", rig.account(EMAIL).nickname);
		assertTrue(rig.hasHeadImage(rig.account(EMAIL).portrait));
		assertEquals("Sprinter", HomeRig.userMediator().getUser().getNickname());
	}

	@Test
	public void bodyData() throws Exception {
		rig.logIn(EMAIL);
		SettingsProfileActivity profile = openFromMenu();
		profile.findViewById(R.id.settings_detail_info).performClick();
		Intent intent = started();
		assertEquals(SettingsUserInfoActivity.FROM_SETTING, intent.getFlags());
		SettingsUserInfoActivity body = Robolectric.buildActivity(SettingsUserInfoActivity.class, intent).setup().get();
		int target = ProfileWizard.fillInMale(body, 1985);
		ProfileWizard.next(body);
		idleUntil(body::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(body).getResultCode());
		assertEquals(120, rig.account(EMAIL).weight);
		assertEquals(target, rig.account(EMAIL).target);
		assertEquals(120, HomeRig.userMediator().getUser().getWeight());
		// the day's calories follow the new weight without a new start
		assertEquals(120, MainApplication.getInstance().weight);
	}

	@Test
	public void qqPlatformIdShownAndCopied() throws Exception {
		rig.onWifi();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HomeRig.userMediator().thirdLogin("qq-access-token", activity);
		String platformId = rig.accounts().get(0).platformId;
		rig.setQQProfile(platformId, "QQ Runner", 2, 631152000000L, 50, 160);
		HomeRig.userMediator().thirdLogin("qq-access-token", activity);
		SettingsProfileActivity profile = Robolectric.buildActivity(SettingsProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsProfileActivity.class)).setup().get();
		View row = profile.findViewById(R.id.platformid_layout);
		assertEquals(View.VISIBLE, row.getVisibility());
		row.performClick();
		Dialog dialog = confirmShown();
		assertEquals(platformId, ((TextView) dialog.findViewById(R.id.platform_id)).getText().toString());
		dialog.findViewById(R.id.positiveButton).performClick();
		ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(platformId, clipboard.getText().toString());
		assertEquals(profile.getString(R.string.profile_copy_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logOutBackToTheLogInScreen() throws Exception {
		rig.logIn(EMAIL);
		SettingsProfileActivity profile = openFromMenu();
		profile.findViewById(R.id.exit).performClick();
		Dialog dialog = confirmShown();
		assertEquals(profile.getString(R.string.profile_confirm_exit),
				((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.positiveButton).performClick();
		assertEquals(WelcomeActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(profile.isFinishing());
		assertEquals("", PreferenceHelper.getString("token", ""));
		assertEquals(0, PreferenceHelper.getInt("userId", 0));
		assertEquals(0, HomeRig.userMediator().getUser().getId());
	}

	@Test
	public void logOutDuringAGpsSportWarnsFirst() throws Exception {
		rig.logIn(EMAIL);
		SportMediator sport = (SportMediator) MainApplication.getInstance().getServiceLocator().getService("personalSportMediator");
		idleUntil(() -> MainApplication.dataLoaded);
		PersonalSportActivity setting = Robolectric.buildActivity(PersonalSportActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PersonalSportActivity.class)).setup().get();
		setting.findViewById(R.id.btn_start).performClick();
		Robolectric.buildActivity(StartPersonalSportActivity.class, started()).setup();
		ServiceController<TimerService> timer = Robolectric.buildService(TimerService.class).create();
		try {
			idleUntil(() -> sport.isRecording() && sport.getSeconds() > 0);
			SettingsProfileActivity profile = Robolectric.buildActivity(SettingsProfileActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), SettingsProfileActivity.class)).setup().get();
			profile.findViewById(R.id.exit).performClick();
			Dialog dialog = confirmShown();
			assertEquals(profile.getString(R.string.profile_in_personal_sport_confirm_exit),
					((TextView) dialog.findViewById(R.id.message)).getText().toString());
			dialog.findViewById(R.id.negativeButton).performClick(); // cancel: nothing happens
			assertFalse(profile.isFinishing());
			assertTrue(sport.isRecording());
			profile.findViewById(R.id.exit).performClick();
			confirmShown().findViewById(R.id.positiveButton).performClick();
			assertEquals(WelcomeActivity.class.getName(), started().getComponent().getClassName());
			assertFalse(sport.isRecording());
			assertEquals("", PreferenceHelper.getString("token", ""));
		} finally {
			timer.destroy();
		}
	}
}
