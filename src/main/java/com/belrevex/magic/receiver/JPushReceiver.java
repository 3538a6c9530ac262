/*
 * Handles JPush broadcasts by action. It saves the registration id and relays each received
 * notification as a PUSH_MESSAGE broadcast. A tapped notification opens WebviewActivity or
 * SplashActivity with the push's JSON id and a from code. Unregister, message and rich-push
 * actions are logged, and custom messages are also passed to processCustomMessage.
 */
package com.belrevex.magic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.util.ActivityUtil;
import com.belrevex.magic.view.home.SplashActivity;
import com.belrevex.magic.view.register.WebviewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPushReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// printBundle and every branch use bundle directly, so each handled intent is expected to
		// carry extras.
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive - " + intent.getAction() + ", extras: "
				+ printBundle(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle
					.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收Registration Id : " + regId);
			// Stored under jpushRegId so other code can read it back through PreferenceHelper.
			PreferenceHelper.saveString("jpushRegId", regId);
		} else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
			String regId = bundle
					.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收UnRegistration Id : " + regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG, "接收到推送下来的自定义消息: "
					+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			processCustomMessage(context, bundle);

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG, "接收到推送下来的通知");
			// The notification id is only logged; the relayed broadcast carries no extras.
			int notifactionId = bundle
					.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "接收到推送下来的通知的ID: " + notifactionId);
			context.sendBroadcast(new Intent("com.belrevex.magic.action.PUSH_MESSAGE"));

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.d(TAG, "用户点击打开了通知");

            // from is 2 when the app runs in the foreground and the page opens directly, and 3
            // when it starts through SplashActivity; both carry the same id.
            if (ActivityUtil.isRunningForeground(context, null)){
                Intent i = new Intent(context, WebviewActivity.class);
                // NEW_TASK is required because a receiver's context is not an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                b.putInt("id", this.getId(bundle));
                b.putInt("from", 2);
                i.putExtras(b);
                context.startActivity(i);
            }else{
                Intent i = new Intent(context, SplashActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                b.putInt("id", this.getId(bundle));
                b.putInt("from", 3);
                i.putExtras(b);
                context.startActivity(i);
            }
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {
			Log.d(TAG,
					"用户收到到RICH PUSH CALLBACK: "
							+ bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * Reads "id" from the JSON extra. Malformed JSON, a missing key or a null extra gives 0.
	 */
	private int getId(Bundle bundle){
		// For example, an extra of {"id":42} gives 42, while {"id":"x"} makes getInt throw
		// JSONException and the method returns 0.
		String extra = bundle
				.getString(JPushInterface.EXTRA_EXTRA);
		int id = 0;
		if (extra == null) return id;
		try {
			id = new JSONObject(extra).getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	private void processCustomMessage(Context context, Bundle bundle) {
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			// The notification id is stored as an int, so it is read with getInt; every other key
			// is read as a String, which yields null for non-string values.
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

}
