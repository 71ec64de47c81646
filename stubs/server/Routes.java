// Stand-in for the app's web service: the routes of the local replacement server.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the app's web service: the routes of the local replacement server. JSON calls
 * answer HTTP 200 with {"Error":{"Code":n},"ResponseObject":...}; pages answer HTML.
 */
final class Routes {
	private static final PinService pins = new PinService();
	/** Activated devices: token id to the partner cookie it was activated with. */
	private static final Map<String, String> activations = new HashMap<String, String>();

	private Routes() {
	}

	static void install(HttpServer server, boolean secure) {
		server.createContext("/", exchange -> {
			try {
				route(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				WebService.reply(exchange, 500, "text/plain", String.valueOf(e));
			} finally {
				exchange.close();
			}
		});
	}

	private static void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = params(ex.getRequestURI().getRawQuery());
		boolean post = "POST".equals(ex.getRequestMethod());
		switch (path) {
			// the service root (over HTTPS)
			case "/service/activation":
				json(ex, activate(query), null);
				return;
			case "/service/pin/create":
				json(ex, pins.create(body(ex)), null);
				return;
			case "/service/pin/getkey":
				Object[] key = pins.getKey(body(ex));
				json(ex, (Integer) key[0], key[1] == null ? null : WebService.GSON.toJsonTree(key[1]));
				return;
			case "/service/pin/change":
				json(ex, pins.change(body(ex)), null);
				return;
			case "/service/tn/get":
				JsonObject provider = query.containsKey("dbid") ? Data.provider(query.get("dbid")) : null;
				json(ex, provider == null ? 1 : 0, provider);
				return;
			case "/site/accounts/add/financial":
				html(ex, Pages.addFinancial());
				return;
			case "/site/accounts/add/other":
				html(ex, Pages.addOther(query.get("site")));
				return;
			// the tracking root
			case "/tracking/logdata":
				json(ex, track(WebService.tracking, ex, "LogId"), null);
				return;
			case "/tracking/heartbeat":
				json(ex, track(WebService.heartbeats, ex, "TokenId"), null);
				return;
			// the sign-on script
			case "/js/version":
				json(ex, 0, WebService.GSON.toJsonTree(Data.scriptVersion()));
				return;
			case "/js/signon.js":
				WebService.reply(ex, 200, "application/javascript", Data.script());
				return;
			// the partner sign-in, the data root's pages, the dyn root and the search root
			case "/sso/login":
				ssoLogin(ex, post);
				return;
			case "/sso/welcome":
				html(ex, Pages.ssoWelcome(cookie(ex, "CCDATA")));
				return;
			case "/data/help":
				html(ex, Pages.help());
				return;
			case "/data/report-problem":
				html(ex, post ? Pages.reportSent(form(ex), query) : Pages.reportProblem(query));
				return;
			case "/data/terms":
				html(ex, Pages.terms());
				return;
			case "/data/privacy":
				html(ex, Pages.privacy());
				return;
			case "/dyn/services":
				html(ex, Pages.services(query));
				return;
			case "/search/":
				html(ex, Pages.search(query.get("q")));
				return;
			// for tests: is it up, and what was tracked
			case "/test/ping":
				WebService.reply(ex, 200, "text/plain", "ok");
				return;
			case "/test/tracking":
				WebService.reply(ex, 200, "text/plain", lines(WebService.tracking));
				return;
			case "/test/heartbeat":
				WebService.reply(ex, 200, "text/plain", lines(WebService.heartbeats));
				return;
			default:
				break;
		}
		if (path.startsWith("/signon/")) {
			String page = Pages.signOn(path.substring("/signon/".length()), post ? form(ex) : null);
			if (page != null) {
				html(ex, page);
				return;
			}
		}
		WebService.reply(ex, 404, "text/html", Pages.notFound(path));
	}

	/**
	 * tokenId, partnerId, cookieID: 0 activates the device with a cookie the partner sign-in gave, 2
	 * when it is already active with it; 1 for an unknown cookie, 3 for another partner.
	 */
	private static int activate(Map<String, String> query) {
		String token = query.get("tokenId");
		String cookie = query.get("cookieID");
		if (token == null || token.isEmpty() || cookie == null || Data.partnerUser(cookie) == null)
			return 1;
		if (!String.valueOf(Data.partnerId()).equals(query.get("partnerId")))
			return 3;
		synchronized (activations) {
			if (cookie.equals(activations.get(token)))
				return 2;
			activations.put(token, cookie);
		}
		return 0;
	}

	/** Keeps a posted tracking body; 0 when it is a JSON object carrying its id and LogData, else 1. */
	private static int track(java.util.List<String> log, HttpExchange ex, String idName) throws IOException {
		String text = WebService.read(ex).replace('\n', ' ').replace('\r', ' ');
		synchronized (log) {
			log.add(text);
		}
		JsonObject body = parse(text);
		return body != null && body.has(idName) && body.has("LogData") ? 0 : 1;
	}

	private static void ssoLogin(HttpExchange ex, boolean post) throws IOException {
		if (!post) {
			html(ex, Pages.ssoLogin(null));
			return;
		}
		Map<String, String> form = form(ex);
		String cookie = Data.partnerCookie(form.get("user"), form.get("password"));
		if (cookie == null) {
			html(ex, Pages.ssoLogin("The e-mail address or password is not right."));
			return;
		}
		ex.getResponseHeaders().add("Set-Cookie", "CCDATA=" + cookie + "; Path=/");
		ex.getResponseHeaders().set("Location", "/sso/welcome");
		WebService.reply(ex, 303, "text/html", "");
	}

	private static void json(HttpExchange ex, int code, JsonElement responseObject) throws IOException {
		JsonObject reply = new JsonObject();
		JsonObject error = new JsonObject();
		error.addProperty("Code", code);
		reply.add("Error", error);
		if (responseObject != null)
			reply.add("ResponseObject", responseObject);
		WebService.reply(ex, 200, "application/json", WebService.GSON.toJson(reply));
	}

	private static void html(HttpExchange ex, String page) throws IOException {
		WebService.reply(ex, 200, "text/html", page);
	}

	private static JsonObject body(HttpExchange ex) throws IOException {
		return parse(WebService.read(ex));
	}

	private static JsonObject parse(String text) {
		try {
			JsonElement e = JsonParser.parseString(text);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		return params(WebService.read(ex));
	}

	static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String name = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			try {
				map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
				map.put(name, value);
			}
		}
		return map;
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList()))
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name))
					return kv[1];
			}
		return null;
	}

	private static String lines(java.util.List<String> log) {
		StringBuilder sb = new StringBuilder();
		synchronized (log) {
			for (String s : log)
				sb.append(s).append('\n');
		}
		return sb.toString();
	}
}
