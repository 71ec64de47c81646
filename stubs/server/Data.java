// Stand-in for the web service's data: providers, partner account holders, sign-on script.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the web service's data: the providers (stubs/server/providers.json), the partner's
 * account holders (partner.json) and the sign-on script (signon.js), read from the project
 * directory.
 */
final class Data {
	private static List<JsonObject> providers;
	private static JsonObject partner;
	private static String script;
	private static String scriptVersion;

	private Data() {
	}

	static synchronized List<JsonObject> providers() {
		if (providers == null) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonElement e : JsonParser.parseString(text("providers.json")).getAsJsonObject().getAsJsonArray("Providers"))
				list.add(e.getAsJsonObject());
			providers = list;
		}
		return providers;
	}

	/** The provider with this database id, or null. */
	static JsonObject provider(String dbid) {
		for (JsonObject p : providers())
			if (p.get("DatabaseId").getAsString().equals(dbid.trim()))
				return p;
		return null;
	}

	static synchronized JsonObject partner() {
		if (partner == null)
			partner = JsonParser.parseString(text("partner.json")).getAsJsonObject();
		return partner;
	}

	static int partnerId() {
		return partner().get("PartnerId").getAsInt();
	}

	/** The CCDATA cookie of the partner account holder with this e-mail address and password, or null. */
	static String partnerCookie(String user, String password) {
		for (JsonElement e : partner().getAsJsonArray("Users")) {
			JsonObject u = e.getAsJsonObject();
			if (u.get("User").getAsString().equalsIgnoreCase(String.valueOf(user).trim()) && u.get("Password").getAsString().equals(password))
				return u.get("Cookie").getAsString();
		}
		return null;
	}

	/** The partner account holder a CCDATA cookie belongs to, or null. */
	static String partnerUser(String cookie) {
		for (JsonElement e : partner().getAsJsonArray("Users")) {
			JsonObject u = e.getAsJsonObject();
			if (u.get("Cookie").getAsString().equals(cookie))
				return u.get("User").getAsString();
		}
		return null;
	}

	static synchronized String script() {
		if (script == null) {
			script = text("signon.js");
			try {
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(script.getBytes(StandardCharsets.UTF_8));
				StringBuilder sb = new StringBuilder("1.0.");
				for (int i = 0; i < 4; i++)
					sb.append(String.format("%02x", digest[i]));
				scriptVersion = sb.toString();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return script;
	}

	/** Changes whenever signon.js does. */
	static String scriptVersion() {
		script();
		return scriptVersion;
	}

	private static String text(String name) {
		File file = WebService.projectFile("stubs/server/" + name);
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + file.getAbsolutePath(), e);
		}
	}
}
