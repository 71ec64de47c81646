package com.gardalio.mobile.android.interfaces;

/**
 * The device's RSA key pair, used to identify the device to the PIN service.
 */
public interface RsaKeyProvider
{
	void generateKeyPair(int numBits);

	/**
	 * The public key as .Net RSAKeyValue XML.
	 */
	String getPublicKeyXml();

	/**
	 * The base64 signature of the bytes with the private key.
	 */
	String sign(byte[] plainText);
}
