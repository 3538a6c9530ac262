/*
 * Validates one reply frame from the bracelet and decodes it into device info or a list of sport
 * records. The constructor checks for at least five bytes, a leading 0xAF, byte 1 equal to the
 * frame length and a status byte 4 of 0 to 3, then copies the slice. Every parse method reads only
 * that copy. Failures surface as BLEException codes: -4 for a malformed or short frame, -5 for a
 * wrong sport-data frame, or the status byte itself for a device error.
 */
package com.belrevex.bluetoothlegatt.protocol;

import android.util.Log;

import com.belrevex.bluetoothlegatt.exception.BLEException;
import com.belrevex.bluetoothlegatt.protocol.model.BraceletDeviceInfo;
import com.belrevex.bluetoothlegatt.protocol.model.SportData;
import com.belrevex.lepao.community.ByteConverter;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class Response {
    private final static String TAG = Response.class.getSimpleName();

    /**
     * Private copy of the validated slice, starting at its header; length always equals
     * data.length.
     */
    private byte[] data;

    private int length;

    @SneakyThrows
    public Response(byte[] data, int off, int len) {
        // Every bounds test runs before any element is read, so a null or short array fails with
        // -4 instead of an index exception. Byte 1 is the length declared by the device, compared
        // as unsigned, e.g. a 29-byte frame must carry 0x1D.
        if (data == null//
                || len < 5//
                || off < 0//
                || data.length < off + len//
                || data[0] != (byte) 0xAF//
                || !ByteUtils.unsignedEquals(data[1], len)) {
            BLEException e = new BLEException(-4);
            e.addMsg("len", String.valueOf(len));
            // The bytes are attached only when the slice lies inside the array, so building the
            // message cannot throw.
            if (data != null && len > 0 && off >= 0 && data.length >= off + len) {
                e.addMsg("data", ByteUtils.toCsv(data, off, len));
            }
            throw e;
        }
        // Any other status is thrown with the signed status byte as its code, e.g. 0x85 becomes
        // -123, and with text from DeviceErrors.
        if (data[4] == 0
                || data[4] == 1//
                || data[4] == 2//
                || data[4] == 3//
        ) {

        } else {
            BLEException e = new BLEException(data[4]);
            e.addMsg("device error", DeviceErrors.getErrorMessage(data[4]));
            throw e;
        }
        length = len;
        this.data = new byte[length];
        System.arraycopy(data, off, this.data, 0, length);
    }

    public boolean accepts(byte id) {
        return true;
    }

    @SneakyThrows
    public List<SportData> parseSportData() {
        // Needs the 11-byte head and type byte 2, which is the command code getSportData sends.
        if (length < 11 || data[2] != 2) {
            BLEException e = new BLEException(-5);
            e.addMsg("type", "SportData");
            e.addMsg("len", String.valueOf(length));
            if (length > 0) {
                e.addMsg("data", ByteUtils.toCsv(data, 0, length));
            }
            throw e;
        }
        // Bytes 5-6 hold the remaining record count, read as a signed short so values above 32767
        // appear negative; bytes 7-10 hold a timestamp shared by every record in the frame.
        short surplusCount = ByteUtils.toUnsignedShort(this.data[5],this.data[6]);
        Log.d(TAG,".........................剩余原始数据记录条数:"+surplusCount+".........................");
        int timeStamp = ByteUtils.toUnsignedInt(this.data[7],this.data[8],//
                                                this.data[9],this.data[10]);
        final int base = 11;
        List<SportData> list = new ArrayList<SportData>();
        // Records are 6 bytes from offset 11, and each one borrows the first two bytes of the next
        // record as its end. For a 29-byte frame, i=11 and i=17 qualify, while i=23 stops because
        // 30 is not below 29, so the last record only supplies an end time.
        for (int i = base; i < length - 2 && i + 7 < length; i += 6) {
            SportData sd = new SportData();
            // When both top bits of byte i+4 are set, the type sits in bits 4-5 of that byte and
            // the start uses both bytes i and i+1. Otherwise the type is the top two bits of byte
            // i and the start is its low six bits plus byte i+1.
            if (((data[i + 4] & 0xFF) & 0xC0) == 0xC0) {
                sd.setStartTime(ByteConverter.toInt(data[i], data[i + 1]));
                sd.setType((data[i + 4] & 0xFF) >> 4 & 0x3);
                System.out.println("-----------------原始数据部署--------------------------");
                // The duration is the next start minus this start, so it relies on setStartTime
                // having run just above.
                sd.setDuration(ByteConverter.toInt(data[i + 6], data[i + 7]) - sd.getStartTime());
                sd.setRemainingCount(surplusCount);
                sd.setDataLength(length);
                Log.d(TAG,".........................收到数据的长度:"+length+".........................");
                sd.setTimestamp(timeStamp);

                // Type 0 scaling in this layout: a calories byte of 5 gives 80, an intensity
                // nibble of 3 gives 12, and a distance byte of 10 gives 40.
                if (sd.getType() == 0) {
                    sd.setSteps(data[i + 2] & 0xFF);
                    sd.setCalories((data[i + 3] & 0xFF) * 16);
                    sd.setIntensity((data[i + 4] & 0xF) * 4);
                    sd.setDistance((data[i + 5] & 0xFF) * 4);
                } else {
                    // For other types the calories take two bytes, the steps come from the low
                    // nibble of i+4 plus byte i+5, and -1 marks distance and intensity as not
                    // carried.
                    sd.setCalories(ByteConverter.toInt(data[i + 2], data[i + 3]));
                    sd.setSteps(ByteConverter.toInt((byte) (data[i + 4] & 0xF), data[i + 5]));
                    sd.setDistance(-1);
                    sd.setIntensity(-1);
                }
            }else{
                sd.setStartTime(ByteConverter.toInt((byte) (data[i] & 0x3F), data[i + 1]));
                sd.setType((data[i] & 0xFF) >> 6 & 0x3);
                System.out.println("-----------------原始数据部署--------------------------");

                // The end is masked to six bits the same way as the start, so the type bits do not
                // enter the subtraction.
                sd.setDuration(ByteConverter.toInt((byte) (data[i + 6] & 0x3F), data[i + 7]) - sd.getStartTime());
                sd.setRemainingCount(surplusCount);
                sd.setDataLength(length);
                Log.d(TAG,".........................收到数据的长度:"+length+".........................");
                sd.setTimestamp(timeStamp);

                if (sd.getType() == 0) {
                    sd.setSteps(data[i + 2] & 0xFF);
                    sd.setCalories((data[i + 3] & 0xFF) * 16);
                    // In this layout intensity is the whole byte and distance is scaled by 16,
                    // e.g. 10 gives 160.
                    sd.setIntensity(data[i + 4] & 0xFF);
                    sd.setDistance((data[i + 5] & 0xFF) * 16);
                } else {
                    sd.setCalories(ByteConverter.toInt(data[i + 2], data[i + 3]));
                    sd.setSteps(ByteConverter.toInt(data[i + 4], data[i + 5]));
                    sd.setDistance(-1);
                    sd.setIntensity(-1);
                }

            }
            Log.d(TAG,sd.toString());

            list.add(sd);
        }
        return list;
    }

    @SneakyThrows
    public BraceletDeviceInfo parseDeviceInfo() {
        // The last read is the voltage at bytes 27-28, so 29 bytes is the minimum.
        if (this.data.length < 29) {
            throw new BLEException(-4);
        }
        // Layout from offset 5: step goal in three bytes (the high byte is forced to zero), sleep
        // start at 8-9, sleep end at 10-11, start flags at 12, end flags at 13-14, three alarms of
        // a 2-byte time plus a day byte at 15-23, firmware build at 24-25, battery at 26 and
        // voltage at 27-28.
        final int base = 5;
        BraceletDeviceInfo di = new BraceletDeviceInfo();
        di.stepGoal = ByteUtils.toUnsignedInt((byte) 0,this.data[base], this.data[base + 1], this.data[base + 2]);
        // The firmware build is read out of order, directly at offset 24, before the walk resumes
        // at offset 8.
        int index = base + 19;
        di.firmwareBuild = ByteUtils.toUnsignedShort(this.data[index], data[index + 1]);
        index = base + 3;
        di.sleepStart = ByteUtils.toUnsignedShort(this.data[index], data[index + 1]);
        index += 2;
        di.sleepEnd = ByteUtils.toUnsignedShort(this.data[index], data[index + 1]);
        index += 2;
        di.sleepStartFlags = data[index] & 0xFF;
        index += 1;
        di.sleepEndFlags = ByteUtils.toUnsignedShort(this.data[index], data[index + 1]);
        index += 2;
        di.alarmOneTime = ByteUtils.toUnsignedShort(this.data[index], data[index + 1]);
        index += 2;
        di.alarmOneDays = data[index] & 0xFF;
        index += 1;
        di.alarmTwoTime = ByteUtils.toUnsignedShort(this.data[index], data[index + 1]);
        index += 2;
        di.alarmTwoDays = data[index] & 0xFF;
        index += 1;
        di.alarmThreeTime = ByteUtils.toUnsignedShort(this.data[index], data[index + 1]);
        index += 2;
        di.alarmThreeDays = data[index] & 0xFF;
        // the firmware build field sits between the alarm block and the battery fields
        index += 3;
        di.batteryLevel = data[index] & 0xFF;
        index += 1;
        di.batteryVoltage = ByteUtils.toUnsignedShort(this.data[index], data[index + 1]);
        return di;
    }

    public BraceletDeviceInfo parseDeviceInfoExtended() throws BLEException {
        // Strictly more than 68 bytes, so index 68, the last firmware byte, exists. Bytes 5 to 11
        // are not read.
        if (this.data.length <= 68) {
            throw new BLEException(-4);
        }
        BraceletDeviceInfo di = new BraceletDeviceInfo();
        di.versionMajor = data[12] & 0xFF;
        di.versionMinor = data[13] & 0xFF;
        di.versionPatch = data[14] & 0xFF;

        di.serialNumber = ByteUtils.toUnsignedInt(data[24], data[25], data[26], data[27]);
        di.batteryLevel = data[28] & 0xFF;
        di.deviceType = data[29] & 0xFF;
        di.batteryVoltage = ByteUtils.toUnsignedShort(data[30], data[31]);

        di.workMode = data[23] & 0xFF;

        di.unitSystem = data[16] & 0xFF;
        di.timeFormat = data[15] & 0xFF;
        di.wearHand = data[17] & 0xFF;
        di.screenOrientation = data[18] & 0xFF;

        di.deviceTime = ByteUtils.toUnsignedInt(data[19], data[20], data[21], data[22]);

        // Day totals store steps and distance in three bytes with a zero high byte and calories in
        // two, in the order steps, distance, calories: today at 35-42 and yesterday at 43-50.
        di.stepGoal = ByteUtils.toUnsignedInt((byte) 0, data[32], data[33], data[34]);

        di.todaySteps = ByteUtils.toUnsignedInt((byte) 0, data[35], data[36], data[37]);
        di.todayCalories = ByteUtils.toUnsignedShort(data[41], data[42]);

        di.todayDistance = ByteUtils.toUnsignedInt((byte) 0, data[38], data[39], data[40]);


        di.yesterdaySteps = ByteUtils.toUnsignedInt((byte) 0, data[43], data[44], data[45]);

        di.yesterdayCalories = ByteUtils.toUnsignedShort(data[49], data[50]);

        di.yesterdayDistance = ByteUtils.toUnsignedInt((byte) 0, data[46], data[47], data[48]);

        di.firmwareBuild = ByteUtils.toUnsignedShort(data[67], data[68]);

        // The sleep, alarm and firmware fields at 51-68 keep the same order as parseDeviceInfo's
        // offsets 8-25, shifted by 43.
        di.sleepStart = ByteUtils.toUnsignedShort(data[51], data[52]);

        di.sleepEnd = ByteUtils.toUnsignedShort(data[53], data[54]);

        di.sleepStartFlags = data[55] & 0xFF;
        di.sleepEndFlags = ByteUtils.toUnsignedShort(data[56], data[57]);

        di.alarmOneTime = ByteUtils.toUnsignedShort(data[58], data[59]);
        di.alarmOneDays = data[60] & 0xFF;
        di.alarmTwoTime = ByteUtils.toUnsignedShort(data[61], data[62]);
        di.alarmTwoDays = data[63] & 0xFF;
        di.alarmThreeTime = ByteUtils.toUnsignedShort(data[64], data[65]);
        di.alarmThreeDays = data[66] & 0xFF;
        return di;
    }
}
