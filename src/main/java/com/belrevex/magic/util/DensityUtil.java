package com.belrevex.magic.util;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp to pixels, rounded to the nearest pixel. Example: 60 dp at density 2 gives 120.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
