package com.belrevex.magic.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belrevex.lepao.community.ProtocolConfig;
import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.model.User;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.simulator.AudioBracelet;
import com.belrevex.simulator.BraceletJack;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.Collections;

/**
 * Activating an audio-jack bracelet from the guide that ends the registration wizard, and
 * the demo guide on a phone of the supported list.
 */
@RunWith(RobolectricTestRunner.class)
public class BraceletActivationTest {

	@Rule
	public HomeRig rig = new HomeRig();

	@After
	public void release() {
		BraceletJack.release();
	}

	@Test(timeout = 120000)
	public void activationBindsTheBraceletToTheUserThenGuidesHome() throws Exception {
		User user = rig.logIn("jack@example.com");
		AudioBracelet bracelet = BraceletJack.plugIn(new AudioBracelet());
		// this phone passed the communication-mode test before: the protocol starts at once
		PreferenceHelper.saveInt("local_whiteLevel", 1);
		PreferenceHelper.saveInt("local_commType", ProtocolConfig.PHASE_WAVE);
		// where the registration wizard ends
		Activity guide = Robolectric.buildActivity(BraceletActivateGuideActivity.class,
				new Intent(HomeRig.app(), BraceletActivateGuideActivity.class)).setup().get();
		guide.findViewById(R.id.i_have_a_bracelet).performClick();
		open(BraceletChooseActivity.class).findViewById(R.id.bracelet1).performClick();
		BraceletActivateActivity activate = (BraceletActivateActivity) open(BraceletActivateActivity.class);
		onTop(BraceletActivateActivity.class);

		activate.findViewById(R.id.next).performClick();
		HomeRig.app().sendBroadcast(plug(1));
		HomeRig.idleUntil(() -> activate.getString(R.string.guide_activate_success).equals(tip(activate)));

		assertEquals(user.getId(), bracelet.userId);
		assertEquals(TimeUtil.parseAgeFromBirthdayTime(631152000000L), bracelet.age); // born 1990-01-01
		assertTrue(PreferenceHelper.getBoolean(user.getId(), "1_0_BLE_BRACELET_BINDED", false));
		HomeRig.idleUntil(() -> new JSONObject(HomeRig.serverCall("http://api.fitband.example/magic/s/v1/device/hasActiveBracelet",
				new String[] { "token" }, new Object[] { PreferenceHelper.getString("token", "") }))
				.getBoolean("hasActiveBracelet"));
		activate.findViewById(R.id.next).performClick();
		Activity newGuide = open(BraceletNewGuideActivity.class);
		for (int page = 0; page < 5; page++) {
			newGuide.findViewById(R.id.next).performClick();
		}
		assertEquals(HomepageActivity.class.getName(), HomeRig.started().getComponent().getClassName());
	}

	/** Without a bracelet the guide leads to the buying guide, whose enter button goes home; or to another account. */
	@Test
	public void guideOffersTheBuyingGuideOrAnotherAccount() throws Exception {
		rig.logIn("nobracelet@example.com");
		Activity guide = Robolectric.buildActivity(BraceletActivateGuideActivity.class).setup().get();
		guide.findViewById(R.id.i_dont_have_the_bracelet).performClick();
		Activity buying = open(BuyingGuideActivity.class);
		buying.findViewById(R.id.enter).performClick();
		assertEquals(HomepageActivity.class.getName(), HomeRig.started().getComponent().getClassName());

		guide.findViewById(R.id.change_the_account).performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(com.belrevex.magic.view.welcome.WelcomeActivityNew.class.getName(),
				HomeRig.started().getComponent().getClassName());
		assertEquals(0, HomeRig.userMediator().getUser().getId());
		assertTrue(guide.isFinishing());
	}

	/** Without a bracelet in the jack, the 5 s plug check fails; the help screen leads back to step 1. */
	@Test(timeout = 120000)
	public void noBraceletPluggedInFailsTheActivationWithHelp() throws Exception {
		rig.logIn("nojack@example.com");
		BraceletActivateActivity activate = Robolectric.buildActivity(BraceletActivateActivity.class).setup().get();
		activate.findViewById(R.id.next).performClick();
		assertEquals(activate.getString(R.string.guide_activate_plug), tip(activate));

		shadowOf(activate.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TextView detail = (TextView) activate.findViewById(R.id.tip_detail_text);
		assertEquals(activate.getString(R.string.guide_activate_failed), detail.getText().toString());
		activate.findViewById(R.id.tip_detail_link).performClick();
		IntentForResult help = shadowOf(activate).getNextStartedActivityForResult();
		assertEquals(BraceletDebugHelpActivity.class.getName(), help.intent.getComponent().getClassName());
		shadowOf(activate).receiveResult(help.intent, 100, null);
		assertEquals(activate.getString(R.string.guide_activate_bracelet_extract), tip(activate));
		assertEquals(View.INVISIBLE, activate.findViewById(R.id.prev).getVisibility());
	}

	/** A phone of the supported list is shown the demo guide from the homepage's "new" overlay, and from activation. */
	@Test
	public void supportedPhoneIsShownTheDemoGuide() throws Exception {
		ShadowBuild.setDevice("phone_b");
		ShadowBuild.setModel("PB-200");
		ShadowBuild.setProduct("pb200");
		rig.logIn("demo@example.com");
		HomepageActivity home = HomeRig.openHome();
		home.findViewById(R.id.new_guide).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.new_guide).getVisibility());
		Activity demo = open(NationalStandardGuideActivity.class);
		for (int page = 0; page < 4; page++) {
			demo.findViewById(R.id.next_step).performClick();
		}
		assertTrue(demo.isFinishing());

		BraceletActivateActivity activate = Robolectric.buildActivity(BraceletActivateActivity.class).setup().get();
		activate.findViewById(R.id.next).performClick();
		assertEquals(NationalStandardGuideActivity.class.getName(),
				shadowOf(activate).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens the screen the app started next, checking it is the one expected. */
	static Activity open(Class<? extends Activity> screen) throws Exception {
		Intent intent = HomeRig.started();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen the system reports at the top of the task. */
	public static void onTop(Class<? extends Activity> screen) {
		RunningTaskInfo top = new RunningTaskInfo();
		top.topActivity = new ComponentName(HomeRig.app(), screen);
		shadowOf((ActivityManager) HomeRig.app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(top));
	}

	public static Intent plug(int state) {
		return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1);
	}

	private static String tip(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tip_text)).getText().toString();
	}
}
