/*
 * Persists sport sessions in personal_sport and their GPS track points in personal_sport_location,
 * linked by personalSportId. Records from the server keep their ids, while locally created ones
 * get negative ids from getMinId, and updateId later replaces a negative id with a new one across
 * both tables. Reads first load the parent rows, then run one location query per parent and attach
 * the points. The month lookups turn a year and month into a millisecond range on createTime and
 * pass it to find or findUnsync; findUnsync is restricted to negative ids.
 */
package com.belrevex.magic.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.model.sports.PersonalSport;
import com.belrevex.magic.model.sports.PersonalSportLocation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 个人运动dao持久化
 */
public class PersonalSportDao {

    private DatabaseHelper dbHelper;

    /**
     * Created lazily on first call using the application context; other code may still construct
     * instances directly with any Context.
     */
    private static PersonalSportDao instance;

    /**
     * 获取单例实例
     */
    public static PersonalSportDao getInstance() {
        if (instance == null) {
            instance = new PersonalSportDao(MainApplication.getInstance());
        }
        return instance;
    }

    public PersonalSportDao(Context context) {
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * 最小id得到,供离线数据使用
     * 离线数据的sportId使用负值,以区分它和服务器数据
     */
    public int getMinId() {
        // Sorting on id ascending puts the smallest id on the first row. If that id is negative,
        // the next one below it is returned; for example, a smallest id of -3 gives -4. If the
        // table is empty or the smallest id is zero or positive, the result is -1, so offline ids
        // start at -1 and count down.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.query("personal_sport",
                new String[] { "id" },
                null, null, null, null, "id");

        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            if (id < 0) {
                return id - 1;
            }
        }

        return -1;
    }

    /**
     * 插入记录,服务器同步记录为整数,离线记录id为负数
     */
    public synchronized int insert(PersonalSport personalSport) {
        //先插入个人运动记录基本信息
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The parent row is written with the object's own id. The long returned by insert is
        // narrowed to int and used both as the foreign key for the points and as the return value;
        // a failed insert returns -1.
        int personalSportId = (int) db.insert("personal_sport", null, toContentValues(personalSport));

        //再插入个人运动轨迹记录
        List<PersonalSportLocation> psls = personalSport.getPersonalSportLocations();
        for (PersonalSportLocation psl : psls) {
            ContentValues values = new ContentValues();
            values.put("personalSportId", personalSportId);
            values.put("longitude", psl.getLongitude());
            values.put("latitude", psl.getLatitude());
            values.put("altitude", psl.getAltitude());
            values.put("time", psl.getTime());
            db.insert("personal_sport_location", null, values);
        }
        db.close();
        return personalSportId;
    }

    /**
     * 将个人运动的id更新为新的id
     */
    public synchronized void updateId(PersonalSport personalSport, int newId) {
        // The old id must be captured before setId, because toContentValues below now writes newId
        // while the where clause still needs the old value to find the row.
        int oldId = personalSport.getId();
        // The caller's object is changed in place and keeps newId after the call.
        personalSport.setId(newId);

        //更新主记录id
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update("personal_sport", toContentValues(personalSport),
                "id=?",
                new String[] { oldId + "" });

        //关联的多个子记录id
        ContentValues values = new ContentValues();
        values.put("personalSportId", newId);
        // Every point row that refers to the old id is re-pointed to the new one, so the track
        // stays attached to the renamed parent instead of remaining under an id no parent has.
        db.update("personal_sport_location", values,
                "personalSportId=?",
                new String[] { oldId + "" });
        db.close();
    }

    /**
     * 插入数据库中尚不存在的运动记录
     */
    public void insertIfAbsent(List<PersonalSport> pss) {
        // A null or empty list does nothing.
        if (pss == null || pss.size() == 0)
            return;
        for (PersonalSport ps : pss) {
            // Each element costs one lookup by id, and insert runs only when no row has that id.
            // Because the lookup sees earlier inserts, an id repeated within the same list is
            // stored once.
            PersonalSport dbPS = findById(ps.getId());
            if (dbPS == null) {
                insert(ps);
            }
        }
    }

    /**
     * 根据运动id查找个人运动
     */
    public PersonalSport findById(int id) {
        SQLiteDatabase db = null;
        Cursor psc = null;
        Cursor pslc = null;
        try {
            db = dbHelper.getReadableDatabase();
            psc = db.query("personal_sport", null,
                    "id = ?",
                    new String[] { id + "" }, null, null, null);
            if (psc.moveToNext()) {
                //得到personal_sport表的记录
                PersonalSport ps = fromCursor(psc);

                //查询位置记录子表
                pslc = db.query("personal_sport_location", null,
                        "personalSportId = ?",
                        new String[] { ps.getId() + "" }, null, null, null);
                // Points come from a separate query keyed by the parent's id and are attached in
                // the order SQLite returns them.
                ps.setPersonalSportLocations(locationsFromCursor(pslc));

                // The finally block still runs on this return, closing both cursors and the
                // database.
                return ps;
            }
        } finally {
            if (psc != null) {
                psc.close();
            }
            if (pslc != null) {
                pslc.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // Reached only when no row has the given id.
        return null;
    }

    /**
     * 按月查询运动记录
     */
    public ArrayList<PersonalSport> findByMonth(int userId, int year, int month) {
        // Builds yyyyMMdd strings for the first day of this month and of the next month. Months
        // below 10 get a leading zero. Month 9 is special-cased because its next month, 10, needs
        // no zero: start is the year followed by 0901, end the year followed by 1001. Month 12
        // sets end to the first of January of year + 1, and months 10 and 11 use two digits for
        // both.
        String start;
        String end;
        if (month == 9) {
            start = year + "0" + month + "01 00:00:00";
            end = year + "" + (month + 1) + "01 00:00:00";
        }
        else if (month < 10) {
            start = year + "0" + month + "01 00:00:00";
            end = year + "0" + (month + 1) + "01 00:00:00";
        }
        else if (month == 12) {
            start = year + "" + month + "01 00:00:00";
            end = (year + 1) + "0101 00:00:00";
        }
        else {
            start = year + "" + month + "01 00:00:00";
            end = year + "" + (month + 1) + "01 00:00:00";
        }

        // Parsed in the device's default time zone, so the range runs from local midnight to local
        // midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

        Date startDate = null;
        Date endDate = null;
        try {
            startDate = sdf.parse(start);
            endDate = sdf.parse(end);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long startTime = startDate.getTime();
        long endTime = endDate.getTime();

        // The end is exclusive, so a session created exactly at the next month's first instant
        // falls in that next month.
        return this.find(userId, startTime, endTime);
    }
    
    /**
     * 按月查询未同步运动记录
     */
    public ArrayList<PersonalSport> findUnsyncedByMonth(int userId, int year, int month) {
        // Same month-to-range conversion as findByMonth, feeding the unsynced query instead.
        String start;
        String end;
        if (month == 9) {
            start = year + "0" + month + "01 00:00:00";
            end = year + "" + (month + 1) + "01 00:00:00";
        }
        else if (month < 10) {
            start = year + "0" + month + "01 00:00:00";
            end = year + "0" + (month + 1) + "01 00:00:00";
        }
        else if (month == 12) {
            start = year + "" + month + "01 00:00:00";
            end = (year + 1) + "0101 00:00:00";
        }
        else {
            start = year + "" + month + "01 00:00:00";
            end = year + "" + (month + 1) + "01 00:00:00";
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

        Date startDate = null;
        Date endDate = null;
        try {
            startDate = sdf.parse(start);
            endDate = sdf.parse(end);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long startTime = startDate.getTime();
        long endTime = endDate.getTime();
        
        return this.findUnsync(userId, startTime, endTime);
    }

    /**
     * 查找未同步的运动
     */
    private ArrayList<PersonalSport> findUnsync(int userId, long start, long end) {
        SQLiteDatabase db = null;
        ArrayList<PersonalSport> result = new ArrayList<PersonalSport>();
        Cursor c = null;
        Cursor cl = null;
        try {
            db = dbHelper.getReadableDatabase();
            // The id < 0 condition selects only locally created records, which getMinId numbers
            // below zero. Results are newest first and the time range is half-open.
            c = db.query("personal_sport", null,
                    "userId = ? and createTime >= ? and createTime < ? and id < 0",
                    new String[] { userId + "", start + "", end + "" }, null, null, "createTime desc");
            while (c.moveToNext()) {
                //得到personal_sport表的记录
                PersonalSport ps = fromCursor(c);

                //查询位置记录子表
                cl = db.query("personal_sport_location", null,
                        "personalSportId = ?",
                        new String[] { ps.getId() + "" }, null, null, null);
                ps.setPersonalSportLocations(locationsFromCursor(cl));
                // Each per-parent cursor is closed before the next one is opened, so only the last
                // one is still held when the finally block runs.
                cl.close();
                result.add(ps);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (cl != null) {
                cl.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * 查询运动
     */
    private ArrayList<PersonalSport> find(int userId, long start, long end) {
        SQLiteDatabase db = null;
        ArrayList<PersonalSport> result = new ArrayList<PersonalSport>();
        Cursor c = null;
        Cursor cl = null;
        try {
            db = dbHelper.getReadableDatabase();
            // Same filter as findUnsync without the id condition, so synced and unsynced records
            // are both returned, newest first.
            c = db.query("personal_sport", null,
                    "userId = ? and createTime >= ? and createTime < ?",
                    new String[] { userId + "", start + "", end + "" }, null, null, "createTime desc");
            while (c.moveToNext()) {
                //得到personal_sport表的记录
                PersonalSport ps = fromCursor(c);

                //查询位置记录子表
                cl = db.query("personal_sport_location", null,
                        "personalSportId = ?",
                        new String[] { ps.getId() + "" }, null, null, null);
                ps.setPersonalSportLocations(locationsFromCursor(cl));
                cl.close();
                result.add(ps);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (cl != null) {
                cl.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * 个人运动转换为personal_sport表的字段值
     */
    private ContentValues toContentValues(PersonalSport personalSport) {
        ContentValues values = new ContentValues();
        // The id is written explicitly, so insert and updateId both keep the object's id rather
        // than letting the database assign one.
        values.put("id", personalSport.getId());
        values.put("userId", personalSport.getUserId());
        values.put("createTime", personalSport.getCreateTime());
        values.put("duration", personalSport.getDuration());
        values.put("distance", personalSport.getDistance());
        values.put("calorie", personalSport.getCalorie());
        values.put("type", personalSport.getType());
        return values;
    }

    /**
     * 从personal_sport表的当前行读取个人运动
     */
    private PersonalSport fromCursor(Cursor cursor) {
        PersonalSport ps = new PersonalSport();
        // Columns are looked up by name, so the column order of the table does not matter here.
        ps.setId(cursor.getInt(cursor.getColumnIndex("id")));
        ps.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
        ps.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
        ps.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
        ps.setDistance(cursor.getLong(cursor.getColumnIndex("distance")));
        ps.setCalorie(cursor.getLong(cursor.getColumnIndex("calorie")));
        ps.setType(cursor.getInt(cursor.getColumnIndex("type")));
        return ps;
    }

    /**
     * 读取位置记录子表的全部行
     */
    private ArrayList<PersonalSportLocation> locationsFromCursor(Cursor cursor) {
        ArrayList<PersonalSportLocation> psls = new ArrayList<PersonalSportLocation>();
        // A freshly queried cursor sits before the first row, so this loop reads every point; a
        // cursor that had already been advanced would have rows skipped.
        while (cursor.moveToNext()) {
            double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            psls.add(new PersonalSportLocation(longitude, latitude, altitude, time));
        }
        return psls;
    }

}
