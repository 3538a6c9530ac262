package com.belrevex.magic.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.content.Context;

import com.belrevex.magic.DaoTestApplication;
import com.belrevex.magic.dao.AlarmDao;
import com.belrevex.magic.model.personalTraining.Alarm;
import com.belrevex.magic.model.personalTraining.Excution;
import com.belrevex.magic.model.personalTraining.Programme;
import com.belrevex.magic.model.personalTraining.Schedule;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The training plan's alarm dates: one training day every two days, at the weekday or weekend time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DaoTestApplication.class)
public class PersonalTrainingMediatorTest {

	@Test
	public void postponedPlanGetsAlarmsEveryTwoDaysAndTheNextOneFollowsTheDoneDays() {
		Context context = RuntimeEnvironment.getApplication();
		PersonalTrainingMediator mediator = new PersonalTrainingMediator();
		mediator.setProgrammes(Arrays.asList(new Gson().fromJson(
				"{\"id\":\"3\",\"type\":\"1\",\"trainingDayList\":[{\"days\":0},{\"days\":2},{\"days\":4},{\"days\":6}]}",
				Programme.class)));
		Schedule schedule = new Schedule();
		schedule.setProgrammeId("3");
		schedule.setAlermTimeInWorkingDay(time(2014, Calendar.MARCH, 3, 7, 30));
		schedule.setAlermTimeInWeekend(time(2014, Calendar.MARCH, 1, 9, 0));
		Excution done = new Excution();
		done.setIsDone(1);
		schedule.setExcutionList(new ArrayList<Excution>(Arrays.asList(done, new Excution())));
		mediator.setSchedule(schedule);
		Alarm missed = new Alarm();
		missed.setNum(1);
		missed.setAlertTime(time(2014, Calendar.MARCH, 7, 7, 30)); // a Friday

		// the second training day is put off by one period of two days
		mediator.resetAlarms(context, 7, missed, 1);

		assertEquals(time(2014, Calendar.MARCH, 9, 9, 0), AlarmDao.getInstance().getAlarm(1, Alarm.TIME_UP).getAlertTime());
		assertEquals(time(2014, Calendar.MARCH, 9, 8, 0), AlarmDao.getInstance().getAlarm(1, Alarm.ONE_HOUR).getAlertTime());
		assertEquals(time(2014, Calendar.MARCH, 11, 7, 30), AlarmDao.getInstance().getAlarm(2, Alarm.TIME_UP).getAlertTime());
		assertEquals(time(2014, Calendar.MARCH, 13, 7, 30), AlarmDao.getInstance().getAlarm(3, Alarm.TIME_UP).getAlertTime());
		assertNull(AlarmDao.getInstance().getAlarm(4, Alarm.TIME_UP));
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assertEquals(6, Shadows.shadowOf(alarmManager).getScheduledAlarms().size());
		assertEquals(time(2014, Calendar.MARCH, 9, 9, 0), mediator.getNextAlarm().getAlertTime());

		mediator.cancelAllAlarms(context);
		assertEquals(0, AlarmDao.getInstance().getAllAlarms().size());
		assertEquals(0, Shadows.shadowOf(alarmManager).getScheduledAlarms().size());
	}

	private static long time(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day, hour, minute);
		return calendar.getTimeInMillis();
	}
}
