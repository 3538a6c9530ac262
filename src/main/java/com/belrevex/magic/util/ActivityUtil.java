/*
 * Reports which activity is on top of the most recent running task, and whether it belongs to this
 * app, optionally also matching a given ending of its class name.
 */
package com.belrevex.magic.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class ActivityUtil {

	public static boolean isRunningForeground(Context context, String activitySuffix) {
		try {
			String packageName = context.getPackageName();
			String topActivityClassName = getTopActivityName(context);
			Log.i("ActivityUtil", "packageName=" + packageName + ",topActivityClassName=" + topActivityClassName);
			// A top class counts as ours only if its name starts with the package name, and a null
			// suffix accepts any such class. Any exception thrown while querying makes the method
			// return false.
			if (packageName != null && topActivityClassName != null && topActivityClassName.startsWith(packageName)) {
				if (activitySuffix == null) {
					return true;
				}
				return topActivityClassName.endsWith(activitySuffix);
			}
		} catch (Exception eSecurity) {
		}
		return false;
	}

	public static String getTopActivityName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the most recent one, and reads only its top activity.
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
		if (taskList != null) {
			return taskList.get(0).topActivity.getClassName();
		}

		return null;
	}

}
