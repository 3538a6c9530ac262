package com.belrevex.magic.view.braceletAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrevex.lepao.community.ProtocolConfig;
import com.belrevex.magic.R;
import com.belrevex.magic.dao.BraceletAlarmDao;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.view.guide.BraceletActivationTest;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;
import com.belrevex.magic.view.sync.BraceletSyncDialogActivity;
import com.belrevex.simulator.AudioBracelet;
import com.belrevex.simulator.BraceletJack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Bracelet alarms: added, edited and deleted on the list and edit screens, pushed to the audio
 * bracelet through the sync dialog; the right menu shows the first; at most six; leaving unsynced.
 */
@RunWith(RobolectricTestRunner.class)
public class BraceletAlarmTest {

	@Rule
	public HomeRig rig = new HomeRig();

	@After
	public void release() {
		BraceletJack.release();
	}

	@Test(timeout = 60000)
	public void alarmsAddedEditedDeletedArePushedAndTheMenuShowsTheFirst() throws Exception {
		User user = rig.logIn("alarm@example.com");
		BraceletAlarmDao.getInstance().deleteAlarms(user.getId());
		ActivityController<BraceletAlarmListActivity> controller = open();
		BraceletAlarmListActivity list = controller.get();
		AudioBracelet bracelet = plugIn(user.getId(), BraceletAlarmListActivity.class);

		// 07:15 on workdays, then 08:00 once
		add(list, 7, 15, R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday);
		add(list, 8, 0);
		assertEquals(2, listView(list).getAdapter().getCount());
		assertEquals("07:15", rowText(list, 0, R.id.alarm_time));
		assertEquals(list.getString(R.string.alarm_workday), rowText(list, 0, R.id.alarm_cycle));

		// the first moved to 06:30 and every day
		listView(list).performItemClick(null, 0, 0);
		IntentForResult edit = HomeRig.startedForResult(list);
		assertEquals(11, edit.intent.getFlags());
		BraceletAlarmEditActivity editor = Robolectric.buildActivity(BraceletAlarmEditActivity.class, edit.intent).setup().get();
		assertTrue(((ToggleButton) editor.findViewById(R.id.monday)).isChecked());
		((WheelView) editor.findViewById(R.id.hour)).setCurrentItem(6);
		((WheelView) editor.findViewById(R.id.mins)).setCurrentItem(30);
		editor.findViewById(R.id.saturday).performClick();
		editor.findViewById(R.id.sunday).performClick();
		editor.findViewById(R.id.save).performClick();
		returnTo(list, edit, editor);
		assertEquals("06:30", rowText(list, 0, R.id.alarm_time));
		assertEquals(list.getString(R.string.alarm_everyday), rowText(list, 0, R.id.alarm_cycle));

		// the second deleted from its edit screen, after confirming
		listView(list).performItemClick(null, 1, 1);
		edit = HomeRig.startedForResult(list);
		editor = Robolectric.buildActivity(BraceletAlarmEditActivity.class, edit.intent).setup().get();
		editor.findViewById(R.id.delete).performClick();
		confirm();
		returnTo(list, edit, editor);
		assertEquals(1, listView(list).getAdapter().getCount());

		list.findViewById(R.id.sync).performClick();
		IntentForResult sync = HomeRig.startedForResult(list);
		assertEquals(BraceletSyncDialogActivity.class.getName(), sync.intent.getComponent().getClassName());
		assertEquals(17, sync.intent.getFlags());
		BraceletSyncDialogActivity dialog = Robolectric.buildActivity(BraceletSyncDialogActivity.class, sync.intent).setup().get();
		HomeRig.idleUntil(dialog::isFinishing);

		assertEquals(SettingsUserInfoActivity.RESULT_CODE_SYNC_SUCCESS, shadowOf(dialog).getResultCode());
		assertEquals((6 * 60 + 30) * 2, bracelet.alarmTime[0]);
		assertEquals(0x7F, bracelet.alarmCycle[0]);
		assertTrue(bracelet.alarmOn[0]);
		assertTrue(!bracelet.alarmOn[1]);
		List<BraceletAlarm> stored = BraceletAlarmDao.getInstance().getAlarms(user.getId());
		assertEquals(1, stored.size());
		assertEquals((6 * 60 + 30) * 2, stored.get(0).getAlertTime());
		// synced: back leaves at once
		list.findViewById(R.id.back).performClick();
		assertTrue(list.isFinishing());

		HomepageActivity home = HomeRig.openHome();
		home.findViewById(R.id.bracelet).performClick();
		HomeRig.idleUntil(() -> home.findViewById(R.id.bracelet_sync_button).isShown());
		ListView menu = (ListView) home.findViewById(R.id.right_menu_list);
		View row = menu.getAdapter().getView(1, null, menu);
		assertEquals("06:30\n" + home.getString(R.string.alarm_everyday),
				((TextView) row.findViewById(R.id.sliding_menu_tip)).getText().toString());
	}

	@Test
	public void sixAlarmsAtMostAndLeavingUnsyncedAsksToSyncOrExit() throws Exception {
		User user = rig.logIn("six@example.com");
		List<BraceletAlarm> six = new ArrayList<BraceletAlarm>();
		for (int i = 0; i < 6; i++) {
			BraceletAlarm alarm = new BraceletAlarm();
			alarm.setAlertTime((7 + i) * 120);
			alarm.setCycle(0x7F);
			alarm.setStatus(1);
			six.add(alarm);
		}
		BraceletAlarmDao.getInstance().deleteAlarms(user.getId());
		BraceletAlarmDao.getInstance().insertAlarms(six, user.getId());
		BraceletAlarmListActivity list = open().get();
		assertEquals(View.INVISIBLE, list.findViewById(R.id.add_alarm).getVisibility());
		list.findViewById(R.id.add_alarm).performClick();
		assertEquals(null, shadowOf(list).getNextStartedActivityForResult());

		// deleted by a long press, after confirming: one may be added again
		ListView alarms = listView(list);
		alarms.getOnItemLongClickListener().onItemLongClick(alarms, null, 5, 5);
		confirm();
		assertEquals(5, listView(list).getAdapter().getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.add_alarm).getVisibility());

		// no bracelet plugged in: back asks; "sync" asks to plug it in, "exit" leaves unsaved
		list.findViewById(R.id.back).performClick();
		IntentForResult ask = HomeRig.startedForResult(list);
		assertEquals(BraceletAlarmExitDialogActivity.class.getName(), ask.intent.getComponent().getClassName());
		BraceletAlarmExitDialogActivity exit = Robolectric.buildActivity(BraceletAlarmExitDialogActivity.class, ask.intent).setup().get();
		assertEquals(exit.getString(R.string.alarm_not_synced_confirm_exit),
				((TextView) exit.findViewById(R.id.dialog_content)).getText().toString());
		exit.findViewById(R.id.left_btn).performClick();
		returnTo(list, ask, exit);
		assertEquals(list.getString(R.string.sync_plug_in_bracelet_please), ShadowToast.getTextOfLatestToast());
		assertTrue(!list.isFinishing());
		exit = Robolectric.buildActivity(BraceletAlarmExitDialogActivity.class, ask.intent).setup().get();
		exit.findViewById(R.id.right_btn).performClick();
		returnTo(list, ask, exit);
		assertTrue(list.isFinishing());
		assertEquals(6, BraceletAlarmDao.getInstance().getAlarms(user.getId()).size());
	}

	/** At a minute to the hour the new alarm shows the clock's time, and one on the hour its own. */
	@Test
	public void wheelsShowTheTimeGivenAtAMinuteToTheHour() throws Exception {
		User user = rig.logIn("wheels@example.com");
		TimeZone zone = TimeZone.getDefault();
		// a zone whose clock reads 12:59:10 now, and for the next 50 seconds
		long noonToOne = (12 * 3600 + 59 * 60 + 10) * 1000L;
		TimeZone.setDefault(new SimpleTimeZone((int) (noonToOne - System.currentTimeMillis() % 86400000L), "12:59"));
		try {
			BraceletAlarmListActivity list = open().get();
			list.findViewById(R.id.add_alarm).performClick();
			BraceletAlarmEditActivity editor = Robolectric.buildActivity(BraceletAlarmEditActivity.class,
					HomeRig.startedForResult(list).intent).setup().get();
			assertEquals(12, ((WheelView) editor.findViewById(R.id.hour)).getCurrentItem());
			assertEquals(59, ((WheelView) editor.findViewById(R.id.mins)).getCurrentItem());

			BraceletAlarm eight = new BraceletAlarm();
			eight.setAlertTime(8 * 60 * 2);
			eight.setCycle(0x7F);
			BraceletAlarmDao.getInstance().deleteAlarms(user.getId());
			BraceletAlarmDao.getInstance().insertAlarms(Collections.singletonList(eight), user.getId());
			list = open().get();
			listView(list).performItemClick(null, 0, 0);
			editor = Robolectric.buildActivity(BraceletAlarmEditActivity.class, HomeRig.startedForResult(list).intent)
					.setup().get();
			assertEquals(8, ((WheelView) editor.findViewById(R.id.hour)).getCurrentItem());
			assertEquals(0, ((WheelView) editor.findViewById(R.id.mins)).getCurrentItem());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The list as the right menu opens it. */
	static ActivityController<BraceletAlarmListActivity> open() {
		return Robolectric.buildActivity(BraceletAlarmListActivity.class,
				new Intent(HomeRig.app(), BraceletAlarmListActivity.class)).setup();
	}

	/** The audio bracelet of the user plugged in while the screen is on top. */
	public static AudioBracelet plugIn(int owner, Class<? extends Activity> screen) throws Exception {
		AudioBracelet bracelet = BraceletJack.plugIn(new AudioBracelet());
		bracelet.userId = owner;
		PreferenceHelper.saveInt("local_whiteLevel", 1);
		PreferenceHelper.saveInt("local_commType", ProtocolConfig.PHASE_WAVE);
		BraceletActivationTest.onTop(screen);
		HomeRig.app().sendBroadcast(BraceletActivationTest.plug(1));
		HomeRig.idleUntil(() -> com.belrevex.lepao.community.AudioChannel.getInstance().isBraceletPlugged());
		return bracelet;
	}

	private static void add(BraceletAlarmListActivity list, int hour, int mins, int... days) throws Exception {
		list.findViewById(R.id.add_alarm).performClick();
		IntentForResult add = HomeRig.startedForResult(list);
		assertEquals(10, add.intent.getFlags());
		BraceletAlarmEditActivity editor = Robolectric.buildActivity(BraceletAlarmEditActivity.class, add.intent).setup().get();
		((WheelView) editor.findViewById(R.id.mins)).setCurrentItem(mins);
		((WheelView) editor.findViewById(R.id.hour)).setCurrentItem(hour);
		for (int day : days) {
			editor.findViewById(day).performClick();
		}
		editor.findViewById(R.id.save).performClick();
		returnTo(list, add, editor);
	}

	/** Hands the finished screen's result back to the one that started it. */
	public static void returnTo(Activity caller, IntentForResult request, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** Presses "confirm" on the app's dialog. */
	public static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.positiveButton).performClick();
	}

	private static ListView listView(Activity list) {
		return (ListView) list.findViewById(R.id.alarm_list);
	}

	private static String rowText(Activity list, int position, int id) {
		ListView view = listView(list);
		return ((TextView) view.getAdapter().getView(position, null, view).findViewById(id)).getText().toString();
	}
}
