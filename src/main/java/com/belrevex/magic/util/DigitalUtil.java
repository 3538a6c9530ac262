/*
 * Formats a number as an ordinal, using a Chinese prefix or an English suffix depending on the
 * locale language.
 */
package com.belrevex.magic.util;

public class DigitalUtil {

	public static String numberOrdinal(int number){
		String lang = LanguageUtil.getLocaleLanguage();
		String ordinal;
		if(lang.toLowerCase().contains("zh")){
			ordinal = "第"+number;
		}else{
			ordinal = enOrdinal(number);
		}
		return ordinal;
	}
	
	public static String enOrdinal(int number){
		String[] suffixes = { "th", "st", "nd", "rd", "th", "th", "th", "th",
				"th", "th" };
		String ordinal;
		// Endings 11 to 13 take "th" whatever their last digit is. Otherwise the last digit picks
		// the suffix, so 22 gives "22nd " and 112 gives "112th ", each with a trailing space.
		switch (number % 100) {
		case 11:
		case 12:
		case 13:
			ordinal = number + "th ";
			break;
		default:
			ordinal = number + suffixes[number % 10] + " ";
		}

		return ordinal;
	}
}
