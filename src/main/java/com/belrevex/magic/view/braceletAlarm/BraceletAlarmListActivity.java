/*
 * Shows the signed-in user's bracelet alarms and keeps edits in memory until they are synced. The
 * list is loaded once from BraceletAlarmDao, and that same list object is shared by the activity
 * and AlarmAdapter, so toggles made in a row change the activity's data directly. Adding and
 * editing go through BraceletAlarmEditActivity, and the results come back to onActivityResult,
 * which changes the list and rebuilds the adapter. Deleting is done with a long press. Leaving
 * compares the list with the stored copy and, if they differ, opens a dialog. A sync result from
 * that dialog runs syncAlarms, which either writes the database and starts the mediator or opens
 * the sync dialog.
 */
package com.belrevex.magic.view.braceletAlarm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrevex.lepao.community.SportDevice;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.dao.BraceletAlarmDao;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.BraceletSyncMediator;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.sync.BraceletSyncDialogActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置闹钟列表
 *
 */
public class BraceletAlarmListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {


	/** 共用声明 */
	private Activity activity = this;

	/** 组件声明 */
	private ImageButton backButton;
	private ImageButton addAlarmButton;
	private Button syncButton;
	private ListView alarmListView;

	/** 其他视图声明 */
	private ImageView braceletImage;
	/**
	 * Made visible only by updateEmptyState, when the list holds no alarms.
	 */
	private RelativeLayout noAlarmContainer;

	/** 列表数据 */
	private ArrayList<BraceletAlarm> alarms;
	private AlarmAdapter adapter;
	/**
	 * Row index recorded by onItemClick just before the editor opens. Results 21 and 22 use it, so
	 * it must still point at the same alarm when the editor returns.
	 */
	private int selectedPosition;

	/** 同步数据 */
	private BraceletSyncMediator syncMediator;
    /**
     * Only isConnected is used here. It decides whether to open the sync dialog or show a plain
     * toast or exit dialog.
     */
    private SportDevice protocol;



    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bracelet_alarm_list_v2);

        // Both services are looked up by name, and the casts throw if the registered object has
        // another type.
        protocol = (SportDevice) singletonLocator.getService("protocol");

        syncMediator = (BraceletSyncMediator) singletonLocator.getService("bleBraceletSyncMediator");

		// Must run before setupViews, because the adapter is built over the alarms list.
		loadAlarms();

		findViews();

		setupViews();

	}

	private void loadAlarms() {
		// Alarms are stored per user. The cast assumes the DAO returns an ArrayList, which
		// Intent.putExtra later needs as a Serializable.
		int userId = MainApplication.getInstance().userId;
		alarms = (ArrayList<BraceletAlarm>) BraceletAlarmDao.getInstance().getAlarms(userId);
	}

	private void findViews() {
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.alarm_title);

		syncButton = (Button) findViewById(R.id.sync);
		syncButton.setOnClickListener(this);
	}

	private void setupViews() {
		braceletImage = (ImageView) findViewById(R.id.img_bracelet);

		noAlarmContainer = (RelativeLayout) findViewById(R.id.no_alarm_container);

		addAlarmButton = (ImageButton) findViewById(R.id.add_alarm);
		addAlarmButton.setOnClickListener(this);

		alarmListView = (ListView) findViewById(R.id.alarm_list);
		adapter = new AlarmAdapter(BraceletAlarmListActivity.this, alarms);
		alarmListView.setAdapter(adapter);
		alarmListView.setOnItemClickListener(this);
		alarmListView.setOnItemLongClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clicks on the list are turned off while paused and turned back on in onResume.
		alarmListView.setClickable(false);

		unRegisterHeadsetPlugReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		alarmListView.setClickable(true);

		// Placed here so the add button and the empty placeholder match the list each time the
		// screen returns.
		updateEmptyState();

		((AnimationDrawable)braceletImage.getBackground()).start();

		registerHeadsetPlugReceiver();
	}

	/**
	 * The limit is six alarms, the same limit onClick checks. At six the add button is hidden.
	 * Otherwise it is shown, and the placeholder appears only for an empty list.
	 */
	private void updateEmptyState() {
		if (alarms.size() == 6) {
			addAlarmButton.setVisibility(View.INVISIBLE);
			noAlarmContainer.setVisibility(View.INVISIBLE);
		} else {
			if (alarms.size() == 0) {
				noAlarmContainer.setVisibility(View.VISIBLE);
			} else {
				noAlarmContainer.setVisibility(View.INVISIBLE);
			}
			addAlarmButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is sent through the back button's click handler so the unsynced-changes
		// check still runs. Returning true consumes the key.
		boolean result = true;
		switch (keyCode) {
			// 返回键
			case KeyEvent.KEYCODE_BACK:
				backButton.performClick();
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}


	/**
	 * Bits 0 to 6 stand for Sunday to Saturday, as the switch below maps them. Bit 0x80 marks a
	 * one-off alarm, which is described as today, tomorrow or expired instead of by weekdays.
	 */
	private String describeCycle(int dayBitsFixed) {
		// 如果设置了 0x80 标识位
		if ((dayBitsFixed & 0x80) == 0x80) {
			int currentDay = TimeUtil.getCurrentDayOfWeek();
			// The tomorrow test wraps from the day with the highest index back to bit 0.
			if (((1 << currentDay) & dayBitsFixed) > 0) {
				// 如果今天是设置的日期之一则返回“今天”
				return getString(R.string.alarm_today);
			} else if (((1 << ((currentDay + 1) % 7)) & dayBitsFixed) > 0) {
				// 如果明天是设置的日期之一则返回“明天”
				return getString(R.string.alarm_tomorrow);
			} else {
				// 否则就是无效闹钟
				return getString(R.string.alarm_deprecated);
			}
		} else if ((dayBitsFixed & 0x7f) == 0x7f) {
			// 0x7f means all seven day bits are set, so this case is tested before the workday and
			// weekend patterns.
			return getString(R.string.alarm_everyday);
		} else if (((dayBitsFixed & 0x3e) == 0x3e) && ((dayBitsFixed | 0x3e) == 0x3e)) {
			// Reached only when the value is exactly 0x3e, Monday to Friday. The OR test rejects
			// any extra day bit, so 0x3f falls through to the list below.
			return getString(R.string.alarm_workday);
		} else if (((dayBitsFixed & 0x41) == 0x41) && ((dayBitsFixed | 0x41) == 0x41)) {
			// Exactly 0x41, which is bits 0 and 6, Sunday and Saturday.
			return getString(R.string.alarm_weekend);
		} else {
			// Day names are appended from Sunday to Saturday with no separator added. A value of 0
			// gives an empty string.
			StringBuilder cycleBuilder = new StringBuilder();
			for (int i = 0; i < 7; i++) {
				if (((1 << i) & dayBitsFixed) > 0) {
					switch (i) {
						case 0:
							cycleBuilder.append(getString(R.string.alarm_sunday));
							break;
						case 1:
							cycleBuilder.append(getString(R.string.alarm_monday));
							break;
						case 2:
							cycleBuilder.append(getString(R.string.alarm_tuesday));
							break;
						case 3:
							cycleBuilder.append(getString(R.string.alarm_wednesday));
							break;
						case 4:
							cycleBuilder.append(getString(R.string.alarm_thursday));
							break;
						case 5:
							cycleBuilder.append(getString(R.string.alarm_friday));
							break;
						case 6:
							cycleBuilder.append(getString(R.string.alarm_saturday));
							break;
						default:
							break;
					}
				}
			}
			return cycleBuilder.toString().trim();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 10 means a new alarm, 11 means editing, 12 is the exit dialog and 13 is the sync
		// dialog. Any other result code leaves the list unchanged.
		switch (requestCode) {
			// 新建闹钟
			case 10:
				switch (resultCode) {
					case 20:
						// Each branch that changes the list assumes data is not null. It then
						// rebuilds the adapter over the same list so the rows are drawn again.
						BraceletAlarm alarm = (BraceletAlarm) data.getSerializableExtra("braceletAlarm");
						if (alarms == null) {
							alarms = new ArrayList<BraceletAlarm>();
						}
						alarms.add(alarm);

						updateEmptyState();
						adapter = new AlarmAdapter(BraceletAlarmListActivity.this, alarms);
						alarmListView.setAdapter(adapter);
						break;

				}
				break;
			// 编辑闹钟
			case 11:
				switch (resultCode) {
					// 保存修改
					case 21:
						BraceletAlarm alarm = (BraceletAlarm) data.getSerializableExtra("braceletAlarm");

						// Replaces the alarm at the row that was tapped. The edited alarm arrives
						// as a serialized copy, not the original object.
						alarms.set(selectedPosition, alarm);

						updateEmptyState();
						adapter = new AlarmAdapter(BraceletAlarmListActivity.this, alarms);
						alarmListView.setAdapter(adapter);

						break;
					// 删除闹钟
					case 22:
						// Deletion only affects the in-memory list. The database is unchanged
						// until syncAlarms runs.
						alarms.remove(selectedPosition);

						updateEmptyState();
						adapter = new AlarmAdapter(BraceletAlarmListActivity.this, alarms);
						alarmListView.setAdapter(adapter);

						break;
				}
				break;
			case 12:
				switch (resultCode) {
					case 23:
						exitActivity();
						break;
					case 24:
						exitActivity();
						break;
					case 25:
						// Result 25 from the exit dialog starts a sync. Results 23 and 24 both
						// just close the screen.
						syncAlarms();
						break;
				}
				break;
			case 13:
				switch (resultCode) {
					default:
						break;
				}
				break;
		}

	}

	/**
	 * Compares the stored alarms with the in-memory list index by index, using alert time, cycle
	 * and status. Lists of different lengths count as unsynced. The final result overwrites the
	 * preference written just before the comparison.
	 */
	private boolean isAlarmsSynced() {
		boolean isAlarmsSynced = false;
		int userId = MainApplication.getInstance().userId;
		List<BraceletAlarm> dbAlarms = BraceletAlarmDao.getInstance().getAlarms(userId);
		PreferenceHelper.saveBoolean("isBraceletAlarmSynced", true);
		if(dbAlarms.size() == alarms.size()){
			boolean isSame = true;
			for(int i=0; i<dbAlarms.size(); i++) {
				BraceletAlarm localAlarm = dbAlarms.get(i);
				BraceletAlarm dbAlarm = alarms.get(i);
				// getView can switch an expired one-off alarm's status to 0 when it draws the row,
				// and that alone can make this check fail.
				if(localAlarm.getAlertTime() != dbAlarm.getAlertTime() || localAlarm.getCycle() != dbAlarm.getCycle() || localAlarm.getStatus() != dbAlarm.getStatus()) {
					isSame = false;
					break;
				}
			}

			isAlarmsSynced =  isSame;
		}
		PreferenceHelper.saveBoolean("isBraceletAlarmSynced", Boolean.valueOf(isAlarmsSynced));
		return isAlarmsSynced;
	}

	private void exitActivity() {
		finish();
		overridePendingTransition(0, R.anim.activity_slide_out_down);
	}

	@Override
	public void onClick(View v) {
		// The bound flag is read per user and defaults to false.
		boolean isBraceletBinded = PreferenceHelper.getBoolean(MainApplication.getInstance().userId, "BLE_BRACELET_BINDED", false);
		Intent intent;
		switch (v.getId()) {
			case R.id.back:
				// Nothing has changed, so the screen closes at once.
				if (isAlarmsSynced()) {
					exitActivity();
				} else {
					if (isBraceletBinded) {
						startActivityForResult(new Intent(activity, BraceletAlarmExitDialogActivity.class), 12);
					} else {
                        // When not bound but connected, the sync dialog opens with type 0 and
                        // request 12, so its result is handled as an exit choice.
                        if(protocol.isConnected()) {
                            intent = new Intent(activity, BraceletSyncDialogActivity.class);
                            intent.setFlags(17);
                            intent.putExtra("type", 0);
                            intent.putExtra("braceletAlarms", alarms);
                            startActivityForResult(intent, 12);
                        } else {
                            startActivityForResult(new Intent(activity, BraceletAlarmExitDialogActivity.class), 12);
                        }
					}
				}
				break;
			case R.id.add_alarm:
				// Guards the six-alarm limit in case the click arrives before updateEmptyState
				// hides the button.
				if (alarms.size() < 6) {
					intent = new Intent(activity, BraceletAlarmEditActivity.class);
					intent.setFlags(10);
					startActivityForResult(intent, 10);
				}
				break;
			case R.id.sync:
				syncAlarms();
				break;
		}

	}

	private void syncAlarms() {
		// The bound and unbound paths differ: bound goes through the mediator, and unbound goes
		// through the sync dialog or a toast.
		boolean isBraceletBinded = PreferenceHelper.getBoolean(MainApplication.getInstance().userId, "BLE_BRACELET_BINDED", false);
		Intent intent;
		if (isBraceletBinded) {
			Toast.makeText(activity, "正在搜索蓝牙设备...", Toast.LENGTH_SHORT).show();

			// The stored alarms are replaced by deleting and then inserting the in-memory list.
			// After that, isAlarmsSynced finds the two equal even if the bracelet sync later
			// fails.
			BraceletAlarmDao.getInstance().deleteAlarms(MainApplication.getInstance().userId);

			BraceletAlarmDao.getInstance().insertAlarms(alarms, MainApplication.getInstance().userId);

			// The callbacks only show toasts. onHandleMessage, onUserChanged and onConnectLost do
			// nothing here.
			syncMediator.startSync(new BraceletSyncMediator.SyncCallback() {
				@Override
				public void onSuccess() {
					Toast.makeText(activity, "同步成功", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFail() {
					Toast.makeText(activity, "同步失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onHandleMessage() {

				}

				@Override
				public void onGetCharge(int i) {
					Toast.makeText(activity, "正在同步 当前电量 "+i+"%", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onUserChanged() {

				}

				@Override
				public void onConnect() {
					Toast.makeText(activity, "连接成功", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onConnectLost() {

				}

			}, this);

		} else {
            // Type 1 with request 13 is used here. Any result of request 13 is ignored.
            if(protocol.isConnected()) {
                intent = new Intent(activity, BraceletSyncDialogActivity.class);
                intent.setFlags(17);
                intent.putExtra("type", 1);
                intent.putExtra("braceletAlarms", alarms);
                startActivityForResult(intent, 13);
            } else {
                ToastHelper.showLongToast(R.string.sync_plug_in_bracelet_please, activity);
            }
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Must be stored before the editor starts, because onActivityResult reads it for results
		// 21 and 22.
		selectedPosition = position;

		BraceletAlarm alarm = alarms.get(position);

		Intent intent = new Intent(activity, BraceletAlarmEditActivity.class);
		intent.setFlags(11);
		intent.putExtra("braceletAlarm", alarm);
		startActivityForResult(intent, 11);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Deleting asks for confirmation first. The removal changes only the in-memory list, like
		// an edit-screen delete.
		Logger.info("BraceletAlarmListActivity", "onItemLongClick");

		CustomDialog.Builder builder = new CustomDialog.Builder(activity);

		builder.setTitle(R.string.common_warm_tip);

		builder.setMessage(R.string.alarm_confirm_to_delete);

		builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				alarms.remove(position);
				adapter = new AlarmAdapter(BraceletAlarmListActivity.this, alarms);
				alarmListView.setAdapter(adapter);
				// Called after the new adapter is set so the add button reappears once the count
				// drops below six.
				updateEmptyState();
			}
		});

		builder.setNegativeButton(R.string.common_cancel, null);

		builder.show();

		// Returning true consumes the long press, so the same touch does not also open the editor
		// through onItemClick.
		return true;
	}

	/**
	 * Holds a reference to the activity's list, not a copy, so changes to an alarm's status or
	 * cycle made in a row appear in the isAlarmsSynced comparison.
	 */
	private class AlarmAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater = null;
		private List<BraceletAlarm> alarms;

		public AlarmAdapter(Context context, List<BraceletAlarm> alarms) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.alarms = alarms;
		}

		@Override
		public int getCount() {
			return alarms.size();
		}

		@Override
		public Object getItem(int position) {
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final BraceletAlarm alarm = alarms.get(position);
			final int alertTime = alarm.getAlertTime();
			int cycle = alarm.getCycle();
			Logger.info("BraceletAlarmListActivity", "cycleData = "+cycle);
			final int cycleData = cycle;
			boolean isAlarmOn = false;
			// Only status 1 counts as on. Any other value shows the toggle as off.
			if (alarm.getStatus() == 1) {
				isAlarmOn = true;
			}

			// A one-off alarm with neither today's nor tomorrow's bit set is switched off in the
			// model while its row is drawn.
			if (((cycle & 0x80) == 0x80)) {
				if (((1 << TimeUtil.getCurrentDayOfWeek()) & cycle) == 0 && ((1 << ((TimeUtil.getCurrentDayOfWeek() + 1) % 7)) & cycle) == 0) {
					// 如果是无效闹钟，则使其关闭
					alarm.setStatus(0);
					isAlarmOn = false;
				}
			}

			// Each call inflates a new row and ignores convertView, so every row gets its own
			// toggle listener tied to its alarm.
			View view = this.inflater.inflate(R.layout.bracelet_alarm_list_item_v2, null);

			TextView alarmTimeTextView = (TextView) view.findViewById(R.id.alarm_time);
			// The stored time is halved before formatting. For example, 900 is passed on as 450.
			alarmTimeTextView.setText(TimeUtil.formatTimeFromMinuteCount(alertTime / 2));

			TextView alarmCycleTextView = (TextView) view.findViewById(R.id.alarm_cycle);
			alarmCycleTextView.setText(describeCycle(cycle));

			ToggleButton alarmToggleBtn = (ToggleButton) view.findViewById(R.id.alarm_status);
			alarmToggleBtn.setChecked(isAlarmOn);
			alarmToggleBtn.setOnCheckedChangeListener(
					new ToggleButton.OnCheckedChangeListener(){

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
							int status;
							// The status is written only after the cycle check, because that check
							// needs the status from before the toggle.
							if(isChecked) status = 1; else status = 0;
							// Only when a one-off alarm goes from off to on, the seven day bits are
							// rotated left one bit, Saturday wrapping to Sunday, and 0x80 is set
							// again. Example: 0x84 becomes 0x88. The shift uses the cycle captured
							// when the row was built, not the alarm's current cycle.
							if((cycleData & 0x80) == 0x80 && alarm.getStatus() == 0x00 && status == 0x01) {
								int cyc = cycleData & 0x7f;
								cyc = ((cyc << 1) | (cyc >> 6)) & 0x7f;
								cyc = (cyc | 0x80);
								alarm.setCycle(cyc);
							}
							alarm.setStatus(status);
						}

					}
			);


			return view;
		}
	}

}
