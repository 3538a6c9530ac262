package com.belrevex.magic.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belrevex.bluetoothlegatt.BleEventHandler;
import com.belrevex.bluetoothlegatt.BleProvider;
import com.belrevex.bluetoothlegatt.protocol.model.SportData;
import com.belrevex.lepao.community.ByteConverter;
import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.BraceletAlarmDao;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.dao.BraceletRemindDao;
import com.belrevex.magic.dao.UserDao;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;
import com.belrevex.magic.util.TimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import bracelet.BleBraceletRig;
import bracelet.SimulatedBleBracelet;

/**
 * The BLE sync (BraceletSyncMediator.startSync, then the homepage's sport-data download) against
 * the simulated bracelet, and the ways it ends without data.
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
		User user = new User();
		user.setId(USER_ID);
		user.setGenderCode(1);
		user.setHeight(175);
		user.setWeight(68);
		Calendar birthday = Calendar.getInstance();
		birthday.add(Calendar.YEAR, -30);
		birthday.add(Calendar.DAY_OF_MONTH, -1);
		user.setBirthday(birthday.getTimeInMillis());
		user.setTarget(8000);
		UserDao.saveUser(user);
		PreferenceHelper.saveInt("userId", USER_ID);
		app.pendingRequests = USER_ID;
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
			// what HomepageActivity.syncSportData and its 4097 handler do
			provider.setHandler(new BleEventHandler(app, provider) {
				@Override
				protected void handleData(Object data, int type) {
					if (type == BleProvider.DATA_SPORT_DATA) {
						List<LPSportData> records = new ArrayList<LPSportData>();
						for (Object s : (List<?>) data) {
							records.add(((SportData) s).toLPSportData());
						}
						BraceletOriginalDataDao.getInstance()
								.replaceRangeData(ByteConverter.convert(records), USER_ID, 0);
						events.add("stored");
					}
				}
			});
			provider.bindActivity(app);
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
	public void syncWritesTheChangedSettingsAndStoresTheBraceletsRecords() throws Exception {
		BraceletAlarm alarm = new BraceletAlarm();
		alarm.setAlertTime(870);
		alarm.setCycle(0x1F);
		alarm.setStatus(1);
		BraceletAlarmDao.getInstance().insertAlarms(Arrays.asList(alarm), USER_ID);
		BraceletRemind remind = new BraceletRemind();
		remind.setDuration(120);
		remind.setStartTime(1080);
		remind.setEndTime(2040);
		BraceletRemindDao.getInstance().insertRemind(remind, USER_ID);
		PreferenceHelper.saveBoolean("braceletRemindStatus", true);
		boundTo(USER_ID);
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 10);
		bracelet.addActivity(today.getTimeInMillis(), 30, 100);
		BleBraceletRig.inRange(app, bracelet);

		assertTrue(events.toString(), syncUntil("stored"));

		assertEquals(Arrays.asList("connect", "charge 80", "success", "stored"), events);
		assertEquals(8000, bracelet.getStepGoal());
		assertArrayEquals(new int[] {870, 0x1F}, bracelet.getAlarm(0));
		assertArrayEquals(new int[] {1080, 2040, 1, 4}, bracelet.getReminder());
		assertArrayEquals(new int[] {1, 175, 68, 72, 30}, bracelet.getProfile());
		assertEquals(0, bracelet.getRecordCount());
		int steps = 0;
		int day = TimeUtil.getDayIndexFrom1970(today.getTimeInMillis());
		for (LPSportData record : BraceletOriginalDataDao.getInstance().getDayData(day, USER_ID)) {
			if (!record.isSleep()) {
				steps += record.getSteps();
			}
		}
		assertEquals(3000, steps);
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
