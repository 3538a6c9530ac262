package com.belrevex.magic.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belrevex.bluetoothlegatt.BleProvider;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import bracelet.BleBraceletRig;
import bracelet.SimulatedBleBracelet;

/**
 * The ways BraceletSyncMediator.startSync ends without syncing, against the simulated bracelet
 * (the sync itself: HomepageBleSyncTest).
 */
@RunWith(RobolectricTestRunner.class)
public class BraceletSyncMediatorTest {
	private static final String MAC = "C4:BE:84:00:00:01";
	private static final int USER_ID = 1001;

	private MainApplication app;
	private SimulatedBleBracelet bracelet;
	private BleProvider provider;
	private BraceletSyncMediator mediator;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		app.userId = USER_ID;
		PreferenceHelper.saveString(USER_ID, "BLE_BRACELET_MAC_ADDRESS", MAC);
		bracelet = new SimulatedBleBracelet(MAC);
		provider = (BleProvider) app.getServiceLocator().getService("bleProvider");
		mediator = (BraceletSyncMediator) app.getServiceLocator().getService("bleBraceletSyncMediator");
	}

	@After
	public void tearDown() {
		provider.stop();
	}

	/** The binding a registerDevice for this user leaves. */
	private void boundTo(int userId) {
		app.getSharedPreferences("ble_bracelet", Context.MODE_PRIVATE).edit()
				.putString("binding_" + MAC, String.valueOf(userId)).commit();
	}

	private final BraceletSyncMediator.SyncCallback callback = new BraceletSyncMediator.SyncCallback() {
		@Override
		public void onSuccess() {
			events.add("success");
		}

		@Override
		public void onFail() {
			events.add("fail");
		}

		@Override
		public void onGetCharge(int charge) {
			events.add("charge " + charge);
		}

		@Override
		public void onUserChanged() {
			events.add("userChanged");
		}

		@Override
		public void onConnectLost() {
			events.add("lost");
		}

		@Override
		public void onConnect() {
			events.add("connect");
		}

		@Override
		public void onHandleMessage() {
		}
	};

	private boolean syncUntil(final String event) throws Exception {
		mediator.startSync(callback, app);
		return BleBraceletRig.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return events.contains(event) || events.contains("fail");
			}
		}, Duration.ofMillis(100)) && events.contains(event);
	}

	@Test
	public void braceletBoundToAnotherUserEndsTheSyncAsUserChanged() throws Exception {
		boundTo(USER_ID + 1);
		BleBraceletRig.inRange(app, bracelet);

		assertTrue(events.toString(), syncUntil("userChanged"));
		assertEquals(Arrays.asList(0x13), bracelet.getCommands());
	}

	@Test
	public void refusedDeviceInfoFailsTheSync() throws Exception {
		boundTo(USER_ID);
		bracelet.refuse(0x13, 0x21);
		BleBraceletRig.inRange(app, bracelet);

		assertTrue(events.toString(), syncUntil("fail"));
		assertEquals(Arrays.asList(0x13, 0x13), bracelet.getCommands());
	}
}
