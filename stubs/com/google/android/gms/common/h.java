// Stand-in for the play-services internal com.google.android.gms.common.h (a holder of certificate
// bytes), only so that gp, gq, gt, gw, gx, gy and m compile. The strings they pass are blanked, and
// a(String) turns none of them into bytes.
package com.google.android.gms.common;

class h
{
	h(byte[] bytes)
	{
	}

	static byte[] a(String s)
	{
		return new byte[0];
	}
}
