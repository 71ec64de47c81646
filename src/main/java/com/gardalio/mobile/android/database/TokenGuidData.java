package com.gardalio.mobile.android.database;

import java.util.Date;

/**
 * The device's token GUID, stored in DataTable under "TokenGuidData".
 */
public class TokenGuidData extends DataObject
{
	private Date date;
	private String guid;

	public TokenGuidData(Date date, String guid)
	{
		this.date = date;
		this.guid = guid;
	}

	public String getGuidString()
	{
		return guid;
	}
}
