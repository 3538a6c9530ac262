package com.belrevex.magic.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belrevex.magic.core.PreferenceHelper;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: the push service's broadcasts reach the manifest's JPushReceiver, which keeps the
 * registration id for NotificationMediator to send to the server and tells the home screen of a
 * new notification.
 */
@RunWith(RobolectricTestRunner.class)
public class JPushReceiverTest {

	@Test
	public void registrationIdIsKeptForTheServer() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(JPushInterface.ACTION_REGISTRATION_ID).setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "1a0018970a8b2c3d"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("1a0018970a8b2c3d", PreferenceHelper.getString("jpushRegId", null));
	}

	@Test
	public void notificationTellsTheHomeScreen() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
		shadowOf(Looper.getMainLooper()).idle();

		int told = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.belrevex.magic.action.PUSH_MESSAGE".equals(sent.getAction())) {
				told++;
			}
		}
		assertEquals(1, told);
	}
}
