package com.gardalio.mobile.android.bizdata;

import android.util.Base64;

import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.database.BinaryDataObject;
import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.database.VaultTestData;
import com.gardalio.mobile.android.security.Base64Util;
import com.gardalio.mobile.android.security.NativeCrypto;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/***
 * A simple wrapper class for the master vault key.
 * 
 * Handles reading/writing to DB
 *
 */
public class VaultKeyManager {

	// plain text encrypted with the vault key to verify it later
	private static final String BinaryTestContent = "Pat was here!";

	/**
	 * The live key array from unlock. getCachedKey hands out this same array, so when
	 * clearCachedKey zeroes it, every holder sees the zeroes.
	 */
	private static byte[] cachedKey;
	/**
	 * Cache of the "VAULT_TEST_KEY" record, reloaded from the database while it is null.
	 */
	private static VaultTestData vaultTestData = null;
	
	/**
	 * Store the encrypted vault test data into Db.
	 * If there's already an entry on the db, unable to set a new vault key.
	 * Use VaultKeyManager.verifyPassphrase() to do a double-check before trying to call setVault
	 * @param rsaPassword
	 * @return true only if we could successfully insert a vaultKeyTestData value into the DB
	 */
	public static boolean createVault(String rsaPassword){
		
		boolean success = false;
		
		// A vault is created only once. When test data is present this returns false without
		// touching the database.
		if (!hasVaultTestData()){
			try {
				byte[] testByteArray = BinaryTestContent.getBytes("UTF-8");
				NativeCrypto nativeCrypto = new NativeCrypto();
				byte[] salt = nativeCrypto.newSalt();
				byte[] iv = nativeCrypto.newIv(salt);
				// Stores the result of NativeCrypto.encrypt over BinaryTestContent, using a fresh salt
				// and iv and the decrypted passphrase. verifyKey later expects decrypt, given the same
				// salt, iv and key, to return BinaryTestContent.
				byte[] data = nativeCrypto.encrypt(testByteArray, salt, iv, decryptPassphrase(rsaPassword));
								
				VaultTestData vaultKeyTestData = new VaultTestData(new Date(), data, salt, iv);
				if (DatabaseAccessObject.getInstance().insertDataObject(DataType.OTHER, "VAULT_TEST_KEY", vaultKeyTestData)){
					vaultTestData = vaultKeyTestData;
					success = true;
				} else {
					// A failed insert is sent to the catch below, so the method returns false and
					// the cache stays unset.
					throw new Exception("Failed to insert vaultKeyTestData into our database.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;	
	}
	
	public static boolean hasVaultTestData(){
		// If the record is missing the cache stays null, so every call queries the database again
		// until a vault exists.
		if (vaultTestData == null) {
			vaultTestData = DatabaseAccessObject.getInstance().getDataObject(
					DataType.OTHER, "VAULT_TEST_KEY", VaultTestData.class);
		}
		return vaultTestData != null;
	}

	/**
	 * Note, this method does not trigger any kind of DB restart.
	 * 
	 * this method removes any vault test data
	 */
	public static void removeVault(){
		
		DatabaseAccessObject.getInstance().removeDataObject(DataType.OTHER, 
				"VAULT_TEST_KEY");

		if (vaultTestData != null) {
			vaultTestData.clear();
		}
		vaultTestData = null;
	}
	
	/**
	 * Verify the pin code is correct. Decrypts the rsa version of the passphrase
	 * and verifies the result.
	 *
	 */
	public static boolean verifyPassphrase(String rsaPassword) {
		// Any failure, including a passphrase that cannot be decrypted, gives false.
		try {
			return verifyKey(decryptPassphrase(rsaPassword));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	/**
	 * Verify a key against the vault test data
	 * @param encryptedKey
	 * @return
	 */
	public static boolean verifyKey(byte[] encryptedKey){
		
		// With no vault, no key verifies.
		if (!hasVaultTestData()){
			return false;
		}
		
		if (vaultTestData == null)
			{
			vaultTestData = DatabaseAccessObject.getInstance().getDataObject(
					DataType.OTHER, "VAULT_TEST_KEY", VaultTestData.class);
			}
		
		byte[] data = vaultTestData.getData();
		byte[] salt = vaultTestData.getSalt();
		byte[] iv = vaultTestData.getIv();
		
		try{
			
			byte[] decrypted = new NativeCrypto().decrypt(data, salt, iv, encryptedKey);
			
			String decryptedText = new String(decrypted, "UTF-8");
			
			// A key is valid only when decrypt over the stored data gives back exactly BinaryTestContent
			// as UTF-8. Any exception counts as a mismatch.
			if (decryptedText.equals(BinaryTestContent)){
				return true;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	
		return false;
		
	}
	
	public static boolean unlock(String passphrase)
		{
		// The passphrase is decrypted twice, once to verify it and once to cache the key.
		if (!verifyPassphrase(passphrase))
			{
			return false;
			}

		// The old key is zeroed before it is replaced, so arrays handed out earlier by
		// getCachedKey no longer hold it.
		if (cachedKey != null)
			{
			clearCachedKey();
			}

		cachedKey = decryptPassphrase(passphrase);

		return true;
		}
	
	public static byte[] getCachedKey(){
		return cachedKey;
	}
	
	/***
	 * Call this method to clear the master key from active memory
	 */
	public static void clearCachedKey(){
		
		// Zeroes the array in place as well as dropping the reference.
		if (cachedKey != null && cachedKey.length > 0){
			
			for(int i = 0; i < cachedKey.length; i++){
				cachedKey[i] = 0;
			}
		}
		
		cachedKey = null;
	}
	
	private static byte[] loadRsaKeyDbKey() {
		BinaryDataObject data = DatabaseAccessObject.getInstance().getDataObject(
				DataType.OTHER, "RsaPrivateKeyDbKey", BinaryDataObject.class);
		
		if(data != null){
			return data.getContent();
		}
		return null;
	}
	
		/**
		 * RSA-decrypts a base64 passphrase with the private key stored under "RsaPrivateKeyDbKey".
		 * Returns null on any failure. That includes a missing stored key, where new String(null)
		 * throws NullPointerException and lands in the last catch.
		 */
		private static byte[] decryptPassphrase(String rsaPassword) {
	
			PrivateKey privateKey = null;
			try {
				
				//base64 decode the private key
				byte[] base64DecodePrivateKey =
					Base64Util.decode(new String(loadRsaKeyDbKey()), Base64.NO_WRAP);
				
				
				PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(base64DecodePrivateKey);
				KeyFactory privateKeyFactory = KeyFactory.getInstance("RSA");
				privateKey = privateKeyFactory.generatePrivate(privateSpec);
	
				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
				
				//base64 decode the encrypted string to be decrypted
				byte[] base64DecodeStringToDecrypt = Base64Util.decode(rsaPassword, Base64.NO_PADDING);
				byte[] decryptedMessageBytes = cipher.doFinal(base64DecodeStringToDecrypt);
				
				// These plain passphrase bytes are used directly as the vault key.
				return decryptedMessageBytes;
			} 	catch (InvalidKeySpecException e) 
				{
				Logger.log("VKM", "Invalid Key Specs. Not valid Key files." + e.getCause());
				} 
			catch (NoSuchAlgorithmException e) 
				{
				Logger.log("VKM", "There is no such algorithm. Please check the JDK ver." + e.getCause());
				} 
			catch (NoSuchPaddingException e) 
				{
				Logger.log("VKM", "No Such Padding exception. " + e.getCause());
				} 
			catch (InvalidKeyException e) 
				{
				Logger.log("VKM", "Invalid Key exception. " + e.getCause());
				} 
			catch (IllegalBlockSizeException e) 
				{
				Logger.log("VKM", "Illegal Block Size exceptoin. " + e.getCause());
				} 
			catch (BadPaddingException e) 
				{
				Logger.log("VKM", "Bad Padding exception. " + e.getCause());
				} 
			catch (Exception e) 
				{
				Logger.log("VKM", "Exception caught. " + e.getMessage() + e.getCause());
				}
			return null;
		}
	}
