package com.belrevex.magic.view.settings;

import static backend.AccountBackend.idleUntil;
import static backend.AccountBackend.started;
import static backend.AccountBackend.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.R;
import com.belrevex.magic.component.slidingmenu.MenuResources;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletdata.BRDailyData;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.guide.BraceletChooseActivity;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.shop.ShopOrderListActivity;
import com.belrevex.magic.view.sync.BraceletSyncDialogActivity;
import com.belrevex.magic.view.sync.SensitivityNotSyncedDialogActivity;
import com.belrevex.magic.view.register.WebviewActivity;
import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.ServerRecords;

/** The settings screen from the left menu: sensitivity, automatic sleep mode, phone pedometer, update check; about and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final String EMAIL = "settings@example.com";

	@Rule
	public HomeRig rig = new HomeRig();

	/** Logs in, opens the homepage and its left menu's settings row; the homepage goes to the background. */
	private SettingsActivity openFromMenu() throws Exception {
		rig.logIn(EMAIL);
		ActivityController<HomepageActivity> home = Robolectric.buildActivity(HomepageActivity.class, HomeRig.homeIntent()).setup();
		HomeRig.tapMenuRow(home.get(), MenuResources.M_SETTINGS);
		Intent intent = started();
		home.pause().stop();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	private JsonObject uploaded() {
		return ServerRecords.settings(rig, EMAIL);
	}

	private static int sleepToday() {
		return BRDailyData.getByDayIndex(TimeUtil.getCurrentDay()).getSleepTimeCount();
	}

	@Test
	public void autoSleepModePedometerAndSensitivityFromTheLeftMenu() throws Exception {
		SettingsActivity settings = openFromMenu();
		User user = HomeRig.userMediator().getUser();
		// two still hours after midnight: sleep while the automatic mode is on
		LPSportData still = new LPSportData();
		still.setDayIndex(TimeUtil.getCurrentDay());
		still.setBegin(0);
		still.setDuration(240);
		BraceletOriginalDataDao.getInstance().replaceRangeData(Collections.singletonList(still), user.getId(), 0);
		CheckBox autoMode = (CheckBox) settings.findViewById(R.id.settings_auto_mode);
		assertTrue(autoMode.isChecked());
		assertTrue(sleepToday() > 0);

		autoMode.performClick();
		assertFalse(PreferenceHelper.getBoolean("autoModeStatus", true));
		assertEquals(0, sleepToday());
		idleUntil(() -> uploaded() != null && uploaded().get("autoSwitchSleepMode").getAsInt() == 0);

		settings.findViewById(R.id.settings_app_step).performClick();
		assertFalse(PreferenceHelper.getBoolean("appStepStatus", true));
		idleUntil(() -> uploaded().get("appPedometer").getAsInt() == 0);
		assertEquals(0, uploaded().get("autoSwitchSleepMode").getAsInt());

		// the higher sensitivity goes to the plugged-in bracelet through the sync dialog
		((RadioGroup) settings.findViewById(R.id.settings_sensitivity)).check(R.id.settings_sensitivity_2);
		RunningTaskInfo top = new RunningTaskInfo();
		top.topActivity = new ComponentName(HomeRig.app(), SettingsActivity.class);
		shadowOf((ActivityManager) HomeRig.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		HomeRig.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()); // no sync offered by itself here
		settings.findViewById(R.id.settings_sensitivity_sync).performClick();
		Intent sync = started();
		assertEquals(BraceletSyncDialogActivity.class.getName(), sync.getComponent().getClassName());
		assertEquals(20, sync.getFlags());
		assertEquals(2, sync.getIntExtra("sensitivity", 0));

		// the bracelet comes out: the audio channel stops listening
		HomeRig.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void otherRowsUnpluggedBraceletLatestVersionAndUnsyncedExit() throws Exception {
		SettingsActivity settings = openFromMenu();
		((RadioGroup) settings.findViewById(R.id.settings_sensitivity)).check(R.id.settings_sensitivity_2);
		settings.findViewById(R.id.settings_sensitivity_sync).performClick();
		assertEquals(settings.getString(R.string.sync_plug_in_bracelet_please), ShadowToast.getTextOfLatestToast());
		assertEquals(1, PreferenceHelper.getInt("braceletSensitivity", 1));

		// the installed version is the newest the server knows
		settings.findViewById(R.id.settings_update).performClick();
		idleUntil(() -> settings.getString(R.string.settings_latest_version).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		// the other rows: the automatic mode explained, a new bracelet, the orders
		settings.findViewById(R.id.settings_auto_mode_tip).performClick();
		Intent tipIntent = started();
		assertEquals(SwitchModeTipDialogActivity.class.getName(), tipIntent.getComponent().getClassName());
		Activity tip = Robolectric.buildActivity(SwitchModeTipDialogActivity.class, tipIntent).setup().get();
		tip.findViewById(R.id.confirm).performClick();
		assertTrue(tip.isFinishing());
		settings.findViewById(R.id.settings_bind).performClick();
		assertEquals(BraceletChooseActivity.class.getName(), started().getComponent().getClassName());
		settings.findViewById(R.id.settings_orders).performClick();
		assertEquals(ShopOrderListActivity.class.getName(), started().getComponent().getClassName());

		// leaving with the choice not on the bracelet asks first
		settings.findViewById(R.id.back).performClick();
		assertFalse(settings.isFinishing());
		IntentForResult ask = startedForResult(settings);
		assertEquals(SensitivityNotSyncedDialogActivity.class.getName(), ask.intent.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(SensitivityNotSyncedDialogActivity.class, ask.intent).setup().get();
		dialog.findViewById(R.id.right_btn).performClick();
		shadowOf(settings).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), null);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aboutTermsPrivacyHotlineAndFeedback() throws Exception {
		SettingsActivity settings = openFromMenu();
		settings.findViewById(R.id.settings_about).performClick();
		Intent aboutIntent = started();
		assertEquals(SettingsAboutActivity.class.getName(), aboutIntent.getComponent().getClassName());
		SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class, aboutIntent).setup().get();
		assertEquals(about.getString(R.string.setting_version_text) + "1.0",
				((TextView) about.findViewById(R.id.version_tv)).getText().toString());

		about.findViewById(R.id.clause).performClick();
		Intent page = started();
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(SettingsAboutActivity.FLAG_CLAUSE, page.getFlags());
		about.findViewById(R.id.privacy).performClick();
		assertEquals(SettingsAboutActivity.FLAG_PRIVACY, started().getFlags());

		String phone = about.getString(R.string.setting_service_telephone);
		about.findViewById(R.id.btn_service).performClick();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + phone, call.getDataString());
		// a phone that can't call shows the number instead
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		about.findViewById(R.id.btn_service).performClick();
		Intent message = started();
		assertEquals(MessageDialogActivity.class.getName(), message.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(MessageDialogActivity.class, message).setup().get();
		assertTrue(((TextView) shown.findViewById(R.id.dialog_content)).getText().toString().contains(phone));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		about.findViewById(R.id.btn_feedback).performClick();
		SettingsFeedbackActivity feedback = Robolectric.buildActivity(SettingsFeedbackActivity.class, started()).setup().get();
		((EditText) feedback.findViewById(R.id.content)).setText("   ");
		feedback.findViewById(R.id.submit).performClick();
		assertEquals(feedback.getString(R.string.feedback_content_is_empty), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.content)).setText("The strap is too short");
		feedback.findViewById(R.id.submit).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) != null);
		assertEquals(1, ServerRecords.feedback(rig).size());
		JsonObject kept = ServerRecords.feedback(rig).get(0);
		assertEquals("The strap is too short", kept.get("content").getAsString());
		assertEquals("1", kept.get("type").getAsString());
		assertEquals(rig.account(EMAIL).id, kept.get("userId").getAsInt());
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(feedback.isFinishing());
	}
}
