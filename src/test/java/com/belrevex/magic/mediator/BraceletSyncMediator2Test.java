package com.belrevex.magic.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrevex.lepao.community.SportDevice;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;
import com.belrevex.magic.model.braceletdata.BRDailyData;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.simulator.AudioBracelet;
import com.belrevex.simulator.BraceletJack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;


/**
 * The audio bracelet's jobs through BraceletSyncMediator2 and the "protocol" service, against
 * the simulated bracelet: activation, the sport-data sync and the settings pushed to it.
 */
@RunWith(RobolectricTestRunner.class)
public class BraceletSyncMediator2Test {

    private AudioBracelet bracelet;
    private BraceletSyncMediator2 mediator;
    private User user;

    @Before
    public void plugIn() {
        MainApplication app = MainApplication.getInstance();
        bracelet = BraceletJack.plugIn(new AudioBracelet());
        SportDevice protocol = (SportDevice) app.getServiceLocator().getService("protocol");
        protocol.init(app);
        protocol.setPaused(true);
        mediator = (BraceletSyncMediator2) app.getServiceLocator().getService("braceletSyncMediator");
        user = user(7, 10000);
        app.userId = user.getId();
    }

    @After
    public void release() {
        BraceletJack.release();
    }

    @Test(timeout = 30000)
    public void activationBindsTheBracelet() throws Exception {
        bracelet.addRecords(10, 20, 14);
        assertEquals(81, activate(user));
        assertEquals(7, bracelet.userId);
        assertEquals(175, bracelet.height);
        assertEquals(10000, bracelet.stepGoal);
        assertTrue(bracelet.records.isEmpty());
        assertTrue(bracelet.clearedAt > 0);

        assertEquals(84, activate(user));
        // bound to another user: the activation screen offers to rebind
        assertEquals(83, activate(user(8, 10000)));
        assertEquals(7, bracelet.userId);
    }

    @Test(timeout = 30000)
    public void syncStoresTheRecordsAndTheDayComesFromThem() throws Exception {
        bracelet.userId = user.getId();
        int day = TimeUtil.getCurrentDay() - 1;
        bracelet.setClock(TimeUtil.parseTimeFromDayIndexAndSeconds30Count(day, 8 * 120));
        // 23:00 to 8:00: sleep light, deep, light; awake idle, a walk, a run, idle
        bracelet.addSleepRecords(240, 1);
        bracelet.addSleepRecords(360, 0);
        bracelet.addSleepRecords(300, 1);
        bracelet.addRecords(60, 0, 0);
        bracelet.addRecords(60, 50, 35);
        bracelet.addRecords(40, 80, 70);
        bracelet.addRecords(20, 0, 0);
        final List<Integer> progress = new ArrayList<Integer>();

        mediator.syncSportData(user, new CountListener() {
            @Override
            public void onValueChanged(int value) {
                progress.add(value);
            }
        });

        assertEquals(34 + 1, progress.size());
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(bracelet.records.isEmpty());
        BRDailyData data = BRDailyData.getByDayIndex(day);
        assertEquals(6200, data.getStepCount());
        assertEquals(4.9, data.getDistanceCount(), 1e-9);
        assertEquals(50, data.getSportTime());
        assertEquals(270, data.getLightSleepTime());
        assertEquals(180, data.getDeepSleepTime());
        assertEquals(day - 1, data.getGoBedTime().getDate());
        assertEquals(23 * 120, data.getGoBedTime().getTime());
        assertEquals(day, data.getWakeUpTime().getDate());
        assertEquals(6 * 120 + 60, data.getWakeUpTime().getTime());
        assertEquals(450, data.getOnBedTimeCount());
    }

    @Test(timeout = 30000)
    public void settingsArePushed() throws Exception {
        CountListener none = new CountListener() {
            @Override
            public void onValueChanged(int value) {
            }
        };
        ArrayList<BraceletAlarm> alarms = new ArrayList<BraceletAlarm>();
        alarms.add(alarm(7 * 120, 0x1F, 1));
        alarms.add(alarm(8 * 120, 0x7F, 0));
        alarms.add(alarm(9 * 120 + 60, 0x60, 1));
        mediator.syncAlarms(alarms, none);
        assertArrayEquals(new boolean[] {true, false, true, false, false, false}, bracelet.alarmOn);
        assertEquals(9 * 120 + 60, bracelet.alarmTime[2]);
        assertEquals(0x60, bracelet.alarmCycle[2]);

        BraceletRemind remind = new BraceletRemind();
        remind.setDuration(120);
        remind.setStartTime(9 * 120);
        remind.setEndTime(18 * 120);
        remind.setBraceletRemindOn(true);
        mediator.syncRemind(remind, none);
        assertEquals(120, bracelet.remindWindow);
        assertEquals(9 * 120, bracelet.remindStart);
        assertEquals(18 * 120, bracelet.remindEnd);
        remind.setBraceletRemindOn(false);
        mediator.syncRemind(remind, none);
        assertEquals(65535, bracelet.remindStart);

        mediator.syncTarget(12000);
        assertEquals(12000, bracelet.stepGoal);
        assertEquals(12000, PreferenceHelper.getInt("braceletTarget", 0));

        mediator.sendStyle(1, none);
        assertArrayEquals(new byte[] {(byte) 0xF0, 8, 80, (byte) 0xFF}, bracelet.tuning);
    }

    /** runs an activation and returns what it told the screen */
    private int activate(User u) throws InterruptedException {
        final List<Integer> results = new ArrayList<Integer>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.what);
            }
        };
        mediator.activateBracelet(u, handler);
        while (results.isEmpty()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.get(0);
    }

    private static User user(int id, int target) {
        User u = new User();
        u.setId(id);
        u.setGenderCode(1);
        u.setHeight(175);
        u.setWeight(70);
        u.setTarget(target);
        return u;
    }

    private static BraceletAlarm alarm(int time, int cycle, int status) {
        BraceletAlarm a = new BraceletAlarm();
        a.setAlertTime(time);
        a.setCycle(cycle);
        a.setStatus(status);
        return a;
    }
}
