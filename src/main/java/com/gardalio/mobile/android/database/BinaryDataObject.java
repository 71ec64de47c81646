/*
 * Wraps a byte array and a date as a DataObject; getContent returns the array it was given,
 * without copying.
 */
package com.gardalio.mobile.android.database;

import java.util.Date;

public class BinaryDataObject extends DataObject
{
	private byte[] content;
	private Date date;
	
	public BinaryDataObject(byte[] bytes, Date date)
	{
			content = bytes;
			this.date = date;
	}
	
	public byte[] getContent(){
		return content;
	}

}
