package server;

import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the app's web service: the routes of the local replacement server.
 */
final class Routes {
	private Routes() {
	}

	static void install(HttpServer server, boolean secure) {
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/test/ping")) {
				WebService.reply(exchange, 200, "text/plain", "ok");
				return;
			}
			WebService.reply(exchange, 404, "text/plain", "not found");
		});
	}
}
