package com.gardalio.mobile.android.security;

import com.samsung.android.sdk.pass.SpassFingerprint;

/** Abstract class to handle callback results from fingerprint operations. **/
abstract class FingerprintResultListener implements SpassFingerprint.IdentifyListener
{
	final PinSecurityManager manager;

	FingerprintResultListener(PinSecurityManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void onReady()
	{
	}

	@Override
	public void onStarted()
	{
	}

	@Override
	public void onFinished(int status)
	{
		// Success, a cancel by the user, and failures: the listed ones and any other status (e.g. the
		// sensor refusing after too many tries) are failures.
		switch (status)
		{
		case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS:
			onSuccess();
			break;
		case 4:
		case 7:
		case 12:
		case 13:
		case SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED:
			onFailure();
			break;
		case SpassFingerprint.STATUS_USER_CANCELLED:
			onCancelled();
			break;
		default:
			onFailure();
			break;
		}
	}

	public abstract void onSuccess();

	public abstract void onFailure();

	public abstract void onCancelled();
}
