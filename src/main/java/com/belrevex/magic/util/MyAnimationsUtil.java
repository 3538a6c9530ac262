package com.belrevex.magic.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class MyAnimationsUtil {

	private static final int FLIP_DURATION = 300;

	/** Fade in over duration ms. */
	public static Animation getVisibleAnimation(int duration) {
		Animation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(duration);
		return animation;
	}

	/** Fade out over duration ms. */
	public static Animation getINVisibleAnimation(int duration) {
		Animation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(duration);
		return animation;
	}

	/** A short sideways shake that draws the eye to the start button. */
	public static Animation getPersonalSportShakeAnimation() {
		Animation animation = new TranslateAnimation(0, 10, 0, 0);
		animation.setInterpolator(new CycleInterpolator(5));
		animation.setDuration(600);
		return animation;
	}

	/**
	 * Flips from one layout to the other about the vertical axis: the first turns away and is
	 * hidden, then the second turns in.
	 */
	public static void startFlipit(final RelativeLayout from, final LinearLayout to) {
		from.animate().rotationY(90f).setDuration(FLIP_DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				from.setVisibility(View.GONE);
				from.setRotationY(0f);
				to.setRotationY(-90f);
				to.setVisibility(View.VISIBLE);
				to.animate().rotationY(0f).setDuration(FLIP_DURATION);
			}
		});
	}
}
