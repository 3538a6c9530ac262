package com.belrevex.lepao.community;

import android.content.Context;

import com.belrevex.lepao.community.entity.LPAlarm;
import com.belrevex.lepao.community.entity.LPMotionRemind;
import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.lepao.community.entity.LPTask;
import com.belrevex.lepao.community.entity.LPTime;
import com.belrevex.lepao.community.entity.LPUser;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The audio bracelet's command layer (the "protocol" service): each command is one frame sent
 * through AudioChannel, whose reply is checked and read here. Commands run one at a time, for all
 * handlers together, since they share the one channel.
 *
 * Phone to bracelet (the frame, before PhaseEncoder/ToneEncoder turn it into sound):
 *   READ   [0x00, item, 0, 0]                      items VERSION .. DEVICE_ID
 *   WRITE  [0x01, item, payload...]                USER, TASK, ALARM, REMIND
 *   SPORT  [0x02, start hi, start lo, count]       count records from record start
 *   CLEAR  [0x03, unix seconds (4), zone]          wipes the records, sets the clock (zone in
 *                                                quarter hours east of UTC)
 *   raw    [b1, b2, b3, b4]                        sendCommand; b1 >= 0x80 are tuning registers
 * Bracelet to phone (NativeParse describes the sound):
 *   [op, N, status, item, payload..., sum hi, sum lo], N = 20 bytes, status 0 = done;
 *   SPORT: [0x02, N, remaining hi, remaining lo, records (2 bytes each)..., sum hi, sum lo]
 *   with N = 4 + 2 * count + 2; sum is ByteConverter.checksum of the bytes before it.
 * Every field is big-endian. No frame is longer than 15 bytes, so it fits a static track in
 * tone mode.
 */
public class ProtocolHandler implements SportDevice, Protocol {

    public static final int OP_READ = 0x00;
    public static final int OP_WRITE = 0x01;
    public static final int OP_SPORT = 0x02;
    public static final int OP_CLEAR = 0x03;

    /** ASCII, up to 14 bytes */
    public static final int ITEM_VERSION = 0x01;
    /** user id (4), gender, age, height cm, weight kg */
    public static final int ITEM_USER = 0x02;
    /** unix seconds of the last CLEAR (4), 0xFFFFFFFF when never cleared */
    public static final int ITEM_TIMESTAMP = 0x03;
    /** records stored (2) */
    public static final int ITEM_RECORD_COUNT = 0x04;
    /** battery percent (1) */
    public static final int ITEM_BATTERY = 0x05;
    /** step goal (3) */
    public static final int ITEM_TASK = 0x06;
    /** year - 2000, month, day, day of week (0 = Sunday), half-minute of the day (2), day index (2) */
    public static final int ITEM_TIME = 0x07;
    /** device id (4), 0 when it has none */
    public static final int ITEM_DEVICE_ID = 0x08;
    /** write only: slot 0..5, on, alert time in half-minutes (2), weekday mask */
    public static final int ITEM_ALARM = 0x09;
    /** write only: window (2), start (2), end (2), level, action */
    public static final int ITEM_REMIND = 0x0A;

    public static final int ALARM_SLOTS = 6;

    /**
     * A sport record, one per half-minute since the last CLEAR, oldest first: bit 15 sleep mode,
     * bits 14..8 steps (asleep: body movements), bits 7..0 metres. NO_RECORD pads a short reply.
     */
    public static final int SLEEP_FLAG = 0x8000;
    public static final int NO_RECORD = 0xFFFF;

    public static final int STATUS_OK = 0;
    public static final int STATUS_UNKNOWN = 1;
    public static final int STATUS_BAD_PAYLOAD = 2;

    @Override
    public boolean init(Context context) {
        return AudioChannel.getInstance().init(context);
    }

    @Override
    public boolean isConnected() {
        return AudioChannel.getInstance().isBraceletPlugged() && !ProtocolConfig.switchingWave;
    }

    @Override
    public boolean isPluggedIn() {
        return AudioChannel.getInstance().isBraceletPlugged();
    }

    /**
     * Plugged in (true) lets the channel listen; unplugged stops it, which ends a waiting send.
     */
    @Override
    public void setPaused(boolean bPause) {
        AudioChannel.getInstance().setBraceletPlugged(bPause);
    }

    /**
     * Releases the audio resources, after the command in progress has ended.
     */
    @Override
    public void flush() {
        synchronized (ProtocolHandler.class) {
            AudioChannel.getInstance().release();
        }
    }

    @Override
    public boolean setUser(LPUser user) throws LPException {
        int id = user.getUserId();
        exchange(new byte[] {
                OP_WRITE, ITEM_USER, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id,
                (byte) user.getGender(), (byte) user.getAge(), (byte) user.getHeight(), (byte) user.getWeight()
        });
        return true;
    }

    @Override
    public boolean setMotionRemind(LPMotionRemind remind) throws LPException {
        exchange(new byte[] {
                OP_WRITE, ITEM_REMIND,
                (byte) (remind.getTimeWindow() >> 8), (byte) remind.getTimeWindow(),
                (byte) (remind.getStartTime() >> 8), (byte) remind.getStartTime(),
                (byte) (remind.getEndTime() >> 8), (byte) remind.getEndTime(),
                (byte) remind.getLevel(), (byte) remind.getAction()
        });
        return true;
    }

    @Override
    public boolean setStepGoal(int stepGoal) throws LPException {
        exchange(new byte[] {
                OP_WRITE, ITEM_TASK, (byte) (stepGoal >> 16), (byte) (stepGoal >> 8), (byte) stepGoal
        });
        return true;
    }

    /**
     * Writes all slots: an alarm goes to the slot of its index, the other slots are turned off.
     */
    @Override
    public boolean setAlarms(List<LPAlarm> alarms) throws LPException {
        for (int slot = 0; slot < ALARM_SLOTS; slot++) {
            LPAlarm alarm = null;
            for (LPAlarm a : alarms) {
                if (a.getIndex() == slot) {
                    alarm = a;
                }
            }
            int time = alarm == null ? 0 : alarm.getAlertTime();
            exchange(new byte[] {
                    OP_WRITE, ITEM_ALARM, (byte) slot, (byte) (alarm == null ? 0 : 1),
                    (byte) (time >> 8), (byte) time, (byte) (alarm == null ? 0 : alarm.getCycle())
            });
        }
        return true;
    }

    @Override
    public String getVersion() throws LPException {
        byte[] reply = read(ITEM_VERSION);
        int end = 4;
        while (end < reply.length - 2 && reply[end] != 0) {
            end++;
        }
        return new String(reply, 4, end - 4);
    }

    @Override
    public LPUser getUser() throws LPException {
        byte[] reply = read(ITEM_USER);
        return new LPUser(toInt32(reply, 4), reply[8] & 0xFF, reply[9] & 0xFF, reply[10] & 0xFF, reply[11] & 0xFF);
    }

    /**
     * The time of the last CLEAR in milliseconds, -1 when the bracelet was never cleared.
     */
    @Override
    public long getTimestamp() throws LPException {
        byte[] reply = read(ITEM_TIMESTAMP);
        long seconds = toInt32(reply, 4) & 0xFFFFFFFFL;
        return seconds == 0xFFFFFFFFL ? -1 : seconds * 1000;
    }

    /**
     * The number of sport records stored on the bracelet.
     */
    @Override
    public int getSteps() throws LPException {
        byte[] reply = read(ITEM_RECORD_COUNT);
        return ByteConverter.toInt(reply[4], reply[5]);
    }

    /**
     * The battery charge, 0 to 1.
     */
    @Override
    public double getDistance() throws LPException {
        byte[] reply = read(ITEM_BATTERY);
        return (reply[4] & 0xFF) / 100.0;
    }

    @Override
    public LPTask getTask() throws LPException {
        byte[] reply = read(ITEM_TASK);
        return new LPTask(((reply[4] & 0xFF) << 16) | ByteConverter.toInt(reply[5], reply[6]));
    }

    @Override
    public LPTime getTime() throws LPException {
        byte[] reply = read(ITEM_TIME);
        LPTime time = new LPTime();
        time.year = 2000 + (reply[4] & 0xFF);
        time.month = reply[5] & 0xFF;
        time.day = reply[6] & 0xFF;
        time.dayOfWeek = reply[7] & 0xFF;
        time.times = ByteConverter.toInt(reply[8], reply[9]);
        time.dayIndex = ByteConverter.toInt(reply[10], reply[11]);
        return time;
    }

    /**
     * Records start .. start + limit - 1. They are not yet placed in time: each has dayIndex 0
     * and begin = -(half-minutes from its start to the bracelet's clock), which
     * ByteConverter.saveSportData turns into its day and half-minute.
     */
    @Override
    public List<LPSportData> getSportDataList(int start, int limit) throws LPException {
        byte[] reply = exchange(new byte[] {
                OP_SPORT, (byte) (start >> 8), (byte) start, (byte) limit
        });
        int remaining = ByteConverter.toInt(reply[2], reply[3]);
        int count = 0;
        while (count < limit && ByteConverter.toInt(reply[4 + 2 * count], reply[5 + 2 * count]) != NO_RECORD) {
            count++;
        }
        List<LPSportData> items = new ArrayList<LPSportData>();
        for (int i = 0; i < count; i++) {
            int word = ByteConverter.toInt(reply[4 + 2 * i], reply[5 + 2 * i]);
            LPSportData item = new LPSportData();
            item.setSleep((word & SLEEP_FLAG) != 0);
            item.setSteps((word >> 8) & 0x7F);
            item.setDistance(word & 0xFF);
            item.setDuration(1);
            item.setBegin(-(remaining + count - i));
            items.add(item);
        }
        return items;
    }

    /**
     * Wipes the bracelet's records and sets its clock to the phone's; the reply tells whether it
     * is charging.
     */
    @Override
    public boolean isCharging() throws LPException {
        long now = System.currentTimeMillis();
        int seconds = (int) (now / 1000);
        int zone = TimeZone.getDefault().getOffset(now) / (15 * 60 * 1000);
        byte[] reply = exchange(new byte[] {
                OP_CLEAR, (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds, (byte) zone
        });
        return reply[4] != 0;
    }

    @Override
    public boolean sendCommand(byte command1, byte command2, byte command3, byte command4) throws LPException {
        exchange(new byte[] {
                command1, command2, command3, command4
        });
        return true;
    }

    @Override
    public long getDeviceId() throws LPException {
        byte[] reply = read(ITEM_DEVICE_ID);
        long id = toInt32(reply, 4) & 0xFFFFFFFFL;
        return id == 0 ? -1 : id;
    }

    private byte[] read(int item) throws LPException {
        return exchange(new byte[] {
                OP_READ, (byte) item, 0, 0
        });
    }

    /**
     * Sends one frame and returns the reply once it answers this frame and reports success.
     */
    private byte[] exchange(byte[] frame) throws LPException {
        synchronized (ProtocolHandler.class) {
            if (ProtocolConfig.adaptiveSelection && !ProtocolConfig.waveSwitchLocked && !ProtocolConfig.mergedPackage) {
                // automatic mode: the wave follows the bracelet's idle signal, as PollThread
                // classified it
                ProtocolConfig.waveMode = ProtocolConfig.dataType;
            }
            boolean ok = false;
            try {
                byte[] reply = AudioChannel.getInstance().send(frame);
                boolean answered = reply[0] == frame[0];
                if (frame[0] == OP_SPORT) {
                    answered &= reply.length == 6 + 2 * Math.max(1, (int) frame[3]);
                } else {
                    answered &= reply[2] == STATUS_OK
                            && (reply[3] == frame[1] || (frame[0] != OP_READ && frame[0] != OP_WRITE));
                }
                if (!answered) {
                    LPException e = new LPException(-11);
                    e.addMsg("msg", "reply " + ByteConverter.toHexString(reply, 0, reply.length)
                            + " to " + ByteConverter.toHexString(frame, 0, frame.length));
                    throw e;
                }
                ok = true;
                return reply;
            } finally {
                if (ProtocolConfig.adaptiveEnabled) {
                    WaveSelector.onSendResult(ok);
                }
            }
        }
    }

    private static int toInt32(byte[] data, int off) {
        return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8)
                | (data[off + 3] & 0xFF);
    }
}
