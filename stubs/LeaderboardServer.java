/*
 * Stand-in for the game's online leaderboard server, which can't be had: a small HTTP server on
 * this machine that answers the game's requests (AppState.upload, HighScores.toQueryString and
 * parse) with the JDK's own HTTP server. It keeps one table a MaxSize in memory.
 *
 * Request: GET any path ?UID=<uid, -1 for a new player>&MaxSize=<n>&Top=<rows>
 *          [&Name=<name as hex char codes, each ending in '$'>]&Score=<score, -1 to only fetch>
 * Answer:  lines ending in '\n': the player's uid; the player's row in the table (-1 when not in
 *          it); the row count; then per row "<score> <name as sent>".
 *
 * Start: java stubs/LeaderboardServer.java [port, 8080 if none]
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class LeaderboardServer {
	/** One player's best score on one table; order breaks ties, first come first. */
	static final class Row {
		final int uid;
		String name;
		int score;
		long order;

		Row(int uid) {
			this.uid = uid;
		}
	}

	private final Map<Integer, List<Row>> tables = new HashMap<>();
	private int nextUid = 1;
	private long nextOrder;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("leaderboard on http://localhost:" + server.getAddress().getPort() + "/leaderboard");
	}

	/** Starts a server on the port of localhost (0: any free one). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		LeaderboardServer board = new LeaderboardServer();
		server.createContext("/", board::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		try {
			body = answer(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.ISO_8859_1);
		} catch (RuntimeException e) {
			status = 400;
			body = ("bad request: " + e + "\n").getBytes(StandardCharsets.ISO_8859_1);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	synchronized String answer(Map<String, String> params) {
		int uid = Integer.parseInt(params.getOrDefault("UID", "-1"));
		int score = Integer.parseInt(params.getOrDefault("Score", "-1"));
		int top = Integer.parseInt(params.getOrDefault("Top", "10"));
		List<Row> table = tables.computeIfAbsent(Integer.parseInt(params.get("MaxSize")), k -> new ArrayList<>());
		if (uid < 0)
			uid = nextUid++;
		String name = params.get("Name");
		if (score >= 0 && name != null && !name.equals("null")) {
			Row row = null;
			for (Row r : table)
				if (r.uid == uid)
					row = r;
			if (row == null)
				table.add(row = new Row(uid));
			else if (row.score >= score)
				row = null;
			if (row != null) {
				row.name = name;
				row.score = score;
				row.order = nextOrder++;
			}
		}
		table.sort((a, b) -> a.score != b.score ? Integer.compare(b.score, a.score) : Long.compare(a.order, b.order));
		int count = Math.min(top, table.size()), mine = -1;
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < count; i++) {
			Row r = table.get(i);
			if (r.uid == uid)
				mine = i;
			rows.append(r.score).append(' ').append(r.name).append('\n');
		}
		return uid + "\n" + mine + "\n" + count + "\n" + rows;
	}
}
