/*
 * A stand-in for the app's sign-in and photo server, for runs and tests on this machine; it is
 * not the real service. Start it with
 *   java stubs/StandInServer.java <port> <photo folder> <email:password:id> ...
 * and point the app at it with the system property fotoride.server=http://127.0.0.1:<port>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StandInServer {

	/** Serves the accounts ("email:password:id") on the port (0: a free one), photos under folder. */
	public static HttpServer start(int port, File folder, String... accounts) throws IOException {
		Map<String, String[]> byEmail = new HashMap<>();
		Set<String> ids = new HashSet<>();
		for (String account : accounts) {
			String[] parts = account.split(":", 3);
			byEmail.put(parts[0], new String[] {parts[1], parts[2]});
			ids.add(parts[2]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Login: the form's email and password; the body is the account's id, or "401".
		server.createContext("/p/login-android/", exchange -> {
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String[] account = byEmail.get(form.getOrDefault("email", ""));
			boolean known = account != null && account[0].equals(form.get("password"));
			answer(exchange, 200, known ? account[1] : "401");
		});
		// Upload: the photo is the body, userId and name are in the query; it is kept as <folder>/<userId>/<name>.
		server.createContext("/p/upload-android/", exchange -> {
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			String userId = query.getOrDefault("userId", "");
			String name = query.getOrDefault("name", "");
			if (!ids.contains(userId) || name.isEmpty() || !new File(name).getName().equals(name)) {
				answer(exchange, 403, "refused");
				return;
			}
			File userFolder = new File(folder, userId);
			userFolder.mkdirs();
			Files.copy(exchange.getRequestBody(), new File(userFolder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			answer(exchange, 200, "stored");
		});
		server.start();
		return server;
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> values = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] nameValue = pair.split("=", 2);
			values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return values;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
		System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
