package com.belrevex.magic.view.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.belrevex.bluetoothlegatt.BleProvider;
import com.belrevex.bluetoothlegatt.protocol.model.UserInfo;
import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.BraceletAlarmDao;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.dao.BraceletRemindDao;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;
import com.belrevex.magic.util.TimeUtil;

import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bracelet.BleBraceletRig;
import bracelet.SimulatedBleBracelet;

/**
 * The BLE sync the homepage starts when a BLE bracelet is bound, against the simulated bracelet:
 * BraceletSyncMediator writes the changed settings, the homepage downloads and stores the records.
 */
@RunWith(RobolectricTestRunner.class)
public class HomepageBleSyncTest {
	private static final String MAC = "C4:BE:84:00:00:03";

	@Rule
	public HomeRig rig = new HomeRig();

	@After
	public void tearDown() {
		((BleProvider) MainApplication.getInstance().getServiceLocator().getService("bleProvider")).stop();
	}

	@Test
	public void syncWritesTheChangedSettingsAndShowsTheBraceletsRecords() throws Exception {
		User user = rig.logIn("ble@example.com");
		HomeRig.userMediator().bindBracelet(MAC);
		// the binding BindBraceletActivity's registerDevice leaves
		HomeRig.app().getSharedPreferences("ble_bracelet", Context.MODE_PRIVATE).edit()
				.putString("binding_" + MAC, String.valueOf(user.getId())).commit();
		BraceletAlarm alarm = new BraceletAlarm();
		alarm.setAlertTime(870);
		alarm.setCycle(0x1F);
		alarm.setStatus(1);
		BraceletAlarmDao.getInstance().deleteAlarms(user.getId());
		BraceletAlarmDao.getInstance().insertAlarms(Arrays.asList(alarm), user.getId());
		BraceletRemind remind = new BraceletRemind();
		remind.setDuration(120);
		remind.setStartTime(1080);
		remind.setEndTime(2040);
		BraceletRemindDao.getInstance().deleteRemind(user.getId());
		BraceletRemindDao.getInstance().insertRemind(remind, user.getId());
		PreferenceHelper.saveBoolean("braceletRemindStatus", true);
		final SimulatedBleBracelet bracelet = new SimulatedBleBracelet(MAC);
		int today = TimeUtil.getCurrentDay();
		// 00:10 to 00:40, 100 steps a minute
		bracelet.addActivity(TimeUtil.parseTimeFromDayIndexAndSeconds30Count(today, 20), 30, 100);
		BleBraceletRig.inRange(HomeRig.app(), bracelet);

		final HomepageActivity home = HomeRig.openHome();
		// 30 records of 100 steps and 64 m
		HomeRig.idleUntil(() -> bracelet.getRecordCount() == 0
				&& "1.92".equals(((TextView) home.findViewById(R.id.tab2_textView)).getText().toString()));

		assertEquals(user.getTarget() / 2 * 2, bracelet.getStepGoal());
		assertArrayEquals(new int[] {870, 0x1F}, bracelet.getAlarm(0));
		assertArrayEquals(new int[] {1080, 2040, 1, 4}, bracelet.getReminder());
		UserInfo profile = new UserInfo(user);
		assertArrayEquals(new int[] {profile.gender, profile.height, profile.weight, profile.stride,
				profile.age}, bracelet.getProfile());
		int steps = 0;
		for (LPSportData record : BraceletOriginalDataDao.getInstance().getDayData(today, user.getId())) {
			steps += record.getSteps();
		}
		assertEquals(3000, steps);
	}
}
