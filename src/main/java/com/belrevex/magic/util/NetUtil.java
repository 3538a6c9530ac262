package com.belrevex.magic.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrevex.magic.mediator.NetworkManager.NetType;

/**
 * The state of the phone's active network.
 */
public class NetUtil {

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		// NetworkStateChangeReceiver samples the type when its class loads; a host that creates
		// the manifest's receivers before the Application (Robolectric) gives no context then.
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		return getCurrentNetworkType(context) == NetType.WIFI;
	}

	/**
	 * WIFI or MOBILE for a connected network of that kind, NONE otherwise.
	 */
	public static NetType getCurrentNetworkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return NetType.NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetType.WIFI;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return NetType.MOBILE;
		}
		return NetType.NONE;
	}
}
