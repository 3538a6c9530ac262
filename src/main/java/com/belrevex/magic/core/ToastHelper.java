/*
 * Static short and long toast helpers. postToast defers the toast through a Handler bound to the
 * calling thread's Looper, so it shows after the current message finishes, while showToast shows
 * at once; the int overloads take a string resource id.
 */
package com.belrevex.magic.core;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastHelper {
	public static void postToast(final String message, final Context context) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToast(String message, Context context)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToast(int message, Context context)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	public static void showLongToast(int message,Context context)
	{
		Toast.makeText(context,message,Toast.LENGTH_LONG).show();
	}

}
