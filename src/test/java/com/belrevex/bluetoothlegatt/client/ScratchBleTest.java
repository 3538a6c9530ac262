package com.belrevex.bluetoothlegatt.client;

import static org.junit.Assert.*;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;

import bracelet.BleBraceletRig;
import bracelet.SimulatedBleBracelet;
import com.belrevex.bluetoothlegatt.exception.*;
import com.belrevex.bluetoothlegatt.protocol.DeviceCommander;
import com.belrevex.bluetoothlegatt.protocol.model.*;
import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.util.TimeUtil;

import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScratchBleTest {
	@Test
	public void commander() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SimulatedBleBracelet b = new SimulatedBleBracelet("AA:BB:CC:DD:EE:01");
		Calendar c = Calendar.getInstance(); c.set(Calendar.HOUR_OF_DAY, 8); c.set(Calendar.MINUTE, 0);
		b.addActivity(c.getTimeInMillis(), 30, 100);
		c.add(Calendar.DAY_OF_MONTH, -1); c.set(Calendar.HOUR_OF_DAY, 1);
		b.addSleep(c.getTimeInMillis(), 60, 3);
		c.set(Calendar.HOUR_OF_DAY, 18);
		b.addActivity(c.getTimeInMillis(), 50, 150);
		BleBraceletRig.inRange(app, b);
		BleClient.getInstance().connect(app, "AA:BB:CC:DD:EE:01", null);
		DeviceCommander dc = new DeviceCommander();
		BraceletDeviceInfo di = dc.getAllDeviceInfo();
		System.out.println(di);
		assertEquals(3000, di.todaySteps);
		assertEquals(7500, di.yesterdaySteps);
		UserInfo u = new UserInfo(); u.gender=1; u.height=175; u.weight=70; u.stride=72; u.age=30;
		dc.register(u);
		assertArrayEquals(new int[]{1,175,70,72,30}, b.getProfile());
		di.isTargetChanged(8000);
		com.belrevex.magic.model.braceletRemind.BraceletRemind r = new com.belrevex.magic.model.braceletRemind.BraceletRemind();
		r.setDuration(120); r.setStartTime(1080); r.setEndTime(2040); r.setBraceletRemindOn(true);
		assertTrue(di.isRemindChanged(r));
		com.belrevex.magic.model.braceletAlarm.BraceletAlarm a = new com.belrevex.magic.model.braceletAlarm.BraceletAlarm();
		a.setAlertTime(870); a.setCycle(0x1F); a.setStatus(1);
		assertTrue(di.isAlarmsChanged(Arrays.asList(a)));
		BraceletDeviceInfo w = dc.setAllDeviceInfo(di);
		System.out.println(w);
		assertEquals(8000, b.getStepGoal());
		assertFalse(w.isRemindChanged(r));
		assertFalse(w.isAlarmsChanged(Arrays.asList(a)));
		assertFalse(w.isTargetChanged(8000));
		List<SportData> all = new ArrayList<SportData>();
		while (true) { List<SportData> p = dc.getSportData(all.size(), 40); all.addAll(p); System.out.println("part " + p.size() + " rem " + (p.isEmpty()?-1:p.get(p.size()-1).getRemainingCount())); if (p.isEmpty() || p.get(p.size()-1).getRemainingCount() <= 0) break; }
		int steps = 0, today = 0; int todayIdx = TimeUtil.getDayIndexFrom1970(System.currentTimeMillis());
		for (SportData s : all) { LPSportData l = s.toLPSportData(); if (!l.isSleep()) { steps += l.steps; if (l.dayIndex == todayIdx) today += l.steps; } }
		System.out.println(all.get(0) + " / " + all.get(all.size()-1) + " n=" + all.size());
		assertEquals(10500, steps);
		assertEquals(3000, today);
		dc.clearSportData();
		assertEquals(0, b.getRecordCount());
		b.refuse(0x13, 5);
		try { dc.getAllDeviceInfo(); fail(); } catch (BLEException e) { assertEquals(5, e.getErrCode()); System.out.println(e.getMessage()); }
		BleClient.getInstance().disconnect();
	}
}
