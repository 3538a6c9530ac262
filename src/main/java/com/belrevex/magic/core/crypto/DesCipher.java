/*
 * Wraps one DES key in two Cipher objects, one set up for encryption and one for decryption, both
 * built once in the constructor and reused by every call. encrypt turns the text into bytes with
 * the platform default charset, runs them through encryptBytes and returns the result from toHex
 * as two lowercase hex digits per byte.
 */
package com.belrevex.magic.core.crypto;

import com.sun.crypto.provider.SunJCE;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密类，对外提供使用密钥作DES加密的方法
 * 
 */
public class DesCipher {

	private Cipher encryptCipher = null;
	private Cipher decryptCipher = null;

	/**
	 * 构造方法，使用传入的DES秘钥生成一个DesCipher对象
	 * 
	 * @param key
	 *            DES密钥
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 */
	public DesCipher(String key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		// Makes the SunJCE provider available to the DES lookups below; registering a provider
		// that is already installed has no effect.
		Security.addProvider(new SunJCE());
		Key secretKey = padKey(key.getBytes());
		encryptCipher = Cipher.getInstance("DES");
		encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
		decryptCipher = Cipher.getInstance("DES");
		decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
	}

	/**
	 * 将字节数组作十六进制字符串化
	 * 
	 * @param buffer
	 *            要字符串化的字节数组
	 * @return 十六进制字符串
	 */
	public String toHex(byte[] buffer) {
		int len = buffer.length;
		StringBuffer s = new StringBuffer(len * 2);
		for (int i = 0; i < len; i++) {
			// Bytes are signed, so 0xFF arrives as -1 and becomes 255 here.
			int n = buffer[i];
			while (n < 0) {
				n = n + 256;
			}
			// Integer.toString gives a single digit below 16, so 10 is written as "0a" and every
			// byte yields exactly two characters.
			if (n < 16)
				s.append("0");
			s.append(Integer.toString(n, 16));
		}
		return s.toString();
	}

	/**
	 * 采取当前DES算法进行加密
	 * 
	 * @param buffer
	 *            要被加密的字节数组
	 * @return 加密结果
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 */
	public byte[] encryptBytes(byte[] buffer) throws BadPaddingException,
			IllegalBlockSizeException {
		return encryptCipher.doFinal(buffer);
	}

	/**
	 * 采取当前DES算法进行加密
	 * 
	 * @param serial
	 *            要被加密的字符串
	 * @return 加密结果的16进制字符串
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 */
	public String encrypt(String serial) throws BadPaddingException,
			IllegalBlockSizeException {
		return toHex(encryptBytes(serial.getBytes()));
	}

	/**
	 * 将字节数组截取或补零成8个字节的DES密钥
	 */
	private Key padKey(byte[] rawKey) {
		// The key is cut or zero-filled to 8 bytes, e.g. a 3-byte key keeps those 3 bytes followed
		// by 5 zeros, and a 12-byte key loses its last 4.
		byte[] key = new byte[8];
		for (int i = 0; i < rawKey.length && i < key.length; i++) {
			key[i] = rawKey[i];
		}
		return new SecretKeySpec(key, "DES");
	}

}
