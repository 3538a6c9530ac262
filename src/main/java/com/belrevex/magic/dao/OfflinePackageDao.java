/*
 * Stores download-package progress rows in the t_offline_package table and reads them back as
 * OfflinePackage objects. Rows are addressed by their integer type: insertAll adds a batch, update
 * rewrites every other column of the row matching an object's type, and queryAll and queryByType
 * rebuild objects from the stored columns. All four operations synchronize on one static lock, so
 * within the process a read never interleaves with a write from another thread.
 */
package com.belrevex.magic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.model.personalTraining.OfflinePackage;

import java.util.ArrayList;
import java.util.List;

/**
 *         下载的基本包的Dao持久化
 */
public class OfflinePackageDao {

    /**
     * Helper built on the application context; each operation asks it for a database when it runs
     * instead of holding one in a field.
     */
    private DatabaseHelper dbHelper;

    public OfflinePackageDao() {
        dbHelper = new DatabaseHelper(MainApplication.getInstance());
    }

    /**
     * Lazily created shared instance. The public constructor still allows separate instances, each
     * with its own helper, but every instance shares the static lock below.
     */
    private static OfflinePackageDao instance;

    /**
     * 获取单例实例
     */
    public static OfflinePackageDao getInstance() {
        if (instance == null) {
            instance = new OfflinePackageDao();
        }
        return instance;
    }

    /**
     * Zero-length array used only as a monitor; because it is static, it is shared by every
     * instance of this DAO.
     */
    private static final byte[] lock = new byte[0];

    /**
     * 批量插入下载包记录
     */
    public void insertAll(List<OfflinePackage> list) {
        // Each element becomes its own insert, with no check for an existing row of the same type,
        // so inserting a type twice yields two rows. An empty list writes nothing.
        synchronized (lock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i = 0; i < list.size(); i++) {
                OfflinePackage offlinePackage = list.get(i);
                ContentValues values = new ContentValues();
                values.put("type", offlinePackage.getType());
                values.put("size", offlinePackage.getSize());
                values.put("currentSize", offlinePackage.getCurrentSize());
                values.put("state", offlinePackage.getState());
                values.put("pauseReason", offlinePackage.getPauseReason());
                values.put("fileName", offlinePackage.getFileName());
                values.put("sizeStr", offlinePackage.getSizeStr());
                db.insert("t_offline_package", null, values);
            }
        }

    }

    /**
     * 更新记录
     */
    public void update(OfflinePackage op) {
        synchronized (lock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("size", op.getSize());
            values.put("currentSize", op.getCurrentSize());
            values.put("state", op.getState());
            values.put("pauseReason", op.getPauseReason());
            values.put("fileName", op.getFileName());
            values.put("sizeStr", op.getSizeStr());

            // The type is the key and is not itself written. It is turned into a string argument
            // for the "type = ?" match, and every row with that type is rewritten; if none match,
            // nothing changes.
            db.update("t_offline_package", values, "type = ?", new String[] { op.getType() + "" });
        }
    }

    /**
     * 查询全部记录
     */
    public List<OfflinePackage> queryAll() {
        synchronized (lock) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Reads all columns with no filter or ordering, so rows come back in whatever order
            // SQLite returns them.
            Cursor cursor = db.query("t_offline_package", null, null, null, null, null, null);
            List<OfflinePackage> list = new ArrayList<OfflinePackage>();
            while (cursor.moveToNext()) {
                OfflinePackage op = new OfflinePackage();
                op.setType(cursor.getInt(cursor.getColumnIndex("type")));
                op.setSize(cursor.getInt(cursor.getColumnIndex("size")));
                op.setCurrentSize(cursor.getInt(cursor.getColumnIndex("currentSize")));
                op.setState(cursor.getInt(cursor.getColumnIndex("state")));
                op.setPauseReason(cursor.getInt(cursor.getColumnIndex("pauseReason")));
                op.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                op.setSizeStr(cursor.getString(cursor.getColumnIndex("sizeStr")));
                list.add(op);
            }
            cursor.close();
            return list;
        }

    }

    /**
     * 查询单条记录
     */
    public OfflinePackage queryByType(int type) {
        synchronized (lock) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Only the first matching row is read; if the type has no row, the method returns
            // null.
            Cursor cursor = db.query("t_offline_package", null, "type = ?", new String[] { type + "" }, null, null, null);
            OfflinePackage op = null;
            if (cursor.moveToFirst()) {
                op = new OfflinePackage();
                // The type is taken from the argument rather than from the cursor, since the query
                // already matched on it.
                op.setType(type);
                op.setSize(cursor.getInt(cursor.getColumnIndex("size")));
                op.setCurrentSize(cursor.getInt(cursor.getColumnIndex("currentSize")));
                op.setState(cursor.getInt(cursor.getColumnIndex("state")));
                op.setPauseReason(cursor.getInt(cursor.getColumnIndex("pauseReason")));
                op.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                op.setSizeStr(cursor.getString(cursor.getColumnIndex("sizeStr")));
            }
            cursor.close();
            return op;
        }
    }

}
