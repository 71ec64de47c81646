// Stand-in for the Samsung Pass SDK's com.samsung.android.sdk.SsdkUnsupportedException: thrown by
// Spass.initialize on a device without the SDK.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception
{
	public SsdkUnsupportedException(String message)
	{
		super(message);
	}
}
