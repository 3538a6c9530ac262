package com.belrevex.magic.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.belrevex.bluetoothlegatt.BleProvider;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.model.User;
import com.belrevex.magic.view.guide.BindBraceletActivity;
import com.belrevex.magic.view.guide.BraceletActivationTest;
import com.belrevex.magic.view.guide.BraceletDebugHelpActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import bracelet.BleBraceletRig;
import bracelet.SimulatedBleBracelet;

/**
 * The homepage's tips bar while it syncs a bound BLE bracelet: its states on success, the failure
 * that leads to help, and a bracelet that now belongs to another user.
 */
@RunWith(RobolectricTestRunner.class)
public class HomepageTipsBarTest {
	private static final String MAC = "C4:BE:84:00:00:09";

	@Rule
	public HomeRig rig = new HomeRig();

	private HomepageActivity home;
	private final List<String> tips = new ArrayList<String>();

	@After
	public void tearDown() {
		((BleProvider) MainApplication.getInstance().getServiceLocator().getService("bleProvider")).stop();
	}

	@Test(timeout = 120000)
	public void tipsBarFollowsTheSyncAndShowsTheBattery() throws Exception {
		User user = bound("tips@example.com", 0);
		SimulatedBleBracelet bracelet = new SimulatedBleBracelet(MAC);
		bracelet.setBatteryLevel(65);
		BleBraceletRig.inRange(HomeRig.app(), bracelet);
		open();

		assertTrue(BleBraceletRig.runUntil(() -> tips.contains(string(R.string.hint_sync_successed)), Duration.ofMillis(100)));
		assertEquals(string(R.string.hint_wait_device), tips.get(0));
		assertTrue(tips.contains(string(R.string.hint_connected)));
		assertTrue(tips.contains(String.format(string(R.string.hint_sync_power_remaining), 65)));
		assertEquals(65, PreferenceHelper.getInt("lastSyncCharged", 0));
		shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, tipsView().getVisibility());
		assertEquals(user.getId(), MainApplication.getInstance().userId);
	}

	@Test(timeout = 120000)
	public void braceletOutOfReachShowsTheReasonThatLeadsToHelp() throws Exception {
		bound("away@example.com", 0);
		BleBraceletRig.bluetooth(HomeRig.app(), true);
		open();

		assertTrue(BleBraceletRig.runUntil(() -> string(R.string.hint_unconnection_reason).equals(tipsView().getText().toString()),
				Duration.ofSeconds(1)));
		tipsView().performClick();
		assertEquals(BraceletDebugHelpActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test(timeout = 120000)
	public void braceletOfAnotherUserIsUnboundAndOfferedForRebinding() throws Exception {
		User user = bound("moved@example.com", 1);
		BleBraceletRig.inRange(HomeRig.app(), new SimulatedBleBracelet(MAC));
		BraceletActivationTest.onTop(HomepageActivity.class);
		open();

		assertTrue(BleBraceletRig.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, Duration.ofMillis(100)));
		assertFalse(PreferenceHelper.getBoolean(user.getId(), "BLE_BRACELET_BINDED", true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent bind = HomeRig.started();
		assertEquals(BindBraceletActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals(MAC, bind.getStringExtra("macAddress"));
	}

	/** A logged-in user with the bracelet bound; the bracelet's last binding is the user's id plus other. */
	private User bound(String email, int other) throws Exception {
		User user = rig.logIn(email);
		HomeRig.userMediator().bindBracelet(MAC);
		HomeRig.app().getSharedPreferences("ble_bracelet", Context.MODE_PRIVATE).edit()
				.putString("binding_" + MAC, String.valueOf(user.getId() + other)).commit();
		return user;
	}

	/** Opens the homepage the way the app does, noting every text its tips bar shows. */
	private void open() throws Exception {
		ActivityController<HomepageActivity> controller = Robolectric.buildActivity(HomepageActivity.class,
				HomeRig.homeIntent()).create();
		home = controller.get();
		tipsView().addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				tips.add(s.toString());
			}
		});
		controller.start().postCreate(null).resume().visible();
	}

	private TextView tipsView() {
		return (TextView) home.findViewById(R.id.tips);
	}

	private static String string(int id) {
		return HomeRig.app().getString(id);
	}
}
