/*
 * Connects the app's user, goal, alarm and reminder settings to a connected SportDevice, and pulls
 * the device's sport records into local storage. The collaborators are injected through setters
 * and must be set before any sync method runs; almost every method goes through braceletDevice.
 * Activation and init run on their own threads and report their outcome to a Handler as integer
 * message codes. Sport sync stores its resume point in the preference keys last_sync_bracelet_time
 * and last_sync_index, so an interrupted run can continue in a later call. Failed syncs can be
 * reported to a server with the phone's details and the current ProtocolConfig values.
 */
package com.belrevex.magic.mediator;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.belrevex.lepao.community.ByteConverter;
import com.belrevex.lepao.community.LPException;
import com.belrevex.lepao.community.ProtocolConfig;
import com.belrevex.lepao.community.SportDevice;
import com.belrevex.lepao.community.entity.LPAlarm;
import com.belrevex.lepao.community.entity.LPMotionRemind;
import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.lepao.community.entity.LPTime;
import com.belrevex.lepao.community.entity.LPUser;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;
import com.belrevex.magic.util.NetUtil;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.util.Version;

import java.util.ArrayList;
import java.util.List;

public class BraceletSyncMediator2 {
	private EventMediator eventMediator;
	private SportDataSync cloudSyncMediator;
	private UserMediator userMediator;
	private SportDevice braceletDevice;
	/**
	 * Static, so it is shared by all instances; syncSportData resets it on every call, to 96 when
	 * ProtocolConfig.waveMode is 1 and to 32 otherwise.
	 */
	private static int chunkSize = 32;
	
	public BraceletSyncMediator2() {
		
	}

	public void setEventMediator(EventMediator eventMediator) {
		this.eventMediator = eventMediator;
	}


	public void setCloudSyncMediator(SportDataSync cloudSyncMediator) {
		this.cloudSyncMediator = cloudSyncMediator;
	}


	public void setUserMediator(UserMediator userMediator) {
		this.userMediator = userMediator;
	}


	public void setBraceletDevice(SportDevice braceletDevice) {
		this.braceletDevice = braceletDevice;
	}
	
	/**
	 * Throws NullPointerException if setBraceletDevice has not been called.
	 */
	public boolean isConnected() {
		return this.braceletDevice.isConnected();
	}
	
	/**
	 * Sends the fail report as form parameters matched by position: the 14 names and 14 values
	 * must stay in the same order. Every exception, including one from a null user, is caught and
	 * printed, so the caller never learns whether the upload worked.
	 */
	public void uploadSyncFailInfo(int waveMode, String deviceVerison, final User user, LPException ex) {
		Logger.info("BraceletSyncMediator", "uploadSyncInfo");
		try {
			String syncResult = buildSyncFailInfo(deviceVerison, waveMode, ex);
			String token = PreferenceHelper.getString("token", null);
			String device = Build.DEVICE; // 设备型号
			String product = Build.PRODUCT; // 手机产品型号
			String model = Build.MODEL; // 手机型号
			String openId = user.getPlatformId();
			// Sent as the string "1" or "0".
			String deviceCon = String.valueOf(ProtocolConfig.waveSwitchLocked ? 1 : 0);

			String email = user.getEmail();
			String phone = user.getTelephone();
			String os = System.getProperty("os.version");
			String apilevel = android.os.Build.VERSION.SDK; // API of Android system
			String appVersion = Version.getVerName(MainApplication.getInstance());

			HttpUtil.postWithParams("https://sync.example/app/s/v1/user/saveSyncFailInfo", new String[] { "token", "device", "product", "model",
							"type", "openId", "email", "telephone", "os", "apilevel", "inWhiteList", "appVersion", "deviceVersion", "info" },
					new Object[] { token, device, product, model, waveMode, openId, email, phone, os, apilevel, deviceCon, appVersion, deviceVerison, syncResult });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds newline-separated "key:value" lines describing the device, the app and the protocol
	 * settings in use.
	 */
	private String buildSyncFailInfo(String deviceVersion, int waveMode, LPException ex) {
		final int transmitMode;
		final int selectedWave;
		final int audioSource;
		final int parseMode;

		if (!ProtocolConfig.waveSwitchLocked) {
			transmitMode = ProtocolConfig.transmitMode;
			selectedWave = ProtocolConfig.selectedWave;
			audioSource = ProtocolConfig.audioSource;
			parseMode = ProtocolConfig.parseMode;
		} else {
			transmitMode = ProtocolConfig.transmitMode;
			selectedWave = ProtocolConfig.selectedWave;
			audioSource = ProtocolConfig.audioSource;
			parseMode = ProtocolConfig.parseMode;
		}

		long successfulCount = 0;
		long totalNum = 0;

		StringBuffer syncResult = new StringBuffer();
		syncResult.append("deviceVersion:").append(deviceVersion).append("\n").append("appVersion:").append(Version.getVerName(MainApplication.getInstance()))
				.append("\n").append("inWhite:").append(ProtocolConfig.waveSwitchLocked).append("\n").append("successCount:").append(successfulCount).append("\n")
				.append("totalCount:").append(totalNum).append("\n").append("useStream:").append(transmitMode).append("\n").append("isReverse:").append(selectedWave)
				.append("\n").append("recordType:").append(audioSource).append("\n").append("algoType:").append(parseMode).append("\n");
		// The exception message is added only when an exception is given and the phone is on
		// Wi-Fi.
		if (ex != null && NetUtil.isWifi(MainApplication.getInstance())) {
			syncResult.append("ex:").append(ex.getMessage()).append("\n");
		}
		// Each line ends in "\n", so dropping the last character removes only the trailing
		// newline; the buffer is never empty, so the index is at least 0.
		return syncResult.substring(0, syncResult.length() - 1);
	}
	
	/**
	 * Decides from the user id stored on the device: 0 means unbound, so the profile and step goal
	 * are written and 81 is sent; a different id sends 83; the same id sends 84; an LPException
	 * sends 80. Other exceptions are not caught and end the thread without sending any message.
	 */
	public void activateBracelet(final User user, final Handler handler) {
		Logger.info("BraceletSyncMediator", "activateBracelet");
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Read before any write, so the comparison uses the device's current binding.
					int deviceId = braceletDevice.getUser().getUserId();
					final int userId = user.getId();

					if (deviceId == 0) {
						int gender = user.getGenderCode();
						int age = user.getAge();
						int height = user.getHeight();
						int weight = user.getWeight();
						LPUser u = new LPUser(userId, gender, age, height, weight);
						braceletDevice.setUser(u);
						int target = user.getTarget();
						Logger.info("BraceletSyncMediator", "target = " + target);
						syncTarget(target);
						braceletDevice.isCharging();
						Logger.info("BraceletSyncMediator", "手环数据已清除");
						handler.sendEmptyMessage(81);
						eventMediator.addBraceletActivatedEvent();
						cloudSyncMediator.uploadSettings();
						Logger.info("BraceletSyncMediator", "激活成功");
					} else if (deviceId != userId) { 
						handler.sendEmptyMessage(83);
					} else {
						handler.sendEmptyMessage(84);
					}
				} catch (LPException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(80);
					Logger.info("BraceletSyncMediator", "激活失败");
				}
			}
		}).start();
	}
	
	/**
	 * Unlike activateBracelet, this writes the profile without checking who owns the device, and
	 * it takes the age from the birthday rather than from getAge.
	 */
	public void initBracelet(final User user, final Handler handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					int userId = user.getId();
					int gender = user.getGenderCode();
					int age = TimeUtil.parseAgeFromBirthdayTime(user.getBirthday());
					int height = user.getHeight();
					int weight = user.getWeight();
					LPUser u = new LPUser(userId, gender, age, height, weight);
					braceletDevice.setUser(u);
					int target = user.getTarget();
					Logger.info("BraceletSyncMediator", "target = " + target);
					syncTarget(target);
					braceletDevice.isCharging();
					Logger.info("BraceletSyncMediator", "手环数据已清除");
					handler.sendEmptyMessage(81);
					eventMediator.addBraceletActivatedEvent();
					cloudSyncMediator.uploadSettings();
				} catch (LPException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(80);
				}
			}
		}).start();
	}
	
	/**
	 * Scales the device value by 100 and truncates it, e.g. 0.857 becomes 85, then stores it as
	 * lastSyncCharged before returning it.
	 */
	public int getBatteryLevel() throws LPException {
		double d = braceletDevice.getDistance();
		int p = (int) (d * 100);
		PreferenceHelper.saveInt("lastSyncCharged", p);
		return p;
	}
	
	public String getFirmwareVersion() throws LPException {
		return braceletDevice.getVersion();
	}
	
	public LPUser getDeviceUser() throws LPException {
		return braceletDevice.getUser();
	}
	
	/**
	 * Writes to the device only when the profile built from the local user is not equal to
	 * braceletUser, which saves a device write when nothing changed. braceletUser must not be
	 * null.
	 */
	public void mergeUser(User localUser, LPUser braceletUser) throws LPException {
		LPUser lepaoUser = new LPUser(localUser.getId(), localUser.getGenderCode(), TimeUtil.parseAgeFromBirthdayTime(localUser.getBirthday()),
				localUser.getHeight(), localUser.getWeight());
		Log.i("BraceletSyncMediator", "merge user ?");
		if (!braceletUser.equals(lepaoUser)) {
			Log.i("BraceletSyncMediator", "merge user ing!");
			braceletDevice.setUser(lepaoUser);
			Log.i("BraceletSyncMediator", "merge user success");
		}
	}
	
	public void syncUser(User user) throws LPException {
		int userId1 = user.getId();
		int gender1 = user.getGenderCode();
		int age1 = TimeUtil.parseAgeFromBirthdayTime(user.getBirthday());
		int height1 = user.getHeight();
		int weight1 = user.getWeight();
		LPUser lepaoUser = new LPUser(userId1, gender1, age1, height1, weight1);

		braceletDevice.setUser(lepaoUser);
		// A timestamp of -1 is stored as an empty string; an MCException from saving it is
		// swallowed so the device step still runs.
		String timeStampStr = String.valueOf(braceletDevice.getTimestamp());
		String timeStampStr1 = "-1".equals(timeStampStr) ? "" : timeStampStr;
		try {
			userMediator.saveBraceletTimestamp(timeStampStr1);
		} catch (MCException e1) {
			e1.printStackTrace();
		}
		braceletDevice.isCharging();
	}
	
	/**
	 * A target of 0 sends nothing. The flag is cleared before the write, so if setStepGoal throws,
	 * isTargetSynced stays false and braceletTarget keeps its old value.
	 */
	public void syncTarget(int target) throws LPException {
		if (target == 0) {
			return;
		}
		if (braceletDevice.getTask().getStep() == target) {
			PreferenceHelper.saveBoolean("isTargetSynced", true);
		} else {
			PreferenceHelper.saveBoolean("isTargetSynced", false);
			braceletDevice.setStepGoal(target);
			PreferenceHelper.saveInt("braceletTarget", target);
			PreferenceHelper.saveBoolean("isTargetSynced", true);
		}
	}
	
	/**
	 * Resumes from last_sync_index only when the saved device time equals the device's current
	 * time; otherwise it starts at 0. For example, with end 100 and chunk 32 it fetches 0+32,
	 * 32+32, 64+32 and 96+4, and reports 0, 32, 64, 96 and then 100.
	 */
	public void syncSportData(User user, CountListener listener) throws LPException {
		chunkSize = ProtocolConfig.waveMode == 1 ? 96 : 32;
		List<LPSportData> items = new ArrayList<LPSportData>();
		boolean success = false;
		LPTime time = null;
		int begin = 0;
		int populationRateEnter = 0;
		try {
			syncTarget(user.getTarget());
			time = braceletDevice.getTime();
			begin = PreferenceHelper.getLong("last_sync_bracelet_time", -2) == time.getTime() ? PreferenceHelper.getInt("last_sync_index", 0) : 0;
			
			int end = braceletDevice.getSteps();
			if (end > begin) {
				// begin tracks the progress so a failed sync resumes from the last fetched chunk
				for (; begin < end; begin += chunkSize) {
					int size = Math.min(chunkSize, end - begin);
					List<LPSportData> subItems = braceletDevice.getSportDataList(begin, size);
					items.addAll(subItems);
					// Integer percentage of the records already fetched when this chunk started.
					final int p = (begin * 100) / end;
					listener.onValueChanged(p);
				}
				ByteConverter.saveSportData(time.getTime(), items); 
				BraceletOriginalDataDao.getInstance().replaceRangeData(items, user.getId(), populationRateEnter);
				success = true;
				// After a full run, last_sync_index is saved as end and then reset to 0. If
				// isCharging throws, the catch block skips the second save because success is
				// already true.
				PreferenceHelper.saveLong("last_sync_bracelet_time", time.getTime());
				PreferenceHelper.saveInt("last_sync_index", end);
				braceletDevice.isCharging();
				PreferenceHelper.saveInt("last_sync_index", 0);
			}
			
			listener.onValueChanged(100);
			eventMediator.addSportAndSleepEvents(System.currentTimeMillis());
			PreferenceHelper.saveBoolean("hasSyncData", true);
		} catch (LPException e2) {
			e2.printStackTrace();
			// On failure, the records fetched so far are stored and begin, the start of the chunk
			// that failed, is saved, so the next run with the same device time fetches again from
			// there. The exception is then rethrown, so lastSyncTime is not updated.
			if (time != null && items.size() > 0) {
				if (!success) {
					ByteConverter.saveSportData(time.getTime(), items); 
					BraceletOriginalDataDao.getInstance().replaceRangeData(items, user.getId(), populationRateEnter);
				}
				PreferenceHelper.saveLong("last_sync_bracelet_time", time.getTime());
				PreferenceHelper.saveInt("last_sync_index", begin);
			}
			throw e2;
		}
		// Reached only when the sync succeeds.
		PreferenceHelper.saveLong("lastSyncTime", System.currentTimeMillis());
	}
	
	/**
	 * Only alarms with status 1 are sent, and each keeps its position in the local list as its id.
	 * For example, [on, off, on] sends ids 0 and 2. Progress goes 0, 50, 100.
	 */
	public void syncAlarms(ArrayList<BraceletAlarm> localAlarms, CountListener listener) throws LPException {
		listener.onValueChanged(0);
		List<LPAlarm> alarms = new ArrayList<LPAlarm>();
		for (int i = 0; i < localAlarms.size(); i++) {
			if (localAlarms.get(i).getStatus() == 1) {
				alarms.add(new LPAlarm(i, localAlarms.get(i).getAlertTime(), localAlarms.get(i)
						.getCycle()));
			}
		}
		listener.onValueChanged(50);
		braceletDevice.setAlarms(alarms);
		listener.onValueChanged(100);
	}
	
	public void syncRemind(BraceletRemind remind, CountListener listener) throws LPException {
		LPMotionRemind r = new LPMotionRemind();
		// The duration is always sent; the start and end times are used only while the remind is
		// on.
		r.setTimeWindow(remind.getDuration());
		if (remind.isBraceletRemindOn()) {
			r.setStartTime(remind.getStartTime());
			r.setEndTime(remind.getEndTime());
		} else {
			r.setStartTime(65535);
			r.setEndTime(65535);
		}
		r.setLevel(100);
		r.setAction(16);
		braceletDevice.setMotionRemind(r);
	}
	
	/**
	 * Styles 1 and 2 send four-byte commands that differ only in their first byte; any other value
	 * sends nothing and does not throw.
	 */
	public void sendStyle(int style, CountListener listener) throws LPException {
		switch (style) {
		case 1:
			braceletDevice.sendCommand((byte) 0xf0,
					(byte) 8,
					(byte) 80, (byte) 0xff);
			break;
		case 2:
			braceletDevice.sendCommand((byte) 0xa0,
					(byte) 8,
					(byte) 80, (byte) 0xff);
			break;
		}
	}
}
