package com.belrevex.magic.view.personalTraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.component.slidingmenu.MenuResources;
import com.belrevex.magic.dao.AlarmDao;
import com.belrevex.magic.dao.ExcutionDao;
import com.belrevex.magic.dao.MagicEventDao;
import com.belrevex.magic.dao.OfflinePackageDao;
import com.belrevex.magic.dao.ScheduleDao;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.model.PTPlanMessage;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.personalTraining.Alarm;
import com.belrevex.magic.model.personalTraining.Excution;
import com.belrevex.magic.model.personalTraining.OfflinePackage;
import com.belrevex.magic.model.personalTraining.Schedule;
import com.belrevex.magic.model.personalTraining.TrainingDay;
import com.belrevex.magic.receiver.PTPlanAlarmReceiver;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.util.Utils;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.home.SplashActivity;
import com.roomorama.caldroid.CaldroidFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The personal training plan: offline packages downloaded from the server replacement, a
 * programme and its diagrams, a schedule with its alarms, a day's training with the timer and its
 * result, the training alarm and its dialog, switching or abandoning a plan, feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalTrainingTest {

	@Rule
	public HomeRig rig = new HomeRig();

	private User user;

	// ---- job 1: offline packages

	@Test
	public void trainingRowOfTheMenuDownloadsAPackageWhereItsPlanIsRead() throws Exception {
		user = rig.logIn("download@example.com");
		PTPlanListWithDownloadActivity screen = openTraining();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.not_downloaded_layout).getVisibility());

		screen.findViewById(R.id.tab_download_management).performClick();
		tapPackage(screen, 0);
		HomeRig.idleUntil(() -> pkg(1).getState() == 3);
		awaitDownloads();
		assertTrue(new File(ptDir(), "pt_plan_1/cover.png").isFile());
		assertFalse(new File(ptDir(), "pt_plan_1.zip").exists());
		assertEquals(3, OfflinePackageDao.getInstance().queryByType(1).getState());

		screen.findViewById(R.id.tab_fitness_plan).performClick();
		ListView plans = (ListView) screen.findViewById(R.id.pt_list);
		assertEquals(View.VISIBLE, plans.getVisibility());
		assertEquals(2, plans.getAdapter().getCount());
		View row = plans.getAdapter().getView(0, null, plans);
		assertEquals(screen.getString(R.string.pt_plan_fatloss), text(row, R.id.item_tv));
		plans.performItemClick(row, 0, 0);
		Intent plan = HomeRig.started();
		assertEquals(PTPlanActivity.class.getName(), plan.getComponent().getClassName());
		assertEquals("1", plan.getStringExtra("programmeType"));
		// the last row is the feedback entry
		View feedback = plans.getAdapter().getView(1, null, plans);
		assertEquals(screen.getString(R.string.title_feedback), text(feedback, R.id.item_tv));
		plans.performItemClick(feedback, 1, 1);
		assertEquals(PTPlanFeedbackActivity.class.getName(), HomeRig.started().getComponent().getClassName());

		// a long press on the feedback row does nothing; on the plan it deletes the download
		ShadowDialog.reset();
		plans.getOnItemLongClickListener().onItemLongClick(plans, feedback, 1, 1);
		assertNull(ShadowDialog.getLatestDialog());
		plans.getOnItemLongClickListener().onItemLongClick(plans, row, 0, 0);
		confirm();
		assertEquals(0, OfflinePackageDao.getInstance().queryByType(1).getState());
		assertFalse(new File(ptDir(), "pt_plan_1/cover.png").exists());
	}

	@Test
	public void downloadIsPausedCancelledAndResumedFromWhereItStopped() throws Exception {
		user = rig.logIn("pause@example.com");
		HomeRig.idleUntil(() -> MainApplication.dataLoaded);
		// the second package's download was paused in an earlier session at half its zip
		byte[] zip = fetch("http://api.example/app-image/offLinePackage/pt_plan_2.zip");
		ptDir().mkdirs();
		FileOutputStream out = new FileOutputStream(new File(ptDir(), "pt_plan_2.zip"));
		out.write(Arrays.copyOf(zip, zip.length / 2));
		out.close();
		OfflinePackage second = pkg(2);
		second.setState(2);
		second.setSize(zip.length);
		second.setCurrentSize(zip.length / 2);
		training().savePackage(second);
		PTPlanListWithDownloadActivity screen = openTraining();
		screen.findViewById(R.id.tab_download_management).performClick();

		// a second tap pauses the running download
		ListView list = (ListView) screen.findViewById(R.id.pt_download_list);
		View first = list.getAdapter().getView(0, null, list);
		list.performItemClick(first, 0, 0);
		list.performItemClick(first, 0, 0);
		assertEquals(2, OfflinePackageDao.getInstance().queryByType(1).getState());
		assertEquals(0, OfflinePackageDao.getInstance().queryByType(1).getPauseReason());
		awaitDownloads();
		assertEquals(2, pkg(1).getState());
		assertFalse(new File(ptDir(), "pt_plan_1").exists());

		// a long press on the paused package cancels it and removes its partial zip
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm();
		assertEquals(0, OfflinePackageDao.getInstance().queryByType(1).getState());
		assertFalse(new File(ptDir(), "pt_plan_1.zip").exists());

		// the paused one goes on from its half: the whole zip unpacks
		tapPackage(screen, 1);
		HomeRig.idleUntil(() -> pkg(2).getState() == 3);
		awaitDownloads();
		assertTrue(new File(ptDir(), "pt_plan_2/diagram_3.png").isFile());
		assertFalse(new File(ptDir(), "pt_plan_2.zip").exists());
	}

	@Test
	public void wifiComingBackRestartsTheDownloadThatWasRunning() throws Exception {
		user = rig.logIn("wifi@example.com");
		HomeRig.idleUntil(() -> MainApplication.dataLoaded);
		// the first package was downloading when the app was last closed
		pkg(1).setState(1);
		training().savePackage(pkg(1));
		openTraining();

		network(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI);
		HomeRig.idleUntil(() -> pkg(1).getState() == 3);
		awaitDownloads();
		assertTrue(new File(ptDir(), "pt_plan_1/diagram_1.png").isFile());
	}

	@Test
	public void mobileDataPausesRunningDownloadsAndAsksBeforeStartingOne() throws Exception {
		user = rig.logIn("mobile@example.com");
		HomeRig.idleUntil(() -> MainApplication.dataLoaded);
		// both packages were downloading when the app was last closed
		pkg(1).setState(1);
		training().savePackage(pkg(1));
		pkg(2).setState(1);
		training().savePackage(pkg(2));
		PTPlanListWithDownloadActivity screen = openTraining();
		screen.findViewById(R.id.tab_download_management).performClick();

		network(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE);
		for (int type = 1; type <= 2; type++) {
			assertEquals(2, OfflinePackageDao.getInstance().queryByType(type).getState());
			assertEquals(1, OfflinePackageDao.getInstance().queryByType(type).getPauseReason());
		}

		// on mobile data a start asks first
		tapPackage(screen, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.pt_download_not_wifi_tip), text(dialog.getWindow().getDecorView(), R.id.message));
		assertEquals(2, pkg(1).getState());
		// with no network at all it only says so
		network(ConnectivityManager.TYPE_MOBILE, -1);
		tapPackage(screen, 0);
		assertEquals(screen.getString(R.string.pt_download_no_network), ShadowToast.getTextOfLatestToast());
	}

	// ---- job 2: a programme and an exercise's diagrams

	@Test
	public void downloadedProgrammeShowsItsDaysAndAnExercisesDiagrams() throws Exception {
		user = rig.logIn("browse@example.com");
		PTPlanListWithDownloadActivity screen = openTraining();
		screen.findViewById(R.id.tab_download_management).performClick();
		tapPackage(screen, 0);
		HomeRig.idleUntil(() -> pkg(1).getState() == 3);
		awaitDownloads();
		ShadowLooper.idleMainLooper();
		tapPackage(screen, 0);
		Intent intent = HomeRig.started();
		assertEquals("1", intent.getStringExtra("programmeType"));

		PTPlanActivity plan = Robolectric.buildActivity(PTPlanActivity.class, intent).setup().get();
		assertEquals("Fat loss", text(plan, R.id.title));
		ListView days = (ListView) plan.findViewById(R.id.trainingday_list);
		View exercise = null;
		for (int i = 0; exercise == null; i++) {
			View row = days.getAdapter().getView(i, null, days);
			if (((PTPlanListAdapter.ViewHolder) row.getTag()).trainingId != -1) {
				exercise = row;
				days.performItemClick(row, i, i);
			}
		}
		Intent open = HomeRig.started();
		assertEquals(PTPlanTrainingActivity.class.getName(), open.getComponent().getClassName());

		PTPlanTrainingActivity diagrams = Robolectric.buildActivity(PTPlanTrainingActivity.class, open).setup().get();
		assertEquals("Step 1", text(diagrams, R.id.diagram_name));
		List<View> pages = ReflectionHelpers.getField(diagrams, "webViews");
		String base = shadowOf((android.webkit.WebView) pages.get(0)).getLastLoadDataWithBaseURL().baseUrl;
		assertEquals("file://" + ptDir() + "/pt_plan_1/", base);
		assertTrue(new File(ptDir(), "pt_plan_1/diagram_1.png").isFile());
		((ViewPager) diagrams.findViewById(R.id.training_diagram_viewpager)).setCurrentItem(1);
		assertEquals("Step 2", text(diagrams, R.id.diagram_name));
	}

	// ---- job 3: a schedule with its alarms

	@Test
	public void calendarDateAndTimesCreateThePlanWithItsAlarmsAndFeedEvent() throws Exception {
		user = rig.logIn("schedule@example.com");
		PTPlanCalendarActivity calendar = openCalendar();
		click(calendar, R.id.next);
		assertEquals("还没有选择时间!", ShadowToast.getTextOfLatestToast());
		CaldroidFragment fragment = ReflectionHelpers.getField(calendar, "calendarView");
		fragment.getCaldroidListener().onSelectDate(TimeUtil.afterDate(new Date(), -1), null);
		assertEquals("不能设置此日期！", ShadowToast.getTextOfLatestToast());
		pickTime(calendar, R.id.workday, 22, 15);
		assertEquals("建议您在晚10点之前安排运动时间", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(calendar, R.id.workday));

		Date start = TimeUtil.afterDate(new Date(), 3);
		fragment.getCaldroidListener().onSelectDate(start, null);
		pickTime(calendar, R.id.workday, 7, 30);
		pickTime(calendar, R.id.weekend, 9, 5);
		assertEquals("9:05", text(calendar, R.id.weekend));
		click(calendar, R.id.next);
		Intent sync = HomeRig.started();
		assertEquals(TimeUtil.formatDateByYYMMDD(start), sync.getStringExtra("beginDate"));
		assertEquals("7:30", sync.getStringExtra("alermTimeInWorkday"));
		assertEquals("9:05", sync.getStringExtra("alermTimeInWeekend"));

		Intent detail = create(sync);
		Schedule plan = ScheduleDao.getInstance().findActiveByUserId(user.getId());
		assertEquals("1", plan.getProgrammeId());
		assertEquals(TimeUtil.parseDateByYMD(TimeUtil.formatDateByYYMMDD(start)).getTime(), plan.getBeginTime());
		assertTrue(calendar.isFinishing());
		// a training day every two days from the start date, each with its alarm and one an hour
		// before, the same days as the detail screen lists
		List<Alarm> alarms = AlarmDao.getInstance().getAllAlarms();
		assertEquals(8, alarms.size());
		assertEquals(8, shadowOf(alarmManager()).getScheduledAlarms().size());
		Set<String> trainingDays = new TreeSet<String>();
		for (int num = 0; num < 4; num++) {
			trainingDays.add(TimeUtil.formatDateByYYMMDD(TimeUtil.afterDate(start, 2 * num)));
		}
		Set<String> alarmDays = new TreeSet<String>();
		Set<String> listedDays = new TreeSet<String>();
		ListView days = (ListView) Robolectric.buildActivity(PTPlanDetailActivity.class, detail).setup().get().findViewById(R.id.lv);
		for (int i = 0; i < days.getAdapter().getCount(); i++) {
			Date listed = ((PTPlanMessage) days.getAdapter().getItem(i)).getTrainingDate();
			if (listed != null) {
				listedDays.add(TimeUtil.formatDateByYYMMDD(listed));
			}
		}
		assertEquals(trainingDays, listedDays);
		for (int num = 0; num < 4; num++) {
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(AlarmDao.getInstance().getAlarm(num, Alarm.TIME_UP).getAlertTime());
			alarmDays.add(TimeUtil.formatDateByYYMMDD(at.getTime()));
			boolean weekend = TimeUtil.isWeekend(at.getTime());
			assertEquals(weekend ? 9 : 7, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(weekend ? 5 : 30, at.get(Calendar.MINUTE));
			assertEquals(at.getTimeInMillis() - 3600000L, AlarmDao.getInstance().getAlarm(num, Alarm.ONE_HOUR).getAlertTime());
		}
		assertEquals(trainingDays, alarmDays);
		assertEquals(1, MagicEventDao.getInstance().listByCreaterAndType(user.getId(), 0).size());
	}

	// ---- job 4: today's training

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void todaysTrainingIsTimedFinishedAndItsResultRingShared() throws Exception {
		user = rig.logIn("train@example.com");
		HomeRig.idleUntil(() -> MainApplication.dataLoaded);
		// a plan that begins today: its first training day (day 1) is today
		Schedule plan = new Schedule();
		plan.setProgrammeId("1");
		plan.setBeginTime(TimeUtil.parseDateByYMD(TimeUtil.formatDateByYYMMDD(new Date())).getTime());
		plan.setAlermTimeInWorkingDay(plan.getBeginTime() + 8 * 3600000L);
		plan.setAlermTimeInWeekend(plan.getBeginTime() + 9 * 3600000L);
		plan.setId(String.valueOf(ScheduleDao.getInstance().insert(plan, user.getId())));
		plan.setExcutionList(new ArrayList<Excution>());
		training().setSchedule(plan);

		PTPlanDetailActivity detail = Robolectric.buildActivity(PTPlanDetailActivity.class,
				new Intent(HomeRig.app(), PTPlanDetailActivity.class)).setup().get();
		assertEquals("0%", text(detail, R.id.progress_tile));
		click(detail, R.id.next);
		Intent start = HomeRig.started();
		assertEquals(PTPlanTimeKeeperActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(Utils.myPercent(1, 4), start.getStringExtra("percent"));

		PTPlanTimeKeeperActivity keeper = Robolectric.buildActivity(PTPlanTimeKeeperActivity.class, start).setup().get();
		HomeRig.idleUntil(() -> text(keeper, R.id.timerTextView).equals(TimeUtil.formatTimeFromSecondCount(2)));
		click(keeper, R.id.btn_left2);
		Intent done = HomeRig.started();
		assertEquals(PTPlanResultActivity.class.getName(), done.getComponent().getClassName());
		int seconds = done.getIntExtra("timeCount", 0);
		assertTrue(seconds >= 2);
		Excution excution = ExcutionDao.getInstance().listByScheduleId(Integer.parseInt(plan.getId())).get(0);
		assertEquals(1, excution.getIsDone());
		assertEquals(seconds / 60, excution.getUsedMinutes());
		assertEquals(1, MagicEventDao.getInstance().listByCreaterAndType(user.getId(), 1).size());

		PTPlanResultActivity result = Robolectric.buildActivity(PTPlanResultActivity.class, done).setup().get();
		assertEquals("您已经完成总体进度的" + Utils.myPercent(1, 4) + "。", text(result, R.id.pt_plan_result_tv));
		assertEquals(TimeUtil.formatTimeFromSecondCount(seconds), text(result, R.id.timerResultTextView));
		assertEquals(2, ((ListView) result.findViewById(R.id.lv_result)).getAdapter().getCount());
		// the ring (no unit: its text is the percent) draws
		RelativeLayout circle = (RelativeLayout) result.findViewById(R.id.pt_plan_result_circle_layout);
		View ring = circle.getChildAt(circle.getChildCount() - 1);
		ring.layout(0, 0, 300, 300);
		ring.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));

		topApp(HomeRig.app().getPackageName());
		click(result, R.id.detail_top_share);
		String title = result.getString(R.string.share_choose);
		HomeRig.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
	}

	// ---- job 5 and B2, B3: the training alarm

	@Test
	public void alarmsNotifyWhenAnotherAppIsOnTopAndADismissedNotificationIsRecorded() throws Exception {
		user = rig.logIn("notify@example.com");
		createPlan();
		topApp("com.other.app");
		NotificationManager notifications = (NotificationManager) HomeRig.app().getSystemService(Context.NOTIFICATION_SERVICE);

		fire(Alarm.oneHourIds[0]);
		Notification soon = shadowOf(notifications).getNotification(R.string.app_name_lepao_bracelet);
		assertEquals("您计划1小时后开始私教运动，不要忘记哦~", shadowOf(soon).getContentText().toString());
		assertEquals(SplashActivity.class.getName(),
				shadowOf(soon.contentIntent).getSavedIntent().getComponent().getClassName());

		fire(Alarm.timeUpIds[0]);
		Notification now = shadowOf(notifications).getNotification(R.string.app_name_lepao_bracelet);
		assertEquals("健身时间到！运动起来吧！", shadowOf(now).getContentText().toString());
		assertTrue((now.flags & Notification.FLAG_NO_CLEAR) != 0);
		assertEquals(2, AlarmDao.getInstance().getAlarm(0, Alarm.TIME_UP).getNotificationStatus());
		now.deleteIntent.send();
		ShadowLooper.idleMainLooper();
		assertEquals(3, AlarmDao.getInstance().getAlarm(0, Alarm.TIME_UP).getNotificationStatus());

		// tapped, it opens the plan through the launcher screen
		Intent tapped = shadowOf(now.contentIntent).getSavedIntent();
		Robolectric.buildActivity(SplashActivity.class, tapped).setup();
		Intent detail = HomeRig.started();
		assertEquals(PTPlanDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(SplashActivity.ACTION_FROM_NOTIFICATION, detail.getAction());
	}

	@Test
	public void alarmWithTheAppOnTopOpensTheDialogAndItsChoicesAct() throws Exception {
		user = rig.logIn("dialog@example.com");
		createPlan();
		topApp(HomeRig.app().getPackageName());
		fire(Alarm.timeUpIds[0]);
		Intent opened = HomeRig.started();
		assertEquals(PTPlanAlarmDialogActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(0, opened.getIntExtra("userStatus", -1));

		// start now: the day's timer
		PTPlanAlarmDialogActivity dialog = Robolectric.buildActivity(PTPlanAlarmDialogActivity.class, opened).setup().get();
		assertEquals("下次再来3", text(dialog, R.id.btn_retry_tomorrow_or_giveup));
		click(dialog, R.id.btn_start_or_restart);
		Intent start = HomeRig.started();
		assertEquals(PTPlanTimeKeeperActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(0, ((TrainingDay) start.getSerializableExtra("starTrainingDay")).getDays()); // the start date's

		// delay 30 minutes, on a day after the plan's times were stored: the alarm goes half an
		// hour after today's plan time, unless that is past 22:00
		Schedule plan = training().getSchedule();
		long planned = TimeUtil.isWeekend(new Date()) ? plan.getAlermTimeInWeekend() : plan.getAlermTimeInWorkingDay();
		plan.setAlermTimeInWorkingDay(plan.getAlermTimeInWorkingDay() - 24 * 3600000L);
		plan.setAlermTimeInWeekend(plan.getAlermTimeInWeekend() - 24 * 3600000L);
		dialog = Robolectric.buildActivity(PTPlanAlarmDialogActivity.class, opened).setup().get();
		click(dialog, R.id.btn_delay30_or_restart);
		Calendar late = Calendar.getInstance();
		late.set(Calendar.HOUR_OF_DAY, 22);
		late.set(Calendar.MINUTE, 0);
		if (System.currentTimeMillis() + 30 * 60000L >= late.getTimeInMillis()) {
			assertEquals("貌似太晚了，您早点休息吧！", ShadowToast.getTextOfLatestToast());
		} else {
			assertEquals(planned + 30 * 60000L, AlarmDao.getInstance().getAlarm(0, Alarm.TIME_UP).getAlertTime());
			assertTrue(dialog.isFinishing());
		}

		// next time: one chance fewer, the days move on from today
		dialog = Robolectric.buildActivity(PTPlanAlarmDialogActivity.class, opened).setup().get();
		click(dialog, R.id.btn_retry_tomorrow_or_giveup);
		assertEquals(2, ScheduleDao.getInstance().findActiveByUserId(user.getId()).getRemainPostponeTimes());
		long next = AlarmDao.getInstance().getAlarm(0, Alarm.TIME_UP).getAlertTime();
		assertTrue(next > System.currentTimeMillis() + 24 * 3600000L);

		// no chances left: give up ends the plan
		dialog = Robolectric.buildActivity(PTPlanAlarmDialogActivity.class, opened.putExtra("userStatus", 2)).setup().get();
		assertEquals("放弃该计划", text(dialog, R.id.btn_retry_tomorrow_or_giveup));
		click(dialog, R.id.btn_retry_tomorrow_or_giveup);
		assertNull(ScheduleDao.getInstance().findActiveByUserId(user.getId()));
		assertEquals(0, shadowOf(alarmManager()).getScheduledAlarms().size());
		assertEquals(HomepageActivity.class.getName(), HomeRig.started().getComponent().getClassName());

		// the postponing ran out: restart the plan from the calendar
		createPlan();
		dialog = Robolectric.buildActivity(PTPlanAlarmDialogActivity.class, opened.putExtra("userStatus", 3)).setup().get();
		assertEquals("重新开始计划", text(dialog, R.id.btn_start_or_restart));
		click(dialog, R.id.btn_start_or_restart);
		assertNull(ScheduleDao.getInstance().findActiveByUserId(user.getId()));
		Intent calendar = HomeRig.started();
		assertEquals(PTPlanCalendarActivity.class.getName(), calendar.getComponent().getClassName());
		assertEquals(1, calendar.getIntExtra("from", -1));
		assertEquals("1", calendar.getStringExtra("programmeId"));
	}

	// ---- job 6: switch or abandon the plan, feedback

	@Test
	public void planIsSwitchedOrAbandonedAndFeedbackIsSent() throws Exception {
		user = rig.logIn("abandon@example.com");
		PTPlanDetailActivity detail = Robolectric.buildActivity(PTPlanDetailActivity.class, createPlan()).setup().get();

		click(detail, R.id.btn_left);
		Intent switching = HomeRig.started();
		assertEquals(PTPlanListActivity.class.getName(), switching.getComponent().getClassName());
		PTPlanListActivity list = Robolectric.buildActivity(PTPlanListActivity.class, switching).setup().get();
		ListView plans = (ListView) list.findViewById(R.id.pt_list);
		assertEquals(3, plans.getAdapter().getCount());
		plans.performItemClick(plans.getAdapter().getView(1, null, plans), 1, 1);
		Intent other = HomeRig.started();
		assertEquals(PTPlanActivity.class.getName(), other.getComponent().getClassName());
		assertEquals("2", other.getStringExtra("programmeType"));

		click(detail, R.id.btn_right);
		assertEquals("撤销计划成功！", ShadowToast.getTextOfLatestToast());
		assertNull(ScheduleDao.getInstance().findActiveByUserId(user.getId()));
		assertNull(training().getSchedule());
		assertEquals(0, AlarmDao.getInstance().getAllAlarms().size());
		assertEquals(0, shadowOf(alarmManager()).getScheduledAlarms().size());
		assertEquals(1, MagicEventDao.getInstance().listByCreaterAndType(user.getId(), 3).size());
		Intent choosing = HomeRig.started();
		assertEquals(PTPlanListActivity.class.getName(), choosing.getComponent().getClassName());

		// the plan list's last row opens the feedback
		list = Robolectric.buildActivity(PTPlanListActivity.class, choosing).setup().get();
		plans = (ListView) list.findViewById(R.id.pt_list);
		plans.performItemClick(plans.getAdapter().getView(2, null, plans), 2, 2);
		Intent feedbackIntent = HomeRig.started();
		assertEquals(PTPlanFeedbackActivity.class.getName(), feedbackIntent.getComponent().getClassName());
		PTPlanFeedbackActivity feedback = Robolectric.buildActivity(PTPlanFeedbackActivity.class, feedbackIntent).setup().get();
		click(feedback, R.id.submit);
		assertEquals(feedback.getString(R.string.pt_plan_feedback_content_is_empty), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.content)).setText("More stretching, please");
		click(feedback, R.id.submit);
		String thanks = feedback.getString(R.string.feedback_thanks_for_feedback);
		// a progress dialog shows first, then the message
		HomeRig.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.message) instanceof TextView && thanks.equals(
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message)));
	}

	// ---- helpers

	private static PersonalTrainingMediator training() {
		return (PersonalTrainingMediator) MainApplication.getInstance().getServiceLocator().getService("scheduleMediator");
	}

	private static OfflinePackage pkg(int type) {
		return training().getOfflinePackageMap().get(String.valueOf(type));
	}

	private static File ptDir() {
		return new File(Environment.getExternalStorageDirectory(), "app_data/pt");
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) HomeRig.app().getSystemService(Context.ALARM_SERVICE);
	}

	/** The homepage's left menu, its training row. */
	private static PTPlanListWithDownloadActivity openTraining() throws Exception {
		HomepageActivity home = HomeRig.openHome();
		HomeRig.tapMenuRow(home, MenuResources.M_PERSONAL_TRAINING);
		HomeRig.idleUntil(() -> MainApplication.dataLoaded);
		Intent intent = HomeRig.started();
		assertEquals(PTPlanListWithDownloadActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PTPlanListWithDownloadActivity.class, intent).setup().get();
	}

	private static void tapPackage(PTPlanListWithDownloadActivity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.pt_download_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Waits until no package download runs any more. */
	private static void awaitDownloads() throws Exception {
		HomeRig.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.isAlive() && t.getClass().getName().endsWith("$PackageDownloadThread")));
		ShadowLooper.idleMainLooper();
	}

	private static byte[] fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	/** The broadcast Android sends when the network "lost" goes and "active" (-1: none) is left. */
	private static void network(int lost, int active) {
		ConnectivityManager connectivity = (ConnectivityManager) HomeRig.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo gone = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, lost, 0, true,
				NetworkInfo.State.DISCONNECTED);
		NetworkInfo now = active == -1 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				active, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(now);
		HomeRig.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, gone)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, active == -1));
		ShadowLooper.idleMainLooper();
	}

	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static PTPlanCalendarActivity openCalendar() throws Exception {
		HomeRig.idleUntil(() -> MainApplication.dataLoaded);
		// as the alarm dialog's "restart the plan" opens it
		Intent intent = new Intent(HomeRig.app(), PTPlanCalendarActivity.class).putExtra("from", 1).putExtra("programmeId", "1");
		return Robolectric.buildActivity(PTPlanCalendarActivity.class, intent).setup().get();
	}

	private static void pickTime(Activity calendar, int button, int hour, int minute) {
		click(calendar, button);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Creates programme 1 from today with the calendar and the sync screen; the detail's intent. */
	private static Intent createPlan() throws Exception {
		PTPlanCalendarActivity calendar = openCalendar();
		pickTime(calendar, R.id.workday, 7, 30);
		pickTime(calendar, R.id.weekend, 9, 0);
		click(calendar, R.id.next);
		return create(HomeRig.started());
	}

	private static Intent create(Intent sync) throws Exception {
		PTPlanSyncActivity screen = Robolectric.buildActivity(PTPlanSyncActivity.class, sync).setup().get();
		click(screen, R.id.next);
		Intent detail = HomeRig.started();
		assertEquals(PTPlanDetailActivity.class.getName(), detail.getComponent().getClassName());
		return detail;
	}

	private static void topApp(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) HomeRig.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** The AlarmManager alarm of the id goes off. */
	private static void fire(int alarmId) throws Exception {
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			PendingIntent operation = alarm.operation;
			if (shadowOf(operation).getSavedIntent().getIntExtra("alarmId", -1) == alarmId) {
				operation.send();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no alarm " + alarmId);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
