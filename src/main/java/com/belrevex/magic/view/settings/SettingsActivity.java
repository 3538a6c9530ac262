package com.belrevex.magic.view.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.BraceletSyncMediator;
import com.belrevex.magic.mediator.BraceletSyncMediator2;
import com.belrevex.magic.mediator.DeviceSettingMediator;
import com.belrevex.magic.mediator.SportDataSync;
import com.belrevex.magic.mediator.VersionMediator;
import com.belrevex.magic.view.guide.BraceletChooseActivity;
import com.belrevex.magic.view.shop.ShopOrderListActivity;
import com.belrevex.magic.view.sync.BraceletSyncDialogActivity;
import com.belrevex.magic.view.sync.SensitivityNotSyncedDialogActivity;

/**
 * 设置页面：绑定新手环、手环灵敏度、自动睡眠模式、手机计步开关、关于、检查更新、我的订单。<br>
 * 由左侧菜单的设置一项打开；灵敏度未同步就离开时先确认。
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private static final int REQUEST_CODE_EXIT = 20;
	private static final int RESULT_CODE_EXIT = 21;

	private DeviceSettingMediator settingMediator;
	private VersionMediator versionMediator;
	private SportDataSync cloudSyncMediator;
	private BraceletSyncMediator2 braceletSyncMediator;
	private BraceletSyncMediator bleBraceletSyncMediator;

	private int userId;

	private RadioGroup sensitivityGroup;
	private CheckBox autoModeCheck;
	private CheckBox appStepCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		settingMediator = (DeviceSettingMediator) singletonLocator.getService("settingMediator");
		versionMediator = (VersionMediator) singletonLocator.getService("versionMediator");
		cloudSyncMediator = (SportDataSync) singletonLocator.getService("cloudSyncMediator");
		braceletSyncMediator = (BraceletSyncMediator2) singletonLocator
				.getService("braceletSyncMediator");
		bleBraceletSyncMediator = (BraceletSyncMediator) singletonLocator
				.getService("bleBraceletSyncMediator");
		userId = MainApplication.getInstance().userId;

		initViews();
		showBindTipOnce();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerHeadsetPlugReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unRegisterHeadsetPlugReceiver();
	}

	private void initViews() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.settings_bind).setOnClickListener(this);
		findViewById(R.id.settings_sensitivity_sync).setOnClickListener(this);
		findViewById(R.id.settings_auto_mode_tip).setOnClickListener(this);
		findViewById(R.id.settings_about).setOnClickListener(this);
		findViewById(R.id.settings_update).setOnClickListener(this);
		findViewById(R.id.settings_orders).setOnClickListener(this);

		sensitivityGroup = (RadioGroup) findViewById(R.id.settings_sensitivity);
		sensitivityGroup.check(getSavedSensitivity() == 2 ? R.id.settings_sensitivity_2
				: R.id.settings_sensitivity_1);

		// 先设好初值再挂监听，免得初始化时就上传
		autoModeCheck = (CheckBox) findViewById(R.id.settings_auto_mode);
		autoModeCheck.setChecked(PreferenceHelper.getBoolean("autoModeStatus", true));
		autoModeCheck.setOnCheckedChangeListener(this);
		appStepCheck = (CheckBox) findViewById(R.id.settings_app_step);
		appStepCheck.setChecked(PreferenceHelper.getBoolean("appStepStatus", true));
		appStepCheck.setOnCheckedChangeListener(this);
	}

	/**
	 * 首页的绑定提示把用户带到这里时，提示一次“绑定新手环”
	 */
	private void showBindTipOnce() {
		if (PreferenceHelper.getBoolean(userId, "setting_need_show_tips", false)) {
			PreferenceHelper.saveBoolean(userId, "setting_need_show_tips", false);
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.common_tip);
			builder.setMessage(R.string.settings_bind_tip);
			builder.setPositiveButton(R.string.common_got_it, null);
			builder.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			performBack();
			break;
		case R.id.settings_bind:
			startActivity(new Intent(this, BraceletChooseActivity.class));
			break;
		case R.id.settings_sensitivity_sync:
			syncSensitivity();
			break;
		case R.id.settings_auto_mode_tip:
			startActivity(new Intent(this, SwitchModeTipDialogActivity.class));
			break;
		case R.id.settings_about:
			startActivity(new Intent(this, SettingsAboutActivity.class));
			break;
		case R.id.settings_update:
			checkNewVersion();
			break;
		case R.id.settings_orders:
			startActivity(new Intent(this, ShopOrderListActivity.class));
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.settings_auto_mode:
			if (isChecked) {
				settingMediator.enableAutoMode();
			} else {
				settingMediator.disableAutoMode();
			}
			break;
		case R.id.settings_app_step:
			PreferenceHelper.saveBoolean("appStepStatus", isChecked);
			break;
		}
		uploadSettingsInfo();
	}

	/** 本地灵敏度从 1 开始 */
	private int getSavedSensitivity() {
		return PreferenceHelper.getInt("braceletSensitivity", 1);
	}

	private int getSelectedSensitivity() {
		return sensitivityGroup.getCheckedRadioButtonId() == R.id.settings_sensitivity_2 ? 2 : 1;
	}

	/**
	 * 蓝牙手环直接同步；音频手环插着时交给同步对话框 (flag 20)，否则提示插入手环
	 */
	private void syncSensitivity() {
		final int sensitivity = getSelectedSensitivity();
		boolean isBraceletBinded = PreferenceHelper.getBoolean(userId, "BLE_BRACELET_BINDED", false);
		if (isBraceletBinded) {
			bleBraceletSyncMediator.startSync(new BraceletSyncMediator.SyncCallback() {
				@Override
				public void onSuccess() {
					PreferenceHelper.saveInt("braceletSensitivity", sensitivity);
					PreferenceHelper.saveBoolean("isSensitivitySynced", true);
					uploadSettingsInfo();
					ToastHelper.showToast(R.string.sync_success, SettingsActivity.this);
				}

				@Override
				public void onFail() {
					ToastHelper.showToast(R.string.sync_fail, SettingsActivity.this);
				}

				@Override
				public void onGetCharge(int charge) {
				}

				@Override
				public void onUserChanged() {
				}

				@Override
				public void onConnectLost() {
				}

				@Override
				public void onConnect() {
				}

				@Override
				public void onHandleMessage() {
				}
			}, this);
		} else if (braceletSyncMediator.isConnected()) {
			Intent intent = new Intent(this, BraceletSyncDialogActivity.class);
			intent.setFlags(20);
			intent.putExtra("type", 1);
			intent.putExtra("sensitivity", sensitivity);
			startActivity(intent);
		} else {
			ToastHelper.showLongToast(R.string.sync_plug_in_bracelet_please, this);
		}
	}

	/**
	 * 检查新版本：有则打开下载对话框，否则提示已是最新
	 */
	private void checkNewVersion() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				ProgressHelper.show(getString(R.string.common_please_wait), SettingsActivity.this);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return versionMediator.checkNewVersion(SettingsActivity.this);
				} catch (MCException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Boolean hasNewVersion) {
				ProgressHelper.dismiss();
				if (hasNewVersion == null) {
					ToastHelper.showToast(R.string.settings_check_update_fail, SettingsActivity.this);
				} else if (hasNewVersion) {
					Intent intent = new Intent(SettingsActivity.this,
							DownloadMessageDialogActivity.class);
					intent.putExtra("appVersion", versionMediator.getAppVersion());
					startActivity(intent);
				} else {
					ToastHelper.showToast(R.string.settings_latest_version, SettingsActivity.this);
				}
			}
		}.execute();
	}

	/**
	 * 设置改动后上传，结果不提示
	 */
	private void uploadSettingsInfo() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return cloudSyncMediator.uploadSettings();
			}
		}.execute();
	}

	/**
	 * 选中的灵敏度还没同步到手环时，先确认再离开
	 */
	private void performBack() {
		if (getSelectedSensitivity() != getSavedSensitivity()) {
			startActivityForResult(new Intent(this, SensitivityNotSyncedDialogActivity.class),
					REQUEST_CODE_EXIT);
		} else {
			slideOutDown();
		}
	}

	private void slideOutDown() {
		finish();
		overridePendingTransition(0, R.anim.activity_slide_out_down);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_EXIT && resultCode == RESULT_CODE_EXIT) {
			slideOutDown();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			performBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
