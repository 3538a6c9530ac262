package com.belrevex.magic.view.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.belrevex.lepao.community.ProtocolConfig;
import com.belrevex.lepao.community.SportDevice;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.mediator.SportDataSync;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.model.User;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.guide.BraceletActivationTest;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;
import com.belrevex.magic.view.welcome.WelcomeActivity;
import com.belrevex.simulator.AudioBracelet;
import com.belrevex.simulator.BraceletJack;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Syncing the audio-jack bracelet: plugging it in on the homepage opens the sync dialog, which
 * reads the battery, checks the bracelet's owner and downloads the records; a bracelet of
 * another user is rebound or the account changed.
 */
@RunWith(RobolectricTestRunner.class)
public class BraceletSyncDialogTest {

	@Rule
	public HomeRig rig = new HomeRig();

	private AudioBracelet bracelet;

	@After
	public void release() {
		BraceletJack.release();
	}

	@Test(timeout = 120000)
	public void plugInSyncsTheRecordsWithProgressAndTheHomepageShowsThem() throws Exception {
		User user = rig.logIn("sync@example.com");
		plugIn(user.getId());
		bracelet.battery = 55;
		// 00:25 to 00:40 today, 100 steps and 64 m a record of 30 s
		bracelet.addRecords(30, 100, 64);
		BraceletSyncDialogActivity dialog = openDialog();
		final List<String> progress = new ArrayList<String>();
		((TextView) dialog.findViewById(R.id.progress_text)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				progress.add(s.toString());
			}
		});

		dialog.findViewById(R.id.right_btn).performClick();
		HomeRig.idleUntil(dialog::isFinishing);

		assertEquals(SettingsUserInfoActivity.RESULT_CODE_SYNC_SUCCESS, shadowOf(dialog).getResultCode());
		assertEquals(dialog.getString(R.string.sync_success), ShadowToast.getTextOfLatestToast());
		assertEquals(String.format(dialog.getString(R.string.sync_bracelet_battery_tip1), 55,
				com.belrevex.magic.util.BraceletSyncUtil.getBatteryLeftDay(55)), text(dialog, R.id.battery_text));
		assertTrue(progress.size() > 2);
		assertEquals("100%", progress.get(progress.size() - 1));
		assertTrue(bracelet.records.isEmpty());
		HomepageActivity home = HomeRig.openHome();
		HomeRig.idleUntil(() -> "1.92".equals(text(home, R.id.tab2_textView))
				&& PreferenceHelper.getBoolean(user.getId(), "hasActiveBracelet", false));
	}

	@Test(timeout = 120000)
	public void braceletOfAnotherUserIsRebound() throws Exception {
		User user = rig.logIn("rebind@example.com");
		plugIn(user.getId() + 100);
		BraceletSyncDialogActivity dialog = openDialog();
		dialog.findViewById(R.id.right_btn).performClick();
		HomeRig.idleUntil(() -> dialog.getString(R.string.sync_rebind).equals(text(dialog, R.id.left_btn)));

		dialog.findViewById(R.id.left_btn).performClick();
		assertEquals(dialog.getString(R.string.sync_need_to_wipe_data_confirm_rebind), text(dialog, R.id.content_text));
		dialog.findViewById(R.id.right_btn).performClick();
		HomeRig.idleUntil(dialog::isFinishing);

		assertEquals(user.getId(), bracelet.userId);
		assertEquals(SettingsUserInfoActivity.RESULT_CODE_SYNC_SUCCESS, shadowOf(dialog).getResultCode());
	}

	@Test(timeout = 120000)
	public void braceletOfAnotherUserOffersToChangeAccount() throws Exception {
		User user = rig.logIn("other@example.com");
		plugIn(user.getId() + 100);
		BraceletSyncDialogActivity dialog = openDialog();
		dialog.findViewById(R.id.right_btn).performClick();
		HomeRig.idleUntil(() -> dialog.getString(R.string.common_change_the_account).equals(text(dialog, R.id.right_btn)));

		dialog.findViewById(R.id.right_btn).performClick();
		assertEquals(WelcomeActivity.class.getName(), HomeRig.started().getComponent().getClassName());
		assertEquals(0, HomeRig.userMediator().getUser().getId());
		assertEquals(user.getId() + 100, bracelet.userId);
	}

	/** The step target set on the profile screen goes to the bracelet through the dialog (flags 19). */
	@Test(timeout = 120000)
	public void targetIsWrittenToTheBracelet() throws Exception {
		User user = rig.logIn("target@example.com");
		plugIn(user.getId());
		SportDevice protocol = (SportDevice) MainApplication.getInstance().getServiceLocator().getService("protocol");
		protocol.init(MainApplication.getInstance());
		protocol.setPaused(true);
		// as SettingsUserInfoActivity starts it when the bracelet is in the jack
		Intent intent = new Intent(HomeRig.app(), BraceletSyncDialogActivity.class).setFlags(19)
				.putExtra("type", 1).putExtra("targetStep", 12000);
		BraceletSyncDialogActivity dialog = org.robolectric.Robolectric.buildActivity(BraceletSyncDialogActivity.class, intent)
				.setup().get();
		assertEquals(dialog.getString(R.string.sync_bracelet_target_title), text(dialog, R.id.title));
		HomeRig.idleUntil(dialog::isFinishing);

		assertEquals(12000, bracelet.stepGoal);
		assertEquals(12000, HomeRig.userMediator().getUser().getTarget());
		HomeRig.idleUntil(() -> PreferenceHelper.getBoolean("isTargetSynced", false));
	}

	/** A bracelet of the given user in the jack of a phone whose communication mode is saved. */
	private void plugIn(int owner) {
		bracelet = BraceletJack.plugIn(new AudioBracelet());
		bracelet.userId = owner;
		bracelet.setClock(TimeUtil.parseTimeFromDayIndexAndSeconds30Count(TimeUtil.getCurrentDay(), 80));
		PreferenceHelper.saveInt("local_whiteLevel", 1);
		PreferenceHelper.saveInt("local_commType", ProtocolConfig.PHASE_WAVE);
	}

	/** Plugs the bracelet in on the homepage and opens the sync dialog it brings up. */
	private BraceletSyncDialogActivity openDialog() throws Exception {
		HomepageActivity home = HomeRig.openHome();
		// the homepage's own cloud sync is over (a plug-in during it is turned away)
		SportDataSync cloud = (SportDataSync) MainApplication.getInstance().getServiceLocator().getService("cloudSyncMediator");
		HomeRig.idleUntil(() -> !cloud.getSettingsDirty());
		BraceletActivationTest.onTop(HomepageActivity.class);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Android hands the plug broadcast to the receiver the homepage registered with the homepage
		// as its context (Robolectric would pass the base context)
		MainApplication.getInstance().getHeadsetReceiver().onReceive(home, BraceletActivationTest.plug(1));
		Intent intent = HomeRig.started();
		assertEquals(BraceletSyncDialogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(16, intent.getFlags());
		return (BraceletSyncDialogActivity) org.robolectric.Robolectric.buildActivity(BraceletSyncDialogActivity.class, intent)
				.setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
