package com.gardalio.mobile.android.backup;

import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;

/**
 * The one Gson the app reads and writes its JSON with. Field names are kept as they are, except
 * the card brand: CreditCard2.type would clash with the DataObject type every stored object
 * carries, so the brand is written as "cardType".
 */
public class GsonProvider
{
	private static final Gson gson = new GsonBuilder()
			.setFieldNamingStrategy(new FieldNamingStrategy()
			{
				@Override
				public String translateName(Field f)
				{
					if (f.getDeclaringClass() == CreditCard2.class && f.getName().equals("type"))
					{
						return "cardType";
					}
					return f.getName();
				}
			})
			.create();

	public static Gson getGson()
	{
		return gson;
	}
}
