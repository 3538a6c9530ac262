/*
 * Starts or stops the SportDevice protocol when a device is plugged into or pulled from the
 * headset jack. On a plug with a microphone, initProtocol takes protocol settings from stored
 * local values, from preference values marked by isCheckedWhiteList, or from auto detection. The
 * local path finishes at once; the other two run checkCommType, whose timer ends detection after
 * 6000 ms. Both paths end in checkAfterInit, which opens a sync dialog or broadcasts to the
 * activation screen, depending on the top activity. isInitFinish and detectTimer are shared by
 * these steps, and unplug resets them, which also cancels a pending detection.
 */
package com.belrevex.magic.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrevex.lepao.community.LPException;
import com.belrevex.lepao.community.ProtocolConfig;
import com.belrevex.lepao.community.SportDevice;
import com.belrevex.lepao.community.WaveSelector;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.SportDataSync;
import com.belrevex.magic.view.sync.BraceletSyncDialogActivity;

import java.util.Timer;
import java.util.TimerTask;

public class HeadsetPlugReceiver extends BroadcastReceiver {
	private static final String TAG = "HeadsetPlugReceiver";
	/**
	 * Set once init completes on either path and cleared on unplug; while true, a repeated plug
	 * event skips reinit. It is also written from the Timer thread in checkCommType.
	 */
	public boolean isInitFinish;
	/**
	 * Non-null from the start of a checkCommType detection until unplug, which uses it to cancel a
	 * detection that has not finished.
	 */
	private Timer detectTimer;

	/**
	 * Looked up once when the receiver is constructed, so each receiver instance keeps the service
	 * found at that time.
	 */
	private SportDevice protocol = (SportDevice) MainApplication.getInstance()
			.getServiceLocator().getService("protocol");

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("state")) {
			// The standard headset-plug extra gives 0 for unplugged and 1 for plugged; any other
			// value skips both branches and reaches only the microphone log.
			if (intent.getIntExtra("state", 0) == 0) {
				Logger.debug(TAG, "拔出了手环");

				ProgressHelper.dismiss();
				isInitFinish = false;
				// Retries are switched off here only when a detection timer exists; otherwise
				// retryEnabled keeps its current value.
				if (detectTimer != null) {
					detectTimer.cancel();
					detectTimer = null;
					ProtocolConfig.retryEnabled = false;
				}
				// Unpause and flush run on every unplug, whether or not init had finished.
				protocol.setPaused(false);
				protocol.flush();
			} else if (intent.getIntExtra("state", 0) == 1) {
				Logger.debug(TAG, "插入了手环");

				if (intent.getIntExtra("microphone", 0) == 1) {
					// The activation screen is told about the microphone before the isInitFinish
					// and settings checks, so it hears even when init is then skipped.
					if (isActivating(context)) {
						Logger.debug(TAG, "检测到用户当前在激活界面...麦克风正常");

						Intent i = new Intent(
								"com.belrevex.magic.action.BAND_INIT_RESULT");
						i.addFlags(85);
						context.sendBroadcast(i);
					}

					// A second plug event after init is ignored, so the protocol is not set up
					// twice; only unplug clears the flag.
					if (isInitFinish){
						return;
					}

					SportDataSync mediator = (SportDataSync) MainApplication.getInstance()
							.getServiceLocator().getService("cloudSyncMediator");
					// Init is skipped while the sync mediator reports dirty settings; nothing in
					// this class tries again, so a later plug event is needed.
					if(mediator!=null&& mediator.getSettingsDirty()){
						ToastHelper.showToast(R.string.home_sync_wait, context);
						return;
					}

					try {
						initProtocol(context);
					} catch (LPException e) {
						e.printStackTrace();
						ToastHelper.postToast(e.getMessage("ToUser"),context);
					}
				} else {
					// 激活中时...不会显示这个对话框
					if (isActivating(context)) {
						Logger.debug(TAG, "检测到用户当前在激活界面...未检测到麦克风");

						Intent i = new Intent(
								"com.belrevex.magic.action.BAND_INIT_RESULT");
						i.addFlags(86);
						context.sendBroadcast(i);
						// Returning here keeps the no-microphone dialog from appearing on the
						// activation screen.
						return;
					}

					// Outside activation, a plug without a microphone gets a confirm-only dialog
					// and no protocol init.
					CustomDialog.Builder builder = new CustomDialog.Builder(context);
					builder.setTitle(R.string.sync_device_recognize_fail);
					builder.setMessage(R.string.sync_no_mic);
					builder.setPositiveButton(R.string.common_confirm, null);
					builder.show();

				}
			}

			// Reached for every event with a state extra, unplug included, except the branches
			// above that return early.
			if (intent.getIntExtra("microphone", 0) == 1) {
				Logger.error("MIC", "has a micphone");
			} else {
				Logger.error("MIC", "dont has a micphone");
			}
		}
	}

	private void initProtocol(final Context context) throws LPException {
		// -1 is the default meaning no locally stored setting; any other value selects the
		// fixed-settings path.
		int whiteLevelLocal = PreferenceHelper.getInt("local_whiteLevel",-1);

		if(whiteLevelLocal != -1){
			Logger.info(TAG,"local white list : " + whiteLevelLocal);

			// Five stored values are copied into the shared ProtocolConfig before init;
			// transmitMode defaults to 1 and the rest to 0.
			ProtocolConfig.waveMode = PreferenceHelper.getInt("local_commType",0);
			ProtocolConfig.audioSource = PreferenceHelper.getInt("local_recordType",0);
			ProtocolConfig.parseMode = PreferenceHelper.getInt("local_algoType",0);
			ProtocolConfig.selectedWave = PreferenceHelper.getInt("local_waveType",0);
			ProtocolConfig.transmitMode = PreferenceHelper.getInt("local_trackMode",1);

			ProtocolConfig.waveSwitchLocked = true;
			ProtocolConfig.adaptiveSelection = false;
			// Both fixed-setting paths lock wave switching, turn off adaptive selection and set
			// retryCountdown to 1; the auto path unlocks both.
			WaveSelector.retryCountdown = 1;

			// No timer runs on this path, so isInitFinish is set and checkAfterInit is called as
			// soon as init and the pause return.
			protocol.init(MainApplication.getInstance());
			protocol.setPaused(true);

			isInitFinish = true;
			checkAfterInit(context);
		}else{
			boolean isCheckedWhiteList = PreferenceHelper.getBoolean("isCheckedWhiteList",false);
			if(isCheckedWhiteList){
				Logger.info(TAG,"network white list");

				// Only four values are copied here; waveMode is not read from preferences, because
				// checkCommType resets it to 0 and detects it.
				ProtocolConfig.audioSource = PreferenceHelper.getInt("recordType",0);
				ProtocolConfig.transmitMode = PreferenceHelper.getInt("useStream",1);
				ProtocolConfig.parseMode = PreferenceHelper.getInt("algoType",0);
				ProtocolConfig.selectedWave = PreferenceHelper.getInt("isReverse",0);

				ProtocolConfig.waveSwitchLocked = true;
				ProtocolConfig.adaptiveSelection = false;

				// In the network-list path, retryCountdown is set only after checkCommType has
				// started detection.
				checkCommType(context);
				WaveSelector.retryCountdown = 1;
			}else{
				Logger.info(TAG,"local auto...");

				// Wave switching is unlocked and adaptive selection turned on so detection can
				// pick the wave; retryCountdown keeps whatever value it had.
				ProtocolConfig.waveSwitchLocked = false;
				ProtocolConfig.adaptiveSelection = true;

				checkCommType(context);
			}
		}
	}

	/**
	 * Resets waveMode to 0, starts the protocol with retries on, and after 6000 ms turns retries
	 * off and marks init finished. An unplug meanwhile cancels the pending timer.
	 */
	private void checkCommType(final Context context){
		ProtocolConfig.waveMode = 0;
		// The progress dialog stays up until the timer task or an unplug dismisses it.
		ProgressHelper.show(context.getString(R.string.sync_device_recognizing),
				context, false);

		// 开启重试机制
		ProtocolConfig.retryEnabled = true;
		protocol.init(MainApplication.getInstance());
		protocol.setPaused(true);

		// The task runs on the Timer's own thread, so the flag writes, ProgressHelper.dismiss and
		// checkAfterInit all happen off the calling thread.
		detectTimer = new Timer();
		detectTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 关闭重试机制
				ProtocolConfig.retryEnabled = false;

				Logger.info(TAG,"detect over... "+ProtocolConfig.waveMode);

				// 检测手环通信方式 finished
				isInitFinish = true;

				ProgressHelper.dismiss();
				// detectTimer is not cleared after firing, so a later unplug still cancels it (no
				// further effect) and resets retryEnabled.
				checkAfterInit(context);
			}
		}, 6000);
	}

	private void checkAfterInit(Context context){
		// The sync dialog wins: the activation screen is checked only when the top activity is one
		// of the screens isNeedAlert excludes.
		if(isNeedAlert(context)){
			Intent intent = new Intent(context, BraceletSyncDialogActivity.class);
			intent.setFlags(16);
			context.startActivity(intent);
		}else if(isActivating(context)){
			Logger.debug(TAG, "检测到用户当前在激活界面...手环已初始化完毕");

			Intent i = new Intent("com.belrevex.magic.action.BAND_INIT_RESULT");
			// The three BAND_INIT_RESULT broadcasts differ only in the flag value: 85 for a plug
			// with a microphone, 86 for one without, 87 for init finished.
			i.addFlags(87);
			context.sendBroadcast(i);
		}
	}

	public boolean isNeedAlert(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top activity of the most recent task is inspected, matched by a substring of
		// its short class name.
		RunningTaskInfo info = activityManager.getRunningTasks(1).get(0);
		String shortClassName = info.topActivity.getShortClassName();
		// BraceletActivateActivity is in this list, so on the activation screen checkAfterInit
		// sends the broadcast instead of the dialog.
		if (shortClassName.contains("BraceletSyncDialogActivity")
				|| shortClassName.contains("BraceletAlarmListActivity")
				|| shortClassName.contains("BraceletAlarmEditActivity")
				|| shortClassName
						.contains("BraceletAlarmExitDialogActivity")
				|| shortClassName.contains("SettingsActivity")
				|| shortClassName
						.contains("SensitivityNotSyncedDialogActivity")
				|| shortClassName.contains("SettingsUserInfoActivity")
				|| shortClassName.contains("BraceletActivateActivity")
				|| shortClassName.contains("BraceletDebugHelpActivity")
				|| shortClassName.contains("BraceletRemindActivity")) {
			return false;
		}
		return true;
	}

	public boolean isActivating(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		RunningTaskInfo info = activityManager.getRunningTasks(1).get(0);
		String shortClassName = info.topActivity.getShortClassName();

		// Substring match, so any activity whose short name contains this text also counts as
		// activating.
		if (shortClassName.contains("BraceletActivateActivity")){
			return true;
		}

		return false;
	}
}
