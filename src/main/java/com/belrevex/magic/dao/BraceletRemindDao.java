/*
 * Stores reminder settings (duration, startTime, endTime) per user in t_bracelet_remind, with
 * insert, read and delete all keyed by userId. Each operation runs inside a block synchronized on
 * a static lock, so calls from any instance are serialized. insertRemind never removes older rows,
 * and getRemind reads only the first match. A caller replacing a setting therefore calls
 * deleteRemind before insertRemind to keep a single row.
 */
package com.belrevex.magic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;

public class BraceletRemindDao {
    private DatabaseHelper dbHelper;

    private static BraceletRemindDao instance;

    /**
     * Zero-length array used only as a monitor; because it is static, it also serializes calls
     * made on instances built with the public constructor.
     */
    private static final byte[] lock = new byte[0];

    public static BraceletRemindDao getInstance() {
        if (instance == null) {
            instance = new BraceletRemindDao();
        }
        return instance;
    }

    public BraceletRemindDao() {
        dbHelper = new DatabaseHelper(MainApplication.getInstance());
    }

    public int insertRemind(BraceletRemind braceletRemind, int userId) {
        synchronized (lock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues contentValue = new ContentValues();
            contentValue.put("userId", userId);
            contentValue.put("duration", braceletRemind.getDuration());
            contentValue.put("startTime", braceletRemind.getStartTime());
            contentValue.put("endTime", braceletRemind.getEndTime());
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, cast here to int.
            int id = (int) db.insert("t_bracelet_remind", null, contentValue);
            return id;
        }
    }


    public BraceletRemind getRemind(int userId) {
        synchronized (lock) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            BraceletRemind braceletRemind = null;
            Cursor cursor = db.query("t_bracelet_remind", null, "userId = ?",
                    new String[]{userId + ""}, null, null, null);
            // Only the first matching row is read, and no order is requested. The result is null
            // when the user has no row, and userId is not set on the returned object.
            if (cursor.moveToFirst()) {
                braceletRemind = new BraceletRemind();
                braceletRemind.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                braceletRemind.setStartTime(cursor.getInt(cursor.getColumnIndex("startTime")));
                braceletRemind.setEndTime(cursor.getInt(cursor.getColumnIndex("endTime")));
            }
            cursor.close();
            return braceletRemind;
        }
    }

    public void deleteRemind(int userId) {
        synchronized (lock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("t_bracelet_remind", "userId = ?", new String[]{"" + userId});
        }
    }
}
