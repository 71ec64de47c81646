// Stand-in for the web service's PIN key service (part of the local replacement server).
package server;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Stands in for the web service's PIN key service: per Guid it keeps the PIN hash, the app's RSA
 * public key and the vault passphrase (made once per Guid), and hands the passphrase out encrypted
 * with that key to the holder of the right PIN.
 */
final class PinService {
	static final int OK = 0;
	static final int WRONG_PIN = 101;
	static final int UNKNOWN_GUID = 102;
	static final int BAD_SIGNATURE = 103;
	static final int BAD_REQUEST = 105;

	private static final Pattern MODULUS = Pattern.compile("<Modulus>([^<]+)</Modulus>");
	private static final Pattern EXPONENT = Pattern.compile("<Exponent>([^<]+)</Exponent>");

	private static final class Vault {
		String pinHash;
		PublicKey publicKey;
		byte[] passphrase;
		/** The passphrase encrypted with publicKey, made once per key so every get-key answers the same bytes. */
		String encrypted;
	}

	private final Map<String, Vault> vaults = new HashMap<String, Vault>();
	private final SecureRandom random = new SecureRandom();

	/** {"Guid","PIN","PublicKey":"<RSAKeyValue>..."}: stores hash and key; the passphrase stays if the Guid has one. */
	synchronized int create(JsonObject body) {
		String guid = string(body, "Guid");
		String pin = string(body, "PIN");
		PublicKey key = parseKey(string(body, "PublicKey"));
		if (guid == null || pin == null || pin.isEmpty() || key == null)
			return BAD_REQUEST;
		Vault vault = vaults.get(guid);
		if (vault == null) {
			vault = new Vault();
			vault.passphrase = new byte[32];
			random.nextBytes(vault.passphrase);
			vaults.put(guid, vault);
		}
		if (vault.publicKey == null || !vault.publicKey.equals(key))
			vault.encrypted = null;
		vault.pinHash = pin;
		vault.publicKey = key;
		return OK;
	}

	/** {"Guid","Sign","pin"}: the passphrase encrypted with the Guid's key, or an error code. */
	synchronized Object[] getKey(JsonObject body) {
		String guid = string(body, "Guid");
		Vault vault = guid == null ? null : vaults.get(guid);
		int code = check(vault, guid, string(body, "Sign"), string(body, "pin"));
		if (code != OK)
			return new Object[] { code, null };
		if (vault.encrypted == null)
			vault.encrypted = encrypt(vault.publicKey, vault.passphrase);
		return new Object[] { OK, vault.encrypted };
	}

	/** {"Guid","Sign","OldPIN","NewPIN"}: replaces the PIN hash; the passphrase stays. */
	synchronized int change(JsonObject body) {
		String guid = string(body, "Guid");
		Vault vault = guid == null ? null : vaults.get(guid);
		String newPin = string(body, "NewPIN");
		int code = check(vault, guid, string(body, "Sign"), string(body, "OldPIN"));
		if (code != OK)
			return code;
		if (newPin == null || newPin.isEmpty())
			return BAD_REQUEST;
		vault.pinHash = newPin;
		return OK;
	}

	private int check(Vault vault, String guid, String sign, String pinHash) {
		if (vault == null)
			return UNKNOWN_GUID;
		if (sign == null || !verify(vault.publicKey, guid, sign))
			return BAD_SIGNATURE;
		// The hash is opaque to the service: compared as the app sent it.
		if (pinHash == null || !pinHash.equals(vault.pinHash))
			return WRONG_PIN;
		return OK;
	}

	/** SHA1withRSA over the Guid's bytes, made with the app's private key. */
	private static boolean verify(PublicKey key, String guid, String sign) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA", "SunRsaSign");
			signature.initVerify(key);
			signature.update(guid.getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.getMimeDecoder().decode(sign));
		} catch (Exception e) {
			return false;
		}
	}

	private static String encrypt(PublicKey key, byte[] passphrase) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(passphrase));
		} catch (Exception e) {
			throw new IllegalStateException("RSA encryption failed", e);
		}
	}

	/** The .NET XML form: base64 big-endian unsigned modulus and exponent. */
	private static PublicKey parseKey(String xml) {
		if (xml == null)
			return null;
		Matcher m = MODULUS.matcher(xml);
		Matcher e = EXPONENT.matcher(xml);
		if (!m.find() || !e.find())
			return null;
		try {
			BigInteger modulus = new BigInteger(1, Base64.getMimeDecoder().decode(m.group(1).trim()));
			BigInteger exponent = new BigInteger(1, Base64.getMimeDecoder().decode(e.group(1).trim()));
			return KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new RSAPublicKeySpec(modulus, exponent));
		} catch (Exception ex) {
			return null;
		}
	}

	private static String string(JsonObject body, String name) {
		return body != null && body.has(name) && body.get(name).isJsonPrimitive() ? body.get(name).getAsString() : null;
	}
}
