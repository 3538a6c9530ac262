package com.belrevex.magic.util;

import java.util.Locale;

public class LanguageUtil {

	/**
	 * The language code of the default locale, e.g. "zh" or "en".
	 */
	public static String getLocaleLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
