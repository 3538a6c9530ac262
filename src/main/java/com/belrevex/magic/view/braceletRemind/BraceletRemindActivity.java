/*
 * Lets the user edit the bracelet sitting reminder (an on/off switch, a duration and a start and
 * end time) and push it to the bracelet. loadSettings reads the switch state from preferences and
 * the user's stored BraceletRemind, or builds defaults. The wheel listeners then edit that one
 * remind object in place, in half-minute units. Sync either saves locally and starts a Bluetooth
 * sync through bleSyncMediator when a BLE bracelet is bound, or hands the remind to
 * BraceletSyncDialogActivity when syncMediator reports a connection. Leaving the screen, by the
 * back button or the back key, first checks whether the edits match what is stored; if they don't,
 * it asks before exiting.
 */
package com.belrevex.magic.view.braceletRemind;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.dao.BraceletRemindDao;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.BraceletSyncMediator2;
import com.belrevex.magic.mediator.BraceletSyncMediator;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.sync.BraceletSyncDialogActivity;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * 手环提醒设置
 * 
 */
public class BraceletRemindActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private ImageButton backButton; // 返回
	private Button syncButton; // 同步

	private LinearLayout durationLayout;
	private LinearLayout startTimeLayout;
	private LinearLayout endTimeLayout;

	private TextView durationValueView;
	private TextView startTimeValueView;
	private TextView endTimeValueView;

	private BraceletSyncMediator2 syncMediator; // 手环同步控制器
	private BraceletSyncMediator bleSyncMediator; // 蓝牙手环同步控制器

	private boolean remindEnabled; // 是否已开启提醒
	/**
	 * Shared by every wheel listener and both sync paths; durations and times are stored in
	 * 30-second units, so every display divides by 2 to get minutes.
	 */
	private BraceletRemind remind;

	/**
	 * Kept so the anonymous adapter and callbacks can use the activity as their Context.
	 */
	private Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.bracelet_remind);
		// Both mediators come from the shared service locator by name; onClick and syncRemind
		// choose between them by the BLE bound flag.
		syncMediator = (BraceletSyncMediator2) (singletonLocator
				.getService("braceletSyncMediator"));
		bleSyncMediator = (BraceletSyncMediator) (singletonLocator
				.getService("bleBraceletSyncMediator"));
		loadSettings();
		bindViews();
		initControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so the receiver only lives while the screen is
		// in the foreground.
		registerHeadsetPlugReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unRegisterHeadsetPlugReceiver();
	}

	private void loadSettings() {
		remindEnabled = PreferenceHelper.getBoolean(
				"braceletRemindStatus", false);
		// The current user's id keys every remind and per-user preference lookup on this
		// screen.
		final int mUserID = MainApplication.getInstance().userId;
		// getRemind gives null when this user has no stored remind; the defaults below then apply:
		// 90 units (45 minutes), start 1080 units (minute count 540) and end 2040 units (minute
		// count 1020).
		remind = BraceletRemindDao.getInstance().getRemind(mUserID);

		if (remind == null) {
			// 时间单位为30秒
			remind = new BraceletRemind();
			remind.setDuration(90);
			remind.setStartTime(60 * 3 * 6);
			remind.setEndTime(2040);
		}
	}

	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		((TextView) findViewById(R.id.title))
				.setText(R.string.remind_title);
		syncButton = (Button) findViewById(R.id.sync);
		syncButton.setOnClickListener(this);
	}

	private void initControls() {

		// The switch only updates remindEnabled through onCheckedChanged; nothing is saved until a
		// sync.
		ToggleButton remindSwitch = (ToggleButton) findViewById(R.id.remind_switch);
		remindSwitch.setChecked(remindEnabled);
		remindSwitch.setOnCheckedChangeListener(this);

		RelativeLayout pickDurationLayout = (RelativeLayout) findViewById(R.id.pick_duration);
		RelativeLayout pickStartTimeLayout = (RelativeLayout) findViewById(R.id.pick_starttime);
		RelativeLayout pickEndTimeLayout = (RelativeLayout) findViewById(R.id.pick_endtime);
		pickDurationLayout.setOnClickListener(this);
		pickStartTimeLayout.setOnClickListener(this);
		pickEndTimeLayout.setOnClickListener(this);

		durationLayout = (LinearLayout) findViewById(R.id.duration);
		startTimeLayout = (LinearLayout) findViewById(R.id.start_time);
		endTimeLayout = (LinearLayout) findViewById(R.id.end_time);

		durationValueView = (TextView) findViewById(R.id.duration_value);
		startTimeValueView = (TextView) findViewById(R.id.starttime_value);
		endTimeValueView = (TextView) findViewById(R.id.endtime_value);

		// Type 1 is the duration wheel, 2 the start-time wheels and 3 the end-time wheels.
		setupWheel(1);
		setupWheel(2);
		setupWheel(3);

	}

	private void setupWheel(int type) {

		WheelView hoursMenu, minsMenu;
		switch (type) {
		case 1:
			WheelView durationMinsMenu = (WheelView) findViewById(R.id.duration_mins);
			durationMinsMenu.setViewAdapter(new AbstractWheelTextAdapter(
					activity) {

				@Override
				public int getItemsCount() {
					// Four choices, 30, 60, 90 and 120 minutes, for indexes 0 to 3.
					return 4;
				}

				@Override
				protected CharSequence getItemText(int index) {
					return new StringBuilder().append((index + 1) * 30)
							.append(" ")
							.append(context.getResources().getString(R.string.unit_minutes)).toString();
				}
			});

			// Converts stored units to a wheel index, clamped to 0..3; e.g. 120 units gives
			// 120/30=4, 4/2=2, 2-1=1, the "60 minutes" item.
			int currentIndex = Math.max(
					Math.min((remind.getDuration() / 30) / 2 - 1, 3), 0);
			durationMinsMenu.setCurrentItem(currentIndex);
			setDurationText(new StringBuilder().append(remind.getDuration() / 2)
					.append(" ")
					.append(activity.getResources().getString(R.string.unit_minutes))
					.toString());

			durationMinsMenu
					.addChangingListener(new OnWheelChangedListener() {

						@Override
						public void onChanged(WheelView wheel, int oldValue,
								int newValue) {
							// Reverses the index mapping: index 2 gives (2+1)*30*2 = 180 units,
							// displayed as 90 minutes.
							remind.setDuration((newValue + 1) * 30 * 2);
							setDurationText(new StringBuilder().append(
									remind.getDuration() / 2).append(" ")
									.append(activity.getResources().getString(R.string.unit_minutes))
									.toString());
							Log.i("BraceletRemindActivity", "oldValue " + oldValue
									+ "     newValue"+ newValue + " current duration : " + remind.getDuration());
						}
					});
			break;
		case 2:
			hoursMenu = (WheelView) findViewById(R.id.start_hour);
			minsMenu = (WheelView) findViewById(R.id.start_mins);

			hoursMenu.setViewAdapter(new NumericWheelAdapter(this, 0, 23,
					"%02d"));
			minsMenu.setViewAdapter(new NumericWheelAdapter(this, 0, 59,
					"%02d"));

			// Stored start units are halved into a minute count before it is split into hour and
			// minute wheel positions.
			int currentHour = TimeUtil.getHourFromMinuteCount(remind.getStartTime() / 2);
			int currentMin = TimeUtil.getMinuteFromMinuteCount(remind.getStartTime() / 2);

			hoursMenu.setCurrentItem(currentHour);
			minsMenu.setCurrentItem(currentMin);
			setStartTimeText(currentHour, currentMin);

			// Both wheels get a listener so that turning either one recomputes the start time from
			// the current pair.
			hoursMenu.addChangingListener(new WheelLinkListener(2, hoursMenu,
					minsMenu));
			minsMenu.addChangingListener(new WheelLinkListener(2, hoursMenu,
					minsMenu));
			// Only the minute wheel is cyclic; the 59-to-0 wrap it allows is what
			// WheelLinkListener detects to carry into the hour wheel.
			minsMenu.setCyclic(true);
			break;
		case 3:
			hoursMenu = (WheelView) findViewById(R.id.end_hour);
			minsMenu = (WheelView) findViewById(R.id.end_mins);

			hoursMenu.setViewAdapter(new NumericWheelAdapter(this, 0, 23,
					"%02d"));
			minsMenu.setViewAdapter(new NumericWheelAdapter(this, 0, 59,
					"%02d"));

			currentHour = TimeUtil.getHourFromMinuteCount(remind.getEndTime() / 2);
			currentMin = TimeUtil.getMinuteFromMinuteCount(remind.getEndTime() / 2);

			hoursMenu.setCurrentItem(currentHour);
			minsMenu.setCurrentItem(currentMin);
			setEndTimeText(currentHour, currentMin);

			hoursMenu.addChangingListener(new WheelLinkListener(3, hoursMenu,
					minsMenu));
			minsMenu.addChangingListener(new WheelLinkListener(3, hoursMenu,
					minsMenu));
			minsMenu.setCyclic(true);
			break;
		default:
			break;
		}
	}

	private void setDurationText(String text) {
		durationValueView.setText(new StringBuilder().append(text).toString());
	}

	private void setStartTimeText(int hour, int minute) {
		// Pads single digits by hand, e.g. hour 9 and minute 5 show as "09:05".
		startTimeValueView
				.setText(new StringBuilder().append(hour < 10 ? "0" + hour
						: hour).append(":")
						.append(minute < 10 ? "0" + minute : minute)
						.toString());
	}

	private void setEndTimeText(int hour, int minute) {
		endTimeValueView.setText(new StringBuilder().append(hour < 10 ? "0"
				+ hour : hour).append(":").append(minute < 10 ? "0" + minute :
				 minute)
				.toString());
	}

	@Override
	public void onClick(View v) {
		// Read on every click, so pairing changes made elsewhere are picked up without reloading
		// the screen.
		boolean isPaired = PreferenceHelper.getBoolean(MainApplication
				.getInstance().userId, "BLE_BRACELET_BINDED", false);
		switch (v.getId()) {
		case R.id.back:
			// Exits at once when nothing differs from the stored state; otherwise it asks first,
			// and every branch uses request code 12 so onActivityResult handles the answer.
			if (isRemindSynced()) {
				finishWithAnimation();
				break;
			}

			if (isPaired) {
				startActivityForResult(new Intent(activity,
						BraceletRemindExitDialogActivity.class), 12);
			} else {
				// Without a bound BLE bracelet, a connected wired bracelet gets the sync dialog in
				// exit mode (type 0), carrying the current remind with the switch state copied in.
				if (syncMediator.isConnected()) {
					Intent intent = new Intent(activity,
							BraceletSyncDialogActivity.class);
					intent.setFlags(18);
					intent.putExtra("type", 0);
					remind.setBraceletRemindOn(remindEnabled);
					intent.putExtra("braceletRemind", remind);
					startActivityForResult(intent, 12);
				} else {
					startActivityForResult(new Intent(activity,
							BraceletRemindExitDialogActivity.class), 12);
				}
			}

			break;
		case R.id.pick_duration:
			// Opening one picker panel always closes the other two, so at most one is visible;
			// clicking the open panel's row closes it.
			startTimeLayout.setVisibility(View.GONE);
			endTimeLayout.setVisibility(View.GONE);

			if (durationLayout.getVisibility() == View.VISIBLE) {
				durationLayout.setVisibility(View.GONE);
			} else {
				durationLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.pick_starttime:
			durationLayout.setVisibility(View.GONE);
			endTimeLayout.setVisibility(View.GONE);

			if (startTimeLayout.getVisibility() == View.VISIBLE) {
				startTimeLayout.setVisibility(View.GONE);
			} else {
				startTimeLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.pick_endtime:
			durationLayout.setVisibility(View.GONE);
			startTimeLayout.setVisibility(View.GONE);

			if (endTimeLayout.getVisibility() == View.VISIBLE) {
				endTimeLayout.setVisibility(View.GONE);
			} else {
				endTimeLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.sync:
			syncRemind();
			break;
		default:
			break;
		}
	}

	/**
	 * Feedback for the Bluetooth sync started in syncRemind; only success, battery charge, failure
	 * and connect show a toast, and the other events are ignored.
	 */
	private BraceletSyncMediator.SyncCallback mCallBack = new BraceletSyncMediator.SyncCallback() {

		@Override
		public void onSuccess() {
			Toast.makeText(activity, "同步成功", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onGetCharge(int charge) {
			Toast.makeText(activity, "正在同步 当前电量 " + charge + "%",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFail() {
			Toast.makeText(activity, "同步失败", Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onConnect() {
			Toast.makeText(activity,  "连接成功", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onConnectLost() {
		}

		@Override
		public void onHandleMessage() {
		}

		@Override
		public void onUserChanged() {
		}
	};

	private void syncRemind() {

		boolean isPaired = PreferenceHelper.getBoolean(MainApplication
				.getInstance().userId, "BLE_BRACELET_BINDED", false);

		if (isPaired) {

			Toast.makeText(activity,"正在搜索蓝牙设备...", Toast.LENGTH_SHORT).show();

			final int mUserID = MainApplication.getInstance().userId;
			// Delete then insert replaces any stored remind for this user, so getRemind later
			// returns exactly what was sent; the switch state is saved beside it before the sync
			// starts.
			BraceletRemindDao.getInstance().deleteRemind(mUserID);
			BraceletRemindDao.getInstance().insertRemind(remind, mUserID);
			PreferenceHelper.saveBoolean(
					"braceletRemindStatus", Boolean.valueOf(remindEnabled));
			bleSyncMediator.startSync(mCallBack, this);
		} else {
			// Wired path: the sync dialog (type 1, request 13) receives the remind; its result is
			// not acted on.
			if (syncMediator.isConnected()) {
				Intent intent = new Intent(activity,
						BraceletSyncDialogActivity.class);
				intent.setFlags(18);
				intent.putExtra("type", 1);
				remind.setBraceletRemindOn(remindEnabled);
				intent.putExtra("braceletRemind", remind);
				startActivityForResult(intent, 13);
			} else {
				ToastHelper.showLongToast(
						R.string.sync_plug_in_bracelet_please, activity);
			}
		}
	}

	private boolean isRemindSynced() {

		boolean isSynced = true;
		// The stored value read here is not used; the result is computed afresh and written back
		// below.
		PreferenceHelper.getBoolean("isBraceletRemindSynced", true);
		boolean remindStatus = PreferenceHelper.getBoolean(
				"braceletRemindStatus", false);

		// If both the switch and the stored status are off, the remind counts as synced whatever
		// the times are. If only one is on, it is unsynced. If both are on, the stored remind must
		// match duration, start and end exactly; e.g. a changed duration of 180 against a stored
		// 120 gives false.
		if (remindEnabled || remindStatus) {
			if (remindEnabled == true && remindStatus == true) {
				final int mUserID = MainApplication.getInstance().userId;
				BraceletRemind currentRemind = BraceletRemindDao.getInstance()
						.getRemind(mUserID);

				if (currentRemind != null
						&& currentRemind.getDuration() == remind.getDuration()
						&& currentRemind.getStartTime() == remind.getStartTime()
						&& currentRemind.getEndTime() == remind.getEndTime()) {
					isSynced = true;
				} else {
					isSynced = false;
				}
			}else{
				isSynced = false;
			}
		}
		// The outcome is saved to preferences on every call, so each back press refreshes the
		// stored flag.
		PreferenceHelper.saveBoolean(
				"isBraceletRemindSynced", Boolean.valueOf(isSynced));
		return isSynced;
	}

	/**
	 * Keeps the hour and minute wheels of one time picker consistent and writes the combined time
	 * into remind; wheelType 2 targets the start time, 3 the end time.
	 */
	private class WheelLinkListener implements OnWheelChangedListener {

		private int wheelType;

		private WheelView hourWheel, minuteWheel;

		WheelLinkListener(int wheelType, WheelView hourWheel,
				WheelView minuteWheel) {
			this.wheelType = wheelType;
			this.hourWheel = hourWheel;
			this.minuteWheel = minuteWheel;
		}

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {

			// Only the cyclic minute wheel can report a 59-to-0 or 0-to-59 step, since the hour
			// wheel stops at 23. A forward wrap carries one hour, capped at 23 for the types used
			// here, and a backward wrap takes one, floored at 0.
			if (newValue == 0 && oldValue == 59) {
				hourWheel.setCurrentItem(Math.min(hourWheel.getCurrentItem()
						+ 1, wheelType == 1 ? 1 : 23));
			} else if (newValue == 59 && oldValue == 0) {
				hourWheel.setCurrentItem(Math.max(hourWheel.getCurrentItem()
						- 1, 0));
			}

			// Reads both wheels after any carry, so the stored time reflects the adjusted hour.
			int hour = hourWheel.getCurrentItem();
			int minute = minuteWheel.getCurrentItem();

			switch (wheelType) {
			case 2:
				remind.setStartTime(TimeUtil.getSeconds30FromHourAndMinute(hour, minute));
				setStartTimeText(hour, minute);
				break;
			case 3:
				remind.setEndTime(TimeUtil.getSeconds30FromHourAndMinute(hour,minute));
				setEndTimeText(hour, minute);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 12:

			switch (resultCode) {
			// From the exit confirmation, results 23 and 24 leave the screen and 25 (its left
			// button) runs a sync instead.
			case 23:
			case 24:
				finishWithAnimation();
				break;
			case 25:
				syncRemind();
				break;
			default:
				break;
			}
			break;
		case 13:
			switch (resultCode) {
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Routes the hardware back key through the same unsynced-changes check as the
			// on-screen back button.
			backButton.performClick();
			return true;
		default:
			break;
		}
		// Other keys reach the default handling; the back key is consumed above.
		return super.onKeyDown(keyCode, event);
	}

	private void finishWithAnimation() {
		this.finish();
		// No enter animation for the screen underneath; this screen slides out downward.
		overridePendingTransition(0,
				R.anim.activity_slide_out_down);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		remindEnabled = isChecked;
	}
}
