package com.belrevex.magic.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.DaoTestApplication;
import com.belrevex.magic.model.Gender;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.personalTraining.Alarm;
import com.belrevex.magic.model.personalTraining.Excution;
import com.belrevex.magic.model.personalTraining.Schedule;
import com.belrevex.magic.model.social.MagicEvent;
import com.belrevex.magic.model.social.MagicEventType;
import com.belrevex.magic.model.social.UserStatus;
import com.belrevex.magic.model.sports.Measure;
import com.belrevex.magic.model.sports.PersonalSport;
import com.belrevex.magic.model.sports.PersonalSportLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the app keeps in its SQLite database, written and read back through the DAOs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DaoTestApplication.class)
public class DaoTest {

	@Test
	public void userIsSavedOnceAndReadBackFromTheUserTable() {
		User user = new User();
		user.setId(42);
		user.setEmail("runner@example.com");
		user.setNickname("runner");
		user.setGender(Gender.female);
		user.setGenderCode(0);
		user.setBirthday(631152000000L);
		user.setWeight(55);
		user.setHeight(165);
		user.setTarget(8000);
		user.setCreateTime(1400000000000L);
		user.setAccessToken("token");
		UserDao.saveUser(user);
		user.setNickname("runner2");
		UserDao.saveUser(user);

		User read = UserDao.findUserById(42);
		assertEquals("runner@example.com", read.getEmail());
		assertEquals("runner2", read.getNickname());
		assertEquals(0, read.getGenderCode());
		assertEquals(631152000000L, read.getBirthday());
		assertEquals(55, read.getWeight());
		assertEquals(165, read.getHeight());
		assertEquals(8000, read.getTarget());
		assertEquals(1400000000000L, read.getCreateTime());
		assertEquals("token", read.getAccessToken());
		assertEquals(8000, UserDao.getTargetCalorie(42));
		assertNull(UserDao.findUserById(43));
	}

	@Test
	public void rawRecordsAreReplacedOverTheirDayRange() {
		BraceletOriginalDataDao dao = BraceletOriginalDataDao.getInstance();
		dao.replaceRangeData(Arrays.asList(record(100, 0, 10), record(100, 200, 20), record(101, 0, 30),
				record(101, 200, 40), record(101, 300, 50)), 7, 0);
		dao.replaceRangeData(Arrays.asList(record(100, 200, 99)), 8, 0);
		// the new records span day 100 begin 0 to day 101 begin 200: what was stored there goes
		dao.replaceRangeData(Arrays.asList(record(100, 0, 11), record(100, 100, 15), record(101, 200, 41)), 7, 1);

		assertEquals(Arrays.asList(11, 15), steps(dao.getDayData(100, 7)));
		assertEquals(Arrays.asList(41, 50), steps(dao.getDayData(101, 7)));
		assertEquals(Arrays.asList(50), steps(dao.getUnuploadedData(101, 7)));
		// another user's records in that span stay
		assertEquals(Arrays.asList(99), steps(dao.getDayData(100, 8)));

		// a span whose start begins later in its day than its end does in the next
		dao.replaceRangeData(Arrays.asList(record(100, 100, 16), record(101, 0, 31)), 7, 1);
		assertEquals(Arrays.asList(11, 16), steps(dao.getDayData(100, 7)));
		assertEquals(Arrays.asList(31, 41, 50), steps(dao.getDayData(101, 7)));
	}

	@Test
	public void personalSportKeepsItsLocationsWhenItsIdIsReplaced() {
		PersonalSportDao dao = PersonalSportDao.getInstance();
		PersonalSport sport = new PersonalSport();
		sport.setId(dao.getMinId());
		sport.setUserId(7);
		sport.setCreateTime(time(2014, Calendar.MARCH, 5));
		sport.setDuration(600000L);
		sport.setDistance(1500L);
		sport.setCalorie(90L);
		sport.setType(2);
		sport.setPersonalSportLocations(new ArrayList<PersonalSportLocation>(Arrays.asList(
				new PersonalSportLocation(116.30, 39.90, 50.0, 1000L),
				new PersonalSportLocation(116.31, 39.91, 51.0, 2000L))));
		dao.insert(sport);
		assertEquals(-2, dao.getMinId());
		assertEquals(1, dao.findUnsyncedByMonth(7, 2014, 3).size());

		dao.updateId(sport, 900);
		assertNull(dao.findById(-1));
		PersonalSport read = dao.findById(900);
		assertEquals(1500L, read.getDistance());
		assertEquals(2, read.getPersonalSportLocations().size());
		assertEquals(39.91, read.getPersonalSportLocations().get(1).getLatitude(), 1e-9);
		assertEquals(0, dao.findUnsyncedByMonth(7, 2014, 3).size());
		assertEquals(1, dao.findByMonth(7, 2014, 3).size());
	}

	@Test
	public void activeScheduleComesWithItsExecutionsAndAlarms() {
		Schedule schedule = new Schedule();
		schedule.setProgrammeId("3");
		schedule.setBeginTime(1000L);
		schedule.setAlermTimeInWorkingDay(2000L);
		schedule.setAlermTimeInWeekend(3000L);
		int scheduleId = ScheduleDao.getInstance().insert(schedule, 7);
		Excution first = new Excution();
		first.setDate(5000L);
		first.setIsDone(1);
		first.setUsedMinutes(20);
		ExcutionDao.getInstance().insert(first, scheduleId);
		Excution second = new Excution();
		second.setDate(7000L);
		second.setRemainPostponeTimes(2);
		int secondId = ExcutionDao.getInstance().insert(second, scheduleId);
		ExcutionDao.getInstance().updateIsDone(secondId, 1);
		Alarm alarm = new Alarm();
		alarm.setAlarmId(Alarm.timeUpIds[1]);
		alarm.setNum(1);
		alarm.setType(Alarm.TIME_UP);
		alarm.setAlertTime(9000L);
		AlarmDao.getInstance().insertAlarm(alarm);

		Schedule read = ScheduleDao.getInstance().findActiveByUserId(7);
		assertEquals("3", read.getProgrammeId());
		assertEquals(2000L, read.getAlermTimeInWorkingDay());
		List<Excution> excutions = read.getExcutionList();
		assertEquals(2, excutions.size());
		assertEquals(5000L, excutions.get(0).getDate());
		assertEquals(20, excutions.get(0).getUsedMinutes());
		assertEquals(1, excutions.get(1).getIsDone());
		assertEquals(2, excutions.get(1).getRemainPostponeTimes());
		assertEquals(9000L, AlarmDao.getInstance().getAlarm(1, Alarm.TIME_UP).getAlertTime());

		ScheduleDao.getInstance().updateStatus(scheduleId, Schedule.COMPLETE);
		assertNull(ScheduleDao.getInstance().findActiveByUserId(7));
	}

	@Test
	public void feedEventOfADayIsUpdatedInPlaceWithItsSerializedColumns() {
		MagicEvent event = new MagicEvent();
		event.setEventType(MagicEventType.braceletSport);
		event.setCreater(7);
		event.setDayIndex(100);
		event.setTime(1000L);
		Measure measure = new Measure();
		measure.setSteps(5000);
		event.setMeasure(measure);
		event.setParticipants(new ArrayList<String>(Arrays.asList("a", "b")));
		MagicEventDao.getInstance().insertOrUpdate(event);
		measure.setSteps(6000);
		event.setCreaterStatus(UserStatus.UserEnd);
		event.setBusId(12);
		MagicEventDao.getInstance().insertOrUpdate(event);

		List<MagicEvent> events = MagicEventDao.getInstance().listByCreaterAndType(7,
				MagicEventType.braceletSport.ordinal());
		assertEquals(1, events.size());
		MagicEvent read = events.get(0);
		assertEquals(6000, read.getMeasure().getSteps());
		assertEquals(Arrays.asList("a", "b"), read.getParticipants());
		assertNull(read.getTracks());
		assertEquals(UserStatus.UserEnd, read.getCreaterStatus());
		assertEquals(12, read.getBusId());
		assertEquals(100, read.getDayIndex());
		assertEquals(1, MagicEventDao.getInstance().listByCreaterWithLimit(7, 0, 10).size());
	}

	private static LPSportData record(int dayIndex, int begin, int steps) {
		LPSportData data = new LPSportData();
		data.setDayIndex(dayIndex);
		data.setBegin(begin);
		data.setDuration(100);
		data.setState(2);
		data.setSteps(steps);
		data.setDistance(steps * 7 / 10);
		return data;
	}

	private static List<Integer> steps(List<LPSportData> datas) {
		List<Integer> steps = new ArrayList<Integer>();
		for (LPSportData data : datas) {
			steps.add(data.getSteps());
		}
		return steps;
	}

	private static long time(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day, 12, 0);
		return calendar.getTimeInMillis();
	}
}
