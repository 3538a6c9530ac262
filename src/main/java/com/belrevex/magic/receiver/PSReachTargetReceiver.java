/*
 * Opens PersonalSportReachTargetDialogActivity for any broadcast, ignoring the intent's action and
 * extras. NEW_TASK is needed to start an activity from a receiver, and CLEAR_TOP removes
 * activities above an existing instance of the dialog.
 */
package com.belrevex.magic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrevex.magic.view.personalSport.PersonalSportReachTargetDialogActivity;

public class PSReachTargetReceiver extends BroadcastReceiver {
	private static final String TAG = "PSReachTargetReceiver";
	public static final String ACTION = "from_notification";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");
	
		Intent it = new Intent(context, PersonalSportReachTargetDialogActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP );
		context.startActivity(it);
		
		
	}

}
