/*
 * Reports device, app and network details. These include telephony identifiers, the app version
 * through Version, the SDK level, the screen size, the build device name, the manifest channel,
 * the first non-loopback IP, the connection type and the mobile operator. The methods are static
 * and keep no state, and each one queries its system service or API afresh. getDeviceId,
 * getSubscriberId and getLine1Number need the phone-state permission.
 */
package com.belrevex.magic.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.belrevex.magic.R;
import com.belrevex.magic.core.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 手机相关信息
 */
public class TelePhoneInfoUtil {

	private static final String TAG = "TelePhoneInfoUtil";

	/**
	 * 获取手机识别码，需要读取权限 <uses-permission
	 * android:name="android.permission.READ_PHONE_STATE" />
	 * 
	 * @param context
	 * @return
	 */
	public static String getUdid(Context context) {

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Logger.info(TAG, "获取手机识别码---------->" + tm.getDeviceId());
		return tm.getDeviceId();
	}

	/**
	 * 获取客户端版本
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersion(Context context) {
		Logger.info(TAG, "获取客户端版本---------->" + Version.getVerName(context));
		return Version.getVerName(context);
	}

	/**
	 * 获取系统版本
	 * 
	 * @return
	 */
	public static String getPhoneVersion() {
		Logger.info(TAG, "获取手机sdk版本" + Build.VERSION.SDK_INT);
		// Returns the API level as a decimal string, for example "19".
		return Build.VERSION.SDK_INT + "";
	}

	/**
	 * 获取屏幕分辨率
	 * 
	 * @param activity
	 * @return
	 */
	public static String getRatio(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		// Width comes first, so the same device reports "720*1280" in portrait and "1280*720" in
		// landscape.
		String ratio = (width + "*" + height);
		Logger.info(TAG, "获取屏幕分辨率" + ratio);
		return ratio;
	}

	/**
	 * 获取手机型号
	 * 
	 * @return
	 */
	public static String getPhoneType() {
		Logger.info(TAG, "获取手机型号" + Build.MODEL);
		return Build.DEVICE;
	}

	/**
	 * 获取下载来源，获取AndroidManifest中的meta-data(APP_CHANNEL)
	 * 
	 * @return
	 */
	public static String getDownloadSource(Context context) {
		Logger.info(TAG, "获取下载来源");
		// This default survives only when NameNotFoundException is thrown. A manifest without an
		// APP_CHANNEL key makes Bundle.getString return null instead.
		String source = "download.example";
		try {
			source = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("APP_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Logger.info(TAG, "APP_CHANNEL = " + source);
		return source;
	}

	/**
	 * 获取用户ip
	 * 
	 * @return
	 */
	public static String getUserIp() {
		try {
			// Returns the first non-loopback address in the order of interfaces and then
			// addresses. It can be IPv6 or link-local. It returns null when no such address exists
			// or when a SocketException is swallowed.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ip = inetAddress.getHostAddress().toString();
						Logger.info(TAG, "获取用户Ip" + ip);
						return ip;
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}

	/**
	 * 获取网络信息
	 * 
	 * @param context
	 * @return wifi、2G、3G，未知时为null
	 */
	public static String getNetwork(Context context) {
		Logger.info(TAG, "获取网络信息");
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Holds the result for every connection type, not only Wi-Fi. It stays null when nothing
		// matches.
		String wifi = null;
		boolean status = false;
		if (connectivityManager != null) {
			NetworkInfo[] allNetNetworkInfo = connectivityManager.getAllNetworkInfo();
			if (allNetNetworkInfo != null) {
				for (int i = 0; i < allNetNetworkInfo.length; i++) {
					// 判断是否是Wifi
					if (allNetNetworkInfo[i].getTypeName().equals("WIFI") && allNetNetworkInfo[i].isConnected()) {
						status = true;
						wifi = "wifi";
					}
				}
			}
		}
		// The cellular type is read only when no Wi-Fi is connected. Types not listed below, such
		// as NETWORK_TYPE_LTE or an unknown type, leave the result null.
		if (status == false) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int type = tm.getNetworkType();
			switch (type) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
				wifi = "2G";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
				wifi = "3G";
				break;
			default:
				break;
			}
		}
		return wifi;
	}

	/**
	 * 获取运营商信息
	 * 
	 * @return 运营商名称（移动、联通、电信），未知时为空字符串
	 */
	public static String getOP(Context context) {
		Logger.info(TAG, "获取运营商信息");
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The prefix of the subscriber ID chooses one of three operator name resources. A null ID
		// or any other prefix returns an empty string.
		String mobile = tm.getSubscriberId();
		if (mobile != null) {
			if (mobile.startsWith("46000") || mobile.startsWith("46002")) {
				return context.getString(R.string.common_chinamobile);
			} else if (mobile.startsWith("46001")) {
				return context.getString(R.string.common_chinaunicom);
			} else if (mobile.startsWith("46003")) {
				return context.getString(R.string.common_chinatelecom);
			} else
				return "";
		} else {
			return "";
		}
	}

	/**
	 * 获取手机号码
	 * 
	 * @param context
	 * @return
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return phoneMgr.getLine1Number();
	}
}
