/*
 * Turns CONNECTIVITY_ACTION broadcasts into NetworkManager notifications by comparing the network
 * that changed, taken from the intent, with the currently active network. Losing mobile or Wi-Fi
 * with nothing active gives notifyChanged. A mobile loss while Wi-Fi is connected gives
 * notifyDisconnected, and a Wi-Fi loss while mobile is connected gives notifyConnected. Every
 * other change is ignored.
 */
package com.belrevex.magic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.mediator.NetworkManager;
import com.belrevex.magic.util.NetUtil;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "NetworkStateChangeReceiver";

	/**
	 * Set once when the class loads; this receiver never updates it.
	 */
	public static NetworkManager.NetType preNetType = NetUtil
			.getCurrentNetworkType(MainApplication.getInstance());

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info(TAG, "onReceive");
		analyzeAndHandle(context, intent);
	}

	/** 分析网络变化，并且执行对应操作 */
	private void analyzeAndHandle(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null
				&& action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();

			// EXTRA_NETWORK_INFO describes the network whose state changed; when it is absent
			// nothing is notified.
			NetworkInfo failoverNetInfo = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			NetworkInfo otherNetworkInfo = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			intent.getBooleanExtra(
					ConnectivityManager.EXTRA_IS_FAILOVER, false);

			// 判断状态变化的网络， 和当前激活网络

			// The one listener (PTPlanListWithDownloadActivity) takes onConnected as "now on
			// mobile", onDisconnected as "now on Wi-Fi" and onChanged as "no network".
			if (failoverNetInfo != null) {
				if (activeNetInfo == null) {
					// Example: Wi-Fi drops with no fallback, so active is null, noConnectivity is
					// true and the changed network is WIFI and DISCONNECTED, giving notifyChanged.
					if (noConnectivity
							&& failoverNetInfo.getState() == State.DISCONNECTED
							&& (failoverNetInfo.getType() == ConnectivityManager.TYPE_MOBILE || failoverNetInfo
									.getType() == ConnectivityManager.TYPE_WIFI)) {
						Logger.info(TAG, "disconnected");
						NetworkManager.notifyChanged();
					}
				} else if (failoverNetInfo.getType() == ConnectivityManager.TYPE_MOBILE
						&& failoverNetInfo.getState() == State.DISCONNECTED
						&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI
						&& activeNetInfo.getState() == State.CONNECTED) {
					// Example: mobile reports DISCONNECTED while the active network is Wi-Fi and
					// CONNECTED, giving notifyDisconnected.
					Logger.info(TAG, "WIFI is connected");
					NetworkManager.notifyDisconnected();
				} else if (failoverNetInfo.getType() == ConnectivityManager.TYPE_WIFI
						&& failoverNetInfo.getState() == State.DISCONNECTED
						&& activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE
						&& activeNetInfo.getState() == State.CONNECTED) {
					Logger.info(TAG, "Mobile is connected");
					NetworkManager.notifyConnected();
				}

			}
		}

	}
}
