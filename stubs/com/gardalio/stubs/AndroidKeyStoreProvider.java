// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: KeyStore
// "AndroidKeyStore" keeps RSA key pairs in memory by alias, and KeyPairGenerator "RSA" makes them
// from an alias spec (KeyPairGeneratorSpec or KeyGenParameterSpec). Never installed by the app; the
// test and start set-up (TestSetup) install it.
package com.gardalio.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class AndroidKeyStoreProvider extends java.security.Provider
{
	private static final int DEFAULT_KEY_SIZE = 2048;

	/** The key store's contents, by alias; they last as long as this class (one Robolectric sandbox). */
	private static final Map<String, StoredKey> KEYS = Collections.synchronizedMap(new LinkedHashMap<String, StoredKey>());

	public AndroidKeyStoreProvider()
	{
		super("AndroidKeyStore", "1.0", "In-memory stand-in for Android's AndroidKeyStore");
		putService(new Service(this, "KeyStore", "AndroidKeyStore", InMemoryKeyStore.class.getName(), null, null)
		{
			@Override
			public Object newInstance(Object constructorParameter)
			{
				return new InMemoryKeyStore();
			}
		});
		putService(new Service(this, "KeyPairGenerator", "RSA", AliasKeyPairGenerator.class.getName(), null, null)
		{
			@Override
			public Object newInstance(Object constructorParameter)
			{
				return new AliasKeyPairGenerator();
			}
		});
	}

	/** Tests only: empties the key store, as on a freshly set-up device. */
	public static void clearKeys()
	{
		KEYS.clear();
	}

	private static final class StoredKey
	{
		final KeyPair pair;
		final Certificate certificate;
		final Date created = new Date();

		StoredKey(KeyPair pair)
		{
			this.pair = pair;
			this.certificate = new PublicKeyCertificate(pair.getPublic());
		}
	}

	/**
	 * Stands in for the self-signed certificate Android makes for a generated key pair. It holds
	 * only the public key (the only part the app reads) and has no encoding.
	 */
	static final class PublicKeyCertificate extends Certificate
	{
		private final PublicKey publicKey;

		PublicKeyCertificate(PublicKey publicKey)
		{
			super("PublicKey");
			this.publicKey = publicKey;
		}

		@Override
		public PublicKey getPublicKey()
		{
			return publicKey;
		}

		@Override
		public byte[] getEncoded() throws CertificateEncodingException
		{
			throw new CertificateEncodingException("the stand-in certificate has no encoding");
		}

		@Override
		public void verify(PublicKey key) throws SignatureException
		{
			if (!publicKey.equals(key))
			{
				throw new SignatureException("not signed by this key");
			}
		}

		@Override
		public void verify(PublicKey key, String sigProvider) throws SignatureException
		{
			verify(key);
		}

		@Override
		public String toString()
		{
			return "Stand-in certificate for " + publicKey;
		}
	}

	/** KeyStore "AndroidKeyStore": read, list and delete what AliasKeyPairGenerator stored. */
	public static final class InMemoryKeyStore extends KeyStoreSpi
	{
		@Override
		public void engineLoad(InputStream stream, char[] password)
		{
		}

		@Override
		public void engineLoad(KeyStore.LoadStoreParameter param)
		{
		}

		@Override
		public void engineStore(OutputStream stream, char[] password)
		{
			throw new UnsupportedOperationException("AndroidKeyStore cannot be written to a stream");
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			synchronized (KEYS)
			{
				return Collections.enumeration(new ArrayList<String>(KEYS.keySet()));
			}
		}

		@Override
		public boolean engineContainsAlias(String alias)
		{
			return KEYS.containsKey(alias);
		}

		@Override
		public int engineSize()
		{
			return KEYS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias)
		{
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias)
		{
			return false;
		}

		@Override
		public Key engineGetKey(String alias, char[] password)
		{
			StoredKey stored = KEYS.get(alias);
			return stored == null ? null : stored.pair.getPrivate();
		}

		@Override
		public Certificate engineGetCertificate(String alias)
		{
			StoredKey stored = KEYS.get(alias);
			return stored == null ? null : stored.certificate;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias)
		{
			StoredKey stored = KEYS.get(alias);
			return stored == null ? null : new Certificate[] { stored.certificate };
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert)
		{
			synchronized (KEYS)
			{
				for (Map.Entry<String, StoredKey> e : KEYS.entrySet())
				{
					if (e.getValue().certificate.equals(cert))
					{
						return e.getKey();
					}
				}
			}
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias)
		{
			StoredKey stored = KEYS.get(alias);
			return stored == null ? null : new Date(stored.created.getTime());
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) throws UnrecoverableEntryException
		{
			StoredKey stored = KEYS.get(alias);
			if (stored == null)
			{
				return null;
			}
			return new KeyStore.PrivateKeyEntry(stored.pair.getPrivate(), new Certificate[] { stored.certificate });
		}

		@Override
		public void engineDeleteEntry(String alias)
		{
			KEYS.remove(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
		{
			throw new KeyStoreException("keys are only made by KeyPairGenerator in this stand-in");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
		{
			throw new KeyStoreException("keys are only made by KeyPairGenerator in this stand-in");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
		{
			throw new KeyStoreException("certificate entries are not kept by this stand-in");
		}
	}

	/**
	 * KeyPairGenerator "RSA" for AndroidKeyStore. Given a spec with a key store alias it stores the
	 * new pair under that alias (replacing one already there). Given only a key size or an
	 * RSAKeyGenParameterSpec it makes a plain pair and stores nothing, so a plain
	 * KeyPairGenerator.getInstance("RSA") still works while this provider comes first.
	 */
	public static final class AliasKeyPairGenerator extends KeyPairGeneratorSpi
	{
		private String alias;
		private int keySize = DEFAULT_KEY_SIZE;
		private AlgorithmParameterSpec rsaSpec;
		private SecureRandom random;

		@Override
		public void initialize(int keysize, SecureRandom random)
		{
			if (keysize < 512)
			{
				throw new InvalidParameterException("RSA key size too small: " + keysize);
			}
			this.alias = null;
			this.rsaSpec = null;
			this.keySize = keysize;
			this.random = random;
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
		{
			this.random = random;
			if (params instanceof RSAKeyGenParameterSpec)
			{
				this.alias = null;
				this.rsaSpec = params;
				return;
			}
			// KeyPairGeneratorSpec and KeyGenParameterSpec are read by name, so that a provider
			// installed from one Robolectric sandbox also takes the spec classes of another.
			String specAlias;
			int specKeySize;
			try
			{
				specAlias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
				specKeySize = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
			}
			catch (Exception e)
			{
				throw new InvalidAlgorithmParameterException("not an AndroidKeyStore key spec: " + params, e);
			}
			if (specAlias == null || specAlias.length() == 0)
			{
				throw new InvalidAlgorithmParameterException("the key spec has no alias");
			}
			this.alias = specAlias;
			this.rsaSpec = null;
			this.keySize = specKeySize > 0 ? specKeySize : DEFAULT_KEY_SIZE;
		}

		@Override
		public KeyPair generateKeyPair()
		{
			KeyPair pair;
			try
			{
				KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				if (rsaSpec != null)
				{
					jdk.initialize(rsaSpec, random != null ? random : new SecureRandom());
				}
				else
				{
					jdk.initialize(keySize, random != null ? random : new SecureRandom());
				}
				pair = jdk.generateKeyPair();
			}
			catch (NoSuchAlgorithmException | java.security.NoSuchProviderException | InvalidAlgorithmParameterException e)
			{
				throw new IllegalStateException("the JVM's RSA key pair generator is missing", e);
			}
			if (alias != null)
			{
				KEYS.put(alias, new StoredKey(pair));
			}
			return pair;
		}
	}
}
