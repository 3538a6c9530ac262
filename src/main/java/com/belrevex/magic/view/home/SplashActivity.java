package com.belrevex.magic.view.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.mediator.DeviceSettingMediator;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.mediator.VersionMediator;
import com.belrevex.magic.util.Version;
import com.belrevex.magic.view.guide.FirstGuideActivity;
import com.belrevex.magic.view.guide.UpdateGuideActivity;
import com.belrevex.magic.view.personalTraining.PTPlanDetailActivity;
import com.belrevex.magic.view.register.RegisterAvatarActivity;
import com.belrevex.magic.view.register.WebviewActivity;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;
import com.belrevex.magic.view.welcome.WelcomeActivityNew;

/** 启动页：等待Assets数据加载完成后，按用户状态跳转 */
public class SplashActivity extends BaseActivity {

	public static final String ACTION_FROM_NOTIFICATION = "com.belrevex.magic.action.FROM_NOTIFICATION";
	private static final String KEY_GUIDE_VERSION = "guideVersionCode";
	private static final int POLL_INTERVAL = 100;
	private static final int MAX_WAIT = 5000;

	private final Handler handler = new Handler();
	private int waited;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		checkInBackground();
		handler.postDelayed(waitForData, POLL_INTERVAL);
	}

	/** 后台检查新版本，并取手环白名单 */
	private void checkInBackground() {
		final VersionMediator versionMediator = (VersionMediator) singletonLocator.getService("versionMediator");
		final DeviceSettingMediator settingMediator = (DeviceSettingMediator) singletonLocator.getService("settingMediator");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					versionMediator.checkNewVersion(SplashActivity.this);
					settingMediator.checkConfirmedDevice();
				} catch (Exception e) {
					Logger.error("SplashActivity", e.toString());
				}
			}
		}).start();
	}

	private final Runnable waitForData = new Runnable() {
		@Override
		public void run() {
			waited += POLL_INTERVAL;
			if (MainApplication.dataLoaded || waited >= MAX_WAIT) {
				route();
			} else {
				handler.postDelayed(this, POLL_INTERVAL);
			}
		}
	};

	private void route() {
		Bundle extras = getIntent().getExtras();
		int from = extras == null ? 0 : extras.getInt("from");
		String action = getIntent().getAction();
		if (from == 3) {
			Intent intent = new Intent(this, WebviewActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
			finish();
			return;
		}
		UserMediator userMediator = (UserMediator) singletonLocator.getService("userMediator");
		boolean loggedIn = userMediator.loadSavedUser();
		boolean fromNotification = ACTION_FROM_NOTIFICATION.equals(action);
		if (from != 5 && !fromNotification) {
			int saved = PreferenceHelper.getInt(KEY_GUIDE_VERSION, 0);
			int current = Version.getVerCode(this);
			if (saved != current) {
				PreferenceHelper.saveInt(KEY_GUIDE_VERSION, current);
				startActivity(new Intent(this, saved == 0 && !loggedIn ? FirstGuideActivity.class : UpdateGuideActivity.class));
				finish();
				return;
			}
		}
		PersonalTrainingMediator scheduleMediator = (PersonalTrainingMediator) singletonLocator.getService("scheduleMediator");
		Intent intent;
		if (!loggedIn) {
			intent = new Intent(this, WelcomeActivityNew.class);
		} else if (userMediator.isNicknameEmpty()) {
			intent = new Intent(this, RegisterAvatarActivity.class);
		} else if (userMediator.isProfileIncomplete()) {
			intent = new Intent(this, SettingsUserInfoActivity.class);
			intent.setFlags(5);
		} else if (fromNotification && scheduleMediator.loadScheduleIfAbsent()) {
			PTPlanDetailActivity.notificationHandled = false;
			intent = new Intent(this, PTPlanDetailActivity.class);
			intent.setAction(ACTION_FROM_NOTIFICATION);
		} else {
			intent = new Intent(this, HomepageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(waitForData);
		super.onDestroy();
	}
}
