/*
 * Saves MagicEvent objects in table t_magicevent through the shared DatabaseHelper and lists them
 * by creater. insertOrUpdate inserts an event only when no row has its type and dayIndex and
 * otherwise overwrites the matching rows, while insert2 always adds a row. List fields, measure
 * and tracks are serialized to blobs on write and deserialized on read, and type and createrStatus
 * are stored as enum ordinals. Reads go by column position for most fields, so they depend on the
 * column order in DatabaseHelper.onCreate.
 */
package com.belrevex.magic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrevex.magic.component.sensor.ObjectSerializer;
import com.belrevex.magic.model.social.MagicEvent;
import com.belrevex.magic.model.social.MagicEventType;
import com.belrevex.magic.model.social.UserStatus;
import com.belrevex.magic.model.sports.Measure;

import java.util.ArrayList;
import java.util.List;

public class MagicEventDao {
	private static MagicEventDao instance;
	/**
	 * Held by insertOrUpdate across its query and its write, so two such calls for the same type
	 * and day cannot both find no row and both insert; insert2 does not take it.
	 */
	private static final byte[] LOCK = new byte[0];
	private DatabaseHelper dbHelper;

	public MagicEventDao() {
		// Uses the shared helper; the database is opened on each call and not closed in this
		// class.
		dbHelper = DatabaseHelper.getInstance();
	}

	public static MagicEventDao getInstance() {
		if (instance == null) {
			instance = new MagicEventDao();
		}

		return instance;
	}

	public int insert2(MagicEvent message) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Adds a row without looking for an existing one of the same type and dayIndex; returns
		// the row id as int, -1 on failure.
		int id = (int) db.insert("t_magicevent", null,
				toContentValues(message));
		return id;
	}

	/**
	 * 同类型同dayIndex的记录不存在则插入，存在则更新
	 * 
	 * @param type
	 *            事件
	 * @return 插入的行id或更新的行数，出错时为0
	 */
	public long insertOrUpdate(MagicEvent type) {
		synchronized (LOCK) {
			long res = 0;
			Cursor cursor = null;
			try {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// Example: an event with type ordinal 2 on dayIndex 5 looks for rows where type is
				// 2 and dayIndex is 5.
				cursor = db.query("t_magicevent", null,
						"type" + "=?" + " AND "
								+ "dayIndex" + "=?",
						new String[] { type.getEventType().ordinal() + "",
								type.getDayIndex() + "" }, null, null, null,
						null);
				// With no match the new row id is returned; otherwise every matching row is
				// overwritten and the count of updated rows is returned.
				if (cursor.getCount() == 0) {
					res = (int) db.insert("t_magicevent", null,
							toContentValues(type));
				} else {
					res = db.update("t_magicevent",
							toContentValues(type), "type"
									+ "=?" + " AND "
									+ "dayIndex" + "=?",
							new String[] { type.getEventType().ordinal() + "",
									type.getDayIndex() + "" });
				}
			} catch (Exception e) {
				// Any exception, from serializing or from the database, is printed and reported as
				// 0.
				e.printStackTrace();
				res = 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return res;
		}
	}

	private ContentValues toContentValues(MagicEvent message) {
		ContentValues cv = new ContentValues();
		// Stored as the enum ordinal, which is also the key insertOrUpdate matches on, so
		// reordering the MagicEventType constants changes which stored rows a type matches.
		cv.put("type", message.getEventType().ordinal());
		cv.put("time", message.getTime());
		cv.put("creater", message.getCreater());
		cv.put("content", message.getContent());
		cv.put("participants",
				ObjectSerializer.serialize(message.getParticipants()));
		cv.put("imageList",
				ObjectSerializer.serialize(message.getImageList()));
		cv.put("measure",
				ObjectSerializer.serialize(message.getMeasure()));
		cv.put("tracks",
				ObjectSerializer.serialize(message.getTracks()));
		cv.put("busId", message.getBusId());
		// A missing creater status is stored as 0.
		cv.put("createrStatus",
				message.getCreaterStatus() == null ? 0 : message
						.getCreaterStatus().ordinal());
		cv.put("dayIndex", message.getDayIndex());
		return cv;
	}

	public List<MagicEvent> listByCreaterWithLimit(int createrId, int start,
			int count) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The limit string becomes LIMIT start,count, offset first: start 20 and count 10 returns
		// the 21st to 30th rows in descending time order.
		Cursor cursor = db.query("t_magicevent", null,
				"creater = ?", new String[] { String.valueOf(createrId) },
				null, null, "time" + " desc", start + ","
						+ count);
		List<MagicEvent> list = new ArrayList<MagicEvent>();
		while (cursor.moveToNext()) {
			list.add(fromCursor(cursor));
		}
		cursor.close();
		return list;
	}

	public List<MagicEvent> listByCreaterAndType(int createrId, int type) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("t_magicevent", null,
				"creater" + " = ? AND "
						+ "type" + " = ?", new String[] {
						String.valueOf(createrId), String.valueOf(type) },
				null, null, null, null);
		List<MagicEvent> list = new ArrayList<MagicEvent>();
		while (cursor.moveToNext()) {
			list.add(fromCursor(cursor));
		}
		cursor.close();
		return list;
	}

	// 按t_magicevent建表时的列顺序读取
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private MagicEvent fromCursor(Cursor cursor) {
		MagicEvent m = new MagicEvent();
		// Indexes 1 to 10 follow the t_magicevent column order, with id at index 0 not read;
		// dayIndex alone is looked up by name.
		m.setEventType(MagicEventType.valueOf(cursor.getInt(1)));
		m.setTime(cursor.getLong(2));
		m.setCreater(cursor.getLong(3));
		m.setContent(cursor.getString(4));
		m.setParticipants((ArrayList) ObjectSerializer
				.deserialize(cursor.getBlob(5)));
		m.setImageList((ArrayList) ObjectSerializer
				.deserialize(cursor.getBlob(6)));
		m.setMeasure((Measure) ObjectSerializer.deserialize(cursor.getBlob(7)));
		m.setTracks((ArrayList) ObjectSerializer.deserialize(cursor.getBlob(8)));
		m.setCreaterStatus(UserStatus.valueOf(cursor.getInt(9)));
		m.setBusId(cursor.getInt(10));
		m.setDayIndex(cursor.getInt(cursor
				.getColumnIndex("dayIndex")));

		return m;
	}
}
