/*
 * Hashes the string's default-charset bytes with MD5 and returns 32 lowercase hex characters, or
 * null if the digest step throws, since that exception is caught and only printed.
 */
package com.belrevex.magic.core.crypto;

import java.security.MessageDigest;

public class Md5Util {
	/**
	 * 对字符串进行MD5加密
	 */
	public static String md5(String sSource) {
		String sReturn = null;
		byte[] btSource = sSource.getBytes();
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(btSource);
			byte bt[] = md.digest();
			char str[] = new char[bt.length * 2];
			int k = 0;
			for (int i = 0; i < bt.length; i++) {
				// The high nibble comes first; the mask strips the sign bits the byte gains when
				// it is widened to int before the shift.
				str[k++] = hexDigits[bt[i] >>> 4 & 0xf];
				str[k++] = hexDigits[bt[i] & 0xf];
			}
			sReturn = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sReturn;
	}
}
