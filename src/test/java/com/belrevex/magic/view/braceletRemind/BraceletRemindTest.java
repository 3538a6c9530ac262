package com.belrevex.magic.view.braceletRemind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belrevex.bluetoothlegatt.BleProvider;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.BraceletRemindDao;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;
import com.belrevex.magic.view.braceletAlarm.BraceletAlarmTest;
import com.belrevex.magic.view.home.HomeRig;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import bracelet.BleBraceletRig;
import bracelet.SimulatedBleBracelet;

/**
 * The sedentary reminder: switch, duration, start and end chosen on BraceletRemindActivity and
 * pushed to the bound BLE bracelet through BraceletSyncMediator; leaving unsynced asks first.
 */
@RunWith(RobolectricTestRunner.class)
public class BraceletRemindTest {
	private static final String MAC = "C4:BE:84:00:00:05";

	@Rule
	public HomeRig rig = new HomeRig();

	@After
	public void tearDown() {
		((BleProvider) MainApplication.getInstance().getServiceLocator().getService("bleProvider")).stop();
	}

	@Test(timeout = 60000)
	public void reminderChosenIsPushedToTheBleBraceletWhenLeaving() throws Exception {
		User user = rig.logIn("remind@example.com");
		HomeRig.userMediator().bindBracelet(MAC);
		HomeRig.app().getSharedPreferences("ble_bracelet", Context.MODE_PRIVATE).edit()
				.putString("binding_" + MAC, String.valueOf(user.getId())).commit();
		SimulatedBleBracelet bracelet = new SimulatedBleBracelet(MAC);
		BleBraceletRig.inRange(HomeRig.app(), bracelet);
		BraceletRemindActivity remind = open();
		// the defaults: 45 minutes, 09:00 to 17:00
		assertEquals("45 " + remind.getString(R.string.unit_minutes), text(remind, R.id.duration_value));
		assertEquals("09:00", text(remind, R.id.starttime_value));
		assertEquals("17:00", text(remind, R.id.endtime_value));

		remind.findViewById(R.id.remind_switch).performClick();
		remind.findViewById(R.id.pick_duration).performClick();
		assertEquals(View.VISIBLE, remind.findViewById(R.id.duration).getVisibility());
		((WheelView) remind.findViewById(R.id.duration_mins)).setCurrentItem(1);
		remind.findViewById(R.id.pick_starttime).performClick();
		assertEquals(View.GONE, remind.findViewById(R.id.duration).getVisibility());
		((WheelView) remind.findViewById(R.id.start_hour)).setCurrentItem(8);
		((WheelView) remind.findViewById(R.id.start_mins)).setCurrentItem(30);
		remind.findViewById(R.id.pick_endtime).performClick();
		((WheelView) remind.findViewById(R.id.end_hour)).setCurrentItem(20);
		assertEquals("60 " + remind.getString(R.string.unit_minutes), text(remind, R.id.duration_value));
		assertEquals("08:30", text(remind, R.id.starttime_value));
		assertEquals("20:00", text(remind, R.id.endtime_value));

		// leaving unsynced asks; "sync" pushes it over Bluetooth
		remind.findViewById(R.id.back).performClick();
		IntentForResult ask = HomeRig.startedForResult(remind);
		assertEquals(BraceletRemindExitDialogActivity.class.getName(), ask.intent.getComponent().getClassName());
		BraceletRemindExitDialogActivity dialog = Robolectric.buildActivity(BraceletRemindExitDialogActivity.class, ask.intent).setup().get();
		dialog.findViewById(R.id.left_btn).performClick();
		BraceletAlarmTest.returnTo(remind, ask, dialog);
		HomeRig.idleUntil(() -> bracelet.getReminder()[0] == 1020);

		assertArrayEquals(new int[] {1020, 2400, 1, 4}, bracelet.getReminder());
		BraceletRemind stored = BraceletRemindDao.getInstance().getRemind(user.getId());
		assertEquals(120, stored.getDuration());
		assertEquals(1020, stored.getStartTime());
		assertEquals(2400, stored.getEndTime());
		assertTrue(PreferenceHelper.getBoolean("braceletRemindStatus", false));
		// synced: back leaves at once
		remind.findViewById(R.id.back).performClick();
		assertTrue(remind.isFinishing());
	}

	@Test
	public void withoutABraceletSyncAsksToPlugInAndExitLeavesItUnsaved() throws Exception {
		User user = rig.logIn("noremind@example.com");
		BraceletRemindDao.getInstance().deleteRemind(user.getId());
		BraceletRemindActivity remind = open();
		// switched off and never on: nothing to sync
		remind.findViewById(R.id.back).performClick();
		assertTrue(remind.isFinishing());

		remind = open();
		remind.findViewById(R.id.remind_switch).performClick();
		remind.findViewById(R.id.sync).performClick();
		assertEquals(remind.getString(R.string.sync_plug_in_bracelet_please), ShadowToast.getTextOfLatestToast());
		// the back key asks as the back button does, and the screen stays
		remind.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		remind.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(remind.isFinishing());
		remind.findViewById(R.id.back).performClick();
		IntentForResult ask = HomeRig.startedForResult(remind);
		BraceletRemindExitDialogActivity dialog = Robolectric.buildActivity(BraceletRemindExitDialogActivity.class, ask.intent).setup().get();
		dialog.findViewById(R.id.right_btn).performClick();
		BraceletAlarmTest.returnTo(remind, ask, dialog);
		assertTrue(remind.isFinishing());
		assertNull(BraceletRemindDao.getInstance().getRemind(user.getId()));
		assertFalse(PreferenceHelper.getBoolean("braceletRemindStatus", false));
	}

	/** The screen as the right menu's "remind" row opens it. */
	private static BraceletRemindActivity open() {
		return Robolectric.buildActivity(BraceletRemindActivity.class,
				new Intent(HomeRig.app(), BraceletRemindActivity.class)).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
