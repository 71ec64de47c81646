/*
 * Gson target for a stored JSON list of key strings, read by onUpgrade.
 */
package com.gardalio.mobile.android.database;

import java.util.ArrayList;

public class KeyList extends DataObject
{
	private ArrayList<String> keys;

	public ArrayList<String> getKeys(){
		return keys;
	}

}
