/*
 * Holds an encrypted byte array as a storable data object, serialized under the JSON key "data".
 */
package com.gardalio.mobile.android.security;

import com.google.gson.annotations.SerializedName;
import com.gardalio.mobile.android.database.DataObject;

/** Class for storing encrypted data **/
class EncryptedPayload extends DataObject
{
	@SerializedName("data")
	byte[] encryptedData;

	EncryptedPayload(byte[] encryptedData)
	{
		super();
		this.encryptedData = encryptedData;
	}
}
