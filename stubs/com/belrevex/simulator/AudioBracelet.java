package com.belrevex.simulator;

import com.belrevex.lepao.community.NativeParse;
import com.belrevex.lepao.community.ProtocolHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * A simulated audio-jack bracelet, for runs without the hardware (not part of the app). It hears
 * the phone's 8-bit waveform (hear, fed from whatever the AudioTracks play), decodes the
 * PhaseEncoder or ToneEncoder frame, answers it from its own state by the opcodes of
 * ProtocolHandler, and speaks the reply as 16-bit microphone samples in the waveform NativeParse
 * decodes (read, the recorder's source). A run gives it sport records with addRecords /
 * addSleepRecords, one per half-minute up to its clock.
 */
public class AudioBracelet {

    /**
     * The phone's recorder gets IDLE_CHUNK samples each IDLE_SLEEP_MS while the bracelet is quiet
     * (5 times real time, so PollThread's 441000-sample buffer outlasts its longest wait) and
     * TALK_CHUNK a millisecond while it talks.
     */
    private static final int IDLE_CHUNK = 2205;
    private static final int IDLE_SLEEP_MS = 10;
    private static final int TALK_CHUNK = 4410;
    /**
     * The bracelet answers once the phone records its capture (the recorder is read at a non-zero
     * offset, right after the command in real time); after the reply it stays quiet, still read
     * fast, up to TALK_LENGTH samples, as PollThread waits for that many.
     */
    private static final int TALK_LENGTH = 60000;
    private static final int GAP = 2205;
    /** a tone-only bracelet clicks this often while idle, as PollThread's detection listens for */
    private static final int CLICK_EVERY = 13230;

    public int deviceId = 20240001;
    public String version = "LP-SIM 1.0";
    public int userId, gender, age, height, weight;
    public int stepGoal = 0;
    public final boolean[] alarmOn = new boolean[ProtocolHandler.ALARM_SLOTS];
    public final int[] alarmTime = new int[ProtocolHandler.ALARM_SLOTS];
    public final int[] alarmCycle = new int[ProtocolHandler.ALARM_SLOTS];
    public int remindWindow, remindStart = 65535, remindEnd = 65535, remindLevel, remindAction;
    /** the last tuning command (first byte >= 0x80), e.g. the step sensitivity */
    public byte[] tuning;
    public int battery = 80;
    public boolean charging;
    /** unix seconds of the last clear, -1 for never */
    public long clearedAt = -1;
    /** records, oldest first, in ProtocolHandler's 2-byte form */
    public final List<Integer> records = new ArrayList<Integer>();

    /** understands only ToneEncoder frames, and clicks while idle */
    public boolean toneOnly;
    /** its signal reaches the phone inverted (the phone then needs parseMode 1) */
    public boolean invertedReply;
    /** ignores the next this many commands */
    public int silentCommands;
    /** spoils the checksum of the next reply */
    public boolean corruptNextChecksum;

    private long clockMs = System.currentTimeMillis();
    private long clockSetAt = System.currentTimeMillis();
    private TimeZone zone = TimeZone.getDefault();

    private final List<byte[]> heard = new ArrayList<byte[]>();
    private short[] talk;
    private int talkPos;
    private long samplesRead;

    /** sets the bracelet's clock (its zone is the phone's) */
    public synchronized void setClock(long timeMs) {
        clockMs = timeMs;
        clockSetAt = System.currentTimeMillis();
    }

    public synchronized long now() {
        return clockMs + System.currentTimeMillis() - clockSetAt;
    }

    /** count half-minutes awake, each with steps steps and metres metres */
    public synchronized void addRecords(int count, int steps, int metres) {
        for (int i = 0; i < count; i++) {
            records.add((steps & 0x7F) << 8 | (metres & 0xFF));
        }
    }

    /** count half-minutes in sleep mode, each with that many body movements */
    public synchronized void addSleepRecords(int count, int movements) {
        for (int i = 0; i < count; i++) {
            records.add(ProtocolHandler.SLEEP_FLAG | (movements & 0x7F) << 8);
        }
    }

    /** the frames heard so far */
    public synchronized List<byte[]> heard() {
        return new ArrayList<byte[]>(heard);
    }

    /**
     * The phone played pcm (unsigned 8-bit samples at 44100 Hz).
     */
    public synchronized void hear(byte[] pcm) {
        byte[] frame = decodePhase(pcm);
        if (frame == null) {
            frame = decodeTone(pcm);
        } else if (toneOnly) {
            return;
        }
        if (frame == null) {
            return;
        }
        heard.add(frame);
        talk = null;
        if (silentCommands > 0) {
            silentCommands--;
            return;
        }
        byte[] reply = answer(frame);
        if (corruptNextChecksum) {
            reply[reply.length - 1] ^= 0x55;
            corruptNextChecksum = false;
        }
        talk = modulate(reply);
        talkPos = 0;
    }

    /**
     * What the phone's microphone records next: at most n samples into buf at off.
     */
    public int read(short[] buf, int off, int n) {
        boolean talking;
        int count;
        synchronized (this) {
            talking = talk != null && off > 0;
            count = Math.min(n, talking ? TALK_CHUNK : IDLE_CHUNK);
            for (int i = 0; i < count; i++) {
                short s = 0;
                if (talking && talkPos < talk.length) {
                    s = talk[talkPos];
                } else if (!talking && toneOnly && (samplesRead + i) % CLICK_EVERY < 4) {
                    s = 2500;
                }
                if (talking) {
                    talkPos++;
                }
                buf[off + i] = s;
            }
            samplesRead += count;
            if (talking && talkPos >= Math.max(TALK_LENGTH, talk.length)) {
                talk = null;
            }
        }
        try {
            Thread.sleep(talking ? 1 : IDLE_SLEEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return count;
    }

    private byte[] answer(byte[] f) {
        int op = f[0] & 0xFF;
        if (op == ProtocolHandler.OP_SPORT && f.length == 4) {
            int start = (f[1] & 0xFF) << 8 | (f[2] & 0xFF);
            int count = f[3];
            byte[] r = new byte[6 + 2 * Math.max(1, count)];
            int sent = 0;
            for (int i = 0; i < Math.max(1, count); i++) {
                int word = ProtocolHandler.NO_RECORD;
                if (i < count && start + i < records.size()) {
                    word = records.get(start + i);
                    sent++;
                }
                r[4 + 2 * i] = (byte) (word >> 8);
                r[5 + 2 * i] = (byte) word;
            }
            int remaining = Math.max(0, records.size() - start - sent);
            r[0] = f[0];
            r[2] = (byte) (remaining >> 8);
            r[3] = (byte) remaining;
            return seal(r);
        }
        byte[] r = new byte[20];
        r[0] = f[0];
        r[2] = ProtocolHandler.STATUS_OK;
        if (op == ProtocolHandler.OP_READ && f.length == 4) {
            r[3] = f[1];
            read(f[1], r);
        } else if (op == ProtocolHandler.OP_WRITE && f.length >= 2) {
            r[3] = f[1];
            r[2] = (byte) write(f);
        } else if (op == ProtocolHandler.OP_CLEAR && f.length == 6) {
            clearedAt = u32(f, 1);
            records.clear();
            zone = new SimpleTimeZone(f[5] * 15 * 60 * 1000, "bracelet");
            setClock(clearedAt * 1000);
            r[4] = (byte) (charging ? 1 : 0);
        } else if (op >= 0x80 && f.length == 4) {
            tuning = f.clone();
        } else {
            r[2] = ProtocolHandler.STATUS_UNKNOWN;
        }
        return seal(r);
    }

    private void read(int item, byte[] r) {
        switch (item) {
        case ProtocolHandler.ITEM_VERSION:
            byte[] v = version.getBytes();
            System.arraycopy(v, 0, r, 4, Math.min(v.length, 14));
            break;
        case ProtocolHandler.ITEM_USER:
            put32(r, 4, userId);
            r[8] = (byte) gender;
            r[9] = (byte) age;
            r[10] = (byte) height;
            r[11] = (byte) weight;
            break;
        case ProtocolHandler.ITEM_TIMESTAMP:
            put32(r, 4, (int) clearedAt);
            break;
        case ProtocolHandler.ITEM_RECORD_COUNT:
            r[4] = (byte) (records.size() >> 8);
            r[5] = (byte) records.size();
            break;
        case ProtocolHandler.ITEM_BATTERY:
            r[4] = (byte) battery;
            break;
        case ProtocolHandler.ITEM_TASK:
            r[4] = (byte) (stepGoal >> 16);
            r[5] = (byte) (stepGoal >> 8);
            r[6] = (byte) stepGoal;
            break;
        case ProtocolHandler.ITEM_TIME:
            long t = now();
            Calendar c = Calendar.getInstance(zone);
            c.setTimeInMillis(t);
            int times = c.get(Calendar.HOUR_OF_DAY) * 120 + c.get(Calendar.MINUTE) * 2 + c.get(Calendar.SECOND) / 30;
            int dayIndex = (int) ((t + zone.getOffset(t)) / (24L * 3600 * 1000));
            r[4] = (byte) (c.get(Calendar.YEAR) - 2000);
            r[5] = (byte) (c.get(Calendar.MONTH) + 1);
            r[6] = (byte) c.get(Calendar.DAY_OF_MONTH);
            r[7] = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
            r[8] = (byte) (times >> 8);
            r[9] = (byte) times;
            r[10] = (byte) (dayIndex >> 8);
            r[11] = (byte) dayIndex;
            break;
        case ProtocolHandler.ITEM_DEVICE_ID:
            put32(r, 4, deviceId);
            break;
        default:
            r[2] = ProtocolHandler.STATUS_UNKNOWN;
        }
    }

    private int write(byte[] f) {
        switch (f[1]) {
        case ProtocolHandler.ITEM_USER:
            if (f.length != 10) {
                break;
            }
            userId = (int) u32(f, 2);
            gender = f[6] & 0xFF;
            age = f[7] & 0xFF;
            height = f[8] & 0xFF;
            weight = f[9] & 0xFF;
            return ProtocolHandler.STATUS_OK;
        case ProtocolHandler.ITEM_TASK:
            if (f.length != 5) {
                break;
            }
            stepGoal = (f[2] & 0xFF) << 16 | (f[3] & 0xFF) << 8 | (f[4] & 0xFF);
            return ProtocolHandler.STATUS_OK;
        case ProtocolHandler.ITEM_ALARM:
            if (f.length != 7 || f[2] < 0 || f[2] >= ProtocolHandler.ALARM_SLOTS) {
                break;
            }
            alarmOn[f[2]] = f[3] != 0;
            alarmTime[f[2]] = (f[4] & 0xFF) << 8 | (f[5] & 0xFF);
            alarmCycle[f[2]] = f[6] & 0xFF;
            return ProtocolHandler.STATUS_OK;
        case ProtocolHandler.ITEM_REMIND:
            if (f.length != 10) {
                break;
            }
            remindWindow = (f[2] & 0xFF) << 8 | (f[3] & 0xFF);
            remindStart = (f[4] & 0xFF) << 8 | (f[5] & 0xFF);
            remindEnd = (f[6] & 0xFF) << 8 | (f[7] & 0xFF);
            remindLevel = f[8] & 0xFF;
            remindAction = f[9] & 0xFF;
            return ProtocolHandler.STATUS_OK;
        default:
            return ProtocolHandler.STATUS_UNKNOWN;
        }
        return ProtocolHandler.STATUS_BAD_PAYLOAD;
    }

    private static byte[] seal(byte[] r) {
        r[1] = (byte) r.length;
        int sum = 0;
        for (int i = 0; i < r.length - 2; i++) {
            sum += r[i] & 0xFF;
        }
        r[r.length - 2] = (byte) (sum >> 8);
        r[r.length - 1] = (byte) sum;
        return r;
    }

    /**
     * The reply as NativeParse reads it: after a little silence the magic bytes, SOF and the
     * frame, one symbol period a bit.
     */
    public short[] modulate(byte[] reply) {
        int bytes = NativeParse.MAGIC_COUNT + 1 + reply.length;
        short[] wave = new short[GAP + bytes * NativeParse.SAMPLES_PER_BYTE];
        int pos = GAP;
        for (int i = 0; i < bytes; i++) {
            int b = i < NativeParse.MAGIC_COUNT ? NativeParse.MAGIC
                    : i == NativeParse.MAGIC_COUNT ? NativeParse.SOF : reply[i - NativeParse.MAGIC_COUNT - 1] & 0xFF;
            for (int bit = 7; bit >= 0; bit--) {
                boolean one = ((b >> bit) & 1) == 1;
                for (int k = 0; k < NativeParse.SAMPLES_PER_BIT; k++) {
                    int s = NativeParse.REPLY_SYMBOL[k];
                    wave[pos++] = (short) (one != invertedReply ? s : -s);
                }
            }
        }
        return wave;
    }

    /**
     * PhaseEncoder: a 2258-sample preamble, a 5-sample header, 22 samples a bit, an 11-sample
     * footer; a 0 is two sine periods, a 1 one period (either polarity).
     */
    private static byte[] decodePhase(byte[] pcm) {
        int body = pcm.length - 2258 - 5 - 11;
        if (body <= 0 || body % (8 * 22) != 0) {
            return null;
        }
        byte[] frame = new byte[body / (8 * 22)];
        for (int bit = 0; bit < frame.length * 8; bit++) {
            int one = crossings(pcm, 2263 + bit * 22, 22) <= 1 ? 1 : 0;
            frame[bit / 8] |= one << (7 - bit % 8);
        }
        return frame;
    }

    /**
     * ToneEncoder: a 2184- or 7896-sample header, 110 samples a bit; a 1 starts with six short
     * sine periods, a 0 with three twice as long.
     */
    private static byte[] decodeTone(byte[] pcm) {
        int header = (pcm.length - 7896) > 0 && (pcm.length - 7896) % 880 == 0 ? 7896
                : (pcm.length - 2184) > 0 && (pcm.length - 2184) % 880 == 0 ? 2184 : -1;
        if (header < 0) {
            return null;
        }
        byte[] frame = new byte[(pcm.length - header) / 880];
        for (int bit = 0; bit < frame.length * 8; bit++) {
            int one = crossings(pcm, header + bit * 110, 66) > 9 ? 1 : 0;
            frame[bit / 8] |= one << (7 - bit % 8);
        }
        return frame;
    }

    private static int crossings(byte[] pcm, int from, int len) {
        int count = 0;
        for (int i = from + 1; i < from + len; i++) {
            if (((pcm[i - 1] & 0xFF) > 127) != ((pcm[i] & 0xFF) > 127)) {
                count++;
            }
        }
        return count;
    }

    private static long u32(byte[] f, int off) {
        return ((long) (f[off] & 0xFF) << 24) | (f[off + 1] & 0xFF) << 16 | (f[off + 2] & 0xFF) << 8 | (f[off + 3] & 0xFF);
    }

    private static void put32(byte[] r, int off, int v) {
        r[off] = (byte) (v >> 24);
        r[off + 1] = (byte) (v >> 16);
        r[off + 2] = (byte) (v >> 8);
        r[off + 3] = (byte) v;
    }
}
