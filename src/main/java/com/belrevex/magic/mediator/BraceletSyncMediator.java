/*
 * Drives one sync of a bluetooth bracelet. It reads the MAC address saved for the current user and
 * connects if needed. It then reads the device info and writes it back only when the stored
 * alarms, reminder, user or target differ from it. Progress goes through the SyncCallback stored
 * by startSync, which all three BleEventHandler instances share, so startSync must run before any
 * bluetooth event reaches them.
 */
package com.belrevex.magic.mediator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.belrevex.bluetoothlegatt.BleEventHandler;
import com.belrevex.bluetoothlegatt.BleProvider;
import com.belrevex.bluetoothlegatt.protocol.model.BraceletDeviceInfo;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.dao.BraceletAlarmDao;
import com.belrevex.magic.dao.BraceletRemindDao;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;

import java.util.List;

@SuppressLint("NewApi")
public class BraceletSyncMediator {

	private final String TAG = BraceletSyncMediator.class.getSimpleName();

	private BleProvider bluetoothService;

	private Context context;

	private UserMediator userProvider;

	/**
	 * Holds the info from the last read; it is also the object sent back by writeDeviceInfo when a
	 * sync is needed.
	 */
	BraceletDeviceInfo deviceInfo;

	public interface SyncCallback {

		void onSuccess();

		void onFail();

		void onGetCharge(int charge);

		void onUserChanged();

		void onConnectLost();

		void onConnect();
		
		void onHandleMessage();
	}

	private SyncCallback callback;

	public BraceletSyncMediator(BleProvider bluetoothService, Context context,
			UserMediator userMediator) {
		super();
		this.bluetoothService = bluetoothService;
		this.context = context;
		this.userProvider = userMediator;
	}

	/**
	 * Both notify methods dereference callback, so they may only run after startSync has stored
	 * one.
	 */
	void notifyFail() {
		Log.i(TAG, "fail");
		syncing = false;
		callback.onFail();
	}

	void notifySuccess() {
		Log.i(TAG, "success");
		syncing = false;
		callback.onSuccess();
	}

	boolean syncing = false;

	/**
	 * With no saved MAC address this returns without calling any callback, so the caller hears
	 * neither success nor failure.
	 */
	public void startSync(final SyncCallback _callback, final Context context) {
		this.callback = _callback;
		int userId = MainApplication.getInstance().userId;
		String address = PreferenceHelper.getString(userId,
				"BLE_BRACELET_MAC_ADDRESS", "");
		Log.i(TAG, "start sync   current mac address : " + address);
		if (null != address && !"".equals(address)) {
			bluetoothService.setMacAddress(address);
		} else {
			return;
		}
		boolean isConnect = bluetoothService.isConnected();
		// An existing connection goes straight to the read; otherwise a one-off handler connects
		// first and starts the same read once the connection succeeds.
		if (isConnect) {
			_syncAllDeviceInfo();
		} else {
			// 连接手环
			final SyncCallback syncCallback = _callback;
			BleEventHandler handler = new BleEventHandler(context,
					this.bluetoothService) {
				@Override
				protected void handleConnectSuccessMsg() {
					// 连接成功后，同步数据
					syncCallback.onConnect();
					_syncAllDeviceInfo();
				}

				@Override
				protected void handleData(Object value, int type) {

				}

				@Override
				protected void handleConnectLostMsg() {
					// Each failure path here reports onFail first and then lets the base handler
					// process the message as usual.
					notifyFail();
					super.handleConnectLostMsg();
				}

				@Override
				protected void handleHaveNotConnectMsg() {
					notifyFail();
					super.handleHaveNotConnectMsg();
				}

				protected void handleNotEnableMsg() {
					notifyFail();
					super.handleNotEnableMsg();
				}

				protected void handleNotSupportMsg() {
					notifyFail();
					super.handleNotSupportMsg();
				}

				protected void handleUserErrorMsg(int lastUserId) {
					notifyFail();
					super.handleUserErrorMsg(lastUserId);
				}

				protected void handleBoundDeviceFailed() {
					notifyFail();
					super.handleBoundDeviceFailed();
				}

				protected void handleConnectFailedMsg() {
					notifyFail();
					super.handleConnectFailedMsg();
				}

				protected void handleScanTimeOutMsg() {
					notifyFail();
					super.handleScanTimeOutMsg();
				}
			};
			bluetoothService.connect(handler);
		}
	}

	/**
	 * Handles the reply to readDeviceInfo; every incoming message triggers onHandleMessage before
	 * normal dispatch.
	 */
	private BleEventHandler connectListener = new BleEventHandler(this.context,
			this.bluetoothService) {

		@Override
		public void handleMessage(Message msg) {
			callback.onHandleMessage();
			super.handleMessage(msg);
		}

		protected void handleData(Object value, int type) {
			Log.i(TAG, "remote deviceInfo:" + value);

			// Charge is scaled by 100 and truncated, e.g. 0.857 is stored and reported as 85.
			deviceInfo = (BraceletDeviceInfo) value;
			PreferenceHelper.saveInt("lastSyncCharged",
					(int) (deviceInfo.getCharge() * 100.0));
			PreferenceHelper.saveLong("lastSyncTime",
					System.currentTimeMillis());
			callback.onGetCharge((int) (deviceInfo.getCharge() * 100.0));

			int userId = MainApplication.getInstance().userId;

			// A bracelet that reports a different user ends the sync through onUserChanged rather
			// than onSuccess or onFail, and nothing is written to it.
			if (deviceInfo.userId != userId) {
				syncing = false;
				callback.onUserChanged();
			} else {
				User user = userProvider.getUser();
				List<BraceletAlarm> alarms = BraceletAlarmDao.getInstance()
						.getAlarms(userId);
				BraceletRemind remind = BraceletRemindDao.getInstance()
						.getRemind((int) userId);
				boolean remindOn = PreferenceHelper.getBoolean(
						"braceletRemindStatus", false);
				// The stored on/off preference replaces the reminder's own flag before the
				// comparison; a missing reminder reaches isRemindChanged as null.
				if (remind != null) {
					remind.setBraceletRemindOn(remindOn);
				}

				int mTarget = userProvider.getUser().getTarget();

				boolean boo1 = deviceInfo.isAlarmsChanged(alarms);
				boolean boo2 = deviceInfo.isRemindChanged(remind);
				boolean boo3 = deviceInfo.isUserChanged(user);
				boolean boo4 = deviceInfo.isTargetChanged(mTarget);
				Log.i(TAG, "boo1 " + boo1 + "  boo2 " + boo2 + "  boo3 " + boo3
						+ "  boo4 " + boo4);
				// All four checks run so each result is logged; any single difference leads to a
				// write, otherwise the sync ends as a success right away.
				boolean need = boo1 || boo2 || boo3 || boo4;

				if (need) {
					// need sync all
					Log.i(TAG, "need sync device info " + "current deviceInfo:"
							+ deviceInfo);
					// The handler is switched before the write so that the write's reply reaches
					// syncListener and not this handler.
					bluetoothService.setHandler(syncListener);
					bluetoothService.writeDeviceInfo(BraceletSyncMediator.this.context, deviceInfo);
				} else {
					Log.i(TAG, "dont need sync device info ");
					// dont need sync all, notify success
					notifySuccess();
				}
			}
		}

		// A lost connection reports onConnectLost instead of onFail and does not pass the message
		// to the base handler.
		protected void handleConnectLostMsg() {
			syncing = false;
			callback.onConnectLost();
		}

		@Override
		protected void handleHaveNotConnectMsg() {
			notifyFail();
			super.handleHaveNotConnectMsg();
		}

		protected void handleNotEnableMsg() {
			notifyFail();
			super.handleNotEnableMsg();
		}

		protected void handleNotSupportMsg() {
			notifyFail();
			super.handleNotSupportMsg();
		}

		protected void handleUserErrorMsg(int lastUserId) {
			notifyFail();
			super.handleUserErrorMsg(lastUserId);
		}

		protected void handleBoundDeviceFailed() {
			notifyFail();
			super.handleBoundDeviceFailed();
		}

		protected void handleConnectFailedMsg() {
			notifyFail();
			super.handleConnectFailedMsg();
		}

		protected void handleScanTimeOutMsg() {
			notifyFail();
			super.handleScanTimeOutMsg();
		}
	};

	private BleEventHandler syncListener = new BleEventHandler(this.context,
			this.bluetoothService) {

		// Any data reply to the write counts as success, whatever its value or type.
		protected void handleData(Object value, int type) {
			notifySuccess();
		}

		@Override
		public void handleMessage(Message msg) {
			// syncing is cleared after every message handled here, not only after the data reply.
			super.handleMessage(msg);
			syncing = false;
		}

	};

	/**
	 * Points the provider at connectListener before reading, so the device-info reply is handled
	 * there.
	 */
	private void _syncAllDeviceInfo() {
		Log.i(TAG, "_syncAllDeviceInfo");
		bluetoothService.setHandler(connectListener);
		bluetoothService.readDeviceInfo(this.context);
	}

	public void stopSync() {
		// Only stops the provider; syncing and the stored callback are left unchanged.
		bluetoothService.stop();
	}

}
