/*
 * Answers the tests' HTTP requests from a tab-separated data.tsv, read again on every request, and
 * from PNG files in images/. handle logs each URI in requests and then chooses a reply by path:
 * JSON arrays filtered by the app parameter, image files, fixed confirmations, Live365 feed
 * records handed out in turn for each feed id, pre-roll and simple answers matched exactly, and
 * Shoutcast streams that never end. Any other path gets 404.
 */
package com.talvetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers of the library: the app-data server (streams, navigation
 * items and images, pre-roll answers and confirmations), the Live365 now-playing feed and the
 * Shoutcast streams. It answers from data.tsv and images/ beside it. Clients reach it through
 * the JVM's http.proxyHost and http.proxyPort, so it matches requests by path, whatever the host.
 *
 * Start: java stubs/StubServer.java [port] [folder]   (8089 and stubs by default)
 */
public class StubServer {

	/** Each request's URI, in order */
	public static final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

	private final File _folder;
	private final Map<String, Integer> _feedTurns = new ConcurrentHashMap<>();

	private StubServer(File folder) {
		_folder = folder;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, new File(args.length > 1 ? args[1] : "stubs"));
		System.out.println("Stub server on port " + server.getAddress().getPort());
	}

	/**
	 * Starts a server on 127.0.0.1 (port 0 takes a free one) answering from the folder's data.
	 */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		StubServer stub = new StubServer(folder);
		server.createContext("/", exchange -> {
			try {
				stub.handle(exchange);
			}
			catch (IOException e) {
				// The client went away
			}
			finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** The records of one kind: each line's fields after the kind */
	private List<String[]> records(String kind) throws IOException {
		List<String[]> records = new ArrayList<>();
		for (String line : Files.readAllLines(new File(_folder, "data.tsv").toPath())) {
			String[] fields = line.split("\t");
			if (fields[0].equals(kind))
				records.add(java.util.Arrays.copyOfRange(fields, 1, fields.length));
		}
		return records;
	}

	private static String parameter(String query, String name) {
		for (String pair : (query == null ? "" : query).split("&"))
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		return null;
	}

	/** A JSON object of names and values; "-" values are left out, booleans and numbers stay bare */
	private static String json(String... namesAndValues) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			String value = namesAndValues[i + 1];
			if (value.equals("-"))
				continue;
			if (json.length() > 1)
				json.append(',');
			boolean bare = value.matches("true|false|-?\\d+");
			json.append('"').append(namesAndValues[i]).append("\":")
					.append(bare ? value : '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
		}
		return json.append('}').toString();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String app = parameter(query, "app");
		requests.add(exchange.getRequestURI().toString());
		List<String> list = new ArrayList<>();

		if (path.endsWith("/streams.php")) {
			for (String[] s : records("stream"))
				if (s[0].equals(app))
					list.add(json("name", s[1], "url", s[2], "mobileUrl", s[3], "albumArt", s[4], "preRollUrl", s[5], "preRollSetting", s[6]));
			send(exchange, 200, "[" + String.join(",", list) + "]");
		}
		else if (path.endsWith("/navigation.php")) {
			for (String[] n : records("nav"))
				if (n[0].equals(app))
					list.add(json("id", n[1], "name", n[2], "type", n[3], "value", n[4], "image", n[5], "alternateImage", n[6]));
			send(exchange, 200, "[" + String.join(",", list) + "]");
		}
		else if (path.endsWith("/grabimg.php")) {
			File image = new File(_folder, "images/" + app + "-" + parameter(query, "nav") + ".png");
			if (image.isFile())
				send(exchange, 200, Files.readAllBytes(image.toPath()));
			else
				send(exchange, 404, "no image");
		}
		else if (path.contains("/confirm/")) {
			System.out.println("Stub server: confirmation " + exchange.getRequestURI());
			send(exchange, 200, "confirmed");
		}
		else if (path.startsWith("/nowplaying/")) {
			String feedId = path.substring("/nowplaying/".length());
			for (String[] f : records("live365"))
				if (f[0].equals(feedId))
					list.add(json("title", f[1], "artist", f[2], "albumArt", f[3], "refresh", f[4]));
			if (list.isEmpty()) {
				send(exchange, 404, "no feed");
				return;
			}
			int turn = _feedTurns.merge(feedId, 1, Integer::sum) - 1;
			send(exchange, 200, list.get(turn % list.size()));
		}
		else {
			String pathAndQuery = query == null ? path : path + "?" + query;
			for (String[] p : records("preroll"))
				if (p[0].equals(pathAndQuery)) {
					send(exchange, 200, json("type", p[1], "url", p[2], "display", p[3], "confirm", p[4]));
					return;
				}
			for (String[] s : records("simple"))
				if (s[0].equals(path)) {
					send(exchange, 200, s[1]);
					return;
				}
			for (String[] s : records("shoutcast"))
				if (s[0].equals(path)) {
					stream(exchange, Integer.parseInt(s[1]), s[2].split("\\|"));
					return;
				}
			send(exchange, 404, "not found");
		}
	}

	/**
	 * Sends audio bytes with a Shoutcast metadata block after each icy-metaint bytes when the
	 * client asks for them; the title moves on every secondsPerTitle. Runs until the client goes.
	 */
	private static void stream(HttpExchange exchange, int secondsPerTitle, String[] titles) throws IOException {
		boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		int metaInterval = 8192;
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		if (metadata)
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(metaInterval));
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		long start = System.currentTimeMillis();
		byte[] audio = new byte[metaInterval];
		while (true) {
			out.write(audio);
			if (metadata) {
				String title = titles[(int)((System.currentTimeMillis() - start) / 1000 / secondsPerTitle) % titles.length];
				byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
				byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
				block[0] = (byte)((block.length - 1) / 16);
				System.arraycopy(text, 0, block, 1, text.length);
				out.write(block);
			}
			out.flush();
			try {
				Thread.sleep(250);
			}
			catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
