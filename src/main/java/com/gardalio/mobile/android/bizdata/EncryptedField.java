package com.gardalio.mobile.android.bizdata;

import com.google.gson.Gson;
import com.gardalio.mobile.android.backup.GsonProvider;
import com.gardalio.mobile.android.security.NativeCrypto;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Holds a value either plain in value or encrypted in cipherText, as flagged by encrypted. value
 * is transient, so Java serialization keeps only the encrypted form.
 */
public class EncryptedField<T>implements Serializable
	{
	// current up to date plain value
	protected transient T	value;

	// saved encrypted value
	protected byte[]	cipherText;

	// salt and iv from it.
	protected byte[]	salt;
	protected byte[]	iv;

	// true if we have a good enc block
	protected boolean	encrypted	= false;

	public EncryptedField(T value)
		{
		this.value = value;
		}

	public boolean isEncrypted() { return encrypted; }

	public T getValue()
		{
		// Returns null while the field is encrypted; call decrypt first.
		return isEncrypted() ? null : value;
		}

	public void setValue(T value)
		{
		this.encrypted = false;
		// Salt and iv are dropped, so the next encrypt makes new ones for the new value.
		this.cipherText = null;
		this.salt = null;
		this.iv = null;
		this.value = value;
		}

	public void encrypt(byte[] key) throws UnsupportedEncodingException
		{
		NativeCrypto crypto = new NativeCrypto();
		
		if (!isEncrypted())
			{
			// A null value is marked encrypted with no cipher text, and decrypt turns it back into
			// null.
			if (value == null)
				{
				cipherText = null;
				encrypted = true;
				}
			else
				{
				// protcol independent
				byte[] ptext = serialize();

				// convert current value.
				// generate salt/iv if we don't have one
				if (salt == null || iv == null || !hasNonZeroSalt(salt) || !hasNonZeroIv(iv))
					{
					salt = crypto.newSalt();
					iv = crypto.newIv(salt);
					}

				// encrypt value
				cipherText = crypto.encrypt(ptext, salt, iv, key);
				
				encrypted = true;
				}
			}
		}

	public void decrypt(byte[] key, Class<T> clazz) throws Exception
		{


		if (isEncrypted())
			{
			// Salt and iv must be present for a cipherText; a null value was encrypted without them.
			if (cipherText != null && (salt == null || iv == null)) { throw new Exception(
					"We don't have the salt/iv used to encrypt"); }

			if (cipherText == null)
				{
				this.value = null;
				encrypted = false;
				}
			else
				{
				NativeCrypto nc = new NativeCrypto();
				
				value = deserialize(nc.decrypt(cipherText, salt, iv,
						key), clazz);

				// After a decrypt, cipherText, salt and iv are dropped, so re-encryption makes a
				// new salt and iv.
				cipherText = null;
				salt = null;
				iv = null;
				encrypted = false;
				}
			}
		}
	
	protected byte[] serialize() throws UnsupportedEncodingException
		{
		
		Gson gson = GsonProvider.getGson();
		String jsonval = gson.toJson(value);
		
		return jsonval.getBytes("UTF-8");
		}
		
	protected T deserialize(byte[] enc,
			Class<T> clazz) throws UnsupportedEncodingException
		{
		Gson gson = GsonProvider.getGson();
		
		return gson.fromJson(new String(enc, "UTF-8"), clazz);
		}
	
	/**
	 * Checks that the salt is not all zero bytes.
	 * 
	 * @param salt
	 * @return true if any byte is non-zero
	 */
	protected static boolean hasNonZeroSalt(byte[] salt) {		
		for(byte b : salt){
			if (b != 0) {
				return true;
			}
		}
		
		return false;
	}
	
	protected static boolean hasNonZeroIv(byte[] iv) {		
		for(byte b : iv){
			if (b != 0) {
				return true;
			}
		}
		
		return false;
	}
}
