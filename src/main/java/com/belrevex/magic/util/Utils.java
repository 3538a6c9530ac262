package com.belrevex.magic.util;

import java.text.DecimalFormat;

public class Utils {

	/**
	 * Two decimals, e.g. 3.14159 gives "3.14" and 2 gives "2.00".
	 */
	public static String formatDecimal(double value) {
		return new DecimalFormat("0.00").format(value);
	}

	/**
	 * done out of total as a whole percentage, e.g. 3 of 10 gives "30%".
	 */
	public static String myPercent(int done, int total) {
		return Math.round(done * 100f / total) + "%";
	}
}
