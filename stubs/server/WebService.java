// Stand-in for the app's web service (activation, PIN key service, provider lookup, sign-on
// script, tracking, web pages), which cannot be reached here: a small working server on localhost.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The local replacement server on this machine's loopback: HTTP on {@link #HTTP_PORT} (data, dyn
 * and tracking roots, pages, script), HTTPS on {@link #HTTPS_PORT} (service root). The tests and the
 * start command start it with {@link #start()} (through TestSetup).
 */
public final class WebService {
	public static final int HTTP_PORT = 18080;
	public static final int HTTPS_PORT = 18443;

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private static HttpServer http;
	private static HttpsServer https;

	static final List<String> tracking = new ArrayList<String>();
	static final List<String> heartbeats = new ArrayList<String>();

	private WebService() {
	}

	/**
	 * Starts both servers once per JVM. When another process already holds a port and answers there,
	 * that server is used; a free port is taken on a later call.
	 */
	public static synchronized void start() {
		try {
			if (http == null)
				http = (HttpServer) bind(false);
			if (https == null)
				https = (HttpsServer) bind(true);
		} catch (Exception e) {
			throw new IllegalStateException("web service failed to start", e);
		}
	}

	private static Object bind(boolean secure) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), secure ? HTTPS_PORT : HTTP_PORT);
		HttpServer server;
		try {
			if (secure) {
				HttpsServer s = HttpsServer.create(address, 50);
				s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				server = s;
			} else {
				server = HttpServer.create(address, 50);
			}
		} catch (BindException e) {
			if (answers())
				return null;
			throw e;
		}
		Routes.install(server, secure);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "web-service");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	/** True when some server on the HTTP port answers our ping. */
	private static boolean answers() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP_PORT + "/test/ping").openConnection();
			return c.getResponseCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}

	static File projectFile(String path) {
		File f = new File(path);
		if (!f.exists() && System.getProperty("basedir") != null)
			f = new File(System.getProperty("basedir"), path);
		return f;
	}

	/** The TLS key: the build makes it with keytool (target/localhost.p12); made here if missing. */
	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty("javax.net.ssl.trustStore", "target/localhost.p12");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		File file = projectFile(path);
		if (!file.exists()) {
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
					"-storepass", new String(password), "-keypass", new String(password)).inheritIO().start();
			p.waitFor();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	static String read(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
