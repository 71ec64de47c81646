// Stand-in for Android's "AndroidOpenSSL" JCA provider, which Robolectric lacks: its Cipher
// "RSA/ECB/PKCS1Padding" hands every call on to the JVM's own (SunJCE). Never installed by the app;
// the test and start set-up (TestSetup) install it.
package com.gardalio.stubs;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class AndroidOpenSSLProvider extends java.security.Provider
{
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	public AndroidOpenSSLProvider()
	{
		super("AndroidOpenSSL", "1.0", "Stand-in for Android's AndroidOpenSSL, handing RSA on to the JVM");
		// Only this one Cipher is registered, while Android's AndroidOpenSSL provider also offers
		// other ciphers, signatures, message digests, key factories and more; looking up any other
		// algorithm in this provider finds nothing.
		putService(new Service(this, "Cipher", TRANSFORMATION, RsaPkcs1Cipher.class.getName(), null, null)
		{
			@Override
			public Object newInstance(Object constructorParameter)
			{
				return new RsaPkcs1Cipher();
			}
		});
	}

	/** Cipher "RSA/ECB/PKCS1Padding" over the JVM's own. */
	public static final class RsaPkcs1Cipher extends CipherSpi
	{
		private Cipher jdk;

		private Cipher jdk()
		{
			if (jdk == null)
			{
				try
				{
					jdk = Cipher.getInstance(TRANSFORMATION, "SunJCE");
				}
				catch (GeneralSecurityException e)
				{
					throw new IllegalStateException("the JVM's RSA cipher is missing", e);
				}
			}
			return jdk;
		}

		@Override
		protected void engineSetMode(String mode) throws NoSuchAlgorithmException
		{
			if (!"ECB".equalsIgnoreCase(mode) && !"NONE".equalsIgnoreCase(mode))
			{
				throw new NoSuchAlgorithmException("unsupported mode " + mode);
			}
		}

		@Override
		protected void engineSetPadding(String padding) throws NoSuchPaddingException
		{
			// Any padding other than PKCS1Padding is refused here, whereas Android's
			// AndroidOpenSSL RSA cipher also accepts NoPadding and the OAEP paddings.
			if (!"PKCS1Padding".equalsIgnoreCase(padding))
			{
				throw new NoSuchPaddingException("unsupported padding " + padding);
			}
		}

		@Override
		protected int engineGetBlockSize()
		{
			return 0;
		}

		@Override
		protected int engineGetOutputSize(int inputLen)
		{
			return jdk().getOutputSize(inputLen);
		}

		@Override
		protected byte[] engineGetIV()
		{
			return null;
		}

		@Override
		protected AlgorithmParameters engineGetParameters()
		{
			return null;
		}

		@Override
		protected int engineGetKeySize(Key key) throws InvalidKeyException
		{
			if (!(key instanceof RSAKey))
			{
				throw new InvalidKeyException("not an RSA key");
			}
			return ((RSAKey) key).getModulus().bitLength();
		}

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
		{
			jdk().init(opmode, key, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
		{
			jdk().init(opmode, key, params, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
		{
			jdk().init(opmode, key, params, random);
		}

		@Override
		protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
		{
			return jdk().update(input, inputOffset, inputLen);
		}

		@Override
		protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
		{
			return jdk().update(input, inputOffset, inputLen, output, outputOffset);
		}

		@Override
		protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
		{
			return jdk().doFinal(input, inputOffset, inputLen);
		}

		@Override
		protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
		{
			return jdk().doFinal(input, inputOffset, inputLen, output, outputOffset);
		}
	}
}
