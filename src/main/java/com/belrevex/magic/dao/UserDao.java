/*
 * Reads and writes the t_user table through the shared DatabaseHelper instance, one row per user
 * id. saveUser writes a full record, inserting or updating depending on whether the id already
 * exists, while each update method rewrites only a subset of columns and returns how many rows
 * changed. findUserById and getTargetCalorie each read back one row; getTargetCalorie falls back
 * to a computed default when the user has no row. Every method is static.
 */
package com.belrevex.magic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrevex.magic.model.User;
import com.belrevex.magic.util.SportDataTransferUtil;

/**
 * 用户dao
 */
public class UserDao {

    /**
     * 更新profile
     */
    public static int updateProfile(User user) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //需要更新的字段:昵称和头像
        ContentValues values = new ContentValues();
        values.put("nickname", user.getNickname());
        values.put("portrait", user.getPortrait());

        // The return is the number of rows whose id matched, so 0 means no stored user has this id
        // and nothing was written.
        int n = db.update("t_user", values,
                "id=?",
                new String[] { user.getId() + "" });

        return n;
    }

    /**
     * 更新个人运动目标
     */
    public static int updateTargetCalorie(int userId,int targetCalorie) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //需要更新的字段:目标卡路里
        ContentValues values = new ContentValues();
        values.put("targetCalorie", targetCalorie);

        // Only targetCalorie changes; all other columns keep their values. The return value counts
        // matched rows, as in updateProfile.
        int n = db.update("t_user", values,
                "id=?",
                new String[] { userId + "" });

        return n;
    }
    /**
     * 返回个人运动的目标卡路里
     */
    public static int getTargetCalorie(int userId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        Cursor c = db.query("t_user", null, "id = ?",
                new String[] { userId + "" }, null, null, null);
        // Default used when the user has no row; it is replaced by the stored column only if a row
        // is found.
        int target = SportDataTransferUtil.getStepByAge(25);
        if (c.moveToFirst()) {
            target = c.getInt(c.getColumnIndex("targetCalorie"));
        }
       
        c.close();
        return target;
    }

    /**
     * 更新个人信息
     */
    public static int updateUser(User user) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        // Gender, genderCode, weight and height are written as strings, while birthday and
        // targetCalorie are passed as the getters return them.
        values.put("gender", user.getGender() + "");
        values.put("genderCode", user.getGenderCode() + "");
        values.put("weight", user.getWeight() + "");
        values.put("height", user.getHeight() + "");
        values.put("birthday", user.getBirthday());
        values.put("targetCalorie", user.getTarget());

        // Same return convention as updateProfile: the number of rows matched, or 0 when the id is
        // absent.
        int n = db.update("t_user", values,
                "id=?",
                new String[] { user.getId() + "" });

        return n;
    }

    /**
     * 保存用户信息,先查询是否存在,存在进行更新,不存在进行插入
     */
    public static long saveUser(User user) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The id comes from the user object, so a new row keeps the caller's id instead of getting
        // one from the database.
        values.put("id", user.getId());
        values.put("account", user.getEmail());
        values.put("telephone", user.getTelephone());
        values.put("password", user.getPassword());
        values.put("nickname", user.getNickname());
        values.put("portrait", user.getPortrait());
        values.put("birthday", user.getBirthday() + "");
        values.put("gender", user.getGender() + "");
        values.put("genderCode", user.getGenderCode() + "");
        values.put("weight", user.getWeight() + "");
        values.put("height", user.getHeight() + "");
        values.put("platformId", user.getPlatformId() + "");
        values.put("platformType", user.getPlatformType() + "");
        values.put("createTime", user.getCreateTime() + "");
        values.put("lastLoginTime", user.getLastLoginTime() + "");
        values.put("targetCalorie", user.getTarget());
        values.put("accessToken", user.getAccessToken());

        Cursor cursor = null;
        long result = 0;
        try {
            //先拿id查询数据库记录,如果不存在,则插入
            String[] selectionArgs = { user.getId() + "" };
            // Only the id column is fetched, because this query just checks whether the row
            // exists.
            cursor = db.query("t_user", new String[] { "id" },
                    "id=?",
                    selectionArgs, null, null, null);
            // The two branches return different things: insert gives the new row id, or -1 on
            // failure, while update gives the number of rows changed.
            if (cursor.getCount() == 0) {
                // 不存在则插入
                result = db.insert("t_user", null, values);
            }
            else {
                // 存在则更新
                result = db.update("t_user", values,
                        "id=?",
                        new String[] { user.getId() + "" });
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;

    }

    /**
     * 按id查找用户
     */
    public static User findUserById(int id) {
        User user = null;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The query runs before the try, so the cursor is closed in finally only once it has been
        // obtained.
        Cursor cursor = db.query("t_user", null, "id=?",
                new String[] { id + "" }, null, null, null);
        try {

            // An unknown id leaves user null; when rows exist, only the first is read.
            if (cursor.getCount() != 0) {

                cursor.moveToFirst();

                user = new User();

                user.setId(cursor.getInt(cursor.getColumnIndex("id")));

                user.setEmail(cursor.getString(cursor.getColumnIndex("account")));

                user.setTelephone(cursor.getString(cursor.getColumnIndex("telephone")));

                user.setPassword(cursor.getString(cursor.getColumnIndex("password")));

                user.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));

                user.setPortrait(cursor.getString(cursor.getColumnIndex("portrait")));

                user.setGenderCode(cursor.getInt(cursor.getColumnIndex("genderCode")));

                user.setBirthday(cursor.getLong(cursor.getColumnIndex("birthday")));

                user.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));

                user.setHeight(cursor.getInt(cursor.getColumnIndex("height")));

                user.setPlatformId(cursor.getString(cursor.getColumnIndex("platformId")));

                user.setPlatformType(cursor.getString(cursor.getColumnIndex("platformType")));

                user.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));

                user.setLastLoginTime(cursor.getLong(cursor.getColumnIndex("lastLoginTime")));

                user.setTarget(cursor.getInt(cursor.getColumnIndex("targetCalorie")));

                user.setAccessToken(cursor.getString(cursor.getColumnIndex("accessToken")));

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return user;
    }
}
