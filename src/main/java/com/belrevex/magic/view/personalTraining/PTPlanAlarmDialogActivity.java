/*
 * Shows a dialog-style screen for a personal-training alarm. It lists the planned exercises and
 * offers buttons chosen by the "userStatus" intent extra. loadData reads the current schedule and
 * programme list from the shared PersonalTrainingMediator, falling back to a file for the
 * programmes, and picks the training day by the mediator's next alarm number. initViews then
 * labels and shows the buttons for that status, and bindButtonActions attaches the matching
 * listeners. Listeners start training, postpone the alarm 30 minutes, move the plan to a later
 * day, end the schedule or close. They write through the DAOs and AlarmManager and push the
 * changed schedule back to the mediator.
 */
package com.belrevex.magic.view.personalTraining;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.dao.AlarmDao;
import com.belrevex.magic.dao.ExcutionDao;
import com.belrevex.magic.dao.ScheduleDao;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.model.personalTraining.Alarm;
import com.belrevex.magic.model.personalTraining.Excution;
import com.belrevex.magic.model.personalTraining.Programme;
import com.belrevex.magic.model.personalTraining.Schedule;
import com.belrevex.magic.model.personalTraining.TrainingDay;
import com.belrevex.magic.receiver.PTPlanAlarmReceiver;
import com.belrevex.magic.util.Constant;
import com.belrevex.magic.util.FileUtil;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.home.HomepageActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PTPlanAlarmDialogActivity extends BaseActivity {

	private TextView tipsTextView;
	private ListView trainingList;
	private Button startOrRestartButton;
	private Button retryTomorrowOrCloseButton;
	private Button delayOrRestartButton;
	private Button retryTomorrowOrGiveupButton;
	/**
	 * Copied from the schedule in loadData; shown in the tips text and button labels, and
	 * decremented and saved by the retry-tomorrow listener.
	 */
	private int remainPostponeTimes;
	private int scheduleId;
	private PersonalTrainingMediator scheduleMediator;
	/**
	 * Read from the "userStatus" extra, -1 when absent; 0 to 3 select the button layout and
	 * listeners, and any other value leaves the layout defaults with no listeners bound.
	 */
	private int userStatus;
	private Schedule schedule;
	private TrainingDay trainingDay;
	
	/**
	 * Read from the "from" extra, -1 when absent; only the close listener uses it, and it ends the
	 * schedule only when the value is 0.
	 */
	private int from;

	/**
	 * Kept so anonymous listeners can pass the activity, since this inside them refers to the
	 * listener.
	 */
	private Activity activity = this;

	/**
	 * The order matters: the mediator is needed by loadData, initViews reads trainingDay and
	 * remainPostponeTimes filled by loadData, and bindButtonActions uses the buttons that
	 * initViews looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info("PTPlanAlarmDialogActivity", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_again_dialog);

		scheduleMediator = (PersonalTrainingMediator) singletonLocator.getService("scheduleMediator");

		loadData();
		initViews();
		bindButtonActions();
	}

	private void loadData() {
		Intent intent = this.getIntent();
		
		// This id comes from the application's userId, not from schedule.getId(). It is
		// used for alarm and schedule updates, while database rows for executions and status use
		// schedule.getId().
		this.scheduleId = MainApplication.getInstance().userId;

		schedule = scheduleMediator.getSchedule();

		// Programmes are cached in the mediator; when absent they are read from the file and
		// stored back, so scheduleAlarms later finds them in the mediator too.
		List<Programme> programmeList = scheduleMediator.getProgrammes();
		if (programmeList == null) {
			programmeList = FileUtil.readArrayFromFile(Constant.PATH_PROGRAMMELIST, Programme.class);
			if (programmeList != null) {
				scheduleMediator.setProgrammes(programmeList);
			} else {
				Log.e("PTPlanAlarmDialogActivity", "programmeList = " + programmeList);
			}
		}

		// Linear search for the programme whose id equals the schedule's programme id; if none
		// matches, the list stays null. The next alarm's num then indexes that programme's
		// training days.
		List<TrainingDay> trainingDayList = null;
		for (int i = 0; i < programmeList.size(); i++) {
			if (programmeList.get(i).getId().equals(schedule.getProgrammeId())) {
				trainingDayList = programmeList.get(i).getTrainingDayList();
				break;
			}
		}
		// 从配置对象中取出与该计划 Id 对应的配置对象，从而取得计划的训练项目列表
		trainingDay = trainingDayList.get(scheduleMediator.getNextAlarm().getNum());
		if (trainingDay == null) {
			Log.e("PTPlanAlarmDialogActivity", "trainingDay = " + "null !!!");
		}

		// Local copy, so the labels built in initViews and the zero check in the retry listener
		// use this value, not the schedule's.
		remainPostponeTimes = schedule.getRemainPostponeTimes();

		userStatus = intent.getIntExtra("userStatus", -1);
		Logger.info("PTPlanAlarmDialogActivity", "userStatus = " + userStatus);
		
		from = intent.getIntExtra("from", -1);
		Logger.info("PTPlanAlarmDialogActivity", "from = " + from);
	}

	/**
	 * Builds the tips line as HTML through Html.fromHtml, choosing one message when postpone
	 * chances remain and another when the count is zero or below.
	 */
	private void initViews() {
		tipsTextView = (TextView) findViewById(R.id.tv_tips);
		String msg = "";
		Spanned spannedMsg = null;
		if (remainPostponeTimes > 0) {
			msg = String.format("温馨提示：<font >%s</font>", "还有" + remainPostponeTimes + "次重来的机会!");
			spannedMsg = Html.fromHtml(msg);
		} else {
			msg = String.format("温馨提示：<font >%s</font>", "您已经没有重来的机会了!");
			spannedMsg = Html.fromHtml(msg);
		}
		tipsTextView.setText(spannedMsg);

		TrainingDetailAdapter trainingDetailAdapter = new TrainingDetailAdapter(PTPlanAlarmDialogActivity.this,
				trainingDay);
		trainingList = (ListView) findViewById(R.id.lv_training_name);
		trainingList.setClickable(false);
		trainingList.setAdapter(trainingDetailAdapter);

		startOrRestartButton = (Button) findViewById(R.id.btn_start_or_restart);
		retryTomorrowOrCloseButton = (Button) findViewById(R.id.btn_retry_tomorrow_or_close);
		delayOrRestartButton = (Button) findViewById(R.id.btn_delay30_or_restart);
		retryTomorrowOrGiveupButton = (Button) findViewById(R.id.btn_retry_tomorrow_or_giveup);

		// Status 0 offers start, delay and retry-tomorrow; 1 offers start and retry-tomorrow; 2
		// offers start, restart plan and give up; 3 offers restart plan and close. Hidden buttons
		// use INVISIBLE, so they keep their space.
		switch (userStatus) {
		case 0:
			startOrRestartButton.setText("立即开始");
			retryTomorrowOrCloseButton.setVisibility(View.INVISIBLE);
			delayOrRestartButton.setVisibility(View.VISIBLE);
			delayOrRestartButton.setText("延后30分钟");
			retryTomorrowOrGiveupButton.setVisibility(View.VISIBLE);
			retryTomorrowOrGiveupButton.setText("下次再来" + remainPostponeTimes);
			break;
		case 1:
			startOrRestartButton.setText("立即开始");
			retryTomorrowOrCloseButton.setVisibility(View.VISIBLE);
			retryTomorrowOrCloseButton.setText("下次再来" + remainPostponeTimes);
			delayOrRestartButton.setVisibility(View.INVISIBLE);
			retryTomorrowOrGiveupButton.setVisibility(View.INVISIBLE);
			break;
		case 2:
			startOrRestartButton.setText("立即开始");
			retryTomorrowOrCloseButton.setVisibility(View.INVISIBLE);
			delayOrRestartButton.setVisibility(View.VISIBLE);
			delayOrRestartButton.setText("重新开始计划");
			retryTomorrowOrGiveupButton.setVisibility(View.VISIBLE);
			retryTomorrowOrGiveupButton.setText("放弃该计划");
			break;
		case 3:
			startOrRestartButton.setText("重新开始计划");
			retryTomorrowOrCloseButton.setVisibility(View.VISIBLE);
			retryTomorrowOrCloseButton.setText("关闭");
			delayOrRestartButton.setVisibility(View.INVISIBLE);
			retryTomorrowOrGiveupButton.setVisibility(View.INVISIBLE);
			// Status 3 removes the adapter, so no exercise list is shown.
			trainingList.setAdapter(null);
			break;
		}
	}

	/**
	 * Must mirror the switch in initViews: each listener goes on the button that initViews
	 * labelled for it, and hidden buttons get none.
	 */
	private void bindButtonActions() {
		switch (userStatus) {
		case 0:
			bindStartListener(startOrRestartButton);
			bindDelayListener(delayOrRestartButton);
			bindRetryTomorrowListener(retryTomorrowOrGiveupButton);
			break;
		case 1:
			bindStartListener(startOrRestartButton);
			bindRetryTomorrowListener(retryTomorrowOrCloseButton);
			break;
		case 2:
			bindStartListener(startOrRestartButton);
			bindCalendarListener(delayOrRestartButton);
			bindGiveUpListener(retryTomorrowOrGiveupButton);
			break;
		case 3:
			bindCalendarListener(startOrRestartButton);
			bindCloseListener(retryTomorrowOrCloseButton);
			break;
		}
	}

	/**
	 * Hands the selected training day, serialized under "starTrainingDay", to the timer screen and
	 * closes this dialog.
	 */
	private void bindStartListener(Button button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PTPlanDetailActivity.notificationHandled = true;
				Intent intent = new Intent(PTPlanAlarmDialogActivity.this, PTPlanTimeKeeperActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("starTrainingDay", trainingDay);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Postponing is refused once now plus 30 minutes reaches 22:00 today. At 21:20 the target
	 * 21:50 is allowed; at 21:30 the target equals 22:00 and a toast is shown instead.
	 */
	private void bindDelayListener(Button button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PTPlanDetailActivity.notificationHandled = true;
				// 推迟30分钟后不能晚于22点，否则不可以推迟
				long systemCurrTimeMiliSecond = System.currentTimeMillis();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(systemCurrTimeMiliSecond);
				calendar.set(Calendar.HOUR_OF_DAY, 22);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				long heightestTimeMiliSecond = calendar.getTimeInMillis();
				// 推迟30分钟时刻
				long postponedTimeMiliSecond = systemCurrTimeMiliSecond + 30 * 60 * 1000;
				// 达到 22:00:00:00 时刻才弹提示
				if (postponedTimeMiliSecond >= heightestTimeMiliSecond) {
					ToastHelper.showToast("貌似太晚了，您早点休息吧！", activity);
				} else {
					// A missing execution list is created and attached to the schedule so the
					// last-entry logic below always has a list.
					List<Excution> excutionList = schedule.getExcutionList();
					if (excutionList == null) {
						excutionList = new ArrayList<Excution>();
						schedule.setExcutionList(excutionList);
					}
					// Execution rows are keyed by the schedule's own id, parsed from its string
					// form.
					int scheduleId = Integer.valueOf(schedule.getId());
					Excution excution = null;
					if (excutionList.size() == 0) {
						excution = new Excution();
						excution.setRemainPostponeTimes(0);
						long excutionId = ExcutionDao.getInstance().insert(excution, scheduleId);
						excution.setId(excutionId);
						excutionList.add(excution);
						schedule.setExcutionList(excutionList);
					} else {
						// If the last execution is not done (0), it is reused and its postpone
						// count is set to 0 in memory and the database. If it is done (1), a new
						// row is inserted. Any other value leaves the list unchanged.
						excution = excutionList.get(excutionList.size() - 1);
						int isDone = excution.getIsDone();
						switch (isDone) {
						case 0:
							excution.setRemainPostponeTimes(0);
							ExcutionDao.getInstance().updateRemainPostponeTimes(excution.getId(), 0L);
							break;
						case 1:
							excution = new Excution();
							excution.setRemainPostponeTimes(0);
							long excutionId = ExcutionDao.getInstance().insert(excution, scheduleId);
							excution.setId(excutionId);
							excutionList.add(excution);
							break;
						}
						schedule.setExcutionList(excutionList);
					}
					// The changed schedule is pushed back so other screens reading the mediator
					// see the new execution.
					scheduleMediator.setSchedule(schedule);

					Calendar currentCalendar = Calendar.getInstance();
					boolean isWeekend = TimeUtil.isWeekend(new Date(currentCalendar.getTimeInMillis()));
					if (isWeekend) {
						// The new time is today at the stored alarm time of the matching day type
						// plus 30 minutes, not now + 30; e.g. a 19:00 weekday alarm becomes 19:30.
						long weekendAlermTime = schedule.getAlermTimeInWeekend() - TimeUtil.getBeginOfDay(schedule.getAlermTimeInWeekend()) + 30 * 60 * 1000;
						currentCalendar.setTimeInMillis(TimeUtil.getBeginOfDay(currentCalendar.getTimeInMillis()) + weekendAlermTime);
					} else {
						long workingDayAlemTime = schedule.getAlermTimeInWorkingDay() - TimeUtil.getBeginOfDay(schedule.getAlermTimeInWorkingDay()) + 30 * 60 * 1000;
						currentCalendar.setTimeInMillis(TimeUtil.getBeginOfDay(currentCalendar.getTimeInMillis()) + workingDayAlemTime);
					}
					// 推迟30分钟后的计划开始的时间
					int curNum = trainingDay.getDays() / 2;
					// Half the training day's days value is used as the alarm index. For example,
					// days 6 gives index 3 and so Alarm.timeUpIds[3]. Only that time-up alarm
					// moves; the one-hour reminder is left as scheduled.
					int curAlarmId = Alarm.timeUpIds[curNum];
					long setTimeMiniSecond = currentCalendar.getTimeInMillis();

					// The activity field scheduleId is passed, not the local schedule id declared
					// above.
					updateTimeUpAlarm(PTPlanAlarmDialogActivity.this.scheduleId, curAlarmId, setTimeMiniSecond);

					// RESULT_CANCELED tells the caller the alarm was postponed rather than
					// started.
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
	}

	/**
	 * Consumes one postpone chance, saves it to the schedule, the database and the mediator, then
	 * rebuilds all remaining alarms from the current training day.
	 */
	private void bindRetryTomorrowListener(Button button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PTPlanDetailActivity.notificationHandled = true;
				if (remainPostponeTimes == 0) {
					ToastHelper.showToast("抱歉，您已经没有推迟的机会了。", activity);
				} else {
					remainPostponeTimes = remainPostponeTimes - 1;
					schedule.setRemainPostponeTimes(remainPostponeTimes);
					ScheduleDao.getInstance().updateRemainPostponeTimes(PTPlanAlarmDialogActivity.this.scheduleId,
							remainPostponeTimes);
					scheduleMediator.setSchedule(schedule);

					// Unlike the delay path, an unfinished last execution is kept as is; a new row
					// is inserted only when the last one is done, or when the list is empty.
					List<Excution> excutionList = schedule.getExcutionList();
					if (excutionList == null) {
						excutionList = new ArrayList<Excution>();
						schedule.setExcutionList(excutionList);
					}
					int scheduleId = Integer.valueOf(schedule.getId());
					Excution excution = null;
					if (excutionList.size() == 0) {
						excution = new Excution();
						long excutionId = ExcutionDao.getInstance().insert(excution, scheduleId);
						excution.setId(excutionId);
						excutionList.add(excution);
						schedule.setExcutionList(excutionList);
					} else {
						excution = excutionList.get(excutionList.size() - 1);
						int isDone = excution.getIsDone();
						switch (isDone) {
						case 1:
							excution = new Excution();
							long excutionId = ExcutionDao.getInstance().insert(excution, scheduleId);
							excution.setId(excutionId);
							excutionList.add(excution);
							break;
						}
						schedule.setExcutionList(excutionList);
					}

					// All existing alarms are cancelled first so the rescheduled set does not
					// overlap the old one.
					scheduleMediator.cancelAllAlarms(PTPlanAlarmDialogActivity.this);
					int curNum = trainingDay.getDays() / 2;
					Date currentDate = new Date();
					// For example, with index 3 and a 10-day programme, alarms are set for days 3
					// to 9, the first two days from now.
					scheduleAlarms(PTPlanAlarmDialogActivity.this.scheduleId, currentDate, curNum);

					// RESULT_FIRST_USER tells the caller the plan was pushed to a later day.
					setResult(RESULT_FIRST_USER);
					finish();
				}
			}
		});
	}

	/**
	 * Ends the schedule (status 1) in memory and the database, clears it from the mediator and
	 * cancels its alarms. It then opens the calendar screen with from=1 and the programme id so a
	 * new schedule can be picked.
	 */
	private void bindCalendarListener(Button button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PTPlanDetailActivity.notificationHandled = true;
				if (schedule != null) {
					schedule.setStatus(1);
					int scheduleId = Integer.valueOf(schedule.getId());
					ScheduleDao.getInstance().updateStatus(scheduleId, 1);
					scheduleMediator.setSchedule(null);
				}
				// 取消计划调度好的闹铃
				scheduleMediator.cancelAllAlarms(activity);
				Intent intent = new Intent(activity, PTPlanCalendarActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("from", 1);
				bundle.putString("programmeId", schedule.getProgrammeId());
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Ends the schedule the same way as the restart path, but returns to the home page instead of
	 * the calendar.
	 */
	private void bindGiveUpListener(Button button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PTPlanDetailActivity.notificationHandled = true;
				// 更新计划的状态为1(结束掉)
				schedule.setStatus(1);
				ScheduleDao.getInstance().updateStatus(Integer.valueOf(schedule.getId()), 1);
				scheduleMediator.setSchedule(null);
				// 取消计划调度好的闹铃
				scheduleMediator.cancelAllAlarms(activity);
				// 跳至首页
				Intent intent = new Intent(activity, HomepageActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * When opened with from 0, closing also ends the schedule, cancels its alarms, opens the home
	 * page and returns RESULT_OK; otherwise it only closes the dialog.
	 */
	private void bindCloseListener(Button button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PTPlanDetailActivity.notificationHandled = true;
				if (from == 0) {
					schedule.setStatus(1);
					ScheduleDao.getInstance().updateStatus(Integer.valueOf(schedule.getId()), 1);
					scheduleMediator.setSchedule(null);
					// 取消计划调度好的闹铃
					scheduleMediator.cancelAllAlarms(activity);
					// 跳至首页
					Intent intent = new Intent(activity, HomepageActivity.class);
					startActivity(intent);
					setResult(RESULT_OK);
					finish();
				}else{
					finish();
				}
			}
		});
	}

	/**
	 * Rebuilds the PendingIntent with the same receiver, extras and request code (the alarm id) as
	 * scheduleAlarms uses, so cancel and set act on the existing alarm. The new time is then saved
	 * through AlarmDao.
	 */
	private void updateTimeUpAlarm(int scheduleId, int alarmId, long setMiniSecond) {
		Intent intent = new Intent(this, PTPlanAlarmReceiver.class);
		intent.putExtra("type", 1);
		intent.putExtra("alarmId", alarmId);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, alarmId, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		// Cancel before set so the old trigger time does not also fire.
		alarmManager.cancel(pendingIntent);

		alarmManager.set(AlarmManager.RTC_WAKEUP, setMiniSecond, pendingIntent);

		AlarmDao.getInstance().updateAlertTime(alarmId, setMiniSecond);

		Logger.info("PTPlanAlarmDialogActivity.updateTimeUpAlarm", "已成功更新闹钟数据:alarmId = " + alarmId
				+ ", newAlertTime = " + setMiniSecond);
	}

	/**
	 * Gets the hour and minute of the stored weekday and weekend alarm times by formatting them as
	 * HH:mm and parsing the parts. If no programme matches, planDays stays 0 and no alarms are
	 * made.
	 */
	private void scheduleAlarms(int scheduleId, Date currentTime, int startIndex) {
		// 取得用户选择的训练时刻，转换为与预置时间一样的24小时制，将时、分分别存储到int中
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String workingDayTime = sdf.format(new Date(schedule.getAlermTimeInWorkingDay()));
		String weekendTime = sdf.format(new Date(schedule.getAlermTimeInWeekend()));

		String[] workingDayTimeSplit = workingDayTime.split(":");
		int workingDayHour = Integer.parseInt(workingDayTimeSplit[0]);// 周一到周五时刻的时
		int workingDayMinute = Integer.parseInt(workingDayTimeSplit[1]); // 周一到周五时刻的分

		String[] weekendTimeSplit = weekendTime.split(":");
		int weekendHour = Integer.parseInt(weekendTimeSplit[0]);// 周六周日时刻的时
		int weekendMinute = Integer.parseInt(weekendTimeSplit[1]); // 周六周日时刻的分

		// 获取该计划的天数
		List<Programme> programmeList = scheduleMediator.getProgrammes();
		int planDays = 0;
		for (int i = 0; i < programmeList.size(); i++) {
			if (programmeList.get(i).getId().equals(schedule.getProgrammeId())) {
				planDays = programmeList.get(i).getTrainingDayList().size();
				break;
			}
		}

		// 根据起始日期（currentTime），以及该计划的天数，
		// 得到一个List<Date>，表示接下来每隔一天的时刻,startIndex为起始的序号
		List<Date> dayDateList = new ArrayList<Date>();
		for (int i = startIndex; i < planDays; i++) {
			// dateDiff is a long, so the millisecond product is computed in long. With startIndex
			// 3, index 3 falls two days after currentTime, index 4 four days after, and so on.
			long dateDiff = i - startIndex + 1;
			long nextTime = currentTime.getTime() + dateDiff * 2 * 24 * 60 * 60 * 1000;
			dayDateList.add(new Date(nextTime));
		}

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		for (int i = 0; i < dayDateList.size(); i++) {
			Date newTime = dayDateList.get(i);
			// The date of newTime is kept; only the time of day is replaced, using the weekend or
			// weekday hour and minute.
			calendar.setTime(newTime);
			// 如果newTime是周六周日则设置为周六周日的闹铃时刻，否则设置为周一至周五的闹铃时刻
			if (TimeUtil.isWeekend(newTime)) {
				calendar.set(Calendar.HOUR_OF_DAY, weekendHour);
				calendar.set(Calendar.MINUTE, weekendMinute);
			} else {
				calendar.set(Calendar.HOUR_OF_DAY, workingDayHour);
				calendar.set(Calendar.MINUTE, workingDayMinute);
			}
			// 去除秒,毫秒，只保留时分
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			// The type 1 alarm fires at training time and is stored with timeUpIds at the same
			// index as its num.
			Alarm alarm = new Alarm();
			alarm.setType(1);
			// 下面保存训练前一小时的时刻也用这个值
			alarm.setAlertTime(calendar.getTimeInMillis());
			alarm.setNum(i + startIndex);// 注意：这里的num的编号是根据调度天数来编号的
			alarm.setAlarmId(Alarm.timeUpIds[i + startIndex]);
			alarm.setNotificationStatus(1);
			AlarmDao.getInstance().insertAlarm(alarm);

			Intent intent = new Intent(PTPlanAlarmDialogActivity.this, PTPlanAlarmReceiver.class);
			intent.putExtra("type", alarm.getType());
			intent.putExtra("alarmId", alarm.getAlarmId());
			// The alarm id is the request code, so each day's PendingIntent stays distinct and
			// updateTimeUpAlarm can find it again.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(PTPlanAlarmDialogActivity.this,
					alarm.getAlarmId(), intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getAlertTime(), pendingIntent);

			// The type 0 alarm fires one hour before training, using oneHourIds at the same index.
			Alarm alarmForOneHour = new Alarm();
			alarmForOneHour.setType(0);
			// 训练前一小时的时刻(毫秒级)
			alarmForOneHour.setAlertTime(calendar.getTimeInMillis() - 60 * 60 * 1000);
			alarmForOneHour.setNum(i + startIndex);// 注意：这里的num的编号是根据调度天数来编号的
			alarmForOneHour.setAlarmId(Alarm.oneHourIds[i + startIndex]);
			AlarmDao.getInstance().insertAlarm(alarmForOneHour);

			Intent intent2 = new Intent(PTPlanAlarmDialogActivity.this, PTPlanAlarmReceiver.class);
			intent2.putExtra("type", alarmForOneHour.getType());
			intent2.putExtra("alarmId", alarmForOneHour.getAlarmId());
			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(PTPlanAlarmDialogActivity.this,
					alarmForOneHour.getAlarmId(), intent2, Intent.FLAG_ACTIVITY_NEW_TASK);
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmForOneHour.getAlertTime(), pendingIntent2);

			Log.i("PTPlanAlarmDialogActivity", "已设置的闹钟时间：" + calendar.getTime().toString());
		}

	}

	/**
	 * 屏蔽返回和Home键
	 */
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// Returning true for back and home marks the key as handled, so back does not close the
		// dialog and it can only be left through its buttons; other keys go to the superclass.
		switch (keyCoder) {
		case KeyEvent.KEYCODE_HOME:
			break;
		case KeyEvent.KEYCODE_BACK:
			break;
		default:
			return super.onKeyDown(keyCoder, event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Only logs the teardown before the superclass runs.
		Logger.info("PTPlanAlarmDialogActivity", "onDestroy");
		super.onDestroy();
	}
}
