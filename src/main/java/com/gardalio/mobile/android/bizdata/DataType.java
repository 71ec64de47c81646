package com.gardalio.mobile.android.bizdata;

/**
 * Which table a DataObject lives in: accounts, credit cards, or the general DataTable.
 */
public enum DataType
{
	ACCOUNT,
	CREDIT_CARD,
	OTHER
}
