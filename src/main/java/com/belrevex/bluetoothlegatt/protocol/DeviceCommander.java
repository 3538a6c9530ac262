/*
 * Builds each bracelet command frame, sends it through the BleClient singleton and parses the
 * reply into model objects. Every public command creates a RequestBuilder, appends a command code
 * and the next value of the shared sequence counter, then its fields. It logs the frame in hex and
 * hands it to send, which resets the retry counter and serializes exchanges on this instance. A
 * failed request is resent once before the BLEException reaches the caller, and the Response
 * constructor rejects malformed or error-status replies before any parse method runs.
 */
package com.belrevex.bluetoothlegatt.protocol;

import android.annotation.SuppressLint;
import android.util.Log;

import com.belrevex.bluetoothlegatt.client.BleClient;
import com.belrevex.bluetoothlegatt.exception.BLEException;
import com.belrevex.bluetoothlegatt.protocol.model.BraceletDeviceInfo;
import com.belrevex.bluetoothlegatt.protocol.model.SportData;
import com.belrevex.bluetoothlegatt.protocol.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class DeviceCommander {
    private static String TAG = DeviceCommander.class.getSimpleName();
    private final int version = 1;
    /**
     * Advanced by every command; as a byte it wraps from 127 to -128 and keeps counting, so only
     * its 8 bits go into the frame.
     */
    private byte sequence = 1;
    /**
     * Counts resends for the current send call; send resets it while holding the instance lock, so
     * concurrent commands do not share one count.
     */
    private int retryCount = 0;

    /**
     * The first BLEException raises retryCount to 1 and recurses once; the second one is rethrown,
     * so a command is attempted at most twice. The resend uses the same builder bytes, including
     * the same sequence number.
     */
    private Response sendWithRetry(RequestBuilder builder) throws BLEException {
        byte[] rsp;
        Response response;
        try {
            rsp = BleClient.getInstance().request(builder.getBytes());
            response = new Response(rsp, 0, rsp.length);
        } catch (BLEException e) {
            if (retryCount++ < 1) {
                Log.e(TAG, "retry:" + retryCount);
                response = sendWithRetry(builder);
            } else {
                throw e;
            }
        }
        return response;
    }

    private synchronized Response send(RequestBuilder rebuilder) throws BLEException {
        retryCount = 0;
        try {
            return sendWithRetry(rebuilder);
        } catch (BLEException e) {
            // The exception is logged under the "KILL" tag and rethrown unchanged, so callers
            // still see the original code and messages.
            Log.e("KILL", e.getMessage());
            throw e;
        }
    }
    /**
     * Each byte is written as unpadded hex, e.g. 0x0A as "a", and the zero padding of the 20-byte
     * buffer is printed as well.
     */
    private void logCommand(byte[] command,String type){
        StringBuffer sBtt = new StringBuffer();
        sBtt.append("Send Commond:"+type+"[");
        for (int i = 0; i < command.length; i++) {
            sBtt.append(Integer.toHexString(command[i] & 0xFF) + " ");
        }
        Log.d(TAG,sBtt.append("]").toString());
    }

    /**
     * 功能:读取手环所有信息
     */
    public BraceletDeviceInfo getAllDeviceInfo() throws BLEException {
        RequestBuilder builder = new RequestBuilder();
        // The reply to 0x13 is decoded with the extended layout, which needs more than 68 bytes.
        builder.appendByte((byte) 0x13).appendByte(sequence++);
        logCommand(builder.getBytes()," getAllDeviceInfoNew");
        Response response = send(builder);
        return response.parseDeviceInfoExtended();
    }

    /**
     * Register(0x07)
     */
    public BraceletDeviceInfo register(UserInfo userInfo) throws BLEException {
        int age=userInfo.age;
        RequestBuilder builder = new RequestBuilder();
        // Each profile field is cut to one byte by the cast, e.g. a height of 300 is sent as 44,
        // while age takes four bytes; the frame uses 13 of the 20 bytes.
        builder.appendByte((byte) 0x07).appendByte(sequence++)
                .appendByte((byte)userInfo.gender)
                .appendByte((byte)userInfo.height)
                .appendByte((byte)userInfo.weight)
                .appendByte((byte)userInfo.stride)
                .appendInt(age);
        logCommand(builder.getBytes(),"register");
        Response response = send(builder);
        return response.parseDeviceInfoExtended();
    }

    public BraceletDeviceInfo clearSportData() throws BLEException {
        // The hour, minute and second come from the formatted current time, and the day of week is
        // shifted so that Sunday is 0 and Saturday is 6.
        Calendar c = Calendar.getInstance(Locale.CHINA);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss");
        String mydate = sdf.format(c.getTime());
        String s[] = mydate.split(",");
        byte day = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
        int seconds = Integer.valueOf(s[3]) * 60 * 60 + Integer.valueOf(s[4]) * 60
                + Integer.valueOf(s[5]);
        // seconds since midnight counted in 30-second blocks
        short blocks = (short) ((seconds) / 30);
        long timeStamp = System.currentTimeMillis();
        RequestBuilder builder = new RequestBuilder();
        // Frame: command 3, sequence, epoch seconds as four bytes, weekday, then the 2-byte block
        // count. The reply uses the short 29-byte info layout.
        builder.appendByte((byte) 3).appendByte(sequence++).appendInt((int) (timeStamp / 1000))//
                .appendByte(day)//
                .appendShort(blocks);
        logCommand(builder.getBytes(),"clearSportData");
        Response response = send(builder);
        return response.parseDeviceInfo();
    }

    public List<SportData> getSportData(int index, int length) throws BLEException {
        RequestBuilder builder = new RequestBuilder();
        // The start index is sent as two bytes and the count as one byte, so counts above 255 are
        // truncated. The reply must be a type-2 frame or parseSportData throws.
        builder.appendByte((byte) 0x2).appendByte(sequence++)//
                .appendShort((short) index)//
                .appendByte((byte) length);
        logCommand(builder.getBytes(),"SportData");
        Response response = send(builder);
        return response.parseSportData();
    }

    public BraceletDeviceInfo setAllDeviceInfo(BraceletDeviceInfo di) throws BLEException {
        RequestBuilder builder = new RequestBuilder();
        // The step goal is halved to fit 16 bits, e.g. 20000 is sent as 10000. Each sleep word
        // puts 4 flag bits above a 12-bit time: for the start, bits 4 to 7 of the flags (0x30 with
        // time 0x1E0 gives 0x31E0); for the end, its low nibble. The payload fills all 20 bytes,
        // so any extra field would make appendByte throw.
        builder.appendByte((byte) 0x16).appendByte(sequence++)//
                .appendShort((short) (di.stepGoal / 2))//
                .appendShort((short) (((di.sleepStartFlags / 16) & 0xF) << 12 | (di.sleepStart & 0xFFF)))
                .appendShort((short) (((di.sleepEndFlags) & 0xF) << 12 | (di.sleepEnd & 0xFFF)))
                .appendShort((short) di.alarmOneTime)
                .appendByte((byte) di.alarmOneDays)
                .appendShort((short) di.alarmTwoTime)
                .appendByte((byte) di.alarmTwoDays)
                .appendShort((short) di.alarmThreeTime)
                .appendByte((byte) di.alarmThreeDays);
        logCommand(builder.getBytes(),"setAllDeviceInfo");
        Response response = send(builder);
        return response.parseDeviceInfo();
    }

    public boolean formatDevice() throws BLEException {
        RequestBuilder builder = new RequestBuilder();
        builder.appendByte((byte) (0x5E)).appendByte(sequence++);
        logCommand(builder.getBytes(),"formatDevice");
        // An error status in the reply throws from the Response constructor before accepts is
        // reached.
        Response rsp = send(builder);
        return rsp.accepts((byte) 0x5E);
    }

}
