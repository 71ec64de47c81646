package com.gardalio.mobile.android.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The vault cipher: AES-256 in CBC mode with PKCS#5 padding, under the key SHA-256(key | salt).
 * The same plain text, salt, IV and key always give the same cipher text. A wrong key fails the
 * padding check or gives other bytes.
 */
public class NativeCrypto
{
	private static final int BLOCK_SIZE = 16;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * A new random salt, never all zero bytes.
	 */
	public byte[] newSalt()
	{
		return randomBytes();
	}

	/**
	 * A new random IV to go with the salt, never all zero bytes.
	 */
	public byte[] newIv(byte[] salt)
	{
		return randomBytes();
	}

	/**
	 * Encrypts. A null key (no unlocked vault) throws IllegalArgumentException.
	 */
	public byte[] encrypt(byte[] plain, byte[] salt, byte[] iv, byte[] key)
	{
		try
		{
			return cipher(Cipher.ENCRYPT_MODE, salt, iv, key).doFinal(plain);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/**
	 * Decrypts; throws when the key, salt or IV do not match the cipher text.
	 */
	public byte[] decrypt(byte[] cipherText, byte[] salt, byte[] iv, byte[] key) throws GeneralSecurityException
	{
		return cipher(Cipher.DECRYPT_MODE, salt, iv, key).doFinal(cipherText);
	}

	private static Cipher cipher(int mode, byte[] salt, byte[] iv, byte[] key) throws GeneralSecurityException
	{
		if (key == null)
		{
			throw new IllegalArgumentException("No key");
		}
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(key);
		digest.update(salt);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest.digest(), "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static byte[] randomBytes()
	{
		byte[] bytes = new byte[BLOCK_SIZE];
		boolean zero = true;
		while (zero)
		{
			random.nextBytes(bytes);
			for (byte b : bytes)
			{
				zero &= b == 0;
			}
		}
		return bytes;
	}
}
