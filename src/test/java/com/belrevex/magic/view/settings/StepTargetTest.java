package com.belrevex.magic.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.view.braceletAlarm.BraceletAlarmTest;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.sync.BraceletSyncDialogActivity;
import com.belrevex.magic.view.sync.TargetNotSyncedDialogActivity;
import com.belrevex.simulator.AudioBracelet;
import com.belrevex.simulator.BraceletJack;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * The daily step target: the right menu's "target" opens SettingsUserInfoActivity on its target
 * page (flag 4); dragging the scale sets it, the sync dialog pushes it to the audio bracelet and
 * the server; leaving unsynced asks to sync or leave.
 */
@RunWith(RobolectricTestRunner.class)
public class StepTargetTest {

	@Rule
	public HomeRig rig = new HomeRig();

	@After
	public void release() {
		BraceletJack.release();
	}

	@Test(timeout = 60000)
	public void targetDraggedIsPushedToTheBraceletAndTheServer() throws Exception {
		int userId = rig.logIn("target@example.com").getId();
		SettingsUserInfoActivity page = open();
		AudioBracelet bracelet = BraceletAlarmTest.plugIn(userId, SettingsUserInfoActivity.class);
		// a 36-year-old: the scale runs from 9000 to 15000
		assertEquals("9000", text(page, R.id.calorie_scale_0));
		assertEquals("15000", text(page, R.id.calorie_scale_6));

		// a quarter down the 280 dp bar (from 25 dp; the app adds 25 px to the touch)
		drag(page, 25 + 25 + 210);
		assertEquals("10500", text(page, R.id.calorie_bubble_value));
		// the cover's edge lies between the marks 10000 (on the bar, white) and 11000; 12000 reads black on the cover
		shadowOf(Looper.getMainLooper()).idle();
		int edge = page.findViewById(R.id.calorie_cover).getBottom();
		assertTrue(centre(page, R.id.calorie_scale_1) > edge && centre(page, R.id.calorie_scale_2) < edge);
		assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.calorie_scale_1)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) page.findViewById(R.id.calorie_scale_3)).getCurrentTextColor());

		page.findViewById(R.id.sync).performClick();
		IntentForResult sync = HomeRig.startedForResult(page);
		assertEquals(BraceletSyncDialogActivity.class.getName(), sync.intent.getComponent().getClassName());
		assertEquals(19, sync.intent.getFlags());
		BraceletSyncDialogActivity dialog = Robolectric.buildActivity(BraceletSyncDialogActivity.class, sync.intent).setup().get();
		HomeRig.idleUntil(dialog::isFinishing);

		assertEquals(SettingsUserInfoActivity.RESULT_CODE_SYNC_SUCCESS, shadowOf(dialog).getResultCode());
		assertEquals(10500, bracelet.stepGoal);
		assertEquals(10500, HomeRig.userMediator().getUser().getTarget());
		HomeRig.idleUntil(() -> rig.account("target@example.com").target == 10500);
		// synced: back leaves at once
		page.findViewById(R.id.back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void leavingUnsyncedAsksToSyncOrLeave() throws Exception {
		rig.logIn("unsynced@example.com");
		SettingsUserInfoActivity page = open();
		drag(page, 25 + 25 + 70);
		assertEquals("13500", text(page, R.id.calorie_bubble_value));

		page.findViewById(R.id.back).performClick();
		IntentForResult ask = HomeRig.startedForResult(page);
		assertEquals(TargetNotSyncedDialogActivity.class.getName(), ask.intent.getComponent().getClassName());
		TargetNotSyncedDialogActivity dialog = Robolectric.buildActivity(TargetNotSyncedDialogActivity.class, ask.intent).setup().get();
		// "sync" with no bracelet plugged in asks for it
		dialog.findViewById(R.id.left_btn).performClick();
		BraceletAlarmTest.returnTo(page, ask, dialog);
		assertEquals(page.getString(R.string.sync_plug_in_bracelet_please), ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());

		dialog = Robolectric.buildActivity(TargetNotSyncedDialogActivity.class, ask.intent).setup().get();
		dialog.findViewById(R.id.right_btn).performClick();
		BraceletAlarmTest.returnTo(page, ask, dialog);
		assertTrue(page.isFinishing());
		assertEquals(12000, HomeRig.userMediator().getUser().getTarget());
	}

	/** The page the right menu's "target" row opens. */
	private static SettingsUserInfoActivity open() {
		return Robolectric.buildActivity(SettingsUserInfoActivity.class,
				new Intent(HomeRig.app(), SettingsUserInfoActivity.class).setFlags(4)).setup().get();
	}

	private static void drag(SettingsUserInfoActivity page, float y) {
		long now = SystemClock.uptimeMillis();
		page.findViewById(R.id.calorie_scale_container)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
		page.findViewById(R.id.calorie_scale_container)
				.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 20, y, 0));
	}

	private static int centre(Activity activity, int id) {
		View mark = activity.findViewById(id);
		return (mark.getTop() + mark.getBottom()) / 2;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
