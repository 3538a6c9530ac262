package com.belrevex.magic.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;

import com.baidu.location.BDLocation;
import com.belrevex.magic.DaoTestApplication;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.dao.PersonalSportDao;
import com.belrevex.magic.model.sports.PersonalSport;
import com.belrevex.magic.util.MapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A GPS run: its distance from the fixes, its calories from pace, weight and time, kept offline. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DaoTestApplication.class)
public class SportMediatorTest {

	@Test
	public void finishedRunIsSavedOfflineWithDistanceAndCalories() {
		MainApplication.getInstance().userId = 7;
		MainApplication.getInstance().weight = 60;
		SportMediator mediator = new SportMediator();
		mediator.setSportType(2);
		mediator.setStartTime(1000000L);
		mediator.setRecording(true);
		// three fixes due north, 0.0045 degrees of latitude (about 500 m) apart, fed as
		// LocationService feeds them
		BDLocation last = null;
		for (int i = 0; i < 3; i++) {
			BDLocation fix = fix(39.9 + 0.0045 * i, 116.3);
			mediator.addLocation(fix);
			if (last != null) {
				mediator.addDistance(MapUtil.getDistance(last, fix));
			}
			last = fix;
		}
		mediator.setSeconds(600);

		PersonalSport sport = mediator.finishSport(1600000L, 7);

		assertEquals(1000.0, mediator.getDistance(), 5.0);
		assertEquals(-1, sport.getId());
		assertEquals(600000L, sport.getDuration());
		// pace 100 m a minute for 10 minutes at 60 kg: 0.2 * 100 * 10 * 60 / 200 = 60
		assertEquals(60L, sport.getCalorie(), 1L);
		assertFalse(mediator.isRecording());
		PersonalSport saved = PersonalSportDao.getInstance().findById(-1);
		assertEquals(sport.getDistance(), saved.getDistance());
		assertEquals(3, saved.getPersonalSportLocations().size());
		assertEquals(7, saved.getUserId());
		assertEquals(2, saved.getType());
	}

	private static BDLocation fix(double latitude, double longitude) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return new BDLocation(location);
	}
}
