package com.belrevex.bluetoothlegatt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives what BleProvider reports, on the main thread: each event becomes one of the handle
 * hooks, data (what = the data type, e.g. BleProvider.DATA_SPORT_DATA) goes to handleData.
 * Subclasses override the hooks they care for; the defaults do nothing, except that
 * handleNotEnableMsg asks the user to turn Bluetooth on (request code 16) when the handler was
 * made for an Activity. context and provider may be null, as handlers are often made in field
 * initialisers.
 */
public abstract class BleEventHandler extends Handler {
	public static final int MSG_CONNECT_SUCCESS = 1;
	public static final int MSG_CONNECT_LOST = 2;
	public static final int MSG_CONNECT_FAILED = 3;
	public static final int MSG_HAVE_NOT_CONNECT = 4;
	public static final int MSG_NOT_ENABLE = 5;
	public static final int MSG_NOT_SUPPORT = 6;
	public static final int MSG_SCAN_TIMEOUT = 7;
	public static final int MSG_USER_ERROR = 8;
	public static final int MSG_BOUND_DEVICE_FAILED = 9;

	/** BaseActivity.REQUEST_ENABLE_BT, which the screens check in onActivityResult. */
	private static final int REQUEST_ENABLE_BT = 16;

	protected Context context;
	protected BleProvider provider;

	public BleEventHandler(Context context, BleProvider provider) {
		super(Looper.getMainLooper());
		this.context = context;
		this.provider = provider;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_CONNECT_SUCCESS:
			handleConnectSuccessMsg();
			break;
		case MSG_CONNECT_LOST:
			handleConnectLostMsg();
			break;
		case MSG_CONNECT_FAILED:
			handleConnectFailedMsg();
			break;
		case MSG_HAVE_NOT_CONNECT:
			handleHaveNotConnectMsg();
			break;
		case MSG_NOT_ENABLE:
			handleNotEnableMsg();
			break;
		case MSG_NOT_SUPPORT:
			handleNotSupportMsg();
			break;
		case MSG_SCAN_TIMEOUT:
			handleScanTimeOutMsg();
			break;
		case MSG_USER_ERROR:
			handleUserErrorMsg(msg.arg1);
			break;
		case MSG_BOUND_DEVICE_FAILED:
			handleBoundDeviceFailed();
			break;
		default:
			handleData(msg.obj, msg.what);
			break;
		}
	}

	protected abstract void handleData(Object data, int type);

	protected void handleConnectSuccessMsg() {
	}

	protected void handleConnectLostMsg() {
	}

	protected void handleConnectFailedMsg() {
	}

	protected void handleHaveNotConnectMsg() {
	}

	protected void handleNotEnableMsg() {
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(
					new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}
	}

	protected void handleNotSupportMsg() {
	}

	protected void handleScanTimeOutMsg() {
	}

	/**
	 * The bracelet refused a command; errorCode is the status byte of its reply.
	 */
	protected void handleUserErrorMsg(int errorCode) {
	}

	protected void handleBoundDeviceFailed() {
	}
}
