package com.belrevex.magic.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The form checks that register, nickname and order submission run before any request. */
public class VerifyUtilTest {

	@Test
	public void registerNeedsFilledFieldsAndAnEmail() {
		assertTrue(VerifyUtil.isEmptyStr(null));
		assertTrue(VerifyUtil.isEmptyStr("  "));
		assertFalse(VerifyUtil.isEmptyStr("a"));
		assertTrue(VerifyUtil.checkEmail("runner.one@mail.example.com"));
		assertFalse(VerifyUtil.checkEmail("runner@"));
		assertFalse(VerifyUtil.checkEmail("13800138000"));
	}

	@Test
	public void nicknameHasTwoToSixteenCharacters() {
		assertFalse(VerifyUtil.checkNickname("a"));
		assertTrue(VerifyUtil.checkNickname("跑者"));
		assertTrue(VerifyUtil.checkNickname("abcdefghijklmnop"));
		assertFalse(VerifyUtil.checkNickname("abcdefghijklmnopq"));
	}

	@Test
	public void orderNeedsSixDigitPostcodeAndMobileNumber() {
		assertTrue(VerifyUtil.checkPostalCode("100080"));
		assertFalse(VerifyUtil.checkPostalCode("10008"));
		assertTrue(VerifyUtil.checkPhone("13800138000"));
		assertFalse(VerifyUtil.checkPhone("23800138000"));
		assertFalse(VerifyUtil.checkPhone("1380013800"));
	}
}
