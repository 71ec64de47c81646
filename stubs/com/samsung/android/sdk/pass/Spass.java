// Stand-in for the Samsung Pass SDK's com.samsung.android.sdk.pass.Spass. By default it is a device
// without the SDK: initialize throws SsdkUnsupportedException. Only tests and the start set-up call
// simulateDevice, which makes it a device with a fingerprint sensor.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass
{
	public static final int DEVICE_FINGERPRINT = 0;

	private static volatile boolean sdkPresent;

	public Spass()
	{
	}

	public void initialize(Context context) throws SsdkUnsupportedException
	{
		if (!sdkPresent)
		{
			throw new SsdkUnsupportedException("This device does not support Spass.");
		}
	}

	public boolean isFeatureEnabled(int type)
	{
		return sdkPresent && type == DEVICE_FINGERPRINT;
	}

	/**
	 * Tests and the start set-up only: from now on the device has the SDK and a fingerprint
	 * sensor, with a finger enrolled or not, and every identify ends with identifyStatus (one of
	 * SpassFingerprint's STATUS_ values) until this is called again. The app reads the device
	 * state in PinSecurityManager.initFingerprint.
	 */
	public static void simulateDevice(boolean fingerEnrolled, int identifyStatus)
	{
		SpassFingerprint.fingerEnrolled = fingerEnrolled;
		SpassFingerprint.identifyStatus = identifyStatus;
		sdkPresent = true;
	}

	/** Tests only: back to a device without the SDK. */
	public static void simulateNoDevice()
	{
		sdkPresent = false;
		SpassFingerprint.fingerEnrolled = false;
	}
}
