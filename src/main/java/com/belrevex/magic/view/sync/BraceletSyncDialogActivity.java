/*
 * Runs a modal dialog that pushes one kind of data to the bracelet on a background thread: sport
 * data, alarms, reminders, step target or sensitivity, chosen by the launching intent's flags.
 * Button clicks move the dialog through the states kept in dialogState. The worker thread reports
 * back only by posting messages 40–46 to the handler, which updates the views on the UI thread.
 * syncState is shared by both sides: it records the step the worker reached, so a retry resumes
 * there. A screen-bright wake lock is held from onCreate until onDestroy.
 */
package com.belrevex.magic.view.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.lepao.community.LPException;
import com.belrevex.lepao.community.ProtocolConfig;
import com.belrevex.lepao.community.WaveSelector;
import com.belrevex.lepao.community.entity.LPUser;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.dao.BraceletAlarmDao;
import com.belrevex.magic.dao.BraceletRemindDao;
import com.belrevex.magic.mediator.BraceletSyncMediator2;
import com.belrevex.magic.mediator.CountListener;
import com.belrevex.magic.mediator.DeviceSettingMediator;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.mediator.SportDataSync;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;
import com.belrevex.magic.util.BraceletSyncUtil;
import com.belrevex.magic.view.guide.BraceletDebugHelpActivity;
import com.belrevex.magic.view.guide.BraceletNewGuideActivity;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;
import com.belrevex.magic.view.settings.VisitorMessageDialogActivity;
import com.belrevex.magic.view.welcome.WelcomeActivity;

import java.util.ArrayList;

public class BraceletSyncDialogActivity extends BaseActivity {

	private UserMediator userMediator;
	private SportMediator personalSportMediator;
	private PersonalTrainingMediator scheduleMediator;
	private BraceletSyncMediator2 braceletSyncMediator;
	private DeviceSettingMediator settingMediator;
	private SportDataSync cloudSyncMediator;
	private boolean closeAppAfterSync;

	private Activity activity = this;
	private RelativeLayout syncContainer;
	private LinearLayout tipContainer;
	private TextView tipLine1;
	private TextView tipLine2;
	private LinearLayout synchronizingContainer;
	private RelativeLayout progressContainer;
	private RelativeLayout batteryContainer;
	private ImageView batteryImage;
	private int[] batteryImages;
	private TextView batteryText;
	private ImageView batteryDivider;
	private LinearLayout contentTextContainer;
	private TextView contentText;
	private TextView progressBg;
	private TextView progressCover;
	private TextView progressText;
	private int progressBgWidth;
	private LinearLayout buttonContainer;
	private Button leftButton;
	private Button rightButton;
	private boolean openGuide;

	/**
	 * Step the worker thread has reached: -1 reads the battery, 1 checks the version and the bound
	 * user, 2 writes the user to the bracelet, 3 syncs the data; the UI sets it before starting a
	 * thread, and run() begins from it.
	 */
	int syncState;

	private int dialogState = 0; // 0:正常状态 1:同步中 3:同步失败 4:手环绑定在别的用户上 6:确认重新绑定

	/**
	 * Taken from the intent flags, not an extra: 16 syncs sport data, 17 alarms, 18 reminders, 19
	 * the step target, 20 sensitivity.
	 */
	private int syncType;
	private ArrayList<BraceletAlarm> braceletAlarms;
	private BraceletRemind braceletRemind;
	private int targetStep;
	private int sensitivity;

	private PowerManager powerManager = null;

	private WakeLock wakeLock = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_dialog_horizontal);
		userMediator = (UserMediator) singletonLocator.getService("userMediator");
		personalSportMediator = (SportMediator) singletonLocator.getService("personalSportMediator");
		scheduleMediator = (PersonalTrainingMediator) singletonLocator.getService("scheduleMediator");
		braceletSyncMediator = (BraceletSyncMediator2) singletonLocator.getService("braceletSyncMediator");
		settingMediator = (DeviceSettingMediator) singletonLocator.getService("settingMediator");
		cloudSyncMediator = (SportDataSync) singletonLocator.getService("cloudSyncMediator");
		// readIntent must run first, because bindTitle switches on syncType and bindViews may
		// auto-start a sync based on dialogState.
		readIntent();
		bindTitle();
		bindViews();
		// When the isForeground preference is false, the dialog closes at once and resets the flag
		// to true so the next launch stays open; finish() does not end onCreate, so the wake lock
		// below is still acquired and then released in onDestroy.
		boolean isForeground = PreferenceHelper.getBoolean("isForeground", true);
		if (!isForeground) {
			Logger.info("BraceletSyncDialogActivity", "从后台回到前台");
			finish();
			PreferenceHelper.saveBoolean("isForeground", true);
		}
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on and bright while the sync runs; it is released in onDestroy.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Lock1");
		wakeLock.acquire();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause ties the receiver to the time the dialog
		// is in the foreground.
		registerHeadsetPlugReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unRegisterHeadsetPlugReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
			powerManager = null;
		}

	}

	private void readIntent() {
		Intent intent = getIntent();
		// The "type" extra sets the starting dialogState; for example, type 1 makes bindViews
		// start the sync without a tap.
		syncType = intent.getFlags();
		dialogState = intent.getIntExtra("type", 0);
		// Only the payload for the chosen type is read; the target defaults to 0, sensitivity to
		// 1, and sport sync (16) needs no extra.
		switch (syncType) {
		case 17:
			braceletAlarms = (ArrayList<BraceletAlarm>) intent.getSerializableExtra("braceletAlarms");
			break;
		case 18:
			braceletRemind = (BraceletRemind) intent.getSerializableExtra("braceletRemind");
			break;
		case 19:
			targetStep = intent.getIntExtra("targetStep", 0);
			break;
		case 20:
			sensitivity = intent.getIntExtra("sensitivity", 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Types without a case, such as 16, keep the title from the layout.
	 */
	private void bindTitle() {
		TextView title = (TextView) findViewById(R.id.title);
		switch (syncType) {
		case 17:
			title.setText(R.string.sync_bracelet_alarm_title);
			break;
		case 18:
			title.setText(R.string.sync_bracelet_remind_title);
			break;
		case 19:
			title.setText(R.string.sync_bracelet_target_title);
			break;
		case 20:
			title.setText(R.string.sync_bracelet_sensitivity_title);
			break;

		default:
			break;
		}
	}

	private void bindViews() {
		syncContainer = (RelativeLayout) findViewById(R.id.sync_dialog_horizontal_container);
		tipContainer = (LinearLayout) findViewById(R.id.tip_container);
		tipLine1 = (TextView) findViewById(R.id.tip_line1);
		tipLine2 = (TextView) findViewById(R.id.tip_line2);
		synchronizingContainer = (LinearLayout) findViewById(R.id.synchronizing_container);
		progressContainer = (RelativeLayout) findViewById(R.id.progress_container);
		batteryContainer = (RelativeLayout) findViewById(R.id.battery_container);
		batteryImage = (ImageView) findViewById(R.id.battery_img);
		batteryText = (TextView) findViewById(R.id.battery_text);
		batteryImages = new int[] { R.drawable.sync_battery_0, R.drawable.sync_battery_1, R.drawable.sync_battery_2, R.drawable.sync_battery_3,
				R.drawable.sync_battery_4, R.drawable.sync_battery_5, R.drawable.sync_battery_6 };
		batteryDivider = (ImageView) findViewById(R.id.battery_divider);
		contentTextContainer = (LinearLayout) findViewById(R.id.content_text_container);
		contentText = (TextView) findViewById(R.id.content_text);
		progressBg = (TextView) findViewById(R.id.progress_bg);
		// The full bar width is read once from the layout params before any change;
		// showProgressPercent scales it by percent.
		progressBgWidth = ((RelativeLayout.LayoutParams) progressBg.getLayoutParams()).width;
		progressCover = (TextView) findViewById(R.id.progress_cover);
		progressText = (TextView) findViewById(R.id.progress_text);
		buttonContainer = (LinearLayout) findViewById(R.id.button_container2);
		leftButton = (Button) findViewById(R.id.left_btn);
		rightButton = (Button) findViewById(R.id.right_btn);

		leftButton.setOnClickListener(leftClickListener);
		rightButton.setOnClickListener(rightClickListener);

		// 自动点击
		if (dialogState == 1) {
			// The right button starts a sync only from state 0, so the state is reset before the
			// simulated click; with state 1 the click would do nothing.
			dialogState = 0;
			rightButton.performClick();
		}

	}

	private void startSync() {
		User user = userMediator.getUser();
		// A user id of 0 is treated as a visitor and is sent to the visitor message screen instead
		// of syncing.
		if (user.getId() == 0) {
			startActivity(new Intent(activity, VisitorMessageDialogActivity.class));
			finish();
		} else {
			// A fresh sync starts at the battery step.
			syncState = -1;
			new BraceletSyncThread(user, syncType).start();
		}
	}

	private void showBattery(int batteryLevel) {
		// The drawable array has seven entries, so the utility's index must stay in 0..6; index 0
		// swaps in tip2, which drops the remaining-days figure.
		int imgIndex = BraceletSyncUtil.getBatteryImgIndex(batteryLevel);
		batteryImage.setImageResource(batteryImages[imgIndex]);
		batteryText.setText(String.format(getString(R.string.sync_bracelet_battery_tip1), batteryLevel, BraceletSyncUtil.getBatteryLeftDay(batteryLevel)));
		if (imgIndex == 0) {
			batteryText.setText(String.format(getString(R.string.sync_bracelet_battery_tip2), batteryLevel));
		}
		syncContainer.invalidate();
	}

	private void showProgressPercent(int progress) {
		// The float division keeps the fraction: with a 250 px bar and 40 %, the width is 250 /
		// 100.0 * 40 = 100 px, where integer division would give 2 * 40 = 80 px.
		int width = (int) (progressBgWidth / 100.0f * progress);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressCover.getLayoutParams();
		params.width = width;
		progressCover.setLayoutParams(params);
		progressText.setText(new StringBuilder(String.valueOf(progress)).append("%").toString());
		syncContainer.invalidate();
	}

	/**
	 * States 0, 3 and 6 close the dialog; state 4 turns the "bound to another user" prompt into a
	 * rebind confirmation (state 6); state 1 is ignored.
	 */
	private OnClickListener leftClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (dialogState) {
			case 0:
				finish();
				break;
			case 3:
				finish();
				break;
			case 4:
				contentText.setText(R.string.sync_need_to_wipe_data_confirm_rebind);
				leftButton.setText(R.string.common_cancel);
				rightButton.setText(R.string.sync_bind);
				dialogState = 6;
				break;
			case 6:
				finish();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * State 0 starts a sync, 3 retries, 4 logs out and goes to the welcome screen, and 6 confirms
	 * the rebind.
	 */
	private OnClickListener rightClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (dialogState) {
			case 0:
				tipContainer.setVisibility(View.GONE);
				batteryDivider.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
				batteryText.setText(R.string.sync_getting_bracelet_battery);
				progressContainer.setVisibility(View.VISIBLE);
				synchronizingContainer.setVisibility(View.VISIBLE);
				showProgressPercent(0);
				dialogState = 1;
				startSync();
				break;
			case 3:
				tipContainer.setVisibility(View.GONE);
				contentTextContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
				batteryText.setText(R.string.sync_getting_bracelet_battery);
				batteryContainer.setVisibility(View.VISIBLE);
				progressContainer.setVisibility(View.VISIBLE);
				synchronizingContainer.setVisibility(View.VISIBLE);
				showProgressPercent(0);
				dialogState = 1;
				// A retry skips the visitor check in startSync and leaves syncState as it was, so
				// the thread resumes at the step that failed.
				new BraceletSyncThread(userMediator.getUser(), syncType).start();
				break;
			case 4:
				// 跳到欢迎界面
				userMediator.logout2();
				personalSportMediator.stopSport(BraceletSyncDialogActivity.this);
				scheduleMediator.clearSchedule();
				finish();
				startActivity(new Intent(activity, WelcomeActivity.class));
				break;
			case 6:
				batteryDivider.setVisibility(View.GONE);
				contentTextContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
				showProgressPercent(0);
				progressContainer.setVisibility(View.VISIBLE);
				dialogState = 1;
				// Starting at step 2 writes the current user onto the bracelet, replacing the
				// other account reported by message 44, and then falls through to the data sync.
				syncState = 2;
				new BraceletSyncThread(userMediator.getUser(), syncType).start();
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Runs on the main thread; the worker posts 40 success, 41 failure, 42 progress, 43 battery,
	 * 44 bound to another user, 45 unbound bracelet and 46 visitor.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 40:
				if (closeAppAfterSync) {
					ToastHelper.showLongToast(R.string.sync_success_and_close_app_step, activity);
				} else {
					ToastHelper.showLongToast(R.string.sync_success, activity);
				}
				setResult(SettingsUserInfoActivity.RESULT_CODE_SYNC_SUCCESS);
				finish();
				break;
			case 41:
				// The count is persisted, so it carries across dialogs: the first failure stores 1
				// and shows the retry prompt (state 3); the next gives 2, resets the count to 0
				// and opens the debug help screen.
				int count = PreferenceHelper.getInt("syncFailedCount", 0) + 1;
				if (count >= 2) {
					PreferenceHelper.saveInt("syncFailedCount", 0);
					startActivity(new Intent(activity, BraceletDebugHelpActivity.class));
					finish();
				} else {
					PreferenceHelper.saveInt("syncFailedCount", count);
					progressContainer.setVisibility(View.GONE);
					batteryContainer.setVisibility(View.GONE);
					contentTextContainer.setVisibility(View.GONE);
					tipLine1.setText(R.string.sync_fail);
					tipLine2.setText(R.string.sync_retry_please);
					tipContainer.setVisibility(View.VISIBLE);
					leftButton.setText(R.string.common_cancel);
					rightButton.setText(R.string.common_retry);
					buttonContainer.setVisibility(View.VISIBLE);
					dialogState = 3;
					syncContainer.invalidate();
				}
				break;
			case 42:
				showProgressPercent(msg.arg1);
				// Progress and battery updates keep the dialog in state 1, where both buttons do
				// nothing.
				dialogState = 1;
				break;
			case 43:
				showBattery(msg.arg1);
				dialogState = 1;
				break;
			case 44:
				// The bracelet holds another user id: the left button offers a rebind and the
				// right button offers a change of account.
				progressContainer.setVisibility(View.GONE);
				batteryDivider.setVisibility(View.VISIBLE);
				contentTextContainer.setVisibility(View.VISIBLE);
				leftButton.setText(R.string.sync_rebind);
				rightButton.setText(R.string.common_change_the_account);
				buttonContainer.setVisibility(View.VISIBLE);
				dialogState = 4;
				syncContainer.invalidate();
				break;
			case 45:
				// The bracelet has no user, so the guide opens while the worker writes the current
				// user to it.
				openGuide = true;
				startActivity(new Intent(activity, BraceletNewGuideActivity.class));
				finish();
				break;
			case 46:
				startActivity(new Intent(activity, VisitorMessageDialogActivity.class));
				finish();
				break;

			default:
				break;
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Captures the user and mode when it is created, but reads the alarm, reminder, target and
	 * sensitivity payloads from the activity's fields.
	 */
	class BraceletSyncThread extends Thread {
		User user;
		int mode;
		/**
		 * Replaced by the firmware version at step 1 and sent with every uploadSyncFailInfo
		 * report.
		 */
		String lastError = "unknow";

		public BraceletSyncThread(User user, int type) {
			this.user = user;
			this.mode = type;
		}

		@Override
		public void run() {
			syncByStep(syncState);
		}

		private void syncByStep(int step) {
			try {
				switch (step) {
				case -1:
					syncState = -1;
					// The battery level is posted as message 43 before the version step that
					// follows.
					int battery = braceletSyncMediator.getBatteryLevel();
					Message msg = handler.obtainMessage(43);
					msg.arg1 = battery;
					handler.sendMessage(msg);
					// 继续读取版本
				case 1:
					syncState = 1;
					lastError = braceletSyncMediator.getFirmwareVersion();
					LPUser deviceUser = braceletSyncMediator.getDeviceUser();
					Logger.info("BraceletSyncDialogActivity", "手环userId:" + deviceUser.getUserId());
					Logger.info("BraceletSyncDialogActivity", "当前userId:" + user.getId());
					// A bracelet user id of 0 means no user is bound: the guide is requested, the
					// current user is written, and the data sync is skipped.
					if (deviceUser.getUserId() == 0) {
						handler.sendEmptyMessage(45);
						braceletSyncMediator.syncUser(user);
						return;
					}
					// A different non-zero id stops here, and the dialog asks the user how to
					// proceed.
					if (deviceUser.getUserId() != user.getId()) {
						handler.sendEmptyMessage(44);
						return;
					}
					// When the ids match, the two user records are merged and step 2 is skipped.
					braceletSyncMediator.mergeUser(user, deviceUser);
					syncByStep(3);
					return;
				case 2:
					syncState = 2;
					braceletSyncMediator.syncUser(user);
					// 继续同步
				case 3:
					syncState = 3;
					// Each listener forwards progress through message 42; a mode outside 16–20
					// syncs nothing but still reports success below.
					switch (mode) {
					case 16:
						braceletSyncMediator.syncSportData(user, new CountListener() {
							@Override
							public void onValueChanged(int progress) {
								showProgress(progress);
							}
						});
						cloudSyncMediator.syncAll(user, handler);
						break;
					case 17:
						braceletSyncMediator.syncAlarms(braceletAlarms, new CountListener() {
							@Override
							public void onValueChanged(int progress) {
								showProgress(progress);
							}
						});
						// The local alarm table is replaced only after the bracelet write
						// returned; an exception from syncAlarms jumps to the catch block and
						// skips this.
						BraceletAlarmDao.getInstance().deleteAlarms(user.getId());
						BraceletAlarmDao.getInstance().insertAlarms(braceletAlarms, user.getId());
						PreferenceHelper.saveBoolean("isBraceletAlarmSynced", true);
						cloudSyncMediator.uploadSettings();
						break;
					case 18:
						braceletSyncMediator.syncRemind(braceletRemind, new CountListener() {
							@Override
							public void onValueChanged(int progress) {
								showProgress(progress);
							}
						});
						// Reminders are stored under the application's userId, not under
						// user.getId().
						int userId = MainApplication.getInstance().userId;
						BraceletRemindDao.getInstance().deleteRemind(userId);
						BraceletRemindDao.getInstance().insertRemind(braceletRemind, userId);
						PreferenceHelper.saveBoolean("isBraceletRemindSynced", true);
						PreferenceHelper.saveBoolean("braceletRemindStatus", braceletRemind.isBraceletRemindOn());
						cloudSyncMediator.uploadSettings();
						break;
					case 19:
						// The target write has no progress callback, so the bar jumps from 0 to
						// 100.
						showProgress(0);
						braceletSyncMediator.syncTarget(targetStep);
						userMediator.updateTarget(targetStep);
						PreferenceHelper.saveInt("braceletTarget", targetStep);
						PreferenceHelper.saveBoolean("isTargetSynced", true);
						cloudSyncMediator.uploadSettings();
						showProgress(100);
						break;
					case 20:
						braceletSyncMediator.sendStyle(sensitivity, new CountListener() {
							@Override
							public void onValueChanged(int progress) {
								showProgress(progress);
							}
						});
						PreferenceHelper.saveInt("braceletSensitivity", sensitivity);
						PreferenceHelper.saveBoolean("isSensitivitySynced", true);
						cloudSyncMediator.uploadSettings();
						break;

					}
					// Success is posted before the bookkeeping below, so the dialog may finish
					// while this thread is still saving preferences.
					Message m = new Message();
					m.arg1 = mode;
					m.what = 40;
					handler.sendMessage(m);

					// When retryCountdown is negative and local_whiteLevel is not 3, the current
					// ProtocolConfig values are copied into the local_* preferences and
					// local_whiteLevel is set to 1.
					if (WaveSelector.retryCountdown < 0) {
						if (PreferenceHelper.getInt("local_whiteLevel", -1) != 3) {
							PreferenceHelper.saveInt("local_commType", ProtocolConfig.waveMode);
							PreferenceHelper.saveInt("local_recordType", ProtocolConfig.audioSource);
							PreferenceHelper.saveInt("local_algoType", ProtocolConfig.parseMode);
							PreferenceHelper.saveInt("local_waveType", ProtocolConfig.selectedWave);
							PreferenceHelper.saveInt("local_trackMode", ProtocolConfig.transmitMode);
							PreferenceHelper.saveInt("local_whiteLevel", 1);
						}
					}
					// The report is also sent on success, with a null exception.
					braceletSyncMediator.uploadSyncFailInfo(syncState, lastError, user, null);
					// These binding flags are stored per user, under the application's userId.
					PreferenceHelper.saveBoolean(MainApplication.getInstance().userId,  "BLE_BRACELET_BINDED", false);
					PreferenceHelper.saveBoolean(MainApplication.getInstance().userId,  "hasActiveBracelet", true);
					PreferenceHelper.saveBoolean(MainApplication.getInstance().userId,  "1_0_BLE_BRACELET_BINDED", true);
					return;
				default:
					return;
				}
			} catch (LPException e) {
				e.printStackTrace();
				// With a countdown of 1, it falls to 0 and triggers one automatic retry on this
				// thread; with a countdown of 2 it falls to 1 and the failure is reported; a
				// negative countdown never reaches 0, so every exception is reported.
				if (--WaveSelector.retryCountdown == 0) {
					ProtocolConfig.retryEnabled = false;
					ProtocolConfig.mergedPackage = true;
					// Until the white list has been checked, wave mode is set to 0 and
					// switchingWave stays true through a 6 s sleep on this worker thread before
					// the retry.
					if (!PreferenceHelper.getBoolean("isCheckedWhiteList", false)) {
						ProtocolConfig.waveMode = 0;

						ProtocolConfig.switchingWave = true;
						try {
							Thread.sleep(6000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						ProtocolConfig.switchingWave = false;
					}

					// Resumes from the failed step; a further exception drives the countdown below
					// 0 and goes to the failure branch.
					syncByStep(syncState);
				} else {
					handler.sendEmptyMessage(41);
					braceletSyncMediator.uploadSyncFailInfo(syncState, lastError, user, e);
				}

			}
		}

		/**
		 * Posts message 42 so the progress views are changed only on the main thread.
		 */
		private void showProgress(int percent) {
			Message msg = handler.obtainMessage(42);
			msg.arg1 = percent;
			handler.sendMessage(msg);
		}
	}

}
