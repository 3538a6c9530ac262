package com.belrevex.magic.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.receiver.PendingNotificationReceiver;
import com.belrevex.magic.util.ScreenShot;
import com.belrevex.magic.view.SinaWeiboAuthActivity;
import com.belrevex.magic.view.detail.DetailGraphicActivity;

import java.io.File;
import java.security.Permission;
import java.util.Calendar;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Sharing a screen through the chooser and the stand-ins, and what leaving the app leaves behind. */
@RunWith(RobolectricTestRunner.class)
public class HomepageShareAndLeaveTest {

	@Rule
	public HomeRig rig = new HomeRig();

	@After
	public void quiet() {
		Logger.enabled = false;
	}

	/** The screen is the one the phone shows (the share chooser only shows over the app in front). */
	static void inFront(Activity activity) {
		RunningTaskInfo top = new RunningTaskInfo();
		top.topActivity = activity.getComponentName();
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
	}

	/** Taps share and picks a row of the chooser. */
	static void share(DetailGraphicActivity detail, int row) throws Exception {
		ShadowAlertDialog.reset();
		detail.findViewById(R.id.share).performClick();
		HomeRig.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShareUtil")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void shareChooserToWeChatAndQZone() throws Exception {
		Logger.enabled = true;
		rig.logIn("share@example.com");
		HomepageActivity home = HomeRig.openHome();
		home.findViewById(R.id.circle_image_progress_bg).performClick();
		DetailGraphicActivity detail = Robolectric.buildActivity(DetailGraphicActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		inFront(detail);

		detail.findViewById(R.id.share).performClick();
		HomeRig.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		ListView chooser = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(4, chooser.getAdapter().getCount());
		assertEquals("QZone", ((TextView) chooser.getAdapter().getView(2, null, chooser)).getText().toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("WeChat is not installed", ShadowToast.getTextOfLatestToast());
		share(detail, 2);
		assertEquals("QQ is not installed", ShadowToast.getTextOfLatestToast());

		// with the apps installed the stand-ins take the picture and QQ answers
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(HomeRig.app().getPackageManager()).installPackage(weChat);
		HomeRig.installLauncherApp("com.tencent.mobileqq");
		ShadowToast.reset();
		share(detail, 1);
		assertTrue(logged("分享成功"));
		share(detail, 2);
		HomeRig.idleUntil(() -> logged("onComplete"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sinaWeiboSignsInSharesAndReportsBack() throws Exception {
		rig.logIn("weibo@example.com");
		HomepageActivity home = HomeRig.openHome();
		String imagePath = ScreenShot.shootLepao(home, ScreenShot.takeScreenShot(home));
		assertTrue(new File(imagePath).exists());
		// as the chooser opens it
		Intent intent = new Intent(home, SinaWeiboAuthActivity.class).putExtra("imagePath", imagePath)
				.putExtra("content", "Today I walked 3000 steps");

		ActivityController<SinaWeiboAuthActivity> weibo = Robolectric.buildActivity(SinaWeiboAuthActivity.class, intent).setup();
		HomeRig.idleUntil(() -> "Authorised".equals(ShadowToast.getTextOfLatestToast()));
		Intent answer = shadowOf(weibo.get()).getNextStartedActivity();
		assertEquals(SinaWeiboAuthActivity.class.getName(), answer.getComponent().getClassName());
		weibo.newIntent(answer);
		assertEquals("Shared", ShadowToast.getTextOfLatestToast());
		assertTrue(weibo.get().isFinishing());

		// signed in now: the next share goes straight out
		ShadowToast.reset();
		weibo = Robolectric.buildActivity(SinaWeiboAuthActivity.class, intent).setup();
		answer = shadowOf(weibo.get()).getNextStartedActivity();
		assertNull(ShadowToast.getTextOfLatestToast());
		weibo.newIntent(answer);
		assertEquals("Shared", ShadowToast.getTextOfLatestToast());
	}

	/** Stops System.exit (leaving the app ends its process) from ending the test's. */
	static class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void leavingTheAppSchedulesTheComeBackNotification() throws Exception {
		rig.logIn("leave@example.com");
		HomepageActivity home = HomeRig.openHome();
		AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);

		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new NoExit());
		try {
			home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			fail("the app went on");
		} catch (SecurityException exited) {
			assertEquals("exit 0", exited.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		Calendar today = Calendar.getInstance();
		today.add(Calendar.DAY_OF_YEAR, 3);
		assertEquals(today.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));

		// three days later the alarm goes off: a notification that opens the app
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(PendingNotificationReceiver.class.getName(), fired.getComponent().getClassName());
		HomeRig.app().sendBroadcast(fired);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Time for your workout today!", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertFalse(open.hasExtra("from"));
	}
}
