/*
 * Holds one alarm as a plain mutable record: its id, sequence number, kind, alert time and
 * notification state, with no checks linking these fields.
 */
package com.belrevex.magic.model.personalTraining;

public class Alarm {
    
    /**
     * Notification states are numbered from 1, so a freshly built Alarm has status 0, which
     * matches none of them until it is set.
     */
    public static final int NOTIFICATION_NOT_YET = 1;  //还未显示闹钟通知
    public static final int NOTIFICATION_SHOWING = 2;  //已显示闹钟通知
    public static final int NOTIFICATION_CANCELED = 3; //闹钟通知已取消
    
    /**闹钟id*/
    private int alarmId;
    
    /**
     * Alarm kinds. In the id tables below, every hourly id is even and every time-up id is odd, so
     * for those ids id % 2 equals the kind: id 7 gives 1, which is TIME_UP.
     */
    public static final int ONE_HOUR = 0;
    public static final int TIME_UP = 1;
    /**每小时闹钟id：0，2，4，6，8，10*/
    public static final int[] oneHourIds = new int[]{0,2,4,6,8,10};
    /**到点提醒闹钟id：1，3，5，7，9，11*/
    public static final int[] timeUpIds = new int[]{1,3,5,7,9,11};
    
    /**闹钟序号*/
    private int num;
    /**ONE_HOUR,TIME_UP*/
    private int type;
    /**闹钟提醒时间*/
    private long alertTime;
    /**通知状态*/
    private int notificationStatus;
    
    public int getAlarmId() {
        return alarmId;
    }
    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }
    public int getNum() {
        return num;
    }
    public void setNum(int num) {
        this.num = num;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public long getAlertTime() {
        return alertTime;
    }
    public void setAlertTime(long alertTime) {
        this.alertTime = alertTime;
    }
    public int getNotificationStatus() {
        return notificationStatus;
    }
    public void setNotificationStatus(int notificationStatus) {
        this.notificationStatus = notificationStatus;
    }
    
    
}
