/*
 * Handles a broadcast carrying an "alarmId" int extra and, when one is present, sets that alarm's
 * notification status to 3 through the AlarmDao singleton.
 */
package com.belrevex.magic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrevex.magic.core.Logger;
import com.belrevex.magic.dao.AlarmDao;

public class PTPlanDeleteNotificationReceiver extends BroadcastReceiver{

	private static final String TAG = "PTPlanDeleteNotificationReceiver";
	
	public PTPlanDeleteNotificationReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info(TAG, "onReceive");
		// -1 stands for a missing extra, so a broadcast without an alarm id changes nothing.
		int id = intent.getIntExtra("alarmId", -1);
		if(id != -1){
			AlarmDao.getInstance().updateNotificationStatus(id, 3);
		}
	}
}
