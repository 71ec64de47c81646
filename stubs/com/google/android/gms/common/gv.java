// Stand-in for the play-services internal com.google.android.gms.common.gv, an entry of the
// certificate tables in gq, gt and gw; only so that they compile.
package com.google.android.gms.common;

final class gv extends h
{
	gv(byte[] bytes)
	{
		super(bytes);
	}
}
