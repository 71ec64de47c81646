/*
 * Compares keys by the integer left once the template text is removed, so CreditCard10 follows
 * CreditCard9, unlike plain string order.
 */
package com.gardalio.mobile.android.database;

import java.util.Comparator;

class KeyComparator implements Comparator
{

	final DataObject owner;
	final String keyTemplate;

	KeyComparator(DataObject thisObj, String keyTemplate)
	{
		owner = thisObj;
		this.keyTemplate = keyTemplate;
	}

	@Override
	public int compare(Object lhs, Object rhs)
	{
		return compareKeys((String) lhs, (String) rhs);
	}

	public int compareKeys(String key1, String key2)
	{
		// A non-numeric remainder makes parseInt throw NumberFormatException.
		int i = Integer.parseInt(key1.replace(keyTemplate, ""));
		int j = Integer.parseInt(key2.replace(keyTemplate, ""));
		if (i > j)
		{
			return 1;
		}
		return i >= j ? 0 : -1;
	}
}
