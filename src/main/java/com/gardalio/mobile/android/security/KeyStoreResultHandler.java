/*
 * Turns the server's reply to a key-store request into a callback result. Error code zero marks
 * the PinSecurityManager as authenticated with the key returned in the response and hands the held
 * secret back. A null reply or any other code reports failure with no chars. The callback is
 * optional and skipped when null.
 */
package com.gardalio.mobile.android.security;

import com.gardalio.mobile.android.interfaces.CharsCallback;
import com.gardalio.mobile.android.interfaces.ResultCallback;
import com.gardalio.mobile.android.webservice.ApiResponse;

/** Handles the result of a request made by the PinSecurityManager. **/
class KeyStoreResultHandler implements ResultCallback<ApiResponse>
{
	final PinSecurityManager manager;
	/**
	 * Passed back only on success; a failure always reports null instead.
	 */
	final char[] secret;
	final CharsCallback callback;

	KeyStoreResultHandler(PinSecurityManager manager, CharsCallback callback, char[] secret)
	{
		this.manager = manager;
		this.callback = callback;
		this.secret = secret;
	}

	@Override
	public void onResult(ApiResponse result)
	{
		if (result == null)
		{
			if (callback != null)
				callback.onResult(false, null);
			return;
		}
		
		// Codes 101 to 105 and every unlisted code fall through to the same failure branch.
		switch (result.getError().getCode())
		{
		case 0:
			String decryptKey = result.getAs(String.class);
			manager.setAuthenticated(true, decryptKey);
			if (callback != null)
				callback.onResult(true, secret);
			break;
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		// Any other code is a failure too.
		default:
			if (callback != null)
				callback.onResult(false, null);
			break;
		}
	}
}
