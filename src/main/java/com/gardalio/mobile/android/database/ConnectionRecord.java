/*
 * DataObject holding a connection's date, account name and category, all set once by the
 * constructor.
 */
package com.gardalio.mobile.android.database;

import java.util.Date;

public class ConnectionRecord extends DataObject
{
	private Date date;
	private String category;
	private String accountName;


	public ConnectionRecord(Date date, String accountName, String category)
	{
		this.accountName = accountName;
		this.category = category;
		this.date = date;
	}

}
