package com.gardalio.mobile.android;

import com.gardalio.stubs.AndroidKeyStoreProvider;
import com.gardalio.stubs.AndroidOpenSSLProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared test set-up: starts the local stand-in web service (stubs/server) and installs the
 * AndroidKeyStore / AndroidOpenSSL JCA stand-ins. Call {@link #start()} from {@code @Before}; it is
 * idempotent and safe in every Robolectric sandbox of one JVM.
 */
public final class TestSetup {
	private TestSetup() {
	}

	public static synchronized void start() {
		startServer();
		installProviders();
	}

	/**
	 * The server's classes are loaded once by the system class loader (not once per sandbox), so one
	 * server with one state serves the whole JVM. When another JVM on this machine already holds the
	 * ports, its server answers instead.
	 */
	private static void startServer() {
		try {
			Class<?> c;
			try {
				c = Class.forName("server.WebService", true, ClassLoader.getSystemClassLoader());
			} catch (ClassNotFoundException e) {
				c = Class.forName("server.WebService");
			}
			Method m = c.getMethod("start");
			m.invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("cannot start the local web service", e);
		}
	}

	/**
	 * Installs this sandbox's stand-in providers, replacing ones another sandbox left behind (so a
	 * test's AndroidKeyStoreProvider.clearKeys() reaches the installed one).
	 */
	private static void installProviders() {
		install(new AndroidKeyStoreProvider(), 1);
		install(new AndroidOpenSSLProvider(), 2);
	}

	private static void install(Provider provider, int position) {
		Provider present = Security.getProvider(provider.getName());
		if (present != null && present.getClass() == provider.getClass())
			return;
		if (present != null)
			Security.removeProvider(present.getName());
		Security.insertProviderAt(provider, position);
	}

	/** The bodies the app posted to the tracking log, oldest first. */
	public static List<String> trackingEvents() {
		return fetch("/test/tracking");
	}

	/** The bodies the app posted to the heartbeat, oldest first. */
	public static List<String> heartbeats() {
		return fetch("/test/heartbeat");
	}

	/** Reads a recorded list from the server (one entry a line), whichever JVM runs it. */
	private static List<String> fetch(String path) {
		start();
		List<String> list = new ArrayList<String>();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.WebService.HTTP_PORT + path).openConnection();
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n"))
				if (line.length() > 0)
					list.add(line);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + path, e);
		}
		return list;
	}
}
