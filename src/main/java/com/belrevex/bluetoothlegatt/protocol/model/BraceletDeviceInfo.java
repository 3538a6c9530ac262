package com.belrevex.bluetoothlegatt.protocol.model;

import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;

import java.util.List;

/**
 * The BLE bracelet's settings and state, as Response reads them from a device-info reply and
 * DeviceCommander.setAllDeviceInfo writes them back. Times of day (alarms, the window) count
 * 30-second units from midnight, as the app's alarms and reminder do.
 *
 * The window sleepStart..sleepEnd with its two 4-bit flags is the one window the frame carries;
 * it holds the sit-still reminder: the high nibble of sleepStartFlags is 1 when the reminder is
 * on, sleepEndFlags holds the reminder's interval in quarter hours.
 *
 * The replies carry no user: userId and userInfo (the profile last registered on the bracelet)
 * come from the app's own record of the binding, which BleProvider keeps.
 *
 * The isXChanged methods compare the bracelet's values with the local ones and, when they
 * differ, take the local ones in, so that the same object can then be written to the bracelet.
 */
public class BraceletDeviceInfo {
    /** Marks an alarm slot without an alarm. */
    private static final short NO_ALARM = (short) 0xFFFF;

    public int userId;
    public UserInfo userInfo;

    public int versionMajor;
    public int versionMinor;
    public int versionPatch;
    public short firmwareBuild;
    public int serialNumber;
    public int deviceType;
    public int workMode;
    public int unitSystem;
    public int timeFormat;
    public int wearHand;
    public int screenOrientation;
    public int deviceTime;

    public int batteryLevel;
    public short batteryVoltage;

    public int stepGoal;
    public int todaySteps;
    public int todayDistance;
    public short todayCalories;
    public int yesterdaySteps;
    public int yesterdayDistance;
    public short yesterdayCalories;

    public short sleepStart;
    public short sleepEnd;
    public int sleepStartFlags;
    public short sleepEndFlags;

    public short alarmOneTime;
    public int alarmOneDays;
    public short alarmTwoTime;
    public int alarmTwoDays;
    public short alarmThreeTime;
    public int alarmThreeDays;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * The battery level as a fraction, 0 to 1.
     */
    public double getCharge() {
        return batteryLevel / 100.0;
    }

    /**
     * The first three alarms that are on go to the bracelet's three slots, time and day bits
     * (BraceletAlarm's cycle) as they are; slots left over are emptied.
     */
    public boolean isAlarmsChanged(List<BraceletAlarm> alarms) {
        short[] times = {NO_ALARM, NO_ALARM, NO_ALARM};
        int[] days = {0, 0, 0};
        int slot = 0;
        if (alarms != null) {
            for (BraceletAlarm alarm : alarms) {
                if (alarm.getStatus() == 1 && slot < 3) {
                    times[slot] = (short) alarm.getAlertTime();
                    days[slot] = alarm.getCycle() & 0xFF;
                    slot++;
                }
            }
        }
        boolean changed = alarmOneTime != times[0] || alarmOneDays != days[0]
                || alarmTwoTime != times[1] || alarmTwoDays != days[1]
                || alarmThreeTime != times[2] || alarmThreeDays != days[2];
        alarmOneTime = times[0];
        alarmOneDays = days[0];
        alarmTwoTime = times[1];
        alarmTwoDays = days[1];
        alarmThreeTime = times[2];
        alarmThreeDays = days[2];
        return changed;
    }

    public boolean isRemindChanged(BraceletRemind remind) {
        if (remind == null) {
            return false;
        }
        int onFlags = remind.isBraceletRemindOn() ? 0x10 : 0;
        short interval = (short) ((remind.getDuration() / 30) & 0xF);
        short start = (short) (remind.getStartTime() & 0xFFF);
        short end = (short) (remind.getEndTime() & 0xFFF);
        boolean changed = sleepStart != start || sleepEnd != end
                || sleepStartFlags != onFlags || sleepEndFlags != interval;
        sleepStart = start;
        sleepEnd = end;
        sleepStartFlags = onFlags;
        sleepEndFlags = interval;
        return changed;
    }

    public boolean isUserChanged(User user) {
        UserInfo local = new UserInfo(user);
        boolean changed = !local.equals(userInfo);
        userInfo = local;
        return changed;
    }

    /**
     * The goal goes to the bracelet halved in 16 bits, so it is kept even.
     */
    public boolean isTargetChanged(int target) {
        int goal = target / 2 * 2;
        boolean changed = stepGoal != goal;
        stepGoal = goal;
        return changed;
    }

    @Override
    public String toString() {
        return "BraceletDeviceInfo [userId=" + userId + ", serialNumber=" + serialNumber
                + ", version=" + versionMajor + "." + versionMinor + "." + versionPatch
                + ", firmwareBuild=" + firmwareBuild + ", deviceType=" + deviceType
                + ", batteryLevel=" + batteryLevel + ", batteryVoltage=" + batteryVoltage
                + ", stepGoal=" + stepGoal + ", todaySteps=" + todaySteps
                + ", todayDistance=" + todayDistance + ", todayCalories=" + todayCalories
                + ", sleepStart=" + sleepStart + ", sleepEnd=" + sleepEnd
                + ", sleepStartFlags=" + sleepStartFlags + ", sleepEndFlags=" + sleepEndFlags
                + ", alarms=" + alarmOneTime + "/" + alarmOneDays + "," + alarmTwoTime + "/"
                + alarmTwoDays + "," + alarmThreeTime + "/" + alarmThreeDays
                + ", userInfo=" + userInfo + "]";
    }
}
