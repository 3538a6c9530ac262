/*
 * Defines the SQLite schema of the app's database file and moves older files to the current
 * schema. onCreate builds every table directly in its latest shape, while onUpgrade runs a
 * fall-through chain of migration steps from the stored version up to version 13. Both paths must
 * end with the same columns. A lazily made shared helper is handed out by getInstance and closed
 * and forgotten by release.
 */
package com.belrevex.magic.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrevex.magic.MainApplication;

/**
 * 数据库存储语句管理
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared helper used by getInstance; null means the next getInstance builds a new one on the
     * application context.
     */
    private static DatabaseHelper instance;

    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(MainApplication.getInstance());
        }

        return instance;
    }

    /**
     * Closes only the shared helper; DAOs that built their own DatabaseHelper with new keep their
     * own.
     */
    public static void release() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Schema version written into the file; SQLiteOpenHelper calls onUpgrade when the file holds a
     * lower one. onUpgrade acts only when the new version is 13, so that check and this value have
     * to change together.
     */
    private static final int DB_VERSION = 13;
    private Context context;

    public DatabaseHelper(Context context) {
        // Every helper, shared or built by a DAO, opens this same file name and so sees the same
        // tables.
        super(context, "lepao.db", null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS daily_movement (user_id INTERGER NOT NULL, time VARCHAR(200) NOT NULL, steps INTERGER NOT NULL, mileage INTERGER NOT NULL)");

        // personal_sport is made here, but createOfflinePackageTable at the end drops it and makes
        // it again; on a new file that only leaves it empty.
        createPersonalSportTables(db);

        // t_user already has targetCalorie and accessToken here, the two columns the upgrade chain
        // adds to older files with ALTER TABLE.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_user "
                + "(id INTEGER PRIMARY KEY, account VARCHAR(100), "
                + "birthday LONG, createTime LONG, gender VARCHAR(100), "
                + "genderCode INTEGER, height INTEGER, lastLoginTime LONG, "
                + "nickname VARCHAR(100), password VARCHAR(100), "
                + "platformId VARCHAR(100), platformType VARCHAR(100), "
                + "portrait VARCHAR(100), telephone VARCHAR(100), targetCalorie INTEGER, accessToken VARCHAR(100), weight INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_schedule "
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT, programmeId INTEGER, "
                + "userId INTEGER, status INTEGER, remainPostponeTimes INTEGER,"
                + " createTime LONG, beginTime LONG, alermTimeInWeekend LONG, "
                + "alermTimeInWorkingDay LONG)");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_excution "
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "scheduleId INTEGER, isDone INTEGER, usedMinutes INTEGER, "
                + "remainPostponeTimes INTEGER, date LONG)");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_alarm "
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "alarmId INTEGER, num INTEGER, type INTEGER, "
                + "alertTime LONG, notificationStatus INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_bracelet_alarm (id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, status INTEGER, createTime LONG, alertTime LONG, cycle VARCHAR(20))");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_bracelet_remind (id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, duration INTEGER, startTime INTEGER, endTime INTEGER) ");
        // 睡眠数据
        db.execSQL("CREATE TABLE IF NOT EXISTS t_bracelet_sleep_data (id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, startDay INTEGER, startTime INTEGER, endDay INTEGER, endTime INTEGER, state INTEGER, belongDay LONG)");
        // 运动数据
        db.execSQL("CREATE TABLE IF NOT EXISTS t_bracelet_sport_data (id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, dayIndex INTEGER, hourIndex INTEGER, activeTime INTEGER, stepCount INTEGER, distance INTEGER)");
        // 消息缓存表
        db.execSQL("CREATE TABLE IF NOT EXISTS t_message (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type VARCHAR(100), time VARCHAR(100), object image)");

        // MagicEventDao.fromCursor reads columns 1 to 10 by position, so this order (id, type,
        // time, creater, content, participants, imageList, measure, tracks, createrStatus, busId,
        // dayIndex) has to stay; the image columns hold the blobs it deserializes.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_magicevent (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, time VARCHAR(100), "
                + "creater VARCHAR(100), content VARCHAR(100) , participants image, imageList image, "
                + "measure image, tracks image, createrStatus INTEGER, busId INTEGER, dayIndex INTEGER)");

        // 手机国标机型表
        db.execSQL("CREATE TABLE IF NOT EXISTS t_national_standard_phone (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(100), device VARCHAR(100), model VARCHAR(100), product VARCHAR(100))");

        // 原始数据表
        db.execSQL("CREATE TABLE IF NOT EXISTS t_bracelet_original_data (id INTEGER PRIMARY KEY AUTOINCREMENT,userId INTEGER,dayIndex INTEGER,begin INTEGER,duration INTEGER,isSleep INTEGER,state INTEGER,steps INTEGER,distance INTEGER,deviceId VARCHAR(100),stepsPart INTEGER,distancePart INTEGER,isUploaded INTEGER) ");

        //离线包下载数据表
        createOfflinePackageTable(db);
    }

    /**
     * 创建个人的运动表和运动坐标表
     */
    private void createPersonalSportTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_sport (id INTEGER PRIMARY KEY , userId INTEGER, createTime LONG, duration LONG, distance LONG, calorie LONG, type INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_sport_location (id INTEGER PRIMARY KEY AUTOINCREMENT, personalSportId INTEGER, longitude DOUBLE, latitude DOUBLE, altitude DOUBLE, time LONG)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade to version 13 changes anything; any other target leaves the file as it
        // is.
        if(newVersion == 13) {
            // Cases fall through until the break after case 11, so each old version runs its own
            // step and every later one in order. Example: a file at version 9 gets
            // stepsPart/distancePart, the offline package table with a rebuilt personal_sport, and
            // accessToken, then upload flags are reset. A file at 12 only resets flags, and any
            // other old version returns without changes.
            switch (oldVersion) {
                case 1:
                    // Makes the bracelet tables in their old shape, without distance or belongDay,
                    // which the following steps of the chain then add.
                    createBraceletTablesV2(db);
                case 2:
                    rebuildSportDataTable(db);
                case 3:
                    addMagicEventDayIndex(db);
                case 4:
                    addSleepBelongDay(db);
                case 5:
                    createBraceletRemindTable(db);
                case 6:
                    addUserTargetCalorie(db);
                case 7:
                    createNationalStandardPhoneTable(db);
                case 8:
                    createBraceletOriginalDataTable(db);
                case 9:
                    addOriginalDataPartColumns(db);
                case 10:
                    createOfflinePackageTable(db);
                case 11:
                    addUserAccessToken(db);
                    break;
                case 12:
                    break;
                default:
                    return;
            }

            //重置原始数据上传状态
            resetUploadFlags(db);
        }
    }

    /**
     * Sets isUploaded to 0 on every row of t_bracelet_original_data after any upgrade from
     * versions 1 to 12; the chain creates the table for files older than 9, and newer files
     * already have it.
     */
    private void resetUploadFlags(SQLiteDatabase db) {
        db.execSQL("UPDATE t_bracelet_original_data SET isUploaded = 0");
    }

    /**
     * Version 1 shape of these tables: later chain steps add distance to the sport table and
     * belongDay to the sleep table, so these statements must not gain those columns.
     */
    private void createBraceletTablesV2(SQLiteDatabase db) {
        // 睡眠数据
        db.execSQL("CREATE TABLE IF NOT EXISTS t_bracelet_sleep_data (id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, startDay INTEGER, startTime INTEGER, endDay INTEGER, endTime INTEGER, state INTEGER) ");
        // 运动数据
        db.execSQL("CREATE TABLE IF NOT EXISTS t_bracelet_sport_data (id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, dayIndex INTEGER, hourIndex INTEGER, activeTime INTEGER, stepCount INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS t_bracelet_alarm (id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, status INTEGER, createTime LONG, alertTime LONG, cycle VARCHAR(20)) ");
    }

    /**
     * 升级运动数据表，增加distance字段，距离按步数*0.4填充。
     */
    public void rebuildSportDataTable(SQLiteDatabase db) {
        // Renames the old table, creates the new one with a distance column, copies each row with
        // distance set to stepCount*0.4 (1000 steps gives 400) and then drops the renamed copy.
        // The copy runs before the drop so no rows are lost, and id is copied so row ids stay the
        // same.
        String tempTableName = "temp_t_bracelet_sport_data";
        // 给运动表重命名
        String oldSportTableRebuild = "ALTER TABLE t_bracelet_sport_data RENAME TO "
                + tempTableName + ";";
        // The rename has to come first: the CREATE below has no IF NOT EXISTS and would fail while
        // the name is still taken.
        db.execSQL(oldSportTableRebuild);
        // 创建新的运动数据表
        db.execSQL("CREATE TABLE t_bracelet_sport_data (id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, dayIndex INTEGER, hourIndex INTEGER, activeTime INTEGER, stepCount INTEGER, distance INTEGER)");
        // 把老数据的数据拷贝到新的运动数据中。
        String wrokoutSportTable = "INSERT INTO t_bracelet_sport_data"
                + "(id, userId, dayIndex,hourIndex,activeTime,stepCount,distance) "
                + "SELECT id, userId, dayIndex,hourIndex,activeTime,stepCount,stepCount*0.4 "
                + "FROM " + tempTableName + ";";
        db.execSQL(wrokoutSportTable);
        // 删除老数据表
        String removeOldSportTable = "DROP TABLE " + tempTableName + ";";
        db.execSQL(removeOldSportTable);
    }

    /**
     * 给t_magicevent添加dayIndex字段
     */
    private void addMagicEventDayIndex(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE t_magicevent add dayIndex INTEGER;");
    }

    /**
     * 添加睡眠表字段belongDay
     */
    private void addSleepBelongDay(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE t_bracelet_sleep_data add belongDay LONG;");
    }

    // 创建智能提醒配置表
    private void createBraceletRemindTable(SQLiteDatabase db) {
        // This CREATE has no IF NOT EXISTS, so it depends on the chain reaching it only for files
        // older than the table.
        db.execSQL("CREATE TABLE t_bracelet_remind (id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, duration INTEGER, startTime INTEGER, endTime INTEGER) ");

    }

    /**
     * 给 T_user 添加 目标卡路里 字段
     */
    private void addUserTargetCalorie(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE t_user add targetCalorie INTEGER;");
    }

    /**
     * 创建国标机型表
     */
    private void createNationalStandardPhoneTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_national_standard_phone (id INTEGER PRIMARY KEY AUTOINCREMENT,name VARCHAR(100), device VARCHAR(100), model VARCHAR(100), product VARCHAR(100))");
    }

    /**
     * 创建原始数据表
     */
    private void createBraceletOriginalDataTable(SQLiteDatabase db) {
        // Created without stepsPart and distancePart; the next chain step appends them.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_bracelet_original_data (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId INTEGER," +
                "dayIndex INTEGER," +
                "begin INTEGER," +
                "duration INTEGER," +
                "isSleep INTEGER," +
                "state INTEGER," +
                "steps INTEGER," +
                "distance INTEGER," +
                "deviceId VARCHAR(100)," +
                "isUploaded INTEGER) ");
    }

    /**
     * 原始数据表中增加stepsPart和distancePart列。
     */
    private void addOriginalDataPartColumns(SQLiteDatabase db) {
        // SQLite raises an error when ADD COLUMN names a column the table already has, so this
        // runs only from the chain for files at version 9 or older.
        db.execSQL("ALTER TABLE t_bracelet_original_data ADD COLUMN stepsPart INTEGER;");
        db.execSQL("ALTER TABLE t_bracelet_original_data ADD COLUMN distancePart INTEGER;");
    }

    /**
     * 离线包下载数据表
     */
    private void createOfflinePackageTable(SQLiteDatabase db) {
        // Besides creating the offline package table, drops personal_sport and makes it again
        // empty, so any upgrade from version 10 or older discards stored personal sport rows.
        // personal_sport_location keeps its rows because its CREATE uses IF NOT EXISTS.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_offline_package (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "type INTEGER," +
                "size INTEGER," +
                "currentSize INTEGER," +
                "state INTEGER," +
                "pauseReason INTEGER," +
                "fileName VARCHAR(100)," +
                "sizeStr VARCHAR(100)) ");

        //删除并重新创建personal_sport表
        db.execSQL("DROP TABLE IF EXISTS personal_sport");
        createPersonalSportTables(db);
    }

    /**
     * 给user表增加accessToken字段
     */
    private void addUserAccessToken(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE t_user add accessToken VARCHAR(100)" + ";");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
