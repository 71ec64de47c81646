package com.gardalio.mobile.android.bizdata;

/**
 * The kind of an account. toString() (the constant name) is what the category_type column holds.
 * getValue() is the number passed in intent extras; OTHER is 4 as in the service's ProviderInfo
 * "Category".
 */
public enum CategoryType
{
	FINANCIAL(1, "Financial"),
	OTHER(4, "Other"),
	PARTNER(5, "Partner");

	private final int value;
	private final String xmlName;

	CategoryType(int value, String xmlName)
	{
		this.value = value;
		this.xmlName = xmlName;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * The name written to the backup XML's Type element.
	 */
	public String getNameOfCategoryType()
	{
		return xmlName;
	}

	/**
	 * Reads a backup XML Type element back (case and surrounding blanks ignored); null if unknown.
	 */
	public static CategoryType getAccountCategoryTypeFromXMLString(String name)
	{
		if (name != null)
		{
			for (CategoryType type : values())
			{
				if (type.xmlName.equalsIgnoreCase(name.trim()) || type.name().equalsIgnoreCase(name.trim()))
				{
					return type;
				}
			}
		}
		return null;
	}
}
