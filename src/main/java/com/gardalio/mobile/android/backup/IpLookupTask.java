package com.gardalio.mobile.android.backup;

import java.net.InetAddress;
import java.net.URL;

/**
 * Resolves the host of the URL given as the first parameter, keeps its address in IpChecker and
 * tells the listener on the UI thread.
 */
public class IpLookupTask extends BackgroundTask<String, Void, IpLookupResult>
{
	private final IpLookupListener listener;

	public IpLookupTask(IpLookupListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected IpLookupResult doInBackground(String... params)
	{
		IpChecker.clear();
		try
		{
			String host = new URL(params[0]).getHost();
			IpChecker.setCurrentIp(InetAddress.getByName(host).getHostAddress());
			return new IpLookupResult(false);
		}
		catch (Exception e)
		{
			Logger.error("IP lookup failed", e);
			return new IpLookupResult(true);
		}
	}

	@Override
	protected void onPostExecute(IpLookupResult result)
	{
		listener.onIpLookupFinished(result);
	}
}
