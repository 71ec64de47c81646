package com.gardalio.mobile.android.backup;

/**
 * Holds the address IpLookupTask resolved last for a sign-on host and matches it against a
 * provider's GoodIPs: a list of addresses separated by commas, semicolons or blanks, where an entry
 * ending in "." or "*" is a prefix (for example "10.1.*" matches 10.1.2.3).
 */
public final class IpChecker
{
	private static volatile String currentIp;

	private IpChecker()
	{
	}

	static void setCurrentIp(String ip)
	{
		currentIp = ip;
	}

	public static String getCurrentIp()
	{
		return currentIp;
	}

	public static void clear()
	{
		currentIp = null;
	}

	/**
	 * False when no address was resolved or no entry of goodIps matches it.
	 */
	public static boolean matches(String goodIps)
	{
		String ip = currentIp;
		if (ip == null || goodIps == null)
		{
			return false;
		}
		for (String entry : goodIps.split("[,;\\s]+"))
		{
			if (entry.length() == 0)
			{
				continue;
			}
			if (entry.endsWith("*") || entry.endsWith("."))
			{
				String prefix = entry.endsWith("*") ? entry.substring(0, entry.length() - 1) : entry;
				if (ip.startsWith(prefix))
				{
					return true;
				}
			}
			else if (ip.equals(entry))
			{
				return true;
			}
		}
		return false;
	}
}
