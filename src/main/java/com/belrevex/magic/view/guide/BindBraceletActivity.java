/*
 * Binds a bracelet whose MAC address arrives in the launching intent. The address is set on the
 * BLE provider and a connect is started, or, if already connected, the check runs at once. The
 * check swaps in deviceCheckHandler and reads the device info. If the stored userId matches the
 * current user, the bind succeeds; otherwise the bracelet is registered and the registration reply
 * also counts as success. Success records the MAC, launches the new-bracelet guide and, when that
 * returns, opens the homepage. Every failure path goes through showConnectFailed, which shows a
 * retry button and opens debug help on every second failure.
 */
package com.belrevex.magic.view.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belrevex.bluetoothlegatt.BleEventHandler;
import com.belrevex.bluetoothlegatt.BleProvider;
import com.belrevex.bluetoothlegatt.protocol.model.BraceletDeviceInfo;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.view.home.HomepageActivity;

@SuppressLint("NewApi")
public class BindBraceletActivity extends BaseActivity {
	private static final String TAG = BindBraceletActivity.class.getSimpleName();
	private UserMediator userMediator;
	private BleProvider bleProvider;
	private String macAddress;
	private TextView tipsText;
	private ImageButton backButton;
	private View retryButton;
	
	private Context context = this;
	/**
	 * Counts calls to showConnectFailed; it is reset to zero whenever it reaches 2 and is not
	 * reset on success.
	 */
	int failCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		userMediator = (UserMediator) singletonLocator.getService("userMediator");
		bleProvider = (BleProvider) singletonLocator.getService("bleProvider");
		
		setContentView(R.layout.activity_bind_bracelet);
		initViews();
		macAddress = getIntent().getStringExtra("macAddress");
		
		// The MAC is handed to the provider before startScan runs, so the connect or check that
		// follows works with this address.
		bleProvider.setMacAddress(macAddress);
		Log.i(TAG, macAddress);
		startScan();
	}

	/**
	 * Handles events from the initial connect; a successful connect moves on to the device-info
	 * check.
	 */
	private BleEventHandler  scanHandler =  new BleEventHandler(this, bleProvider){
		@Override
		protected void handleData(Object data, int what) {
			Logger.info(TAG, " scan Handler handleData ");
		}
		
		@Override
		protected void handleConnectSuccessMsg() {
			checkBracelet();
		}
		
		@Override
		protected void handleScanTimeOutMsg() {
			super.handleScanTimeOutMsg();
			showConnectFailed();
			// The text is set after showConnectFailed so this message replaces the generic failure
			// text.
			tipsText.setText("未找到您的手环...");
		}

		@Override
		protected void handleConnectFailedMsg() {
			super.handleConnectFailedMsg();
			showConnectFailed();
		}
		
		@Override
		protected void handleConnectLostMsg() {
			super.handleConnectLostMsg();
			showConnectFailed();
		}
		
		@Override
		protected void handleHaveNotConnectMsg() {
			showConnectFailed();
			super.handleHaveNotConnectMsg();
		}
		
		@Override
		protected void handleNotEnableMsg() {
			showConnectFailed();
			super.handleNotEnableMsg();
		}
		
		@Override
		protected void handleNotSupportMsg() {
			showConnectFailed();
			super.handleNotSupportMsg();
		}
		
		@Override
		protected void handleUserErrorMsg(int errorCode) {
			showConnectFailed();
			super.handleUserErrorMsg(errorCode);
		}
		
		@Override
		protected void handleBoundDeviceFailed() {
			showConnectFailed();
			super.handleBoundDeviceFailed();
		}
	};
	
	private void startScan() {
		tipsText.setText("正在搜索您的手环...");
		// An existing connection skips connect and goes straight to reading the device info.
		if (!bleProvider.isConnected()) {
			bleProvider.connect(scanHandler); 
		} else {
			checkBracelet();
		}
	}
	
	private void initViews() {
		tipsText = (TextView) findViewById(R.id.tips);	
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		retryButton = findViewById(R.id.button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startScan();
				// The retry button is hidden while a new attempt runs; showConnectFailed makes it
				// visible again on the next failure.
				retryButton.setVisibility(View.GONE);
			}
		});
	}
	
	private void showConnectFailed() {
		tipsText.setText("连接失败");
		failCount ++;
		// Example: first failure gives count 1 and shows retry; the second gives 2, which resets
		// to 0, opens debug help and shows retry; the third starts again at 1.
		if (failCount >= 2) {
			failCount = 0;
			startActivity(new Intent(this, BraceletDebugHelpActivity.class));
			retryButton.setVisibility(View.VISIBLE);
		} else {
			retryButton.setVisibility(View.VISIBLE);
		}
	}

	private void checkBracelet() {
		tipsText.setText("正在检查手环...");
		// The handler is swapped before the read so the device-info reply reaches
		// deviceCheckHandler instead of scanHandler.
		bleProvider.setHandler(deviceCheckHandler);
		bleProvider.readDeviceInfo(context);
  	}
	
	private void registerBracelet() {
		tipsText.setText("正在注册手环...");
		// Only the current user's id is filled in on the registration record.
		BraceletDeviceInfo registfo = new BraceletDeviceInfo();
		registfo.setUserId(userMediator.getUser().getId());
		// A fresh handler handles registration; its only override is handleData, so any data reply
		// is taken as a successful bind.
		bleProvider.setHandler(new BleEventHandler(this, bleProvider){
			@Override
			protected void handleData(Object data, int what) {
				Log.e(TAG, "registHandler handler data" + data);
				onBindSuccess();
			}	
		});
		bleProvider.registerDevice(this, registfo);
	}
	
	private BleEventHandler deviceCheckHandler = new BleEventHandler(
			context, bleProvider) {
		
		@Override
		protected void handleConnectLostMsg() {
			super.handleConnectLostMsg();
			showConnectFailed();
		}
		
		@Override
		protected void handleConnectFailedMsg() {
			super.handleConnectFailedMsg();
			showConnectFailed();
		}
		
		@Override
		protected void handleScanTimeOutMsg() {
			showConnectFailed();
			super.handleScanTimeOutMsg();
		}
		
		@Override
		protected void handleHaveNotConnectMsg() {
			showConnectFailed();
			super.handleHaveNotConnectMsg();
		}

		@Override
		protected void handleNotEnableMsg() {
			showConnectFailed();
			super.handleNotEnableMsg();
		}
		
		@Override
		protected void handleNotSupportMsg() {
			showConnectFailed();
			super.handleNotSupportMsg();
		}
		
		@Override
		protected void handleUserErrorMsg(int errorCode) {
			showConnectFailed();
			super.handleUserErrorMsg(errorCode);
		}
		
		@Override
		protected void handleBoundDeviceFailed() {
			showConnectFailed();
			super.handleBoundDeviceFailed();
		}

		@Override
		protected void handleData(Object data, int what) {
			Log.i(TAG, "remote deviceInfo:" + data);
			
			// The reply is cast directly, so the data for this read must be a BraceletDeviceInfo.
			BraceletDeviceInfo remoteDeviceInfo = (BraceletDeviceInfo) data;
			// The bracelet's stored userId is compared against the current user's id.
			int myBid = MainApplication.getInstance().userId;
		
			// the bracelet is already bound to this user, otherwise register it
			if (remoteDeviceInfo.userId > 0) {
					// Example: remote userId 0 registers; 42 against myBid 42 binds at once; 42
					// against 7 registers again for this user.
					if( remoteDeviceInfo.userId == myBid ){
						onBindSuccess();	
					} else {
						registerBracelet();
					}
			} else {
				registerBracelet();
			}
			
		}
		
	};
	
	private void onBindSuccess() {
		// The MAC is recorded as bound before the guide opens.
		userMediator.bindBracelet(macAddress);
		Toast.makeText(this, "绑定成功", 0).show();
		// Request code 17 ties this launch to the first branch of onActivityResult.
		startActivityForResult(new Intent(context, BraceletNewGuideActivity.class), 17);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 17 opens the homepage whatever the result; for code 16, RESULT_CANCELED (0) closes
		// this screen and RESULT_OK (-1) restarts the scan.
		if (requestCode == 17) {
			startActivity(new Intent(this, HomepageActivity.class));
			finish();
		} else if (requestCode == 16 && resultCode == 0) {
			finish();
		} else if (requestCode == 16 && resultCode == -1) {
			startScan();
			Log.i(TAG, "reinit ");
		}
	}

}
