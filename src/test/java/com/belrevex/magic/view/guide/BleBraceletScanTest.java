package com.belrevex.magic.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;

import com.belrevex.bluetoothlegatt.BleProvider;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.model.User;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import bracelet.BleBraceletRig;
import bracelet.SimulatedBleBracelet;

/**
 * Binding a BLE bracelet: chosen on the choice screen, its QR code scanned (the camera frame
 * decoded by zxing), bound through BleProvider, then the new-bracelet guide and the homepage.
 */
@RunWith(RobolectricTestRunner.class)
public class BleBraceletScanTest {
	private static final String MAC = "C4:BE:84:00:00:07";

	@Rule
	public HomeRig rig = new HomeRig();

	@Before
	public void beep() {
		// the scan screen's beep (res/raw/beep.wav) is a sound Robolectric's player accepts
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void tearDown() {
		((BleProvider) MainApplication.getInstance().getServiceLocator().getService("bleProvider")).stop();
	}

	@Test(timeout = 120000)
	public void scannedBraceletIsBoundAndGuidesHome() throws Exception {
		User user = rig.logIn("scan@example.com");
		SimulatedBleBracelet bracelet = new SimulatedBleBracelet(MAC);
		BleBraceletRig.inRange(HomeRig.app(), bracelet);
		Activity choose = Robolectric.buildActivity(BraceletChooseActivity.class).setup().get();
		choose.findViewById(R.id.bracelet2).performClick();
		CaptureActivity capture = (CaptureActivity) BraceletActivationTest.open(CaptureActivity.class);

		show(capture, MAC);
		BindBraceletActivity bind = (BindBraceletActivity) BraceletActivationTest.open(BindBraceletActivity.class);
		assertTrue(BleBraceletRig.runUntil(() -> shadowOf(bind).peekNextStartedActivityForResult() != null,
				Duration.ofMillis(100)));
		IntentForResult guide = shadowOf(bind).getNextStartedActivityForResult();
		assertEquals(BraceletNewGuideActivity.class.getName(), guide.intent.getComponent().getClassName());
		shadowOf(bind).receiveResult(guide.intent, Activity.RESULT_OK, null);

		assertEquals(HomepageActivity.class.getName(), HomeRig.started().getComponent().getClassName());
		assertEquals(0x13, (int) bracelet.getCommands().get(0));
		assertTrue(PreferenceHelper.getBoolean(user.getId(), "BLE_BRACELET_BINDED", false));
		assertEquals(MAC, PreferenceHelper.getString(user.getId(), "BLE_BRACELET_MAC_ADDRESS", ""));
		HomeRig.idleUntil(() -> new JSONObject(HomeRig.serverCall("http://api.fitband.example/magic/s/v1/device/hasActiveBracelet",
				new String[] { "token" }, new Object[] { PreferenceHelper.getString("token", "") }))
				.getBoolean("hasActiveBracelet"));
	}

	@Test
	public void codeThatIsNotABraceletsIsRefused() throws Exception {
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		show(capture, "http://shop.example/bracelet");
		assertEquals("请扫描手环上的二维码", ShadowToast.getTextOfLatestToast());
		assertTrue(capture.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Holds a QR code of text before the camera: its preview frame reaches the decoder. */
	private static void show(CaptureActivity capture, String text) throws Exception {
		if (capture.getHandler() == null) {
			SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
			capture.surfaceCreated(preview.getHolder());
		}
		int size = 240;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		byte[] frame = new byte[size * size * 3 / 2];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				frame[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		capture.getHandler().obtainMessage(R.id.decode, size, size, frame).sendToTarget();
		shadowOf(capture.getMainLooper()).idle();
	}
}
