package com.belrevex.magic.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belrevex.bluetoothlegatt.BleProvider;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.UserDao;
import com.belrevex.magic.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import bracelet.BleBraceletRig;
import bracelet.SimulatedBleBracelet;

/**
 * Binding a BLE bracelet by its MAC address (BindBraceletActivity), against the simulated
 * bracelet, and the screen's answers when Bluetooth is off or the bracelet is not found.
 */
@RunWith(RobolectricTestRunner.class)
public class BindBraceletActivityTest {
	private static final String MAC = "C4:BE:84:00:00:02";
	private static final int USER_ID = 1002;

	private MainApplication app;
	private BindBraceletActivity activity;

	@Before
	public void setUp() {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		User user = new User();
		user.setId(USER_ID);
		UserDao.saveUser(user);
		PreferenceHelper.saveInt("userId", USER_ID);
		app.userId = USER_ID;
	}

	@After
	public void tearDown() {
		((BleProvider) app.getServiceLocator().getService("bleProvider")).stop();
	}

	private void open() {
		Intent intent = new Intent(app, BindBraceletActivity.class).putExtra("macAddress", MAC);
		activity = Robolectric.buildActivity(BindBraceletActivity.class, intent).setup().get();
	}

	private boolean runUntilTips(final String text, Duration step) throws Exception {
		return BleBraceletRig.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(((TextView) activity.findViewById(R.id.tips)).getText().toString());
			}
		}, step);
	}

	@Test
	public void bindRegistersABraceletHeldByAnotherUserToTheCurrentOne() throws Exception {
		app.getSharedPreferences("ble_bracelet", Context.MODE_PRIVATE).edit()
				.putString("binding_" + MAC, String.valueOf(USER_ID + 1)).commit();
		SimulatedBleBracelet bracelet = new SimulatedBleBracelet(MAC);
		BleBraceletRig.inRange(app, bracelet);
		open();

		final ShadowActivity shadow = shadowOf(activity);
		assertTrue(BleBraceletRig.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadow.peekNextStartedActivityForResult() != null;
			}
		}, Duration.ofMillis(100)));

		assertEquals(BraceletNewGuideActivity.class.getName(),
				shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(Arrays.asList(0x13, 0x07), bracelet.getCommands());
		assertEquals(String.valueOf(USER_ID), app.getSharedPreferences("ble_bracelet",
				Context.MODE_PRIVATE).getString("binding_" + MAC, ""));
		assertTrue(PreferenceHelper.getBoolean(USER_ID, "BLE_BRACELET_BINDED", false));
		assertEquals(MAC, PreferenceHelper.getString(USER_ID, "BLE_BRACELET_MAC_ADDRESS", ""));
	}

	@Test
	public void bluetoothOffShowsTheFailureAndAsksToTurnItOn() throws Exception {
		BleBraceletRig.bluetooth(app, false);
		open();

		assertTrue(runUntilTips("连接失败", Duration.ofMillis(100)));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(16, request.requestCode);
	}

	@Test
	public void braceletNotFoundInTimeShowsItAndOffersARetry() throws Exception {
		BleBraceletRig.bluetooth(app, true);
		open();

		assertTrue(runUntilTips("未找到您的手环...", Duration.ofSeconds(1)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button).getVisibility());
	}
}
