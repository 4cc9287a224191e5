/*
 * Stand-in for the backend's download service, which can't be had here. A small JDK HTTP server
 * that serves the files of a data folder to the app's download connections:
 *   GET /amacos-download2-TORSATEC/config                 -> <dataDir>/config.json
 *   GET /amacos-download2-TORSATEC/media?identity=I&...   -> <dataDir>/media/I
 *   GET /amacos-download2-TORSATEC/product-sync-pages?...&sequenceNumber=N
 *       with header X-Amacos-Product-Feed: F              -> <dataDir>/product-sync-pages/F/N.json
 * Every request needs "Authorization: Bearer <token>" (else 401); a missing file answers 404.
 * Start: java -cp target/classes net.amacos.download.BackendStandIn <dataDir> <token> <port>
 */
package net.amacos.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class BackendStandIn {
	private static final String BASE = "/amacos-download2-TORSATEC/";

	private BackendStandIn() {}

	public static void main(String[] args) throws IOException {
		start(Paths.get(args[0]), args[1], Integer.parseInt(args[2]));
		System.out.println("backend stand-in listening on http://localhost:" + args[2]);
	}

	/** Starts serving dataDir on localhost:port; stop it with stop(0). */
	public static HttpServer start(Path dataDir, String token, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		Path root = dataDir.toAbsolutePath().normalize();
		server.createContext(BASE, exchange -> {
			try (exchange) {
				if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.sendResponseHeaders(401, -1);
					return;
				}
				Path file = resolve(root, exchange);
				if (file == null || !file.normalize().startsWith(root) || !Files.isRegularFile(file)) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			}
		});
		server.start();
		return server;
	}

	private static Path resolve(Path root, HttpExchange exchange) {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		switch (exchange.getRequestURI().getPath().substring(BASE.length())) {
			case "config":
				return root.resolve("config.json");
			case "media":
				return query.containsKey("identity") ? root.resolve("media").resolve(query.get("identity")) : null;
			case "product-sync-pages":
				String feed = exchange.getRequestHeaders().getFirst("X-Amacos-Product-Feed");
				return feed == null || !query.containsKey("sequenceNumber") ? null
						: root.resolve("product-sync-pages").resolve(feed).resolve(query.get("sequenceNumber") + ".json");
			default:
				return null;
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> values = new HashMap<>();
		if (rawQuery == null) return values;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}
}
