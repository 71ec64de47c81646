/*
 * Holds a script's name and body as a DataObject of type OTHER, so it goes to the general table.
 * Because getKey ignores any key set later, every instance maps to one row.
 */
package com.gardalio.mobile.android.database;

import com.gardalio.mobile.android.bizdata.DataType;

public class JScriptData extends DataObject
{

	// Script name and body, always stored under the fixed JS_KEY
	private String name;
	private String body;

	public JScriptData()
	{
		setKey(DatabaseAccessObject.JS_KEY);
		setType(DataType.OTHER);
	}

	@Override
	public String getKey()
	{
		return DatabaseAccessObject.JS_KEY;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

}
