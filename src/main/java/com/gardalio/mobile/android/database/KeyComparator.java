package com.gardalio.mobile.android.database;

import java.util.Comparator;

class KeyComparator implements Comparator
{

	final DataObject owner;
	final String suffix;

	KeyComparator(DataObject thisObj, String keyTemplate)
	{
		owner = thisObj;
		suffix = keyTemplate;
	}

	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareKeys((String) obj, (String) obj1);
	}

	/**
	 * Compares the integer left after removing the template, so Account10 sorts after Account9,
	 * unlike text order. A non-numeric remainder throws NumberFormatException.
	 */
	public int compareKeys(String key1, String key2)
	{
		int i = Integer.parseInt(key1.replace(suffix, ""));
		int j = Integer.parseInt(key2.replace(suffix, ""));
		if (i > j)
		{
			return 1;
		}
		return i >= j ? 0 : -1;
	}
}
