/*
 * Tests that account and card secrets are stored encrypted under the session key and read back
 * only with it. setUp plays the PIN service's part: it encrypts a random passphrase with the
 * public key from RsaKeyProvider and hands it to PinSecurityManager. It then checks that the
 * session data equals that passphrase, so each test runs with the passphrase as its key. storedRow
 * reads the raw value column from SQLite so the tests can check that no plaintext reached the
 * database. tearDown drops authentication and removes the vault again.
 */
package com.gardalio.mobile.android.bizdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.gardalio.mobile.android.TestSetup;
import com.gardalio.mobile.android.backup.GsonProvider;
import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.dependencyinjection.Injector;
import com.gardalio.mobile.android.interfaces.RsaKeyProvider;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.webservice.ProviderInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * The vault: secrets are stored encrypted under the key the PIN service hands out, and only that
 * key reads them back.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultSecretsTest
{
	/**
	 * The session key the tests pass to the stores: the same bytes as the random passphrase from
	 * setUp.
	 */
	private byte[] key;

	@Before
	public void setUp() throws Exception
	{
		TestSetup.start();
		// Removed at the start and again in tearDown, so no vault from an earlier test carries
		// over.
		VaultKeyManager.removeVault();
		AccountManager.getInstance().clearAccounts();
		CreditCardStore.getInstance().removeAll();
		// What the PIN service answers get-key with: the vault passphrase encrypted with the
		// public key the app sent it.
		byte[] passphrase = new byte[32];
		// A fresh random key for each test, so no result depends on a fixed value.
		new SecureRandom().nextBytes(passphrase);
		// Passed base64 encoded, as the PIN service would answer; the assertion below proves the
		// manager undid the RSA layer.
		PinSecurityManager.getInstance().setAuthenticated(true, encryptForApp(passphrase));
		key = PinSecurityManager.getInstance().getSessionData();
		assertArrayEquals(passphrase, key);
	}

	@After
	public void tearDown()
	{
		PinSecurityManager.getInstance().setAuthenticated(false, null);
		VaultKeyManager.removeVault();
	}

	@Test
	public void accountAndCardSecretsAreStoredEncryptedAndReadBack() throws Exception
	{
		Account account = new Account(300, "https://bank.example/login", "My Bank", CategoryType.FINANCIAL,
				new ArrayList<FormElements>(), "alice".toCharArray(), "pa55word".toCharArray());
		// 0 is the success code for both stores; other tests get 3 for a wrong key and 1 for a
		// duplicate name.
		assertEquals(0, AccountManager.getInstance().addAccount(account, key));
		CreditCard2 card = new CreditCard2("Travel", "Visa", "Alice Doe", "4111111111111111".toCharArray(),
				"737".toCharArray(), "12", "2030", null, null, null, null, null, null, null, null, null,
				false, "Alice", "Doe", null, null, null, null, null);
		assertEquals(0, CreditCardStore.getInstance().addCard(card, key));

		// The raw stored value must not contain the username, the password or the URL path, so the
		// URL is stored encrypted too.
		String accountRow = storedRow("AccountTable", account.getKey());
		assertFalse(accountRow.contains("alice") || accountRow.contains("pa55word") || accountRow.contains("bank.example/login"));
		String cardRow = storedRow("CreditCardTable", card.getKey());
		assertFalse(cardRow.contains("4111111111111111") || cardRow.contains("737"));

		Account storedAccount = AccountManager.getInstance().getAccount(account.getKey());
		// An account read back reports itself complete while its password stays null until
		// decryptSecrets runs with the key.
		assertTrue(storedAccount.isComplete());
		assertNull(storedAccount.getPassword().getValue());
		storedAccount.decryptSecrets(key);
		assertArrayEquals("alice".toCharArray(), storedAccount.getUsername().getValue());
		assertArrayEquals("pa55word".toCharArray(), storedAccount.getPassword().getValue());
		assertEquals("https://bank.example/login", storedAccount.getUrl().getValue());

		// The card keeps its brand although DataObject has a "type" of its own.
		CreditCard2 storedCard = CreditCardStore.getInstance().getCard(card.getKey());
		assertEquals("Visa", storedCard.getType());
		// The last four digits are readable without decrypting.
		assertEquals("1111", storedCard.getLastFour());
		EncryptedChars number = storedCard.getNumber();
		// Kept to compare with the values the next encrypt produces.
		byte[] salt = number.salt, iv = number.iv;
		storedCard.decrypt(key);
		assertArrayEquals("4111111111111111".toCharArray(), storedCard.getNumber().getValue());
		assertArrayEquals("737".toCharArray(), storedCard.getSecurityCode().getValue());

		// A new value is encrypted under a new salt and iv; a null value comes back as null.
		number.setValue("4012888888881881".toCharArray());
		number.encrypt(key);
		// Both salt and iv must differ from before, not just one of them.
		assertFalse(Arrays.equals(salt, number.salt) || Arrays.equals(iv, number.iv));
		EncryptedChars none = new EncryptedChars(null);
		none.encrypt(key);
		// Decrypting an encrypted null yields null rather than throwing.
		none.decrypt(key, char[].class);
		assertNull(none.getValue());

		// With the vault locked a stored card cannot be read, so it equals no card.
		PinSecurityManager.getInstance().setAuthenticated(false, null);
		assertFalse(CreditCardStore.getInstance().getCards().contains(card));
	}

	@Test
	public void vaultRefusesAWrongKey()
	{
		// Flipping the lowest bit of the first byte gives a key one bit away from the right one.
		byte[] wrong = key.clone();
		wrong[0] ^= 1;
		assertTrue(VaultKeyManager.verifyKey(key));
		assertFalse(VaultKeyManager.verifyKey(wrong));
		Account account = new Account(12, "https://mail.example/", "Mail", CategoryType.OTHER,
				new ArrayList<FormElements>(), "bob".toCharArray(), "hunter2".toCharArray());
		// 3 means the wrong key was refused, and the next line shows nothing was stored.
		assertEquals(3, AccountManager.getInstance().addAccount(account, wrong));
		assertTrue(AccountManager.getInstance().getAccounts().isEmpty());
	}

	@Test
	public void pageJsonLeavesStoredSecretsEncryptedAndAFailedEncryptionIsReported()
	{
		// The second argument lists one entry per element, separated by commas, with type, XPath
		// and value joined by double colons.
		Account login = new Account("https://bank.example/login",
				"inpType:text::xPath:/f/u::xPathValue:alice,inpType:password::xPath:/f/p::xPathValue:pa55word", 300, CategoryType.FINANCIAL);
		assertEquals(0, AccountManager.getInstance().addAccount(login, key));
		Account stored = AccountManager.getInstance().getAccount(login.getKey());
		// The JSON for page 0 carries the decrypted values, yet the stored account stays encrypted
		// afterwards.
		String json = stored.buildPageJson(0, true, null);
		assertTrue(json.contains("\"xPathValue\":\"alice\"") && json.contains("\"xPathValue\":\"pa55word\""));
		assertTrue("the secrets are encrypted again", stored.isComplete());

		// Without a session key nothing is encrypted, and the caller hears of it.
		Account plain = new Account(12, "https://mail.example/", "Mail", CategoryType.OTHER,
				new ArrayList<FormElements>(), "bob".toCharArray(), "hunter2".toCharArray());
		// With no key nothing is encrypted, and encryptSecrets returns false instead of throwing.
		assertFalse(plain.encryptSecrets(null));
	}

	@Test
	public void providerPagesKeepAjaxSubmitsAndPlainDescriptions()
	{
		// Appended to each __type name in the JSON below.
		String t = ":#CommonServices.REST.ResponseObjects.SignOnElements";
		ProviderInfo info = GsonProvider.getGson().fromJson("{\"DatabaseId\":2001,\"Category\":1,\"SignOnUri\":\"https://bank.example/login\","
				+ "\"OptionPages\":[{\"SubmitFormInfo\":{\"ElementXPath\":\"/html/body/form/go\"},\"Infos\":["
				+ "{\"__type\":\"TextFormInfo" + t + "\",\"ElementXPath\":\"../form/user\",\"ElementValue\":\"Loading...\"},"
				+ "{\"__type\":\"AjaxSubmitFormInfo" + t + "\",\"ElementXPath\":\"/html/body/form/next\"}]}]}", ProviderInfo.class);
		// Account(ProviderInfo) turns each option page into form elements.
		ArrayList<FormElement> fields = new Account(info).getPages().get(0).getElements();
		// "../form/user" is resolved against the submit path /html/body/form/go: its folder
		// /html/body/form, up one to /html/body, then form/user.
		assertEquals("/html/body/form/user", fields.get(0).getPath());
		assertEquals("Loading...", fields.get(0).getDescription());
		// An AjaxSubmitFormInfo becomes an element of type "ajaxsubmit".
		assertEquals("ajaxsubmit", fields.get(1).getType());
	}

	/** RSA PKCS#1 v1.5 under the public key the app hands the PIN service, base64 encoded. */
	private static String encryptForApp(byte[] data) throws Exception
	{
		// The app's public key as XML, with base64 Modulus and Exponent elements.
		String xml = Injector.getInjector().getInstance(RsaKeyProvider.class).getPublicKeyXml();
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(xmlNumber(xml, "Modulus"), xmlNumber(xml, "Exponent")));
		// PKCS#1 v1.5 padding from the SunJCE provider, named explicitly so the JVM running the
		// tests supplies it.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// NO_WRAP keeps the base64 on one line.
		return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
	}

	/**
	 * Reads one base64 number from the key XML.
	 */
	private static BigInteger xmlNumber(String xml, String element)
	{
		// Takes the first element's text up to the next '<'; the assertion fails the test if the
		// element is missing.
		Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
		assertTrue(m.find());
		// Signum 1 keeps a leading byte with its high bit set from making the number negative.
		return new BigInteger(1, Base64.decode(m.group(1), Base64.DEFAULT));
	}

	/**
	 * Returns the raw value column of the row with this key.
	 */
	private static String storedRow(String table, String key)
	{
		// The cast holds only while the DAO singleton is an SQLiteOpenHelper; the query reads the
		// table directly, with no decryption.
		SQLiteOpenHelper helper = (SQLiteOpenHelper) DatabaseAccessObject.getInstance();
		Cursor c = helper.getReadableDatabase().query(table, new String[] { "value" }, "key=?", new String[] { key }, null, null, null);
		try
		{
			// Fails if no row has this key.
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
		finally
		{
			// Closed in finally so a failed assertion still releases the cursor.
			c.close();
		}
	}
}
