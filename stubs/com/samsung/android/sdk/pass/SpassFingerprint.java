// Stand-in for the Samsung Pass SDK's com.samsung.android.sdk.pass.SpassFingerprint. The enrolled
// finger and the outcome of an identify are set by Spass.simulateDevice; there is no dialog, the
// listener gets onReady, onStarted and onFinished(status) on the main looper.
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpassFingerprint
{
	/** The identify succeeded. */
	public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
	/** The identify was cancelled; FingerprintResultListener hands it to onCancelled. */
	public static final int STATUS_USER_CANCELLED = 8;
	/** The finger did not match. */
	public static final int STATUS_AUTHENTIFICATION_FAILED = 16;

	public interface IdentifyListener
	{
		void onFinished(int eventStatus);

		void onReady();

		void onStarted();
	}

	static volatile boolean fingerEnrolled;
	static volatile int identifyStatus = STATUS_AUTHENTIFICATION_SUCCESS;

	public SpassFingerprint(Context context)
	{
	}

	public boolean hasRegisteredFinger()
	{
		return fingerEnrolled;
	}

	public void startIdentifyWithDialog(Context context, final IdentifyListener listener, boolean enablePassword)
	{
		final int status = identifyStatus;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onReady();
				listener.onStarted();
				listener.onFinished(status);
			}
		});
	}
}
