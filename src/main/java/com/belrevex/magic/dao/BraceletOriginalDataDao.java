/*
 * Keeps raw bracelet sport segments per user in the t_bracelet_original_data table. The (dayIndex,
 * begin, userId) triple identifies a segment in every lookup, update and upload mark. Device data
 * enters through replaceRangeData, which clears the span the batch covers and reinserts it with a
 * caller-chosen upload flag, or through upsertData, which updates or inserts row by row and flags
 * rows as uploaded. Readers rebuild LPSportData objects column by column. getUnuploadedData
 * supplies segments whose keys are later passed to markUploaded, which sets their isUploaded to 1.
 */
package com.belrevex.magic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores raw bracelet sport segments in t_bracelet_original_data. A segment is keyed by dayIndex,
 * begin and userId, and the range delete in replaceRangeData is limited to the given userId.
 */
public class BraceletOriginalDataDao {
	
	/**
	 * Built from the application context in the constructor; every method except hasRecord and
	 * markUploaded opens its database through this helper.
	 */
	private DatabaseHelper dbHelper;
	
	private static BraceletOriginalDataDao instance;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static BraceletOriginalDataDao getInstance() {
		if (instance == null) {
			instance = new BraceletOriginalDataDao();
		}
		return instance;
	}

	private BraceletOriginalDataDao() {
		dbHelper = new DatabaseHelper(MainApplication.getInstance());
	}
	/**
	 * 删除这段数据起止范围内的数据
	 * 然后在插入数据
	 * @param datas
	 */
	public synchronized void replaceRangeData(List<LPSportData> datas, int userId,int isUpload){
		
		// Null or empty input returns before the database is opened, so nothing is deleted.
		if (datas == null || datas.size() < 1) {
			return;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The span bounds come from the first and last elements only, so the caller's list order
		// decides what is deleted; in (dayIndex, begin) order the span covers the whole batch.
		LPSportData start = datas.get(0);
		LPSportData end = datas.get(datas.size() - 1);
		String whereClauseRange;
		String[] whereArgsRange;
		// The body runs exactly once, because the loop condition is false.
		do{
			/**
			 * 删除插入数据起止范围内的数据
			 */
			whereClauseRange = "(dayIndex > ?" + " or (dayIndex = ? and begin >= ?))"
					 + " and (dayIndex < ?" + " or (dayIndex = ? and begin <= ?))" + " and userId = ?";
			// Each bound is tested as a (dayIndex, begin) pair, for this userId only. For example,
			// with start (10, 1000) and end (11, 200), a row on day 10 at begin 1200 lies inside
			// the span and is deleted.
			whereArgsRange = new String[] {
					String.valueOf(start.getDayIndex()),
					String.valueOf(start.getDayIndex()),
					String.valueOf(start.getBegin()),
					String.valueOf(end.getDayIndex()),
					String.valueOf(end.getDayIndex()),
					String.valueOf(end.getBegin()),
					String.valueOf(userId)
			};
			// The delete runs before the transaction below opens, so it stays in effect even if
			// the inserts that follow are rolled back.
			db.delete("t_bracelet_original_data", whereClauseRange, whereArgsRange);
		}while(false);
		
		// All inserts share one transaction; an exception is printed and skips
		// setTransactionSuccessful, so endTransaction rolls every insert back.
		db.beginTransaction();
		
		try {
			for (int i = 0; i < datas.size(); i++) {
				LPSportData braceletOriginalData = datas.get(i);
				ContentValues values = new ContentValues();
				values.put("userId", userId);
				values.put("dayIndex", braceletOriginalData.getDayIndex());
				values.put("isSleep", braceletOriginalData.isSleep() ? 1 : 0);
				values.put("state", braceletOriginalData.getState());
				values.put("begin", braceletOriginalData.getBegin());
				values.put("duration", braceletOriginalData.getDuration());
				values.put("steps", braceletOriginalData.getSteps());
				values.put("distance", braceletOriginalData.getDistance());
				values.put("stepsPart", braceletOriginalData.getStepsPart());
				values.put("distancePart", braceletOriginalData.getDistancePart());
				// Every row in the batch gets the same upload flag from the caller, whereas
				// upsertData always writes 1.
				values.put("isUploaded", isUpload);
				db.insert("t_bracelet_original_data", null, values);
			}
			
			db.setTransactionSuccessful();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 插入数据
	 * @param datas
	 */
	public void upsertData(List<LPSportData> datas,int userId) {
		// Each element costs one hasRecord query plus one update or insert, with no enclosing
		// transaction, so a failure partway leaves the earlier elements written; a null list
		// throws at size().
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		for (int i = 0; i < datas.size(); i++) {
			LPSportData braceletOriginalData = datas.get(i);
			ContentValues values = new ContentValues();
			values.put("userId", userId);
			values.put("dayIndex", braceletOriginalData.getDayIndex());
			values.put("isSleep", braceletOriginalData.isSleep() ? 1 : 0);
			values.put("state", braceletOriginalData.getState());
			values.put("begin", braceletOriginalData.getBegin());
			values.put("duration", braceletOriginalData.getDuration());
			values.put("steps", braceletOriginalData.getSteps());
			values.put("distance", braceletOriginalData.getDistance());
			values.put("stepsPart", braceletOriginalData.getStepsPart());
			values.put("distancePart", braceletOriginalData.getDistancePart());
			//设置为已同步的
			values.put("isUploaded", 1);
			// The existence check uses the same key triple as the update's WHERE clause, so the
			// update touches the rows hasRecord found.
			if (hasRecord(braceletOriginalData.getDayIndex(), braceletOriginalData.getBegin(), userId)) {
				/**
				 * 如果本地已经存在该条数据 则更新
				 */
				String whereClause = "dayIndex = ? and begin = ? and userId = ?";
				String[] whereArgs = new String[]{
					braceletOriginalData.getDayIndex() + "", 
					braceletOriginalData.getBegin() + "",
					userId + ""
				};
				db.update("t_bracelet_original_data", values, whereClause, whereArgs);
			} else {
				/**
				 * 如果本地不存在该条数据 则插入
				 */
				db.insert("t_bracelet_original_data", null, values);
			}
		}
	}

	/**
	 * 判断是否存在某个时间段的记录
	 * @param dayIndex 日期索引
	 * @param begin 起始时间
	 * @param usedId 用户id
	 */
	public boolean hasRecord(int dayIndex, int begin,int usedId){
		
		boolean hasData = false;
		
		// Opens the database through DatabaseHelper.getInstance() rather than the dbHelper field.
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		
		Cursor mCursor = null;
		try {
			mCursor = db.rawQuery(
					"select * from t_bracelet_original_data where dayIndex = ? and begin = ? and userId = ?",
					new String[] { dayIndex + "", begin + "" , usedId + ""});
			// moveToFirst already returns false on an empty result, so the count check only
			// confirms a row exists; a query exception is printed and leaves the result false.
			if (mCursor.moveToFirst()) {
				if (mCursor.getCount() > 0) {
					hasData = true;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(mCursor != null && !mCursor.isClosed()){
				mCursor.close();
			}
		}
		
		return hasData;
	}
	
	
	
	/**
	 * 获取一天的数据
	 * @param dayIndex
	 * @param userId
	 * @return
	 */
	public List<LPSportData> getDayData(int dayIndex, int userId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Rows are sorted by begin within the one day and user.
		Cursor cursor = db.query("t_bracelet_original_data", null, "dayIndex = ? AND userId = ?", new String[] {dayIndex + "" ,userId + ""}, null, null, "begin");
		List<LPSportData> braceletOriginalDatas = new ArrayList<LPSportData>();
		while (cursor.moveToNext()) {
			LPSportData braceletOriginalData = new LPSportData();
			braceletOriginalData.setDayIndex(cursor.getInt(cursor
					.getColumnIndex("dayIndex")));
			braceletOriginalData.setSleep((cursor.getInt(cursor
					.getColumnIndex("isSleep")) == 1) ? true : false);
			braceletOriginalData.setState(cursor.getInt(cursor
					.getColumnIndex("state")));
			braceletOriginalData.setBegin(cursor.getInt(cursor
					.getColumnIndex("begin")));
			braceletOriginalData.setDuration(cursor.getInt(cursor
					.getColumnIndex("duration")));
			braceletOriginalData.setSteps(cursor.getInt(cursor
					.getColumnIndex("steps")));
			braceletOriginalData.setDistance(cursor.getInt(cursor
					.getColumnIndex("distance")));
			braceletOriginalData.setStepsPart(cursor.getInt(cursor
					.getColumnIndex("stepsPart")));
			braceletOriginalData.setDistancePart(cursor.getInt(cursor
					.getColumnIndex("distancePart")));
			braceletOriginalDatas.add(braceletOriginalData);
		}
		cursor.close();
		return braceletOriginalDatas;
	}
	
	/**
	 * 获取一天的数据 以及 前一天结束时间大于2640的数据和后一天结束时间小于480的数据
	 * @param dayIndex
	 * @param userId
	 * @return
	 */
	public List<LPSportData> getDayDataWithNeighbors(int dayIndex, int userId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Also returns rows from the next and previous day. For dayIndex 100: every row of day
		// 100, a day 99 row with begin 2600 and duration 60 (sum 2660 > 2640), and a day 101 row
		// with begin 300 and duration 100 (sum 400 < 480). Sorting is by begin alone, so
		// neighbouring-day rows are interleaved with the day's rows by begin value, not grouped by
		// day.
		Cursor cursor = db.query("t_bracelet_original_data", null, "(dayIndex = ? or (dayIndex = ? and (begin + duration) > 2640) or (dayIndex = ? and (begin + duration) < 480)) AND userId = ?",
				new String[] {dayIndex + "", (dayIndex -1) + "", (dayIndex + 1) + "",userId + ""},null, null, "begin");
		List<LPSportData> braceletOriginalDatas = new ArrayList<LPSportData>();
		while (cursor.moveToNext()) {
			LPSportData braceletOriginalData = new LPSportData();
			braceletOriginalData.setDayIndex(cursor.getInt(cursor
					.getColumnIndex("dayIndex")));
			braceletOriginalData.setSleep((cursor.getInt(cursor
					.getColumnIndex("isSleep")) == 1) ? true : false);
			braceletOriginalData.setState(cursor.getInt(cursor
					.getColumnIndex("state")));
			braceletOriginalData.setBegin(cursor.getInt(cursor
					.getColumnIndex("begin")));
			braceletOriginalData.setDuration(cursor.getInt(cursor
					.getColumnIndex("duration")));
			braceletOriginalData.setSteps(cursor.getInt(cursor
					.getColumnIndex("steps")));
			braceletOriginalData.setDistance(cursor.getInt(cursor
					.getColumnIndex("distance")));
			braceletOriginalData.setStepsPart(cursor.getInt(cursor
					.getColumnIndex("stepsPart")));
			braceletOriginalData.setDistancePart(cursor.getInt(cursor
					.getColumnIndex("distancePart")));
			braceletOriginalDatas.add(braceletOriginalData);
		}
		cursor.close();
		return braceletOriginalDatas;
	}

	/**
	 * 获取指定天未同步数据
	 * @param dayIndex
	 * @return
	 */
	public List<LPSportData> getUnuploadedData(int dayIndex, int userId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only rows still at isUploaded 0 are returned, and no order is requested.
		Cursor cursor = db.query("t_bracelet_original_data", null, "dayIndex = ? AND userId = ? AND isUploaded = 0", new String[] {dayIndex + "" ,userId + ""}, null, null, null);
		List<LPSportData> braceletOriginalDatas = new ArrayList<LPSportData>();
		while (cursor.moveToNext()) {
			LPSportData braceletOriginalData = new LPSportData();
			// Taken from the argument rather than the cursor; the WHERE clause guarantees both are
			// equal.
			braceletOriginalData.setDayIndex(dayIndex);
			braceletOriginalData.setSleep((cursor.getInt(cursor
					.getColumnIndex("isSleep")) == 1) ? true : false);
			braceletOriginalData.setState(cursor.getInt(cursor
					.getColumnIndex("state")));
			braceletOriginalData.setBegin(cursor.getInt(cursor
					.getColumnIndex("begin")));
			braceletOriginalData.setDuration(cursor.getInt(cursor
					.getColumnIndex("duration")));
			braceletOriginalData.setSteps(cursor.getInt(cursor
					.getColumnIndex("steps")));
			braceletOriginalData.setDistance(cursor.getInt(cursor
					.getColumnIndex("distance")));
			braceletOriginalData.setStepsPart(cursor.getInt(cursor
					.getColumnIndex("stepsPart")));
			braceletOriginalData.setDistancePart(cursor.getInt(cursor
					.getColumnIndex("distancePart")));
			braceletOriginalDatas.add(braceletOriginalData);
		}
		cursor.close();
		return braceletOriginalDatas;
	}

	/**
	 * 将数据标记为已同步
	 * @param braceletOriginalDatas
	 */
	public void markUploaded(List<LPSportData> braceletOriginalDatas,int userId) {
		// Uses DatabaseHelper.getInstance() as hasRecord does; all updates commit together, or
		// none do if any exception occurs.
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		try {
			Logger.error("BraceletOriginalDataDao", "start 306");
			db.beginTransaction();
			for (int i = 0; i < braceletOriginalDatas.size(); i++) {
				LPSportData braceletOriginalData = braceletOriginalDatas.get(i);
				int dayIndex = braceletOriginalData.getDayIndex();
				int begin = braceletOriginalData.getBegin();
				ContentValues values = new ContentValues();
				values.put("isUploaded", 1);
				String whereClause = "dayIndex = ? AND begin = ? AND userId = ?";
				String[] whereArgs = new String[]{dayIndex + "", begin + "" ,userId + ""};
				// Rows are matched by (dayIndex, begin, userId); a segment with no stored row
				// updates nothing and raises no error.
				db.update("t_bracelet_original_data", values, whereClause, whereArgs);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// 失败时静默忽略，事务不提交
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 获取所有天日期索引，去重并按日期排序
	 * @return
	 */
	public List<Integer> getDayIndexes(int userId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Reads dayIndex from every row of the user in ascending order; duplicates are dropped in
		// Java below, so the result is ascending and unique.
		Cursor cursor = db.query("t_bracelet_original_data", new String[] {"dayIndex"}, "userId = ?", new String[] {userId + ""}, null, null, "dayIndex");
		List<Integer> dayIndexes = new ArrayList<Integer>();
		while (cursor.moveToNext()) {
			Integer dayIndex = cursor.getInt(cursor.getColumnIndex("dayIndex"));
			if (!dayIndexes.contains(dayIndex)) {
				dayIndexes.add(dayIndex);
			}
		}
		cursor.close();
		return dayIndexes;
	}

	/**
	 * 获取第一条数据
	 * @return
	 */
	public LPSportData getFirstData(int userId) {
		LPSportData braceletOriginalData = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("t_bracelet_original_data", null, "userId = ?",
				new String[] {userId + ""}, null, null ,"dayIndex, begin");
		// The sort by dayIndex then begin makes the first row the earliest segment; when the user
		// has no rows the method returns null.
		if (cursor.moveToFirst()) {
			braceletOriginalData = new LPSportData();
			braceletOriginalData.setDayIndex(cursor.getInt(cursor
					.getColumnIndex("dayIndex")));
			braceletOriginalData.setSleep((cursor.getInt(cursor
					.getColumnIndex("isSleep")) == 1) ? true : false);
			braceletOriginalData.setState(cursor.getInt(cursor
					.getColumnIndex("state")));
			braceletOriginalData.setBegin(cursor.getInt(cursor
					.getColumnIndex("begin")));
			braceletOriginalData.setDuration(cursor.getInt(cursor
					.getColumnIndex("duration")));
			braceletOriginalData.setSteps(cursor.getInt(cursor
					.getColumnIndex("steps")));
			braceletOriginalData.setDistance(cursor.getInt(cursor
					.getColumnIndex("distance")));
			braceletOriginalData.setStepsPart(cursor.getInt(cursor
					.getColumnIndex("stepsPart")));
			braceletOriginalData.setDistancePart(cursor.getInt(cursor
					.getColumnIndex("distancePart")));
		}
		cursor.close();
		return braceletOriginalData;
	}
	
	
	/**
	 * Returns the largest begin stored for that day, or -1 when the day has no rows; the query
	 * sorts descending with a limit of 1, so the loop reads at most one value.
	 */
	public int getLastBegin(int dayIndex, int userId){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("t_bracelet_original_data", new String[]{"begin"},
				"dayIndex = ?  AND userId = ?", new String[] {dayIndex + "" ,userId + ""}, null, null, "begin desc", "1");
		int begin = -1; 
		while (cursor.moveToNext()) {
			begin = cursor.getInt(cursor.getColumnIndex("begin"));
		}
		cursor.close();
		return begin;
	}
	
}
