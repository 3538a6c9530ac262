package com.belrevex.magic.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.view.home.HomeRig;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Help from the left menu: the bracelet guide, the troubleshooting pages (eight for the audio
 * bracelet, ending with the mode test and the switch-mode steps; five for a BLE one), the FAQ and
 * the supported-phone page.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

	@Rule
	public HomeRig rig = new HomeRig();

	@Test
	public void helpRowsOpenTheGuideTheFaqAndTheSupportedPhones() throws Exception {
		rig.logIn("help@example.com");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(HomeRig.app(), HelpActivity.class))
				.setup().get();
		Intent guide = click(help, R.id.new_guide);
		assertEquals(BraceletNewGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(BraceletDebugHelpActivity.class.getName(), click(help, R.id.debug_guide).getComponent().getClassName());
		Intent faq = click(help, R.id.faq_guide);
		assertEquals(FAQActivity.class.getName(), faq.getComponent().getClassName());
		Intent phones = click(help, R.id.adaptation_guide);
		assertEquals(AdaptationActivity.class.getName(), phones.getComponent().getClassName());

		// the five-page guide closes at its end
		Activity intro = Robolectric.buildActivity(BraceletNewGuideActivity.class, guide).setup().get();
		assertEquals(intro.getString(R.string.guide_wear_bracelet_title), text(intro, R.id.title));
		for (int page = 0; page < 4; page++) {
			intro.findViewById(R.id.next).performClick();
		}
		assertEquals(intro.getString(R.string.guide_sync_data_title), text(intro, R.id.title));
		assertEquals(intro.getString(R.string.common_complete), text(intro, R.id.next));
		intro.findViewById(R.id.next).performClick();
		assertTrue(intro.isFinishing());
		assertNull(shadowOf(intro).getNextStartedActivity());

		// the FAQ in English; from the adaptation page it links to, back returns to the FAQ
		FAQActivity faqPage = Robolectric.buildActivity(FAQActivity.class, faq).setup().get();
		WebView web = (WebView) faqPage.findViewById(R.id.webview);
		assertEquals("http://help.example/faq-mobile-english.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://help.example/adaptation-mobile.html");
		faqPage.findViewById(R.id.back).performClick();
		assertFalse(faqPage.isFinishing());
		assertEquals("http://help.example/faq-mobile-english.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://help.example/faq-mobile-english.html");
		faqPage.findViewById(R.id.back).performClick();
		assertTrue(faqPage.isFinishing());

		AdaptationActivity phonesPage = Robolectric.buildActivity(AdaptationActivity.class, phones).setup().get();
		assertEquals(phonesPage.getString(R.string.help_adaptation), text(phonesPage, R.id.title));
		assertEquals("http://fitness.example/adaptation-mobile.html",
				shadowOf((WebView) phonesPage.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void troubleshootingEndsWithTheModeTestAndTheSwitchModeSteps() throws Exception {
		rig.logIn("debug@example.com");
		BraceletDebugHelpActivity debug = Robolectric.buildActivity(BraceletDebugHelpActivity.class,
				new Intent(HomeRig.app(), BraceletDebugHelpActivity.class).setFlags(1)).setup().get();
		ViewPager pages = (ViewPager) debug.findViewById(R.id.viewpager);
		assertEquals(8, pages.getAdapter().getCount());
		for (int page = 0; page < 6; page++) {
			debug.findViewById(R.id.next_step).performClick();
		}
		assertEquals(6, pages.getCurrentItem());

		// the mode test wants the bracelet in the jack
		BraceletActivationTest.onTop(BraceletDebugHelpActivity.class);
		HomeRig.app().sendBroadcast(BraceletActivationTest.plug(0));
		shadowOf(Looper.getMainLooper()).idle();
		debug.findViewById(R.id.check_mode).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(debug.getString(R.string.sync_plug_in_bracelet_please),
				((TextView) ask.findViewById(R.id.message)).getText().toString());
		HomeRig.app().sendBroadcast(BraceletActivationTest.plug(1));
		shadowOf(Looper.getMainLooper()).idle();
		debug.findViewById(R.id.check_mode).performClick();
		IntentForResult test = HomeRig.startedForResult(debug);
		assertEquals(TestCommunicationModeDialogActivity.class.getName(), test.intent.getComponent().getClassName());
		assertEquals(1, test.intent.getFlags());
		// a test begun from a sync failure (flag 1) closes the help with 100
		shadowOf(debug).receiveResult(test.intent, 100, null);
		assertTrue(debug.isFinishing());
		assertEquals(100, shadowOf(debug).getResultCode());

		debug = Robolectric.buildActivity(BraceletDebugHelpActivity.class,
				new Intent(HomeRig.app(), BraceletDebugHelpActivity.class)).setup().get();
		((ViewPager) debug.findViewById(R.id.viewpager)).setCurrentItem(7);
		assertEquals(debug.getString(R.string.help_switch_mode), text(debug, R.id.next_step));
		debug.findViewById(R.id.next_step).performClick();
		Intent steps = shadowOf(debug).getNextStartedActivity();
		assertEquals(SwitchCommunicationModeActivity.class.getName(), steps.getComponent().getClassName());
		assertTrue(debug.isFinishing());

		// five steps, then a mail to the support address
		SwitchCommunicationModeActivity modes = Robolectric.buildActivity(SwitchCommunicationModeActivity.class, steps)
				.setup().get();
		for (int page = 0; page < 4; page++) {
			modes.findViewById(R.id.next_step).performClick();
		}
		assertEquals(modes.getString(R.string.help_debug_email), text(modes, R.id.next_step));
		modes.findViewById(R.id.next_step).performClick();
		Intent mail = shadowOf(modes).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@support.example", mail.getDataString());
		assertEquals(modes.getString(R.string.help_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void aBleBraceletHasFivePagesAndNoModeSteps() throws Exception {
		rig.logIn("bledebug@example.com");
		HomeRig.userMediator().bindBracelet("C4:BE:84:00:00:07");
		BraceletDebugHelpActivity debug = Robolectric.buildActivity(BraceletDebugHelpActivity.class,
				new Intent(HomeRig.app(), BraceletDebugHelpActivity.class)).setup().get();
		ViewPager pages = (ViewPager) debug.findViewById(R.id.viewpager);
		assertEquals(5, pages.getAdapter().getCount());
		for (int page = 0; page < 4; page++) {
			debug.findViewById(R.id.next_step).performClick();
		}
		assertEquals("完成", text(debug, R.id.next_step));
		debug.findViewById(R.id.next_step).performClick();
		assertTrue(debug.isFinishing());
		assertNull(shadowOf(debug).getNextStartedActivity());
	}

	/** A row of the help screen clicked (a second apart: quicker clicks are ignored). */
	private static Intent click(HelpActivity help, int row) throws InterruptedException {
		Thread.sleep(850);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		help.findViewById(row).performClick();
		return shadowOf(help).getNextStartedActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
