package com.belrevex.bluetoothlegatt.protocol.model;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.util.TimeUtil;

/**
 * One record of a sport-data reply (Response.parseSportData). timestamp is the bracelet's record
 * base in Unix seconds, the local midnight its records count from; startTime and duration count
 * 30-second units from that midnight, so a startTime past 2880 falls on a later day. Type 0 is
 * activity (steps, calories, intensity, distance); the other types are sleep, with the body
 * movements counted as steps and no distance (-1).
 */
public class SportData {
    private static final int UNITS_PER_DAY = 24 * 60 * 2;

    private int startTime;
    private int type;
    private int duration;
    private short remainingCount;
    private int dataLength;
    private int timestamp;
    private int steps;
    private int calories;
    private int intensity;
    private int distance;

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public short getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(short remainingCount) {
        this.remainingCount = remainingCount;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * The record as the app stores raw bracelet data: the day (days since 1970, local) and the
     * begin within it, and whether it is sleep; its state is left to ByteConverter.convert, which
     * classes it by its rate.
     */
    public LPSportData toLPSportData() {
        LPSportData data = new LPSportData();
        int baseDay = TimeUtil.getDayIndexFrom1970((timestamp & 0xFFFFFFFFL) * 1000L);
        data.setDayIndex(baseDay + startTime / UNITS_PER_DAY);
        data.setBegin(startTime % UNITS_PER_DAY);
        data.setDuration(duration);
        data.setSteps(steps);
        data.setDistance(Math.max(distance, 0));
        data.setSleep(type != 0);
        return data;
    }

    @Override
    public String toString() {
        return "SportData [startTime=" + startTime + ", type=" + type + ", duration=" + duration
                + ", steps=" + steps + ", calories=" + calories + ", intensity=" + intensity
                + ", distance=" + distance + ", remainingCount=" + remainingCount
                + ", timestamp=" + timestamp + ", dataLength=" + dataLength + "]";
    }
}
