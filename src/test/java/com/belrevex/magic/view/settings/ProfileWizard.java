package com.belrevex.magic.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.util.DensityUtil;

import java.time.LocalDate;
import java.time.Period;

import kankan.wheel.widget.WheelView;

/**
 * Test helper: goes through the body-profile wizard as a user would: a man, the weight ruler
 * dragged near its middle (119.6 kg, shown as 120), the height left as offered, born on 14 March
 * of the given year, very active; it returns the step target the last page offers, leaving the wizard on that page.
 */
public class ProfileWizard {

	public static int fillInMale(SettingsUserInfoActivity wizard, int birthYear) {
		View male = wizard.findViewById(R.id.male_body);
		long now = SystemClock.uptimeMillis();
		male.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		male.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(wizard.getString(R.string.title_weight_with_space), title(wizard));
		shadowOf(Looper.getMainLooper()).idle();

		View ruler = wizard.findViewById(R.id.weight_scrollview);
		ruler.scrollTo(DensityUtil.dip2px(wizard, 1358) / 2 - 3, 0);
		assertEquals("120", text(wizard, R.id.text_value_male));

		next(wizard); // height
		assertEquals(wizard.getString(R.string.title_height_with_space), title(wizard));
		// the figure stays on the later pages, its bubble showing the page's value
		assertFigureShows(wizard, R.string.measurement_center_height_unit);
		next(wizard); // birthday
		((WheelView) wizard.findViewById(R.id.year)).setCurrentItem(birthYear - 1900);
		((WheelView) wizard.findViewById(R.id.month)).setCurrentItem(2);
		((WheelView) wizard.findViewById(R.id.day)).setCurrentItem(13);
		assertFigureShows(wizard, R.string.measurement_center_age_unit);
		assertEquals(String.valueOf(Period.between(LocalDate.of(birthYear, 3, 14), LocalDate.now()).getYears()),
				text(wizard, R.id.text_value_male));
		next(wizard); // habit
		assertEquals(wizard.getString(R.string.title_habit), title(wizard));
		wizard.findViewById(R.id.habit2).performClick();
		next(wizard); // BMI
		assertEquals(wizard.getString(R.string.title_bmi_report), title(wizard));
		assertEquals("39", text(wizard, R.id.tv_bmi_value));
		assertTrue(wizard.findViewById(R.id.male_body).isShown());
		next(wizard); // step target
		assertEquals(wizard.getString(R.string.title_target), title(wizard));
		assertTrue(wizard.findViewById(R.id.male_body).isShown());
		return Integer.parseInt(text(wizard, R.id.calorie_bubble_value));
	}

	public static void next(SettingsUserInfoActivity wizard) {
		wizard.findViewById(R.id.btn_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertFigureShows(SettingsUserInfoActivity wizard, int unit) {
		assertTrue(wizard.findViewById(R.id.male_body).isShown());
		assertTrue(wizard.findViewById(R.id.text_value_male).isShown());
		assertEquals(wizard.getString(unit), text(wizard, R.id.text_unit_male));
	}

	private static String title(SettingsUserInfoActivity wizard) {
		return text(wizard, R.id.title);
	}

	private static String text(SettingsUserInfoActivity wizard, int id) {
		return ((TextView) wizard.findViewById(id)).getText().toString();
	}
}
