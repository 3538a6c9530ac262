package com.belrevex.magic;

import com.belrevex.magic.dao.AlarmDao;
import com.belrevex.magic.dao.BraceletAlarmDao;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.dao.BraceletRemindDao;
import com.belrevex.magic.dao.DatabaseHelper;
import com.belrevex.magic.dao.ExcutionDao;
import com.belrevex.magic.dao.MagicEventDao;
import com.belrevex.magic.dao.NationalStandardPhoneDao;
import com.belrevex.magic.dao.OfflinePackageDao;
import com.belrevex.magic.dao.PersonalSportDao;
import com.belrevex.magic.dao.ScheduleDao;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application of the DAO and mediator tests: MainApplication.getInstance() answers it, but
 * nothing of MainApplication.onCreate runs (no services, no asset loading thread writing to the
 * same database). Robolectric makes one per test with a fresh data folder, so the DAO singletons,
 * which hold the previous test's database, are dropped here.
 */
public class DaoTestApplication extends MainApplication {

	@Override
	public void onCreate() {
		ReflectionHelpers.setStaticField(MainApplication.class, "instance", this);
		for (Class<?> dao : new Class<?>[] { DatabaseHelper.class, AlarmDao.class, BraceletAlarmDao.class,
				BraceletOriginalDataDao.class, BraceletRemindDao.class, ExcutionDao.class, MagicEventDao.class,
				NationalStandardPhoneDao.class, OfflinePackageDao.class, PersonalSportDao.class, ScheduleDao.class }) {
			ReflectionHelpers.setStaticField(dao, "instance", null);
		}
	}
}
