/*
 * Data access for the t_alarm table: inserts alarms, changes their alert time or notification
 * status by alarmId, and reads them back as Alarm objects, either all, by num, or by num and type.
 * A lazily created shared instance is offered, but the constructor is public and each AlarmDao
 * opens its own DatabaseHelper on the application context, so MainApplication must already be
 * created.
 */
package com.belrevex.magic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.model.personalTraining.Alarm;

import java.util.ArrayList;
import java.util.List;

public class AlarmDao {

    private static AlarmDao instance;
    private DatabaseHelper dbHelper;

    public AlarmDao() {
        dbHelper = new DatabaseHelper(MainApplication.getInstance());
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static AlarmDao getInstance() {
        if (instance == null) {
            instance = new AlarmDao();
        }
        return instance;
    }

    public int insertAlarm(Alarm alarm) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("alarmId", alarm.getAlarmId());
        cv.put("num", alarm.getNum());
        cv.put("type", alarm.getType());
        cv.put("alertTime", alarm.getAlertTime());
        cv.put("notificationStatus", alarm.getNotificationStatus());
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, narrowed here to int.
        return (int) db.insert("t_alarm", null, cv);
    }

    public void updateAlertTime(int alarmId, long alertTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("alertTime", alertTime);
        // alarmId is passed as a string bind argument; if no row matches, nothing changes and no
        // error is reported.
        db.update("t_alarm", cv, "alarmId = ?", new String[]{alarmId + ""});
    }

    /**
     * Same match rule as updateAlertTime; only the status column changes.
     */
    public void updateNotificationStatus(int alarmId, int status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("notificationStatus", status);
        db.update("t_alarm", cv, "alarmId = ?", new String[]{alarmId + ""});
    }

    public List<Alarm> getAllAlarms() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("t_alarm", null, null, null, null, null, null);
        List<Alarm> alarms = new ArrayList<Alarm>();
        // Returns an empty list when the table has no rows; columns are looked up by name, so
        // their order in the table doesn't matter.
        while (cursor.moveToNext()) {
            Alarm alarm = new Alarm();
            alarm.setAlarmId(cursor.getInt(cursor.getColumnIndex("alarmId")));
            alarm.setNum(cursor.getInt(cursor.getColumnIndex("num")));
            alarm.setType(cursor.getInt(cursor.getColumnIndex("type")));
            alarm.setAlertTime(cursor.getLong(cursor.getColumnIndex("alertTime")));
            alarm.setNotificationStatus(cursor.getInt(cursor.getColumnIndex("notificationStatus")));
            alarms.add(alarm);
        }
        cursor.close();
        return alarms;
    }

    public List<Alarm> getAlarmsByNum(int num) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Every alarm sharing this num is returned, in the order the query yields them.
        Cursor cursor = db.query("t_alarm", null, "num = ?", new String[]{"" + num}, null, null, null);
        List<Alarm> alarms = new ArrayList<Alarm>();
        while (cursor.moveToNext()) {
            Alarm alarm = new Alarm();
            alarm.setAlarmId(cursor.getInt(cursor.getColumnIndex("alarmId")));
            alarm.setNum(cursor.getInt(cursor.getColumnIndex("num")));
            alarm.setType(cursor.getInt(cursor.getColumnIndex("type")));
            alarm.setAlertTime(cursor.getLong(cursor.getColumnIndex("alertTime")));
            alarm.setNotificationStatus(cursor.getInt(cursor.getColumnIndex("notificationStatus")));
            alarms.add(alarm);
        }
        cursor.close();
        return alarms;
    }

    /**
     * Returns null when no row has this num and type; if several do, only the first is read, and
     * num and type are taken from the arguments rather than from the row.
     */
    public Alarm getAlarm(int num, int type) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("t_alarm", null, "num = ? AND type = ?", new String[]{num + "", type + ""}, null, null, null);
        Alarm alarm = null;
        if (cursor.moveToFirst()) {
            alarm = new Alarm();
            alarm.setAlarmId(cursor.getInt(cursor.getColumnIndex("alarmId")));
            alarm.setNum(num);
            alarm.setType(type);
            alarm.setAlertTime(cursor.getLong(cursor.getColumnIndex("alertTime")));
            alarm.setNotificationStatus(cursor.getInt(cursor.getColumnIndex("notificationStatus")));
        }
        cursor.close();
        return alarm;
    }

    public void deleteAllAlarms() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause deletes every row of the table.
        db.delete("t_alarm", null, null);
    }

}
