package com.belrevex.magic;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test is a new start of the app, as a phone starts a new process: Robolectric keeps the
 * classes loaded from one test to the next, so before each test's Application is created the
 * app's process-wide state goes back to what a new process has (the singletons bound to the
 * previous test's Application and proxy setting, the start-up flags).
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

	private static final String[][] FIELDS = {
			{ "com.belrevex.magic.MainApplication", "dataLoaded", "false" },
			{ "com.belrevex.magic.dao.DatabaseHelper", "instance", null },
			{ "com.belrevex.magic.dao.NationalStandardPhoneDao", "instance", null },
			{ "com.belrevex.magic.dao.PersonalSportDao", "instance", null },
			{ "com.belrevex.magic.dao.MagicEventDao", "instance", null },
			{ "com.belrevex.magic.dao.ScheduleDao", "instance", null },
			{ "com.belrevex.magic.dao.AlarmDao", "instance", null },
			{ "com.belrevex.magic.dao.OfflinePackageDao", "instance", null },
			{ "com.belrevex.magic.dao.BraceletRemindDao", "instance", null },
			{ "com.belrevex.magic.dao.ExcutionDao", "instance", null },
			{ "com.belrevex.magic.dao.BraceletAlarmDao", "instance", null },
			{ "com.belrevex.magic.dao.BraceletOriginalDataDao", "instance", null },
			{ "com.belrevex.magic.util.ImageTransferUtil", "instance", null },
			{ "com.belrevex.magic.core.http.HttpClientHelper", "httpClient", null },
			{ "com.belrevex.magic.view.home.HomepageActivity", "isHomepageExist", "false" },
			{ "com.belrevex.magic.view.personalTraining.PTPlanDetailActivity", "notificationHandled", "false" },
			{ "com.belrevex.magic.view.guide.BraceletActivateActivity", "currentStep", "1" },
			{ "com.belrevex.magic.view.personalSport.StartPersonalSportActivity", "savedSeconds", "0" },
			{ "com.belrevex.lepao.community.AudioChannel", "instance", null },
			{ "com.belrevex.bluetoothlegatt.client.BleClient", "instance", null },
			{ "com.zxing.camera.CameraManager", "cameraManager", null },
			{ "com.belrevex.magic.util.ShareUtil", "isPreparingScreenShot", "false" },
			{ "com.belrevex.magic.receiver.HeadsetPlugReceiver1", "isDeviceOn", "false" },
	};

	/** Whether an earlier test created the app, whose asset loading thread may still run. */
	private static boolean appCreated;

	@Override
	public void onSetupApplicationState() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Field dataLoaded = Class.forName("com.belrevex.magic.MainApplication", true, loader)
					.getDeclaredField("dataLoaded");
			// the earlier test's app finishes loading before this one's starts, as the loader
			// thread would have in that app's own process
			for (int i = 0; appCreated && i < 250 && !dataLoaded.getBoolean(null); i++) {
				Thread.sleep(20);
			}
			appCreated = true;
			stopAudioPolling(loader);
			for (String[] entry : FIELDS) {
				Field field = Class.forName(entry[0], true, loader).getDeclaredField(entry[1]);
				field.setAccessible(true);
				if (field.getType() == boolean.class) {
					field.setBoolean(null, Boolean.parseBoolean(entry[2]));
				} else if (field.getType() == int.class) {
					field.setInt(null, Integer.parseInt(entry[2]));
				} else {
					field.set(null, null);
				}
			}
			Field listeners = Class.forName("com.belrevex.magic.mediator.NetworkManager", true, loader)
					.getDeclaredField("listeners");
			((List<?>) listeners.get(null)).clear();
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The earlier app's audio poll thread ends with its process: left running, it reads an
	 * AudioChannel that has no recorder in this app and loops (and logs) without pause.
	 */
	private static void stopAudioPolling(ClassLoader loader) throws ReflectiveOperationException {
		Class<?> channelClass = Class.forName("com.belrevex.lepao.community.AudioChannel", true, loader);
		Field instance = channelClass.getDeclaredField("instance");
		instance.setAccessible(true);
		Object channel = instance.get(null);
		if (channel != null) {
			Field pollThread = channelClass.getDeclaredField("pollThread");
			pollThread.setAccessible(true);
			Object poll = pollThread.get(channel);
			if (poll != null) {
				poll.getClass().getMethod("stop").invoke(poll);
			}
		}
	}
}
