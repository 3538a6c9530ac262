/*
 * Runs an automatic test of the device communication settings and shows its progress and result in
 * a dialog-style screen. onCreate builds the views and starts a DetectionThread, which tries each
 * Scheme, saves the best one's settings, uploads one record per scheme and posts messages to the
 * handler. The handler updates the views on the UI thread and sets state, which decides what the
 * single centre button does next: cancel, complete, retry or switch mode. The views must exist
 * before the thread starts, because its messages touch them.
 */
package com.belrevex.magic.view.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.lepao.community.LPException;
import com.belrevex.lepao.community.ProtocolConfig;
import com.belrevex.lepao.community.SportDevice;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.Scheme;
import com.belrevex.magic.model.SchemeTryer;
import com.belrevex.magic.model.User;
import com.belrevex.magic.receiver.HeadsetPlugReceiver1;
import com.belrevex.magic.util.Version;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TestCommunicationModeDialogActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Alias for this, used wherever an Activity context is passed, including from the detection
	 * thread for the app version lookup.
	 */
	private Activity activity = TestCommunicationModeDialogActivity.this;
	private RelativeLayout dialogContainer;
	private TextView titleView;
	private LinearLayout tipContainer;
	private LinearLayout synchronizingContainer;
	private RelativeLayout progressContainer;
	private LinearLayout contentTextContainer;
	private TextView contentTextView;
	private Button centerButton;
	/**
	 * Width of the progress background taken from its layout params in initViews; updateProgress
	 * scales the cover bar against it, so initViews must read it before the first updateProgress
	 * call.
	 */
	private int progressBarWidth;
	private DetectionThread detectionThread;
	/**
	 * Set on the UI thread by cancel and read by the detection thread once per scheme, so
	 * cancelling takes effect only after the current scheme's sends finish.
	 */
	private boolean cancelled;
	/**
	 * Button mode: 0 cancel while running, 1 complete, 2 retry after failure, 3 switch mode when
	 * no scheme worked; only the handler and the retry branch change it.
	 */
	private int state = 0;
	private UserMediator userMediator;
	/**
	 * Raw intent flags; the value 1 makes completion show the reactivate text and return result
	 * code 100.
	 */
	private int launchFlags;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sync_dialog_horizontal);
		userMediator = (UserMediator) singletonLocator.getService("userMediator");
		// to read launch flags
		readLaunchFlags();
		// Views are set up before the thread starts because its first message updates the progress
		// bar right away.
		initViews();
		detectionThread = new DetectionThread(userMediator.getUser());
		detectionThread.start();
	}
	
	private void readLaunchFlags() {
		launchFlags = this.getIntent().getFlags();
	}

	private void initViews() {
		dialogContainer = (RelativeLayout) this.findViewById(R.id.sync_dialog_horizontal_container);
		titleView = (TextView) this.findViewById(R.id.title);
		titleView.setText(R.string.help_debug_btn_check_mode);
		tipContainer = (LinearLayout) this.findViewById(R.id.tip_container);
		tipContainer.setVisibility(View.GONE);
		synchronizingContainer = (LinearLayout) this.findViewById(R.id.synchronizing_container);
		synchronizingContainer.setVisibility(View.VISIBLE);
		progressContainer = (RelativeLayout) this.findViewById(R.id.progress_container);
		progressContainer.setVisibility(View.VISIBLE);
		RelativeLayout batteryContainer = (RelativeLayout) this.findViewById(R.id.battery_container);
		batteryContainer.setVisibility(View.GONE);
		contentTextContainer = (LinearLayout) this.findViewById(R.id.content_text_container);
		contentTextContainer.setVisibility(View.VISIBLE);
		contentTextView = (TextView) this.findViewById(R.id.content_text);
		contentTextView.setGravity(Gravity.CENTER);
		contentTextView.setText(R.string.test_communication_mode_tip);
		TextView progressBg = (TextView) this.findViewById(R.id.progress_bg);
		// Read from the layout params, so this is the width declared in the layout rather than a
		// measured width.
		progressBarWidth = ((RelativeLayout.LayoutParams) progressBg.getLayoutParams()).width;
		updateProgress(0);
		LinearLayout buttonContainer1 = (LinearLayout) this.findViewById(R.id.button_container1);
		buttonContainer1.setVisibility(View.VISIBLE);
		LinearLayout buttonContainer2 = (LinearLayout) this.findViewById(R.id.button_container2);
		buttonContainer2.setVisibility(View.GONE);
		centerButton = (Button) this.findViewById(R.id.center_btn);
		centerButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (state) {
		case 0: // cancel
			cancelled = true;
			// The flag stops the scheme loop at its next check; finish runs at once without
			// waiting for the thread.
			detectionThread.interrupt();
			detectionThread = null;
			finish();
			break;
		case 1: //  complete
			// Result 100 is set only for the launch-flag-1 case; other launches finish with no
			// result set here.
			if (launchFlags == 1) {
				setResult(100);
			}
			finish();
			break;
		case 2: //  retry
			contentTextView.setText(R.string.test_communication_mode_tip);
			centerButton.setText(R.string.common_cancel);
			// A fresh thread is needed because a finished Thread cannot be restarted; its first
			// sendProgress(0) resets the bar, and state 0 makes the button cancel again.
			detectionThread = new DetectionThread(userMediator.getUser());
			detectionThread.start();
			state = 0;
			break;
		case 3: // switch mode
			activity.startActivity(new Intent(activity, SwitchCommunicationModeActivity.class));
			finish();
			break;
		default:
		}
	}
	
	/**
	 * Created on the UI thread, so every message from DetectionThread is handled there: 42 carries
	 * a percentage in arg1, 10 means success, 11 failure with text, 12 no usable scheme.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 42: // progress update
				int percentage = msg.arg1;
				updateProgress(percentage);
				break;
			case 10: // detection complete
				contentTextView.setText(R.string.test_communication_mode_complete);
				if (launchFlags == 1) {
					centerButton.setText(R.string.test_communication_mode_reactivate);
				} else {
					centerButton.setText(R.string.common_complete);
				}
				state = 1;
				break;
			case 11: // detection failed
				{
					// Failure text comes from the "content" bundle entry filled by the thread,
					// either the exception's user message or the fixed fail string.
					String errorMessage = msg.getData().getString("content");
					contentTextView.setText(errorMessage);
					centerButton.setText(R.string.common_retry);
					state = 2;
				}
				break;
			case 12: // recommend to switch mode
				contentTextView.setText(R.string.test_communication_mode_switch_tip);
				centerButton.setText(R.string.common_switch_mode);
				state = 3;
				break;
			default:
			}
		}
	};
	
	class DetectionThread extends Thread {
		User user;
		
		public DetectionThread(User user) {
			this.user = user;
		}

		@Override
		public void run() {
			sendProgress(0);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Formatted once so every uploaded record from this run shares the same createTime.
			String nowString = sdf.format(new Date());
			
			// try every possible scheme
			ProtocolConfig.adaptiveEnabled = false;
			// Adaptive settings are switched off for the trial; each return below and the normal
			// end set adaptiveEnabled back to true.
			ProtocolConfig.adaptiveSelection = false;
			List<Scheme> schemeList = SchemeTryer.generateScheme();
			for (int i = 0; i < schemeList.size(); i++) {
				if (cancelled) {
					ProtocolConfig.adaptiveEnabled = true;
					return;
				}
				Scheme scheme = schemeList.get(i);
				SportDevice device = null;
				try {
					device = scheme.createProtocol();
				} catch (LPException e) {
					e.printStackTrace();
					Message message = handler.obtainMessage(11);
					Bundle data = new Bundle();
					data.putString("content", e.getMessage("ToUser"));
					message.setData(data);
					handler.sendMessage(message);
					ProtocolConfig.adaptiveEnabled = true;
					return;
				}
				// Each scheme gets its own device object, which is sent to totalCount times and
				// then flushed before progress moves on.
				device.setPaused(true);
				for (int j = 0; j < scheme.totalCount; j++) {
					// Checked before every send, so unplugging the device mid-test ends the run
					// with the fail message instead of continuing.
					if (!HeadsetPlugReceiver1.isDeviceOn) {
						Message message = handler.obtainMessage(11);
						Bundle data = new Bundle();
						data.putString("content", MainApplication.getInstance().getString(R.string.test_communication_mode_fail));
						message.setData(data);
						handler.sendMessage(message);
						ProtocolConfig.adaptiveEnabled = true;
						return;
					}
					scheme.send(device);
				}
				device.flush();
				// Integer arithmetic scales scheme count onto 0 to 90: i = 0 gives 90*1/32 = 2, i
				// = 15 gives 45, i = 31 gives 90.
				int progress = 90*(i+1)/32;
				sendProgress(progress);
			}
			ProtocolConfig.adaptiveEnabled = true;
			ProtocolConfig.adaptiveSelection = false;
			sendProgress(95);
			
			// Settings are saved before the uploads, so they are kept even if every upload fails;
			// with no best scheme, whiteLevel is set to -1 further down instead.
			Scheme bestScheme = SchemeTryer.getBestScheme(schemeList);
			if (bestScheme != null) {
				PreferenceHelper.saveInt("local_commType", bestScheme.commType);
				PreferenceHelper.saveInt("local_recordType", bestScheme.recordType);
				PreferenceHelper.saveInt("local_algoType", bestScheme.algoType);
				PreferenceHelper.saveInt("local_waveType", bestScheme.waveType);
				PreferenceHelper.saveInt("local_trackMode", bestScheme.trackMode);
				PreferenceHelper.saveInt("local_whiteLevel", 3);
			}
			sendProgress(97);
			
			String token = PreferenceHelper.getString("token", "");
			String appVersion = Version.getVerName(activity);
			// One POST per scheme; an MCException is only printed and the loop goes on, so upload
			// failures never block the result message.
			for (Scheme scheme : schemeList) {
				Logger.info("HTTP", "start http " + scheme);
				try {
					HttpUtil.postWithParams("https://service.example/app/s/v1/device/saveAutoDetectionInfo", 
							new String[] {"token", "commType", "recordType", "algoType", "waveType", "trackMode", "successCount",
							"totalCount", "errorMessage", "createTime", "device", "model", "product", "os", "apiVersion", "appVersion"}, 
							new Object[] {token, scheme.commType, scheme.recordType, scheme.algoType, scheme.waveType, scheme.trackMode, 
							scheme.successCount, scheme.totalCount, scheme.errorMessage,
							nowString, Build.DEVICE, Build.MODEL, Build.PRODUCT, System.getProperty("os.version"), Build.VERSION.SDK_INT, appVersion});
				} catch (MCException e) {
					e.printStackTrace();
				}
			}
			sendProgress(100);
			
			// A best scheme leads to the complete state (10); none leads to the switch-mode advice
			// (12).
			if (bestScheme != null) {
				Message message = handler.obtainMessage(10);
				handler.sendMessage(message);
			} else {
				PreferenceHelper.saveInt("local_whiteLevel", -1);
				Message message = handler.obtainMessage(12);
				handler.sendMessage(message);
			}
			headsetPlugReceiver.isInitFinish = false;
		}
		
		private void sendProgress(int progress) {
			Message message = handler.obtainMessage(42);
			message.arg1 = progress;
			handler.sendMessage(message);
		}
	}
	
	private void updateProgress(int percentage) {
		TextView coverTextView = (TextView) this.findViewById(R.id.progress_cover);
		// Cover width is a share of the full bar: width 300 at 45 percent gives 300/100f*45 = 135.
		int coverWidth = (int) (progressBarWidth/100f*percentage);
		RelativeLayout.LayoutParams coverLayout = (RelativeLayout.LayoutParams) coverTextView.getLayoutParams();
		coverLayout.width = coverWidth;
		coverTextView.setLayoutParams(coverLayout);
		TextView progressTextView = (TextView) this.findViewById(R.id.progress_text);
		progressTextView.setText(percentage+"%");
		dialogContainer.invalidate();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back and Home are consumed, so the screen can only be left through the centre button.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
