// Stand-in for the play-services internal com.google.android.gms.common.cl, the base of gp, gx,
// gy and m; only so that they compile.
package com.google.android.gms.common;

abstract class cl extends h
{
	cl(byte[] bytes)
	{
		super(bytes);
	}

	protected abstract byte[] b();
}
