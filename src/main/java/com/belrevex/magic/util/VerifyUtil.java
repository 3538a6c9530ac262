package com.belrevex.magic.util;

import java.util.regex.Pattern;

/**
 * Input checks for the register, profile and order forms.
 */
public class VerifyUtil {

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	/** Mainland mobile numbers: 11 digits starting with 1. */
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	/** Mainland postcodes: 6 digits. */
	private static final Pattern POSTAL_CODE = Pattern.compile("^\\d{6}$");

	/**
	 * True for null, "" and text of blanks only.
	 */
	public static boolean isEmptyStr(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * A nickname has 2 to 16 characters (the register_check_nic_tip text).
	 */
	public static boolean checkNickname(String nickname) {
		return nickname != null && nickname.length() >= 2 && nickname.length() <= 16;
	}

	public static boolean checkPhone(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	public static boolean checkPostalCode(String postalCode) {
		return postalCode != null && POSTAL_CODE.matcher(postalCode).matches();
	}
}
