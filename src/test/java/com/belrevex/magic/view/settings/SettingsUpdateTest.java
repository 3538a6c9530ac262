package com.belrevex.magic.view.settings;

import static backend.AccountBackend.idleUntil;
import static backend.AccountBackend.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.mediator.VersionMediator;
import com.belrevex.magic.model.settings.AppVersion;
import com.belrevex.magic.service.UpdateService;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * App update: the server replacement's data (a copy of stubs/backend/data) lists a version 2 and
 * serves its package from download/; the homepage and the settings screen offer it, UpdateService
 * downloads it with its progress notification and hands it to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsUpdateTest {

	private static final byte[] PACKAGE = new byte[48 * 1024];

	private final TemporaryFolder data = new TemporaryFolder();

	private final HomeRig rig = new HomeRig() {
		@Override
		protected void before() throws Throwable {
			File dir = data.newFolder("data");
			for (File file : new File("stubs/backend/data").listFiles()) {
				if (file.isFile()) {
					Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
				}
			}
			Files.write(new File(dir, "versions.json").toPath(), ("[{\"deviceCode\": 1, \"appChannel\": \"\", \"id\": 2,"
					+ " \"newVersion\": \"2.0\", \"facility\": \"android\", \"versionCode\": 2, \"file\": \"magic-2.0.apk\","
					+ " \"createTime\": \"2026-12-01 10:00:00\", \"isForcedUpdating\": 0,"
					+ " \"updateDescList\": [{\"desc\": \"Faster sync\"}, {\"desc\": \"New trend view\"}]}]").getBytes("UTF-8"));
			new File(dir, "download").mkdir();
			new Random(7).nextBytes(PACKAGE);
			Files.write(new File(dir, "download/magic-2.0.apk").toPath(), PACKAGE);
			System.setProperty("backend.data", dir.getPath());
			super.before();
		}

		@Override
		protected void after() {
			super.after();
			System.clearProperty("backend.data");
		}
	};

	@Rule
	public RuleChain rules = RuleChain.outerRule(data).around(rig);

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void newerVersionOfferedDownloadedAndInstalled() throws Exception {
		rig.logIn("update@example.com");
		Intent homeIntent = HomeRig.homeIntent();
		VersionMediator versions = (VersionMediator) MainApplication.getInstance().getServiceLocator().getService("versionMediator");
		idleUntil(() -> versions.getAppVersion() != null);
		// the homepage offers what the start-up check found; "next time" puts it off
		Robolectric.buildActivity(HomepageActivity.class, homeIntent).setup();
		Intent offer = started();
		assertEquals(DownloadMessageDialogActivity.class.getName(), offer.getComponent().getClassName());
		DownloadMessageDialogActivity later = Robolectric.buildActivity(DownloadMessageDialogActivity.class, offer).setup().get();
		later.findViewById(R.id.positiveButton).performClick();
		assertEquals(DownloadMessageDialogActivity.RESULT_CODE_NEXT_TIME, shadowOf(later).getResultCode());

		// the settings screen's check offers it again
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
		settings.findViewById(R.id.settings_update).performClick();
		Intent again = started();
		assertEquals(DownloadMessageDialogActivity.class.getName(), again.getComponent().getClassName());
		DownloadMessageDialogActivity dialog = Robolectric.buildActivity(DownloadMessageDialogActivity.class, again).setup().get();
		assertEquals("Faster sync\nNew trend view", text(dialog, R.id.message).trim());
		dialog.findViewById(R.id.negativeButton).performClick();
		assertEquals(DownloadMessageDialogActivity.RESULT_CODE_DOWNLOAD_NOW, shadowOf(dialog).getResultCode());
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
		assertTrue(download.getStringExtra("url").endsWith("/magic-2.0.apk"));

		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = shadowOf(notifications).getNotification(1);
		assertNotNull(progress);
		assertNotNull(progress.contentView);
		Intent install = started();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "magic-2.0.apk");
		assertEquals("file://" + apk, install.getDataString());
		assertArrayEquals(PACKAGE, Files.readAllBytes(apk.toPath()));
		assertTrue((shadowOf(notifications).getNotification(1).flags & Notification.FLAG_AUTO_CANCEL) != 0);
		service.destroy();
	}

	@Test
	public void forcedUpdateCanOnlyBeDownloaded() throws Exception {
		AppVersion version = new AppVersion();
		version.setIsForcedUpdating(1);
		version.setUpdateUrl("http://api.example/app-download/magic-2.0.apk");
		version.setUpdateDescList(new ArrayList<>());
		DownloadMessageDialogActivity dialog = Robolectric.buildActivity(DownloadMessageDialogActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DownloadMessageDialogActivity.class).putExtra("appVersion", version))
				.setup().get();
		assertEquals(View.GONE, dialog.findViewById(R.id.positiveButton).getVisibility());
		assertTrue(dialog.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));
		assertTrue(!dialog.isFinishing());
	}
}
