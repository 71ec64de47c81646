// Stand-in for the web pages of the service, the partner and the providers that the app opens.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the web pages of the service, the partner and the providers that the app opens:
 * add-account pages, provider sign-on pages, the partner sign-in, partner services, help,
 * report-a-problem, terms, privacy and search.
 */
final class Pages {
	private static final Pattern ID = Pattern.compile("@id='([^']+)'");
	private static final Pattern TAG = Pattern.compile("^//(\\w+)");
	/** Problem reports sent from the report-a-problem page. */
	private static final List<String> reports = new ArrayList<String>();

	private Pages() {
	}

	static String addFinancial() {
		StringBuilder sb = new StringBuilder("<p>Choose your bank or card provider.</p><ul>");
		for (JsonObject p : Data.providers())
			if (p.get("Category").getAsInt() != 4)
				sb.append("<li><a href=\"http://account-gateway.example/accounts/add?redirect=").append(p.get("DatabaseId").getAsInt())
						.append("\">").append(esc(p.get("DisplayName").getAsString())).append("</a></li>");
		return page("Add a financial account", sb.append("</ul>").toString());
	}

	static String addOther(String site) {
		StringBuilder sb = new StringBuilder();
		if (site != null && !site.trim().isEmpty())
			sb.append("<p>Open <a href=\"").append(esc(withScheme(site.trim()))).append("\">").append(esc(site.trim()))
					.append("</a> and sign in there to save the login.</p>");
		sb.append("<form method=\"get\"><label>Address of the site you sign in to <input type=\"url\" name=\"site\"></label>")
				.append("<button type=\"submit\">Open</button></form><p>Or pick one:</p><ul>");
		for (JsonObject p : Data.providers())
			if (p.get("Category").getAsInt() == 4)
				sb.append("<li><a href=\"").append(esc(p.get("SignOnUri").getAsString())).append("\">")
						.append(esc(p.get("DisplayName").getAsString())).append("</a></li>");
		return page("Add another account", sb.append("</ul>").toString());
	}

	/**
	 * A provider's sign-on pages, built from its option pages: every field must be filled to go on;
	 * after the last page the holder is signed in. Null for an unknown provider.
	 */
	static String signOn(String dbid, Map<String, String> form) {
		JsonObject provider = Data.provider(dbid);
		if (provider == null)
			return null;
		String name = provider.get("DisplayName").getAsString();
		List<JsonElement> pages = new ArrayList<JsonElement>();
		provider.getAsJsonArray("OptionPages").forEach(pages::add);
		int index = 0;
		String user = "";
		String error = null;
		if (form != null) {
			index = parseInt(form.get("page"));
			user = form.getOrDefault("holder", "");
			JsonObject submitted = pages.get(Math.min(index, pages.size() - 1)).getAsJsonObject();
			for (JsonElement info : submitted.getAsJsonArray("Infos")) {
				String id = id(info.getAsJsonObject().get("ElementXPath").getAsString());
				String value = form.getOrDefault(id, "").trim();
				if (value.isEmpty())
					error = "Please fill in every field.";
				else if (user.isEmpty() && !isPassword(info.getAsJsonObject()))
					user = value;
			}
			if (error == null && ++index >= pages.size())
				return page(name, "<p id=\"welcome\">Welcome, " + esc(user) + ". You are signed in to " + esc(name) + ".</p>");
			if (error != null)
				index = Math.min(index, pages.size() - 1);
		}
		JsonObject option = pages.get(index).getAsJsonObject();
		StringBuilder sb = new StringBuilder();
		if (error != null)
			sb.append("<p class=\"error\">").append(esc(error)).append("</p>");
		sb.append("<form method=\"post\" action=\"/signon/").append(esc(dbid)).append("\">")
				.append("<input type=\"hidden\" name=\"page\" value=\"").append(index).append("\">")
				.append("<input type=\"hidden\" name=\"holder\" value=\"").append(esc(user)).append("\">");
		for (JsonElement e : option.getAsJsonArray("Infos")) {
			JsonObject info = e.getAsJsonObject();
			String id = id(info.get("ElementXPath").getAsString());
			boolean password = isPassword(info);
			sb.append("<p><label>").append(password ? "Password" : "User ID").append(" <input id=\"").append(esc(id))
					.append("\" name=\"").append(esc(id)).append("\" type=\"").append(password ? "password" : "text").append("\"></label></p>");
		}
		String submit = option.getAsJsonObject("SubmitFormInfo").get("ElementXPath").getAsString();
		sb.append("<button id=\"").append(esc(id(submit))).append("\" type=\"submit\">")
				.append(index + 1 < pages.size() ? "Next" : "Sign in").append("</button></form>");
		return page(name + " - sign in", sb.toString());
	}

	static String ssoLogin(String error) {
		StringBuilder sb = new StringBuilder();
		if (error != null)
			sb.append("<p class=\"error\">").append(esc(error)).append("</p>");
		sb.append("<form method=\"post\" action=\"/sso/login\">")
				.append("<p><label>E-mail <input id=\"user\" name=\"user\" type=\"email\"></label></p>")
				.append("<p><label>Password <input id=\"password\" name=\"password\" type=\"password\"></label></p>")
				.append("<button id=\"signin\" type=\"submit\">Sign in</button></form>");
		return page("Partner sign-in", sb.toString());
	}

	static String ssoWelcome(String cookie) {
		String user = cookie == null ? null : Data.partnerUser(cookie);
		return page("Partner sign-in", user == null ? "<p>You are not signed in. <a href=\"/sso/login\">Sign in</a></p>"
				: "<p id=\"welcome\">Signed in as " + esc(user) + ".</p>");
	}

	static String services(Map<String, String> query) {
		String device = "3".equals(query.get("dtid")) || "5".equals(query.get("dtid")) ? "tablet" : "phone";
		return page("Partner services", "<p>Services of partner " + esc(query.getOrDefault("pid", "?")) + " for your " + device
				+ ":</p><ul><li><a href=\"/sso/login\">Partner e-mail</a></li><li>Identity watch</li><li>Secure backup</li></ul>");
	}

	static String help() {
		return page("Help", "<h2>Adding an account</h2><p>Choose Add, pick the kind of account and sign in once; the app saves"
				+ " the login in your vault.</p><h2>Your PIN</h2><p>The PIN unlocks your vault. Change it in Settings.</p>"
				+ "<h2>Cards</h2><p>Saved cards fill payment forms from the fill panel of the browser.</p>");
	}

	static String reportProblem(Map<String, String> query) {
		return page("Report a problem", "<form method=\"post\"><p><label>What went wrong? <textarea id=\"text\" name=\"text\"></textarea>"
				+ "</label></p><p>Sent with: " + esc(query.getOrDefault("os", "")) + " " + esc(query.getOrDefault("sv", ""))
				+ "</p><button type=\"submit\">Send</button></form>");
	}

	static String reportSent(Map<String, String> form, Map<String, String> query) {
		String text = form.getOrDefault("text", "").trim();
		if (text.isEmpty())
			return reportProblem(query);
		int number;
		synchronized (reports) {
			reports.add(query.getOrDefault("os", "") + " " + query.getOrDefault("sv", "") + ": " + text);
			number = reports.size();
		}
		return page("Report a problem", "<p id=\"sent\">Thank you. Your report number is " + number + ".</p>");
	}

	static String terms() {
		return page("Terms and conditions", "<p>The service keeps your logins and cards in a vault locked by your PIN. You keep"
				+ " your PIN secret; without it the vault cannot be opened.</p>");
	}

	static String privacy() {
		return page("Privacy policy", "<p>The service stores the hash of your PIN and a key for your vault. Your logins and"
				+ " cards stay on your device, encrypted. Usage events are counted without their contents.</p>");
	}

	static String search(String q) {
		StringBuilder sb = new StringBuilder("<form method=\"get\" action=\"/search/\"><input type=\"search\" name=\"q\" value=\"")
				.append(esc(q == null ? "" : q)).append("\"><button type=\"submit\">Search</button></form>");
		if (q != null && !q.trim().isEmpty()) {
			sb.append("<ul>");
			for (JsonObject p : Data.providers())
				if (p.get("DisplayName").getAsString().toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT)))
					sb.append("<li><a href=\"").append(esc(p.get("SignOnUri").getAsString())).append("\">")
							.append(esc(p.get("DisplayName").getAsString())).append("</a></li>");
			sb.append("</ul>");
		}
		return page("Search", sb.toString());
	}

	static String notFound(String path) {
		return page("Not found", "<p>There is no page at " + esc(path) + ".</p>");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
	}

	private static boolean isPassword(JsonObject info) {
		return info.get("__type").getAsString().startsWith("Password");
	}

	/** The element id an XPath like //input[@id='user'] names. */
	private static String id(String xpath) {
		Matcher m = ID.matcher(xpath);
		if (m.find())
			return m.group(1);
		Matcher t = TAG.matcher(xpath);
		return t.find() ? t.group(1) : "field";
	}

	private static String withScheme(String site) {
		return site.contains("://") ? site : "http://" + site;
	}

	private static int parseInt(String s) {
		try {
			return Math.max(0, Integer.parseInt(s));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
