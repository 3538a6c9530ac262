/*
 * Stores a user's training schedule in t_schedule and reads back the one in progress, which is
 * marked by status 0. insert leaves the id to the database and returns it. Status and
 * postpone-count updates then target rows by schedule id or by user. findActiveByUserId also pulls
 * in the schedule's executions through ExcutionDao, and deleteByUserId removes only in-progress
 * rows, leaving the others.
 */
package com.belrevex.magic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.model.personalTraining.Schedule;

/**
 *         运动计划持久化
 */
public class ScheduleDao {

    private DatabaseHelper dbHelper;

    private static ScheduleDao instance;

    /**
     * 获取单例实例
     */
    public static ScheduleDao getInstance() {
        if (instance == null) {
            instance = new ScheduleDao();
        }
        return instance;
    }

    public ScheduleDao() {
        dbHelper = new DatabaseHelper(MainApplication.getInstance());
    }

    /**
     * 插入一条记录,id为本地生成
     */
    public int insert(Schedule schedule, int userId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The schedule holds programmeId as a string, so it must parse as an int; otherwise
        // Integer.valueOf throws before anything is written.
        values.put("programmeId", Integer.valueOf(schedule.getProgrammeId()));
        values.put("userId", userId);
        values.put("status", schedule.getStatus());
        values.put("remainPostponeTimes", schedule.getRemainPostponeTimes());
        values.put("createTime", schedule.getCreateTime());
        values.put("beginTime", schedule.getBeginTime());
        values.put("alermTimeInWeekend", schedule.getAlermTimeInWeekend());
        values.put("alermTimeInWorkingDay", schedule.getAlermTimeInWorkingDay());
        // No id is put, so the database assigns one. The returned long is narrowed to int and is
        // -1 if the insert failed.
        int scheduleId = (int) db.insert("t_schedule", null, values);
        db.close();
        return scheduleId;
    }

    /**
     * 更新计划状态
     */
    public void updateStatus(int scheduleId, int status){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        db.update("t_schedule", values,"id = ?", new String[]{scheduleId+""});
        db.close();
    }
    
    /**
     * 更新用户计划的延期次数
     */
    public void updateRemainPostponeTimes(int userId, int remainPostponeTimes) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("remainPostponeTimes", remainPostponeTimes);
        // Matches on userId alone, so every schedule row of that user, whatever its status, gets
        // the new count.
        db.update("t_schedule", values, "userId = ?", new String[]{userId+""});
        db.close();
    }

    /**
     * 用户进行中的计划
     */
    public Schedule findActiveByUserId(int userId) {
        Schedule schedule = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Status 0 is the in-progress value used throughout this class. Only the first matching
        // row is read, and null is returned when there is none.
        Cursor cursor = db.query("t_schedule", null, "userId = ? AND status = ?", new String[] { userId + "", 0 + "" }, null, null, null);
        if (cursor.moveToFirst()) {
            schedule = new Schedule();
            // The model holds ids as strings, so the integer column is converted here and
            // converted back with Integer.valueOf for the execution lookup.
            schedule.setId(cursor.getInt(cursor.getColumnIndex("id")) + "");
            schedule.setProgrammeId(cursor.getInt(cursor.getColumnIndex("programmeId")) + "");
            schedule.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            schedule.setRemainPostponeTimes(cursor.getInt(cursor.getColumnIndex("remainPostponeTimes")));
            schedule.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
            schedule.setBeginTime(cursor.getLong(cursor.getColumnIndex("beginTime")));
            schedule.setAlermTimeInWeekend(cursor.getLong(cursor.getColumnIndex("alermTimeInWeekend")));
            schedule.setAlermTimeInWorkingDay(cursor.getLong(cursor.getColumnIndex("alermTimeInWorkingDay")));
            // Runs while this cursor and connection are still open, since they are closed only
            // after the if block.
            schedule.setExcutionList(ExcutionDao.getInstance().listByScheduleId(Integer.valueOf(schedule.getId())));
        }
        cursor.close();
        db.close();

        return schedule;
    }

    /**
     * 删除进行中的计划
     */
    public void deleteByUserId(int userId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only rows with status 0 are removed; rows of the same user with any other status stay.
        db.delete("t_schedule", "userId = ? AND status = ?", new String[] { userId + "", 0 + "" });
        db.close();
    }

}
