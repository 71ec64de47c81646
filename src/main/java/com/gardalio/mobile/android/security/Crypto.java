package com.gardalio.mobile.android.security;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backup cipher: AES-256 in CBC mode with PKCS#5 padding under a 32-byte key. An encrypted
 * backup is a random 16-byte IV followed by the cipher text.
 */
public class Crypto
{
	private static final int IV_SIZE = 16;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Encrypts the data; null on failure.
	 */
	public static byte[] transform(byte[] key, byte[] data)
	{
		return transform(key, data, false);
	}

	/**
	 * Decrypts the data when decrypt is true, encrypts it otherwise; null on failure, such as a
	 * wrong key.
	 */
	public static byte[] transform(byte[] key, byte[] data, boolean decrypt)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			if (decrypt)
			{
				cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(data, 0, IV_SIZE));
				return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
			}
			byte[] iv = new byte[IV_SIZE];
			random.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] out = Arrays.copyOf(iv, IV_SIZE + encrypted.length);
			System.arraycopy(encrypted, 0, out, IV_SIZE, encrypted.length);
			return out;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
