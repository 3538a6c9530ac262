/*
 * Static get and save helpers over SharedPreferences, opened from the MainApplication instance on
 * every call, so nothing is cached here. Overloads without a userId use the shared file named
 * properties, while userId overloads use a per-user file whose name is properties followed by the
 * number, for example properties42 for user 42. Saves go through commit, which writes
 * synchronously and returns whether the write succeeded.
 */
package com.belrevex.magic.core;

import android.content.Context;

import com.belrevex.magic.MainApplication;

public class PreferenceHelper {
	

	/**
	 * Restores the shared file's session and sync keys: userId 0, an empty token, hasSyncData
	 * false, appStepStatus and the four bracelet synced flags true, and reminder status false. It
	 * also removes three keys so later reads fall back to the caller's default. Per-user files are
	 * not touched.
	 */
	public static void resetDefaults()
	{
		
		saveInt("userId", 0);
		saveString("token", "");
		saveInt("ptplanLastPosition",0);
		saveBoolean("hasSyncData", false);
		saveBoolean("appStepStatus", true);
		//设置是否已同步手环
	    saveBoolean("isBraceletAlarmSynced",true);
	    //设置是否已同步手环到久坐提醒
		saveBoolean("isBraceletRemindSynced", true); 
		//久坐提醒状态
		saveBoolean("braceletRemindStatus", false);
		//设置是否已同步手环到蓝牙灵敏度
		saveBoolean("isSensitivitySynced", true);
		//设置是否已同步手环到蓝牙目标步数
		saveBoolean("isTargetSynced", true);
		
		remove("braceletSensitivity");
		remove("braceletTarget");
		remove("isFirstInPersonalSport");
		
	}
	/** 保存一个long类型的property
	 */
	public static Boolean saveLong(String key, long value){
		// commit blocks the calling thread until the write finishes; the Boolean result is false
		// when the write failed.
		return MainApplication.getInstance().getSharedPreferences("properties",Context.MODE_PRIVATE)
				.edit()
				.putLong(key, value)
				.commit();
	}
	/**
	 * The userId is appended to the file name, so userId 0 writes to properties0, a different file
	 * from the shared one.
	 */
	public static Boolean saveLong(int userId ,String key, long value){
		return MainApplication.getInstance().getSharedPreferences("properties"+userId,Context.MODE_PRIVATE)
				.edit()
				.putLong(key, value)
				.commit();
	}
	
	/** 保存一个String类型的property
	 */
	public static Boolean saveString(String key, String value){
		return MainApplication.getInstance().getSharedPreferences("properties",Context.MODE_PRIVATE)
								.edit()
								.putString(key, value)
								.commit();
	}
	public static Boolean saveString(int userId ,String key, String value){
		return MainApplication.getInstance().getSharedPreferences("properties"+userId,Context.MODE_PRIVATE)
				.edit()
				.putString(key, value)
				.commit();
	}
	
	/** 保存一个int类型的property
	 */
	public static Boolean saveInt(String key, int value){
		return MainApplication.getInstance().getSharedPreferences("properties", Context.MODE_PRIVATE)
								.edit()
								.putInt(key, value)
								.commit();
	}
	public static Boolean saveInt(int userId, String key, int value){
		return MainApplication.getInstance().getSharedPreferences("properties"+userId, Context.MODE_PRIVATE)
								.edit()
								.putInt(key, value)
								.commit();
	}
	
	/** 保存一个boolean类型的property
	 */
	public static Boolean saveBoolean(String key,Boolean value){
		return MainApplication.getInstance().getSharedPreferences("properties", Context.MODE_PRIVATE)
								.edit()
								.putBoolean(key, value)
								.commit();
	}
	public static Boolean saveBoolean(int userId, String key,Boolean value){
		return MainApplication.getInstance().getSharedPreferences("properties"+userId, Context.MODE_PRIVATE)
								.edit()
								.putBoolean(key, value)
								.commit();
	}
	
	/** 读取一个long类型的property
	 *  
	 *  @param defaultValue 若SharedPreference中没有查询到对应值，则用这个作为默认值
	 */
	public static long getLong(String key, long defaultValue){
		// Returns defaultValue when the key is absent; a key stored under a different type makes
		// SharedPreferences throw ClassCastException.
		return MainApplication.getInstance().getSharedPreferences("properties", Context.MODE_PRIVATE).getLong(key, defaultValue);
	}
	public static long getLong(int userId, String key, long defaultValue){
		return MainApplication.getInstance().getSharedPreferences("properties"+userId, Context.MODE_PRIVATE).getLong(key, defaultValue);
	}
	/** 读取一个String类型的property
	 *  
	 *  @param defaultValue 若SharedPreference中没有查询到对应值，则用这个作为默认值
	 */
	public static String getString(String key, String defaultValue){
		return MainApplication.getInstance().getSharedPreferences("properties",Context.MODE_PRIVATE).getString(key, defaultValue);
	}
	public static String getString(int userId, String key, String defaultValue){
		return MainApplication.getInstance().getSharedPreferences("properties"+userId,Context.MODE_PRIVATE).getString(key, defaultValue);
	}
	
	/** 读取一个int类型的property
	 *  
	 *  @param defaultValue 若SharedPreference中没有查询到对应值，则用这个作为默认值
	 */
	public static int getInt(String key, int defaultValue){
		return MainApplication.getInstance().getSharedPreferences("properties",Context.MODE_PRIVATE).getInt(key, defaultValue);
	}
	public static int getInt(int userId, String key, int defaultValue){
		return MainApplication.getInstance().getSharedPreferences("properties"+userId,Context.MODE_PRIVATE).getInt(key, defaultValue);
	}
	
	/** 读取一个boolean类型的property
	 *  
	 *  @param defaultValue 若SharedPreference中没有查询到对应值，则用这个作为默认值
	 */
	public static boolean getBoolean(String key, boolean defaultValue){
		return MainApplication.getInstance().getSharedPreferences("properties",Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}
	public static boolean getBoolean(int userId, String key, boolean defaultValue){
		return MainApplication.getInstance().getSharedPreferences("properties"+userId,Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}
	
	/**
	 * Removes only from the shared file, since there is no per-user overload. Removing an absent
	 * key still commits and returns the write result.
	 */
	public static boolean remove(String key){
		return MainApplication.getInstance().getSharedPreferences("properties",Context.MODE_PRIVATE).edit().remove(key).commit();
	}
}
