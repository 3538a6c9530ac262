/*
 * Stores, lists and removes bracelet alarms in t_bracelet_alarm per user. Every method runs inside
 * a static lock shared by all instances, so calls through this class never overlap one another,
 * though other code using the same table is not covered by it.
 */
package com.belrevex.magic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;

import java.util.ArrayList;
import java.util.List;

public class BraceletAlarmDao {

    /**
     * Zero-length array used only as a monitor object.
     */
    private static final byte[] lock = new byte[0];

    private static BraceletAlarmDao instance;
    private DatabaseHelper dbHelper;

    public BraceletAlarmDao() {
        dbHelper = new DatabaseHelper(MainApplication.getInstance());
    }

    public static BraceletAlarmDao getInstance() {
        if (instance == null) {
            instance = new BraceletAlarmDao();
        }
        return instance;
    }

    public void insertAlarms(List<BraceletAlarm> alarms, int userId) {
        synchronized (lock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Rows are inserted one by one without a transaction, so if one fails the earlier ones
            // stay; insert results are ignored, and the alarm's own id is not written, getAlarms
            // reading it from the id column.
            for (int i = 0; i < alarms.size(); i++) {
                BraceletAlarm alarm = alarms.get(i);
                ContentValues cv = new ContentValues();
                cv.put("userId", userId);
                cv.put("createTime", alarm.getCreateTime());
                cv.put("alertTime", alarm.getAlertTime());
                cv.put("status", alarm.getStatus());
                cv.put("cycle", alarm.getCycle());
                db.insert("t_bracelet_alarm", null, cv);
            }
        }
    }

    public List<BraceletAlarm> getAlarms(int userId) {
        synchronized (lock) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Sorted by createTime ascending, oldest first; alertTime is read as int while
            // createTime is read as long.
            Cursor cursor = db.query("t_bracelet_alarm", null, "userId = ?", new String[]{userId + ""}, null, null, "createTime");
            List<BraceletAlarm> alarms = new ArrayList<BraceletAlarm>();
            while (cursor.moveToNext()) {
                BraceletAlarm alarm = new BraceletAlarm();
                alarm.setAlarmId(cursor.getInt(cursor.getColumnIndex("id")));
                alarm.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
                alarm.setAlertTime(cursor.getInt(cursor.getColumnIndex("alertTime")));
                alarm.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                alarm.setCycle(cursor.getInt(cursor.getColumnIndex("cycle")));
                alarms.add(alarm);
            }
            cursor.close();
            return alarms;
        }
    }

    public void deleteAlarms(int userId) {
        synchronized (lock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Removes every alarm of this user; other users' rows stay.
            db.delete("t_bracelet_alarm", "userId = ?", new String[]{userId + ""});
        }
    }

}
