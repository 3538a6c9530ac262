package com.belrevex.lepao.community;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Byte helpers for both bracelet stacks (hex dumps, the audio reply's length and checksum rule,
 * big-endian words) and the raw sport-record transforms.
 */
public class ByteConverter {

    /** half-minutes in a day */
    private static final int SLOTS_PER_DAY = 2880;
    /** steps a minute from which a record counts as walking */
    public static final int WALK_MIN_RATE = 20;
    /** steps a minute from which a record counts as running */
    public static final int RUN_MIN_RATE = 140;
    /** body movements a minute up to which sleep counts as light; none is deep, more is active */
    public static final int LIGHT_SLEEP_MAX_RATE = 6;
    /** the states of BRDetailData */
    private static final int IDLE = 0, WALKING = 1, RUNNING = 2, SLEEP_ACTIVE = 3, SLEEP_LIGHT = 4, SLEEP_DEEP = 5;

    public static String toHexString(byte[] data, int off, int len) {
        StringBuilder builder = new StringBuilder(len * 3);
        for (int i = off; i < off + len; i++) {
            if (i > off) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }

    public static String toHexString(short[] data, int off, int len) {
        StringBuilder builder = new StringBuilder(len * 5);
        for (int i = off; i < off + len; i++) {
            if (i > off) {
                builder.append(' ');
            }
            builder.append(String.format("%04X", data[i] & 0xFFFF));
        }
        return builder.toString();
    }

    /**
     * An audio reply carries its own total length in byte 1.
     */
    public static boolean isValidFrame(byte lenByte, int len) {
        return (lenByte & 0xFF) == len;
    }

    /**
     * 16-bit sum of the unsigned bytes, as the bracelet appends it big-endian to each reply.
     */
    public static int checksum(byte[] data, int off, int len) {
        int sum = 0;
        for (int i = off; i < off + len; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /**
     * Unsigned big-endian 16 bits.
     */
    public static int toInt(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /**
     * Stamps records read from the audio bracelet with their time. ProtocolHandler gives each one
     * begin = -(half-minutes between its start and the device clock) and dayIndex 0; here they
     * become the day (days since 1970) and half-minute of the day, and each gets its state.
     */
    public static void saveSportData(long deviceTimeMs, List<LPSportData> items) {
        int now = TimeUtil.getDayIndexFrom1970(deviceTimeMs) * SLOTS_PER_DAY
                + TimeUtil.getSeconds30CountFromTime(deviceTimeMs);
        for (LPSportData item : items) {
            if (item.dayIndex == 0 && item.begin < 0) {
                int start = now + item.begin;
                item.dayIndex = start / SLOTS_PER_DAY;
                item.begin = start % SLOTS_PER_DAY;
            }
            classify(item);
        }
    }

    /**
     * Raw records in the form the day's analysis reads (NativeParse.parseDetail and the hourly
     * slicing): in time order, each with its state from its rate of steps (or, asleep, of body
     * movements) a minute.
     */
    public static ArrayList<LPSportData> convert(List<LPSportData> datas) {
        ArrayList<LPSportData> result = new ArrayList<LPSportData>(datas);
        for (LPSportData item : result) {
            classify(item);
        }
        Collections.sort(result, BY_TIME);
        return result;
    }

    /**
     * Records downloaded from the cloud in time order, with any slot given twice kept once (the
     * later copy).
     */
    public static List<LPSportData> mergeSportData(List<LPSportData> datas) {
        ArrayList<LPSportData> sorted = new ArrayList<LPSportData>(datas);
        Collections.sort(sorted, BY_TIME);
        List<LPSportData> result = new ArrayList<LPSportData>();
        for (LPSportData item : sorted) {
            int last = result.size() - 1;
            if (last >= 0 && BY_TIME.compare(result.get(last), item) == 0) {
                result.set(last, item);
            } else {
                result.add(item);
            }
        }
        return result;
    }

    private static void classify(LPSportData item) {
        int rate = item.duration > 0 ? item.steps * 2 / item.duration : item.steps;
        if (item.isSleep) {
            item.state = rate == 0 ? SLEEP_DEEP
                    : rate <= LIGHT_SLEEP_MAX_RATE ? SLEEP_LIGHT
                    : SLEEP_ACTIVE;
        } else {
            item.state = rate < WALK_MIN_RATE ? IDLE
                    : rate < RUN_MIN_RATE ? WALKING
                    : RUNNING;
        }
    }

    private static final Comparator<LPSportData> BY_TIME = new Comparator<LPSportData>() {
        @Override
        public int compare(LPSportData a, LPSportData b) {
            long ta = (long) a.dayIndex * SLOTS_PER_DAY + a.begin;
            long tb = (long) b.dayIndex * SLOTS_PER_DAY + b.begin;
            return ta < tb ? -1 : (ta == tb ? 0 : 1);
        }
    };
}
