package com.gardalio.mobile.android.security;

import android.annotation.SuppressLint;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.bizdata.DataType;
import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.backup.GsonProvider;
import com.gardalio.mobile.android.backup.Logger;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/** Class that allows encrypted secrets to be stored on the device. **/
public class SecureKeyStore
{

	/**
	 * Alias of the RSA key pair in AndroidKeyStore; everything stored by this class can only be
	 * decrypted with this key.
	 */
	static final String ALIAS_KEY = "alias_wsky_secure_cert";

	// for API 18 or higher
	@SuppressLint("NewApi")
	public static void createKey()
	{
		// The key pair is only created on API 18 or higher; below that this method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			try
			{
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				int size = keyStore.size();
				// Create an encryption key if it doesn't exist
				if (!keyStore.containsAlias(ALIAS_KEY))
				{

					// end is the same Calendar object as start, so startDate must be read before
					// the add; the result is a 20-year validity window.
					Calendar start = Calendar.getInstance();
					Date startDate = start.getTime();
					Calendar end = start;
					end.add(Calendar.YEAR, 20);
					Date endDate = end.getTime();

					KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(WSApplication.getInstance()).setAlias(ALIAS_KEY)
							.setSubject(new X500Principal("CN=GardaLio")).setSerialNumber(BigInteger.ONE).setStartDate(startDate).setEndDate(endDate).build();
					KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
					generator.initialize(spec);
					generator.genKeyPair();
					// Since we are regenerating the key, we need
					// to delete any previous encrypted data stored
					deleteStoredData("sec_key_pin");
					// Fingerprint is switched off together with the deleted entry.
					WSApplication.getInstance().setFingerprintEnabled(false);
				}
				Logger.debug("Before = " + size + " After = " + keyStore.size());
			}
			catch (Exception e)
			{
				// Failures are only logged and callers get no signal; hasKey reports whether a key
				// exists.
				Logger.error("Error creating key for storage : " + e.getMessage());
			}
		}
	}

	/** Convenience method for invoking to get stored key data **/
	private static KeyStore.PrivateKeyEntry getKeyEntry()
	{
		// Stays null when the alias is missing or the keystore can't be read.
		KeyStore.PrivateKeyEntry keyEntry = null;
		try
		{
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS_KEY, null);
		}
		catch (Exception e)
		{
			Logger.error("Error reading key from 'AndroidKeyStore' : " + e.getMessage());
		}

		return keyEntry;
	}

	public static boolean hasKey()
	{
		return getKeyEntry() != null;
	}

	@SuppressLint("NewApi")
	public static void storeEncrypted(String data, String dataStore)
	{
		// Any failure, including a missing key, is logged and leaves the stored entry unchanged.
		try
		{
			// Get the public key for the encrypted key stored in Android
			// Keystore
			RSAPublicKey publicKey = (RSAPublicKey) getKeyEntry().getCertificate().getPublicKey();
			Logger.debug("public key = " + publicKey.toString());

			SaltedPayload container = new SaltedPayload(data);
			String json = GsonProvider.getGson().toJson(container);

			/* Encrypt the text using the "AndroidOpenSSL" provider */
			String cipherSuite = "RSA/ECB/PKCS1Padding";
			String cipherProvider = "AndroidOpenSSL";

			Cipher cipher = Cipher.getInstance(cipherSuite, cipherProvider);
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// With PKCS#1 v1.5 padding a k-byte RSA key takes at most k - 11 bytes, e.g. 245 for a
			// 2048-bit key, and the JSON already carries a 100-character salt, so data must stay
			// short.
			byte[] encryptedBytes = cipher.doFinal(json.getBytes("UTF-8"));

			// Encryption finishes before the old entry is removed, so a failed encryption keeps
			// the previous value.
			EncryptedPayload securedData = new EncryptedPayload(encryptedBytes);

			// Remove any existing stored entry with the same ID
			// and then write the new one
			DatabaseAccessObject.getInstance().removeDataObject(DataType.OTHER, dataStore);
			DatabaseAccessObject.getInstance().insertDataObject(DataType.OTHER, dataStore, securedData);
		}
		catch (Exception e)
		{
			Logger.error("Error storing encrypted data : " + e.getMessage());
		}
	}

	/** Convenience method for retrieving and decrypting the stored data **/
	public static char[] loadDecrypted(String dataStore)
	{
		// Returns null if there is no key, no stored entry, or decryption or parsing fails.
		char[] returnVal = null;
		try
		{
			RSAPrivateKey privateKey = (RSAPrivateKey) getKeyEntry().getPrivateKey();

			/* Get the encrypted data from the database */
			EncryptedPayload securedData = DatabaseAccessObject.getInstance().getDataObject(DataType.OTHER, dataStore, EncryptedPayload.class);

			String cipherSuite = "RSA/ECB/PKCS1Padding";
			String cipherProvider = "AndroidOpenSSL";

			// decrypt the data using private RSA key and cipherProvider
			Cipher cipher = Cipher.getInstance(cipherSuite, cipherProvider);
			cipher.init(Cipher.DECRYPT_MODE, privateKey);

			byte[] decryptedBytes = cipher.doFinal(securedData.encryptedData);
			String decryptedJson = new String(decryptedBytes, "UTF-8");

			// deserialize the JSON into an object and get the plain text
			SaltedPayload container = GsonProvider.getGson().fromJson(decryptedJson, SaltedPayload.class);
			returnVal = container.plainText.toCharArray();
		}
		catch (Exception e)
		{
			Logger.error("Error getting plain data : " + e.getMessage());
		}

		return returnVal;
	}

	/** Convenience method for deleting any existing key data **/
	public static void deleteStoredData(String dataStore)
	{
		// Only removes the stored entry; the key pair stays in the keystore.
		DatabaseAccessObject.getInstance().removeDataObject(DataType.OTHER, dataStore);
	}
}
