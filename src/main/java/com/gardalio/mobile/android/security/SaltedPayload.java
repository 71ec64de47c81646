package com.gardalio.mobile.android.security;

import com.google.gson.annotations.SerializedName;

import java.security.SecureRandom;

/** Class for storing plain text and a random salt stored along with it **/
class SaltedPayload
{
	/**
	 * These JSON names live inside the encrypted blob; renaming them breaks decrypting entries
	 * already stored.
	 */
	@SerializedName("data")
	String plainText;
	@SerializedName("data1")
	private String salt;

	SaltedPayload(String plainText)
	{
		this.plainText = plainText;
		// Generate the salt

		// first generate a source which will be used to
		// choose random characters for the salt
		char[] characterSource = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890!@#$%^&*()".toCharArray();
		StringBuilder salt = new StringBuilder();

		// now choose 100 random characters from the source
		// and use it as the salt
		SecureRandom random = new SecureRandom();
		// 100 picks from the 72-character source, drawn with SecureRandom.
		for (int i = 0; i < 100; i++)
		{
			salt.append(characterSource[random.nextInt(characterSource.length)]);
		}

		this.salt = salt.toString();
	}
}
