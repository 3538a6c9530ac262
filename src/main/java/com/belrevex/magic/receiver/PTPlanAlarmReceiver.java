/*
 * Handles training-plan alarm broadcasts, chosen by the int extra type. When another app's package
 * is on top, type 0 posts a reminder notification. Type 1 in that case posts a notification with a
 * delete intent and updates the alarm's notification status. Inside the app, type 1 instead opens
 * PTPlanAlarmDialogActivity with a userStatus from getUserStatus, which combines the mediator's
 * schedule and next alarm with the schedule's last execution.
 */
package com.belrevex.magic.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.dao.AlarmDao;
import com.belrevex.magic.dao.ScheduleDao;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.model.personalTraining.Alarm;
import com.belrevex.magic.model.personalTraining.Excution;
import com.belrevex.magic.model.personalTraining.Schedule;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.home.SplashActivity;
import com.belrevex.magic.view.personalTraining.PTPlanAlarmDialogActivity;

import java.util.List;

public class PTPlanAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "PTPlanAlarmReceiver";

	/**
	 * Request code for the tap PendingIntent; with FLAG_CANCEL_CURRENT each new alarm replaces the
	 * earlier pending intent.
	 */
	private static final int REQUEST_CODE_CLICK = 0;
	
	// 推送通知删除时发出的广播
    private static final int REQUEST_CODE_DELETE = 1;
    
	/**
	 * Fetched again on each onReceive; getUserStatus relies on it having been set first.
	 */
	private PersonalTrainingMediator personalTrainingMediator;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");
		
		personalTrainingMediator = (PersonalTrainingMediator) MainApplication
				.getInstance().getServiceLocator()
				.getService("scheduleMediator");
		
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the package of the top activity decides between the notification path and the
		// in-app dialog.
		RunningTaskInfo info = activityManager.getRunningTasks(1).get(0);
		String packageName = info.topActivity.getPackageName();

		// 闹钟触发的类型
		int type = intent.getIntExtra("type", -1);

		switch (type) {
		case 0: {
			// 提前一小时推送
			Log.i(TAG, "提前一小时提醒");
			if (packageName == null
					|| !packageName.equalsIgnoreCase("com.belrevex.magic")) {
				Log.i(TAG, "在别人的应用中");
				// The string resource id serves as both notification id and request code, and type
				// 1 uses the same id, so each new notification replaces the previous one.
				final int NOTIFY_ID = R.string.app_name_lepao_bracelet;
				
				Intent it = new Intent(context, SplashActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				PendingIntent contentIntent = PendingIntent.getActivity(context,
						NOTIFY_ID, it, PendingIntent.FLAG_CANCEL_CURRENT);
				
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// 如果有上一次的,先去掉.
				nm.cancel(NOTIFY_ID);
				// recoverBuilder turns the constructed notification into a Builder so the title,
				// text and tap intent can be added before it is rebuilt.
				Notification n = new Notification(R.drawable.ic_launcher,
						"您计划1小时后开始私教运动，不要忘记哦~", System.currentTimeMillis());
				n.defaults = Notification.DEFAULT_ALL;
				n.flags = Notification.FLAG_AUTO_CANCEL;
				n.flags = n.flags | Notification.FLAG_SHOW_LIGHTS;
				n = Notification.Builder.recoverBuilder(context, n).setContentTitle("乐跑")
						.setContentText("您计划1小时后开始私教运动，不要忘记哦~").setContentIntent(contentIntent).build();
				nm.notify(NOTIFY_ID, n);
			}
			break;
		}
		case 1: {
			// 计划时间到
			Log.i(TAG, "私教闹钟时间到");
			if (packageName == null
					|| !packageName.equalsIgnoreCase("com.belrevex.magic")) {
				// 不在我们的应用中
				// 推送
				Log.i(TAG, "在别人的应用中");
				try {
					// -1 means the intent had no alarm id, and then the status update is skipped.
					int alarmId = intent.getIntExtra("alarmId", -1);
					Logger.info(TAG, "alarmId = " + alarmId);
					

					Intent sintent = new Intent(context, SplashActivity.class);
					sintent.setAction("com.belrevex.magic.action.FROM_NOTIFICATION");
					sintent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent contentIntent = PendingIntent.getActivity(
							context, REQUEST_CODE_CLICK, sintent,
							PendingIntent.FLAG_CANCEL_CURRENT);
					
					Intent deleteIntent = new Intent("com.belrevex.magic.action.DELETE_NOTIFICATION");
					deleteIntent.putExtra("alarmId", alarmId);
	                // Removing the notification sends DELETE_NOTIFICATION carrying the alarm id,
	                // for whichever receiver listens for that action.
	                PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context,REQUEST_CODE_DELETE,deleteIntent,PendingIntent.FLAG_CANCEL_CURRENT);

					NotificationManager nm = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(R.string.app_name_lepao_bracelet);
					Notification n = new Notification(R.drawable.ic_launcher,
							"健身时间到！运动起来吧！", System.currentTimeMillis());
					n.defaults = Notification.DEFAULT_ALL;
					n.flags = Notification.FLAG_AUTO_CANCEL;
					// AUTO_CANCEL removes it on tap, while NO_CLEAR keeps it from being cleared
					// with the other notifications.
					n.flags = n.flags | Notification.FLAG_NO_CLEAR;
					n.flags = n.flags | Notification.FLAG_SHOW_LIGHTS;
					
					n.deleteIntent = deletePendingIntent;
					n = Notification.Builder.recoverBuilder(context, n).setContentTitle("乐跑")
							.setContentText("健身时间到！运动起来吧！").setContentIntent(contentIntent).build();
					nm.notify(R.string.app_name_lepao_bracelet, n);
					if(alarmId!=-1){
						// Status 2 is written only after posting; any exception above it is caught
						// and printed, so the status is then not updated.
						AlarmDao.getInstance().updateNotificationStatus(alarmId, 2);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// 在我们的应用里面...
				// 弹出dialogActivity
				Log.i(TAG, "在我们的应用中");
				boolean foreground = MainApplication.isInForeground;
				try {
					Intent it = new Intent(context, PTPlanAlarmDialogActivity.class);
					// getUserStatus returns -1 when there is no next alarm, and that value is
					// passed on unchanged.
					int userStatus = getUserStatus(context);
					Logger.info(TAG, "userStatus = " + userStatus);
					it.putExtra("userStatus",userStatus);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		default: {
			Log.e(TAG, "error type : " + type);
			break;
		}
		}
	}
	
	/**
	 * Returns 3 once the deadline has passed. It returns 0 with no executions, a done last
	 * execution, or one with one postpone left. It returns 2 when the last undone execution has
	 * none left and the schedule has none left, 1 when the schedule still has some, and -1
	 * otherwise, including when there is no next alarm.
	 */
	public int getUserStatus(Context context){
		int userId = MainApplication.getInstance().userId;
		Schedule schedule = personalTrainingMediator.getSchedule();
		// The mediator's cached schedule is preferred; the DAO lookup by user id is the fallback.
		if(schedule == null){
			schedule = ScheduleDao.getInstance().findActiveByUserId(userId);
		}
		Alarm alarm = personalTrainingMediator.getNextAlarm();
		int remainPostponeTimes = schedule.getRemainPostponeTimes();
		long inTime = System.currentTimeMillis();
		
		if(alarm!=null){
			// The deadline is the end of the alert day plus two days per remaining postpone; e.g.
			// remainPostponeTimes 2 adds 2 × 172,800,000 = 345,600,000 ms, four days.
			long disAllowedTime = TimeUtil.getEndOfDay(alarm.getAlertTime())+remainPostponeTimes*2*24*60*60*1000;
			if(inTime>=disAllowedTime){
				return 3;
			}
			List<Excution> excutionList = schedule.getExcutionList();
			if(excutionList==null||excutionList.size()==0){
				return 0;
			}
			// Only the most recent execution is inspected.
			Excution excution = excutionList.get(excutionList.size() - 1);
			switch (excution.getIsDone()) {
			case 0: {
				switch (excution.getRemainPostponeTimes()) {
				case 1: {
					return 0;
				}
				case 0: {
					// Example: last execution undone with 0 postpones left and the schedule still
					// holding 1 gives 1; with the schedule at 0 it gives 2.
					return remainPostponeTimes == 0?2:1;
				}
				default:
					break;
				}
				break;
			}
			case 1: {
				return 0;
			}
			default:
				break;
			}
		}else{
			Logger.error(TAG, "error: no alarm data found!");
		}
		return -1;
	}

}
