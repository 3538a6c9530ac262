/*
 * Keeps a list of phone models in table t_national_standard_phone and answers whether a given
 * device, model and product triple is on it. insertAll appends a whole list, deleteAll empties the
 * table, and exists checks for a row equal on all three fields.
 */
package com.belrevex.magic.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.model.NationalStandardPhone;

import java.util.List;

/**
 * 国标机型表操作 t_national_standard_phone
 *
 */
public class NationalStandardPhoneDao {

	private static NationalStandardPhoneDao instance;
	private DatabaseHelper dbHelper;
	/**
	 * Makes insertAll calls run one at a time; exists and deleteAll do not take it.
	 */
	private final static  byte[] LOCK = new byte[0];

	public NationalStandardPhoneDao() {
		dbHelper = new DatabaseHelper(MainApplication.getInstance());
	}

	public static NationalStandardPhoneDao getInstance() {
		if (instance == null) {
			instance = new NationalStandardPhoneDao();
		}
		return instance;
	}

	public void insertAll(List<NationalStandardPhone> allList) {
		synchronized (LOCK) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Each phone is inserted separately with no duplicate check, so calling insertAll
			// twice with the same list stores every phone twice; an empty list inserts nothing.
			for (int i = 0; i < allList.size(); i ++) {
				ContentValues cv = new ContentValues();
				NationalStandardPhone phone = allList.get(i);
				cv.put("name", phone.getName());
				cv.put("device", phone.getDevice());
				cv.put("model", phone.getModel());
				cv.put("product", phone.getProduct());
				db.insert("t_national_standard_phone",
						null, cv);
			}
		}
	}

	public boolean exists(String device, String model, String product) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] selectValues = new String[3];
		selectValues[0] = device;
		selectValues[1] = model;
		selectValues[2] = product;
		Cursor cursor = db.query("t_national_standard_phone", null,
				"device" + " = ?" + " AND " +
						"model" + " = ?" + " AND " +
						"product" + " = ?",
				selectValues, null, null, null);
		// moveToFirst is true when at least one row matches all three values; name plays no part
		// in the match.
		boolean exists = cursor.moveToFirst();
		cursor.close();
		return exists;
	}

	public void deleteAll() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("t_national_standard_phone", null, null);
	}
}
