/*
 * Base for Serializable stored records, carrying a key, creation and last-used times and a
 * DataType. getKey generates a missing key on first use and keeps it. Credit cards and accounts
 * get their template plus a number worked out from the existing keys, and any other type gets an
 * empty key. When no key is set, setType must be called first, since switching on a null type
 * throws.
 */
package com.gardalio.mobile.android.database;

import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.CreditCardStore;
import com.gardalio.mobile.android.bizdata.DataType;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class DataObject implements Serializable
{
	private String key;

	private static final long serialVersionUID = 5718410483340867339L;

	private long timeCreated;
	private long timeLastUsed;

	private DataType type;

	public String getKey()
	{
		String retKey  = "";
		if (key != null)
		{
			retKey = key;
		}
		else
		{
			setKey(generateKey());
			retKey = key;
		}
		return retKey;
	}

	public long getTimeCreated()
	{
		return timeCreated;
	}

	public void setTimeCreated(long timeCreated)
	{
		this.timeCreated = timeCreated;
	}

	public long getTimeLastUsed()
	{
		return timeLastUsed;
	}

	public void setTimeLastUsed(long timeLastUsed)
	{
		this.timeLastUsed = timeLastUsed;
	}

	private String generateKey()
	{
		String keyTemplate = "";
		List<String> keys = null;
		switch (type)
		{
			case CREDIT_CARD:
				keys = CreditCardStore.getInstance().getKeys();
				keyTemplate = DatabaseAccessObject.CC_KEY_TEMPLATE;
				break;
			case ACCOUNT:
				keys = AccountManager.getInstance().getAccountKeys();
				keyTemplate = DatabaseAccessObject.ACCOUNT_KEY_TEMPLATE;
				break;
			default:
				return keyTemplate;
		}
		// With no existing keys, numbering starts at 1, for example Account1.
		if (keys == null || keys.size() < 1)
		{
			return keyTemplate + "1";
		}
		else
		{
			List<String> sortedKeys = sortList(keys, keyTemplate);
			// Account1, Account2, Account4 moves through 1 and 2, breaks at the gap before 4 and
			// returns Account3. Account2, Account3 returns Account4, because the count starts from
			// the smallest key.
			int previousInt = Integer.parseInt(sortedKeys.get(0).replace(keyTemplate, ""));
			for (String aKey : sortedKeys)
			{
				int currentInt = Integer.parseInt(aKey.replace(keyTemplate, ""));
				if ((currentInt - previousInt) > 1)
				{
					break;
				}
				else
				{
					previousInt = currentInt;
				}

			}
			int num = previousInt + 1;
			return keyTemplate + num;
		}
	}

	/**
	 * Sorts the given list in place and returns that same list.
	 */
	protected List<String> sortList(List<String> keys, String keyTemplate)
	{
		Comparator<String> keyComparator = new KeyComparator(this, keyTemplate);
		Collections.sort(keys, keyComparator);
		return keys;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setType(DataType type)
	{
		this.type = type;
	}
}
