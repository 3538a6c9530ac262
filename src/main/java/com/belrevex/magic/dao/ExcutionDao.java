/*
 * Stores and reads the execution rows of a training schedule in table t_excution. Each method
 * opens the database through its own DatabaseHelper, runs one insert, update or query, and closes
 * the database before returning, so no connection is kept between calls. Rows are written from an
 * Excution plus a schedule id, read back into Excution objects, and each update changes one column
 * of the row found by id.
 */
package com.belrevex.magic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.model.personalTraining.Excution;

import java.util.ArrayList;
import java.util.List;

public class ExcutionDao {
    /**
     * Made on the first getInstance call; the public constructor can still build further, separate
     * instances.
     */
    private static ExcutionDao instance;
    private DatabaseHelper     dbHelper;

    public ExcutionDao() {
        // Builds its own helper instead of using DatabaseHelper.getInstance, on the same database
        // file.
        dbHelper = new DatabaseHelper(MainApplication.getInstance());
    }

    public static ExcutionDao getInstance() {
        if (instance == null) {
            instance = new ExcutionDao();
        }

        return instance;
    }

    /**
     * 插入一条数据
     * 
     * @param excution
     *            执行
     * @param scheduleId
     *            计划id
     * @return 执行id
     */
    public int insert(Excution excution, int scheduleId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // id is left out of the values so SQLite assigns it; the row id is narrowed to int, and
        // Android's insert returns -1 when the row could not be written.
        int id = (int) db.insert("t_excution", null,
                toContentValues(excution, scheduleId));

        db.close();

        return id;
    }

    /**
     * 更新date
     * 
     * @param id
     *            执行id
     * @param date
     *            日期时间戳
     */
    public void updateDate(int id, long date) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("date", date);

        // Matches the row by id; an id with no row updates nothing and raises no error, which
        // holds for all the update methods.
        db.update("t_excution", cv, "id"
                + " = ?",
                new String[] { String.valueOf(id) });

        db.close();
    }

    /**
     * 更新isDone
     * 
     * @param id
     *            执行id
     * @param isDone
     *            健身计划状态
     */
    public void updateIsDone(int id, int isDone) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("isDone", isDone);

        db.update("t_excution", cv, "id"
                + " = ?",
                new String[] { String.valueOf(id) });

        db.close();
    }

    /**
     * 更新usedMinutes
     * 
     * @param id
     *            执行id
     * @param usedMinutes
     *            用过时间
     */
    public void updateUsedMinutes(int id, int usedMinutes) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("usedMinutes", usedMinutes);

        db.update("t_excution", cv, "id"
                + " = ?",
                new String[] { String.valueOf(id) });

        db.close();
    }

    /**
     * 更新remainPostponeTimes
     * 
     * @param id
     *            执行id
     * @param remainPostponeTimes
     *            剩余推迟次数
     */
    public void updateRemainPostponeTimes(int id, long remainPostponeTimes) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        // The long goes into an INTEGER column that fromCursor reads back with getInt.
        cv.put("remainPostponeTimes", remainPostponeTimes);

        db.update("t_excution", cv, "id"
                + " = ?",
                new String[] { String.valueOf(id) });

        db.close();
    }

    /**
     * 查询指定scheduleId下的所有执行，按日期排序
     */
    public List<Excution> listByScheduleId(int scheduleId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Sorted by date ascending, SQL's default direction; a scheduleId with no rows gives an
        // empty list.
        Cursor cursor = db.query("t_excution", null,
                "scheduleId" + " = ?",
                new String[] { String.valueOf(scheduleId) }, null, null,
                "date");

        List<Excution> list = new ArrayList<Excution>();

        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }

        cursor.close();
        db.close();

        return list;
    }

    private ContentValues toContentValues(Excution excution, int scheduleId) {
        ContentValues cv = new ContentValues();
        cv.put("scheduleId", scheduleId);
        cv.put("isDone", excution.getIsDone());
        cv.put("usedMinutes", excution.getUsedMinutes());
        cv.put("remainPostponeTimes",
                excution.getRemainPostponeTimes());
        cv.put("date", excution.getDate());

        return cv;
    }

    private Excution fromCursor(Cursor cursor) {
        Excution excution = new Excution();

        // Columns are looked up by name, so table column order does not matter here; scheduleId is
        // not copied back into the object.
        excution.setId(cursor.getInt(cursor.getColumnIndex("id")));
        excution.setIsDone(cursor.getInt(cursor.getColumnIndex("isDone")));
        excution.setUsedMinutes(cursor.getInt(cursor.getColumnIndex("usedMinutes")));
        excution.setRemainPostponeTimes(cursor.getInt(cursor.getColumnIndex("remainPostponeTimes")));
        excution.setDate(cursor.getLong(cursor.getColumnIndex("date")));

        return excution;
    }
}
