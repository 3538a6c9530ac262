/*
 * On any broadcast, replaces the app's notification with one that shows a plan info string and
 * opens the splash screen when tapped. It cancels the earlier notification under the same id
 * first, then builds a legacy Notification to set the defaults and flags. It then converts that
 * with Notification.Builder.recoverBuilder to add the title, text and tap intent before posting.
 * Any exception is printed and swallowed, so a failure after the cancel leaves no notification
 * posted.
 */
package com.belrevex.magic.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.belrevex.magic.R;
import com.belrevex.magic.view.home.SplashActivity;

/**
 * 通知点击跳转到首页
 */
public class PendingNotificationReceiver extends BroadcastReceiver {

	private static final String TAG = "PendingNotificationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");
		try {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService
					(Context.NOTIFICATION_SERVICE);
			// A string resource id is used as the notification id, so the cancel and the later
			// notify target the same slot.
			int notificationId = R.string.app_name_lepao_bracelet;
			mNotificationManager.cancel(notificationId);

			Resources res = context.getResources();
			String info = res.getString(R.string.pt_plan_notification_info);

			Notification notification = new Notification(R.drawable.ic_launcher, info, System.currentTimeMillis());
			notification.defaults = Notification.DEFAULT_ALL;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// FLAG_NO_CLEAR keeps it from being removed by clear-all, while FLAG_AUTO_CANCEL still
			// removes it when it is tapped.
			notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
			notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;

			Intent notificationIntent = new Intent(context, SplashActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_CANCEL_CURRENT discards any matching PendingIntent with request code 0 before
			// making a new one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent
					.FLAG_CANCEL_CURRENT);
			String title = res.getString(R.string.app_name_lepao);
			// recoverBuilder starts from the legacy notification, so the defaults and flags set
			// above carry into the rebuilt one.
			notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title)
					.setContentText(info).setContentIntent(pendingIntent).build();
			mNotificationManager.notify(notificationId, notification);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
