package com.gardalio.mobile.android.database;

import java.util.Arrays;
import java.util.Date;

/**
 * The known text encrypted with the vault key, with its salt and iv, stored under "VAULT_TEST_KEY"
 * so that a key can be checked by decrypting it.
 */
public class VaultTestData extends DataObject
{
	private Date date;
	private byte[] data;
	private byte[] salt;
	private byte[] iv;

	public VaultTestData(Date date, byte[] data, byte[] salt, byte[] iv)
	{
		this.date = date;
		this.data = data;
		this.salt = salt;
		this.iv = iv;
	}

	public byte[] getData()
	{
		return data;
	}

	public byte[] getSalt()
	{
		return salt;
	}

	public byte[] getIv()
	{
		return iv;
	}

	/**
	 * Zeroes the arrays held here.
	 */
	public void clear()
	{
		if (data != null) Arrays.fill(data, (byte) 0);
		if (salt != null) Arrays.fill(salt, (byte) 0);
		if (iv != null) Arrays.fill(iv, (byte) 0);
	}
}
