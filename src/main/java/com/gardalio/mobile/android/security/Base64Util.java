package com.gardalio.mobile.android.security;

import android.util.Base64;

/**
 * Base64 as android.util.Base64 does it; flags are its flags (2 = NO_WRAP).
 */
public class Base64Util
{
	public static String encode(byte[] data, int flags)
	{
		return Base64.encodeToString(data, flags);
	}

	public static byte[] decode(String data, int flags)
	{
		return Base64.decode(data, flags);
	}
}
