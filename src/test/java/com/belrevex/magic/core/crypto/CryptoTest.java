package com.belrevex.magic.core.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The password hash that log-in sends and the DES cipher that the third-party log-in uses. */
public class CryptoTest {

	@Test
	public void md5IsLowerCaseHexOfTheDigest() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Md5Util.md5("123456"));
	}

	@Test
	public void desKeyIsCutToEightBytesAndEncryptsToHex() throws Exception {
		// the key UserMediator.thirdLogin passes, cut to "YOUR_DES"; the value is what
		// openssl des-ecb with key 594f55525f444553 gives for the same text
		assertEquals("45e098dcffa1302d8de7f2aa5b019ebd", new DesCipher("YOUR_DES_KEY").encrypt("13800138000"));
	}
}
