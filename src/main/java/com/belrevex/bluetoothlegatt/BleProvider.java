package com.belrevex.bluetoothlegatt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belrevex.bluetoothlegatt.client.BleClient;
import com.belrevex.bluetoothlegatt.exception.BLEException;
import com.belrevex.bluetoothlegatt.exception.BLENotEnabledException;
import com.belrevex.bluetoothlegatt.exception.BLENotSupportException;
import com.belrevex.bluetoothlegatt.exception.BLEScanTimeOutException;
import com.belrevex.bluetoothlegatt.protocol.DeviceCommander;
import com.belrevex.bluetoothlegatt.protocol.model.BraceletDeviceInfo;
import com.belrevex.bluetoothlegatt.protocol.model.SportData;
import com.belrevex.bluetoothlegatt.protocol.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's access to the BLE bracelet at the MAC address set last. Each operation runs
 * DeviceCommander on one worker thread, in order, and reports to the handler set last: events
 * as BleEventHandler's messages, results as data of type DATA_DEVICE_INFO (a
 * BraceletDeviceInfo) or DATA_SPORT_DATA (a List of SportData).
 *
 * The bracelet's replies carry no user, so the binding is the app's: registerDevice records the
 * user id for the bracelet's address, and writeDeviceInfo the profile it registers; the device
 * info read later gets both from that record (user id 0 when the bracelet was never registered
 * here, no profile before the first one was written).
 */
public class BleProvider {
	private static final String TAG = BleProvider.class.getSimpleName();

	public static final int DATA_DEVICE_INFO = 4096;
	public static final int DATA_SPORT_DATA = 4097;

	/** Records asked for at a time; 40 keep a reply within 255 bytes. */
	private static final int SPORT_DATA_BATCH = 40;
	private static final String PREFERENCES = "ble_bracelet";
	private static final String BINDING_KEY = "binding_";

	private final Context context;
	private final BleClient client;
	private final DeviceCommander commander;
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BleProvider");
			t.setDaemon(true);
			return t;
		}
	});

	private volatile String macAddress;
	private volatile BleEventHandler handler;

	private interface Command {
		Object run() throws BLEException;
	}

	public BleProvider(Context context, BleClient client, DeviceCommander commander) {
		this.context = context;
		this.client = client;
		this.commander = commander;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public boolean isConnected() {
		return client.isConnected(macAddress);
	}

	public void setHandler(BleEventHandler handler) {
		this.handler = handler;
	}

	public void connect(BleEventHandler handler) {
		setHandler(handler);
		final String address = macAddress;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					client.connect(context, address, new Runnable() {
						@Override
						public void run() {
							send(BleEventHandler.MSG_CONNECT_LOST, 0, null);
						}
					});
					send(BleEventHandler.MSG_CONNECT_SUCCESS, 0, null);
				} catch (BLEException e) {
					Log.e(TAG, "connect " + address + ": " + e.getMessage());
					if (e instanceof BLENotEnabledException) {
						send(BleEventHandler.MSG_NOT_ENABLE, 0, null);
					} else if (e instanceof BLENotSupportException) {
						send(BleEventHandler.MSG_NOT_SUPPORT, 0, null);
					} else if (e instanceof BLEScanTimeOutException) {
						send(BleEventHandler.MSG_SCAN_TIMEOUT, 0, null);
					} else {
						send(BleEventHandler.MSG_CONNECT_FAILED, 0, null);
					}
				}
			}
		});
	}

	public void readDeviceInfo(Context context) {
		execute(DATA_DEVICE_INFO, false, new Command() {
			@Override
			public Object run() throws BLEException {
				BraceletDeviceInfo info = commander.getAllDeviceInfo();
				readBinding(info);
				return info;
			}
		});
	}

	/**
	 * Writes the settings of info to the bracelet, and registers its profile again when it is
	 * not the one registered last.
	 */
	public void writeDeviceInfo(Context context, final BraceletDeviceInfo info) {
		execute(DATA_DEVICE_INFO, false, new Command() {
			@Override
			public Object run() throws BLEException {
				BraceletDeviceInfo bound = new BraceletDeviceInfo();
				readBinding(bound);
				if (info.userInfo != null && !info.userInfo.equals(bound.userInfo)) {
					commander.register(info.userInfo);
					saveBinding(info.userId, info.userInfo);
				}
				BraceletDeviceInfo written = commander.setAllDeviceInfo(info);
				written.userId = info.userId;
				written.userInfo = info.userInfo;
				return written;
			}
		});
	}

	/**
	 * Registers the bracelet to the user info.userId and records the binding. The user's profile
	 * is not known here: the bracelet is registered without one, and the next writeDeviceInfo
	 * (the sync that follows a binding) registers it.
	 */
	public void registerDevice(Context context, final BraceletDeviceInfo info) {
		execute(DATA_DEVICE_INFO, true, new Command() {
			@Override
			public Object run() throws BLEException {
				BraceletDeviceInfo registered = commander.register(new UserInfo());
				saveBinding(info.userId, null);
				registered.userId = info.userId;
				return registered;
			}
		});
	}

	/**
	 * Downloads every sport record the bracelet holds, then clears them on the bracelet (which
	 * also sets its clock) and delivers the records as DATA_SPORT_DATA.
	 */
	public void bindActivity(Context context) {
		execute(DATA_SPORT_DATA, false, new Command() {
			@Override
			public Object run() throws BLEException {
				List<SportData> records = new ArrayList<SportData>();
				while (true) {
					List<SportData> part = commander.getSportData(records.size(), SPORT_DATA_BATCH);
					records.addAll(part);
					if (part.isEmpty() || part.get(part.size() - 1).getRemainingCount() <= 0) {
						break;
					}
				}
				commander.clearSportData();
				return records;
			}
		});
	}

	public void stop() {
		client.disconnect();
	}

	/**
	 * Runs the command on the worker when the bracelet is connected. A refused command is
	 * reported as handleUserErrorMsg with the bracelet's status, or as handleBoundDeviceFailed
	 * when registering; any other failure as handleConnectFailedMsg.
	 */
	private void execute(final int dataType, final boolean registering, final Command command) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (!isConnected()) {
					send(BleEventHandler.MSG_HAVE_NOT_CONNECT, 0, null);
					return;
				}
				try {
					send(dataType, 0, command.run());
				} catch (BLEException e) {
					Log.e(TAG, e.getMessage());
					if (registering) {
						send(BleEventHandler.MSG_BOUND_DEVICE_FAILED, 0, null);
					} else if (e.getErrCode() > 0) {
						send(BleEventHandler.MSG_USER_ERROR, e.getErrCode(), null);
					} else {
						send(BleEventHandler.MSG_CONNECT_FAILED, 0, null);
					}
				}
			}
		});
	}

	private void send(int what, int arg, Object data) {
		BleEventHandler h = handler;
		if (h != null) {
			h.obtainMessage(what, arg, 0, data).sendToTarget();
		}
	}

	/**
	 * The binding is kept as "userId" or, once a profile was registered,
	 * "userId,gender,height,weight,stride,age".
	 */
	private void readBinding(BraceletDeviceInfo info) {
		String binding = preferences().getString(BINDING_KEY + macAddress, "");
		if (binding.length() == 0) {
			return;
		}
		String[] v = binding.split(",");
		info.userId = Integer.parseInt(v[0]);
		if (v.length == 6) {
			UserInfo u = new UserInfo();
			u.gender = Integer.parseInt(v[1]);
			u.height = Integer.parseInt(v[2]);
			u.weight = Integer.parseInt(v[3]);
			u.stride = Integer.parseInt(v[4]);
			u.age = Integer.parseInt(v[5]);
			info.userInfo = u;
		}
	}

	private void saveBinding(int userId, UserInfo u) {
		String binding = u == null ? String.valueOf(userId) : userId + "," + u.gender + ","
				+ u.height + "," + u.weight + "," + u.stride + "," + u.age;
		preferences().edit().putString(BINDING_KEY + macAddress, binding).commit();
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
