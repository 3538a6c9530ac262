package com.belrevex.magic.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belrevex.magic.R;
import com.belrevex.magic.mediator.NotificationMediator;
import com.belrevex.magic.view.braceletAlarm.BraceletAlarmListActivity;
import com.belrevex.magic.view.braceletRemind.BraceletRemindActivity;
import com.belrevex.magic.view.guide.BraceletChooseActivity;
import com.belrevex.magic.view.guide.BuyingGuideActivity;
import com.belrevex.magic.view.guide.HelpActivity;
import com.belrevex.magic.view.personalSport.PersonalSportActivity;
import com.belrevex.magic.view.personalTraining.PTPlanListWithDownloadActivity;
import com.belrevex.magic.view.ranking.SportRankingActivity;
import com.belrevex.magic.view.register.WebviewActivity;
import com.belrevex.magic.view.settings.SettingsActivity;
import com.belrevex.magic.view.settings.SettingsProfileActivity;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;
import com.belrevex.magic.view.settings.VisitorMessageDialogActivity;
import com.belrevex.magic.view.trendline.TrendActivity;
import com.belrevex.magic.view.welcome.WelcomeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The homepage's sliding menus, the messages and the push that leads to one. */
@RunWith(RobolectricTestRunner.class)
public class HomepageMenuTest {

	@Rule
	public HomeRig rig = new HomeRig();

	/** The rows of a menu list: each row's title, and a click on it. */
	static List<View> rows(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	static String title(View row) {
		return ((TextView) row.findViewById(R.id.sliding_menu_text)).getText().toString();
	}

	static String opened(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void leftMenuRowsAndHeaderOpenTheirScreens() throws Exception {
		rig.logIn("menu@example.com");
		HomepageActivity home = HomeRig.openHome();
		home.findViewById(R.id.menu).performClick();
		HomeRig.idleUntil(() -> home.findViewById(R.id.head_img).isShown());
		assertEquals("Runner", text(home, R.id.head_nickname));

		List<View> rows = rows(home, R.id.left_menu_list);
		Class<?>[] screens = { PersonalSportActivity.class, BuyingGuideActivity.class, PTPlanListWithDownloadActivity.class,
				TrendActivity.class, HelpActivity.class, SettingsActivity.class };
		String[] titles = { "Workout", "Bracelet guide", "Training plans", "Trends", "Help", "Settings" };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(titles[i], title(rows.get(i)));
			rows.get(i).findViewById(R.id.sliding_menu_layout).performClick();
			assertEquals(screens[i].getName(), opened(home));
		}
		home.findViewById(R.id.head_img).performClick();
		assertEquals(SettingsProfileActivity.class.getName(), opened(home));
		home.findViewById(R.id.btn_top_right).performClick();
		assertEquals(SportRankingActivity.class.getName(), opened(home));
	}

	@Test
	public void rightMenuShowsTheSettingsAndOpensTheirScreens() throws Exception {
		rig.logIn("right@example.com");
		HomepageActivity home = HomeRig.openHome();
		home.findViewById(R.id.bracelet).performClick();
		HomeRig.idleUntil(() -> home.findViewById(R.id.bracelet_sync_button).isShown());

		List<View> rows = rows(home, R.id.right_menu_list);
		assertEquals("Daily target", title(rows.get(0)));
		assertEquals("12000steps", ((TextView) rows.get(0).findViewById(R.id.sliding_menu_tip)).getText().toString());
		rows.get(0).findViewById(R.id.sliding_menu_layout).performClick();
		Intent target = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsUserInfoActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(4, target.getFlags());
		rows.get(1).findViewById(R.id.sliding_menu_layout).performClick();
		assertEquals(BraceletAlarmListActivity.class.getName(), opened(home));
		rows.get(2).findViewById(R.id.sliding_menu_layout).performClick();
		assertEquals(BraceletRemindActivity.class.getName(), opened(home));
		// no bracelet yet: syncing starts with choosing one
		home.findViewById(R.id.bracelet_sync_button).performClick();
		assertEquals(BraceletChooseActivity.class.getName(), opened(home));
	}

	@Test
	public void visitorIsAskedToLogIn() throws Exception {
		HomeRig.userMediator().resetToVisitor();
		// the visitor's way in: the profile screen opens the homepage
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class,
				new Intent(HomeRig.app(), HomepageActivity.class)).setup().get();
		home.findViewById(R.id.head_img).performClick();
		Intent ask = shadowOf(home).getNextStartedActivity();
		assertEquals(VisitorMessageDialogActivity.class.getName(), ask.getComponent().getClassName());

		VisitorMessageDialogActivity dialog = Robolectric.buildActivity(VisitorMessageDialogActivity.class, ask).setup().get();
		assertEquals(dialog.getString(R.string.visitor_login_tip), text(dialog, R.id.dialog_content));
		dialog.findViewById(R.id.left_btn).performClick();
		assertTrue(dialog.isFinishing());
		dialog = Robolectric.buildActivity(VisitorMessageDialogActivity.class, ask).setup().get();
		dialog.findViewById(R.id.right_btn).performClick();
		assertEquals(WelcomeActivity.class.getName(), opened(dialog));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void messagesCountedListedOpenedReadAndCleared() throws Exception {
		rig.logIn("messages@example.com");
		HomepageActivity home = HomeRig.openHome();
		HomeRig.idleUntil(() -> text(home, R.id.msg_count).equals("2"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.msg_count).getVisibility());

		home.findViewById(R.id.btn_top_left).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<MessageActivity> messages = Robolectric.buildActivity(MessageActivity.class, open).setup();
		ListView list = (ListView) messages.get().findViewById(R.id.list_message);
		HomeRig.idleUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("手机适配说明", ((TextView) first.findViewById(R.id.message_title)).getText().toString());

		list.performItemClick(first, 0, 0);
		Intent detail = shadowOf(messages.get()).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra("id", 0));
		assertEquals(4, detail.getIntExtra("from", 0));
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, detail).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		HomeRig.idleUntil(() -> "http://help.example/adaptation-mobile.html".equals(shadowOf(web).getLastLoadedUrl()));
		NotificationMediator notifications = new NotificationMediator();
		HomeRig.idleUntil(() -> notifications.getUnreadCount() == 1);

		clearButton(messages.get()).performClick();
		HomeRig.idleUntil(() -> list.getAdapter().getCount() == 0);
		assertTrue(notifications.getNotifications().isEmpty());
		// a cleared message no longer opens
		Robolectric.buildActivity(WebviewActivity.class, detail).setup();
		HomeRig.idleUntil(() -> page.getString(R.string.message_get_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	static View clearButton(Activity activity) {
		List<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found,
				activity.getString(R.string.message_clear), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/** What the push service broadcasts to the app's receiver. */
	static void push(String action, Intent extras) {
		Context app = HomeRig.app();
		app.sendBroadcast(extras.setAction(action).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushMarksTheMenuAndOpensTheMessage() throws Exception {
		rig.logIn("push@example.com");
		HomepageActivity home = HomeRig.openHome();
		HomeRig.idleUntil(() -> text(home, R.id.msg_count).equals("2"));

		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, new Intent().putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
		assertEquals("1", text(home, R.id.msg_count));
		assertEquals(View.VISIBLE, home.findViewById(R.id.msg_count).getVisibility());

		// opened while the app is in front: straight to the message
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(home, HomepageActivity.class);
		shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, new Intent().putExtra(JPushInterface.EXTRA_EXTRA, "{\"id\":1}"));
		Intent opened = HomeRig.started();
		assertEquals(WebviewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("id", 0));
		assertEquals(2, opened.getIntExtra("from", 0));

		// opened from the background: through the start screen, and back from it to the homepage
		shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, new Intent().putExtra(JPushInterface.EXTRA_EXTRA, "{\"id\":1}"));
		Intent splash = HomeRig.started();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		Robolectric.buildActivity(SplashActivity.class, splash).setup();
		Intent message = HomeRig.started();
		assertEquals(WebviewActivity.class.getName(), message.getComponent().getClassName());
		assertEquals(3, message.getIntExtra("from", 0));
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, message).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		HomeRig.idleUntil(() -> "http://help.example/faq-mobile.html".equals(shadowOf(web).getLastLoadedUrl()));
		page.findViewById(R.id.back).performClick();
		Intent back = HomeRig.started();
		assertEquals(5, back.getIntExtra("from", 0));
		Robolectric.buildActivity(SplashActivity.class, back).setup();
		assertEquals(HomepageActivity.class.getName(), HomeRig.started().getComponent().getClassName());
	}
}
