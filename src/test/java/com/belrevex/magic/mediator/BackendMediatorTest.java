package com.belrevex.magic.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.dao.PersonalSportDao;
import com.belrevex.magic.model.LepaoMessage;
import com.belrevex.magic.model.RankingInfo;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.shop.Order;
import com.belrevex.magic.model.sports.PersonalSport;
import com.belrevex.magic.model.sports.PersonalSportLocation;
import com.belrevex.magic.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/**
 * The mediators' calls to the backend, answered by the replacement in stubs/backend/ that the
 * test starts and reaches through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendMediatorTest {

	private BackendServer server;
	private Activity activity;

	@Before
	public void startServer() throws Exception {
		server = new BackendServer().start(0);
		server.useAsHttpProxy();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the phone is on Wi-Fi; its networks carry the type names a device reports (log-in reads them)
		ShadowConnectivityManager connectivity = Shadows.shadowOf(
				(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTED);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.DISCONNECTED));
		connectivity.setActiveNetworkInfo(wifi);
	}

	private static NetworkInfo network(int type, String name, NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private UserMediator signUp(String email) throws MCException {
		UserMediator users = new UserMediator();
		assertTrue(users.register(email, "password1", activity));
		return users;
	}

	private static LPSportData record(int dayIndex, int begin, int steps) {
		LPSportData data = new LPSportData();
		data.setDayIndex(dayIndex);
		data.setBegin(begin);
		data.setDuration(20);
		data.setState(2);
		data.setSteps(steps);
		data.setDistance(steps * 3 / 4);
		return data;
	}

	/** Puts a record on the phone as the bracelet left it, then syncs it up. */
	private static void uploadSteps(User user, int begin, int steps) {
		BraceletOriginalDataDao.getInstance().replaceRangeData(
				Collections.singletonList(record(TimeUtil.getCurrentDay(), begin, steps)), user.getId(), 0);
		new SportDataSync().uploadPendingSportData(user, null);
	}

	@Test
	public void registerThenLogInAndRefusals() throws Exception {
		UserMediator users = signUp("runner@example.com");
		User user = users.getUser();
		assertTrue(user.getId() > 0);
		assertEquals("runner@example.com", user.getEmail());
		assertTrue(PreferenceHelper.getString("token", "").length() > 0);

		assertTrue(new UserMediator().login("runner@example.com", "password1", activity));
		try {
			new UserMediator().login("runner@example.com", "password2", activity);
			fail("wrong password accepted");
		} catch (MCException e) {
			assertEquals(1000, e.getCode());
		}
		try {
			signUp("runner@example.com");
			fail("account registered twice");
		} catch (MCException e) {
			assertEquals(1005, e.getCode());
		}
	}

	@Test
	public void braceletRecordsGoUpAndComeBack() throws Exception {
		User user = signUp("sync@example.com").getUser();
		SportDataSync sync = new SportDataSync();
		sync.setEventMediator(new EventMediator());
		int today = TimeUtil.getCurrentDay();
		uploadSteps(user, 0, 523);
		assertTrue(BraceletOriginalDataDao.getInstance().getUnuploadedData(today, user.getId()).isEmpty());

		// the phone's copy is lost; the download brings the server's back
		BraceletOriginalDataDao.getInstance().replaceRangeData(
				Collections.singletonList(record(today, 0, 0)), user.getId(), 1);
		long dayStart = TimeUtil.parseTimeFromDayIndexAndSeconds30Count(today, 0);
		sync.downloadOriginalData(dayStart, dayStart + 86400000L);
		int steps = -1;
		for (LPSportData data : BraceletOriginalDataDao.getInstance().getDayData(today, user.getId())) {
			if (data.getBegin() == 0) {
				steps = data.getSteps();
			}
		}
		assertEquals(523, steps);
		assertEquals(dayStart, sync.getEarliestOriginalDataTime(user));
	}

	@Test
	public void personalSportUploadedAndListed() throws Exception {
		User user = signUp("gps@example.com").getUser();
		long start = System.currentTimeMillis() - 60000L;
		PersonalSport sport = new PersonalSport();
		sport.setUserId(user.getId());
		sport.setCreateTime(start);
		sport.setDuration(50000L);
		sport.setDistance(180L);
		sport.setType(1);
		ArrayList<PersonalSportLocation> locations = new ArrayList<PersonalSportLocation>();
		locations.add(new PersonalSportLocation(116.3, 39.9, 52.0, start));
		sport.setPersonalSportLocations(locations);
		sport.setId(PersonalSportDao.getInstance().getMinId());
		PersonalSportDao.getInstance().insert(sport);

		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(start);
		SportMediator sports = new SportMediator();
		// the first listing holds the local run and sends it up in the background
		List<PersonalSport> listed = sports.getPersonalSports(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
		long deadline = System.currentTimeMillis() + 10000L;
		while (!(listed.size() == 1 && listed.get(0).getId() > 0) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			listed = sports.getPersonalSports(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
		}
		assertEquals(1, listed.size());
		assertTrue(listed.get(0).getId() > 0);
		assertEquals(180L, listed.get(0).getDistance());
		assertEquals(1, listed.get(0).getPersonalSportLocations().size());
	}

	@Test
	public void rankingsFollowTheDaysSteps() throws Exception {
		UserMediator first = signUp("slow@example.com");
		uploadSteps(first.getUser(), 10, 800);
		UserMediator second = signUp("fast@example.com");
		second.updateNickname("跑者 100%");
		uploadSteps(second.getUser(), 20, 1200);

		RankingMediator rankings = new RankingMediator();
		long now = System.currentTimeMillis();
		List<RankingInfo> list = rankings.getRankingList(now, 0, 20);
		assertEquals(2, list.size());
		assertEquals("跑者 100%", list.get(0).getNickName());
		assertEquals(1200, list.get(0).getSteps());
		assertEquals(2, list.get(1).getOrder());
		assertEquals(800, list.get(1).getSteps());
		RankingInfo self = rankings.getSelfRanking(now).get(0);
		assertEquals(1, self.getOrder());
		assertEquals(1200, self.getSteps());
	}

	@Test
	public void notificationsListedReadAndCleared() throws Exception {
		signUp("reader@example.com");
		NotificationMediator notifications = new NotificationMediator();
		assertEquals(2, notifications.getUnreadCount());
		List<LepaoMessage> inbox = notifications.getNotifications();
		assertEquals(2, inbox.size());
		assertEquals("手机适配说明", inbox.get(0).getTitle());
		assertEquals("http://help.example/adaptation-mobile.html", inbox.get(0).getLinkUrl());

		notifications.markRead(inbox.get(0).getUserNotificationId());
		assertEquals(1, notifications.getUnreadCount());
		assertTrue(notifications.getNotification(inbox.get(0).getId()).isRead());
		assertFalse(notifications.getNotification(inbox.get(1).getId()).isRead());

		notifications.clearAll();
		assertTrue(notifications.getNotifications().isEmpty());
	}

	@Test
	public void orderCreatedListedAndPaid() throws Exception {
		signUp("buyer@example.com");
		OrderMediator orders = new OrderMediator();
		String orderNo = orders.createOrder("北京市海淀区 1+1 号", "100080", "张三", "13800138000", "", 2, 1);
		List<Order> list = orders.getOrderList();
		assertEquals(1, list.size());
		assertEquals(orderNo, list.get(0).getId());
		assertEquals(1, list.get(0).getStatus());
		assertEquals(2, list.get(0).getProductCount());
		assertEquals("北京市海淀区 1+1 号", list.get(0).getAddress());

		orders.updateOrder(0, 1, "success", "");
		assertEquals(2, orders.getOrderList().get(0).getStatus());
		assertEquals(1, orders.getLogisticsInfo().getData().size());
		try {
			orders.createOrder("北京市海淀区", "100080", "张三", "13800138000", "", 1, 99);
			fail("unknown product ordered");
		} catch (MCException e) {
			assertEquals(10004, e.getCode());
		}
	}
}
