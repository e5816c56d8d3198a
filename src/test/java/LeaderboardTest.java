/*
 * Runs the online score table against a LeaderboardServer on a free port of localhost, with a copy
 * of the JAD whose URL-Leaderboard line points at it. ask clears the local table to one score,
 * then picks the scores menu entry and confirms, so each request carries that score. The tests
 * cover submitting and ranking, fetching only, a server that is down, a wait that is cancelled,
 * and the hex-coded names of query and answer. All tests share the one server and game, so a test
 * that stops the server starts it again on the same port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LeaderboardTest {
	static int port;
	static HttpServer server;

	@BeforeClass
	public static void startTheStandInAndTheGame() throws Exception {
		server = LeaderboardServer.start(0);
		port = server.getAddress().getPort();
		File jad = File.createTempFile("puzzle", ".jad");
		jad.deleteOnExit();
		// Game.start only launches the MIDlet while App.canvas is null, so this copied JAD takes
		// effect only if no earlier test has started the game.
		Files.writeString(jad.toPath(), Files.readString(new File(Game.JAD).toPath())
				.replaceAll("URL-Leaderboard: .*", "URL-Leaderboard: http://localhost:" + port + "/leaderboard"));
		Game.start(jad.getPath());
	}

	/** Main menu > scores > submit (entry 1) or view (entry 2) > yes. */
	private static AppState ask(int entry, String name, int score) {
		AppState app = Game.home();
		app.scores.entries.removeAllElements();
		app.scores.insertScore(name, score);
		Game.choose(3);
		Game.choose(entry);
		// This FIRE confirms the yes of the dialog that follows the menu choice.
		Game.press(Game.FIRE);
		return app;
	}

	private static String row(HighScores table, int r) {
		Hashtable row = (Hashtable) table.entries.elementAt(r);
		return row.get("score") + " " + row.get("name");
	}

	@Test
	public void submitSendsTheBestLocalScoreAndTheOnlineTableRanksIt() {
		AppState app = ask(1, "Ann", 5000);
		Game.waitFor(() -> app.state == 17);
		HighScores table = app.scores;
		assertEquals("Online scores", table.title);
		assertEquals("5000 Ann", row(table, table.selectedIndex));
		int ann = table.uid;
		assertTrue(ann > 0);
		Game.press(Game.FIRE);
		assertEquals(7, app.state);
		assertEquals("OK brings the local table back", "5000 Ann", row(table, 0));
		assertEquals(1, table.lineCount);

		// a second player, with a better score
		table.uid = -1;
		ask(1, "Bøb", 7000);
		Game.waitFor(() -> app.state == 17);
		assertEquals(0, table.selectedIndex);
		assertEquals("7000 Bøb", row(table, 0));
		assertEquals("5000 Ann", row(table, 1));
		int bob = table.uid;
		assertNotEquals(ann, bob);

		// the first player again: the uid is kept, and a lower score leaves the best one
		table.uid = ann;
		ask(1, "Ann", 10);
		Game.waitFor(() -> app.state == 17);
		assertEquals(ann, table.uid);
		assertEquals(1, table.selectedIndex);
		assertEquals(2, table.lineCount);
	}

	@Test
	public void viewOnlyFetchesTheTableWithoutSendingAScore() throws Exception {
		// another client sends its name as it is, not in hex codes
		new URL("http://localhost:" + port + "/?MaxSize=" + Game.home().board.maxSize()
				+ "&Name=Zo%C3%AB&Score=2000000000").openStream().close();
		AppState app = ask(2, "Cy", 1 << 30);
		Game.waitFor(() -> app.state == 17);
		HighScores table = app.scores;
		assertEquals("Online scores", table.title);
		assertEquals("2000000000 Zo\u00eb", row(table, 0));
		// Viewing must not send Cy's score, so none of the fetched rows may hold it.
		for (int r = 0; r < table.lineCount; r++)
			assertNotEquals(1 << 30, ((Hashtable) table.entries.elementAt(r)).get("score"));
		Game.press(Game.FIRE);
		// OK brings the local table back, still holding Cy's score.
		assertEquals("1073741824 Cy", row(table, 0));
	}

	@Test
	public void noAnswerShowsTheFailureAndACancelledAnswerChangesNothing() throws Exception {
		// With the server stopped the request fails and the game shows state 18, which FIRE leaves
		// for the scores menu, state 7.
		server.stop(0);
		try {
			AppState app = ask(1, "Di", 300);
			Game.waitFor(() -> app.state == 18);
			Game.press(Game.FIRE);
			assertEquals(7, app.state);

			// A bare socket on the same port accepts the connection but sends nothing until told
			// to, so the game stays waiting in state 16.
			try (ServerSocket slow = new ServerSocket()) {
				slow.bind(new InetSocketAddress("localhost", port));
				Vector local = app.scores.entries;
				ask(1, "Di", 300);
				assertEquals(16, app.state);
				try (Socket request = slow.accept()) {
					// Back cancels the wait; the answer written afterwards must change neither the
					// state nor the local entries vector.
					Game.press(Game.BACK);
					assertEquals(7, app.state);
					OutputStream out = request.getOutputStream();
					// Content-Length 17 covers the whole body: uid 9, row 0, a count of 1, then
					// one row whose name is in hex codes.
					out.write("HTTP/1.0 200 OK\r\nContent-Length: 17\r\n\r\n9\n0\n1\n999 44$69$\n".getBytes());
					out.flush();
					// Gives the game time to read the late answer before the checks.
					Game.sleep(500);
				}
				assertEquals(7, app.state);
				assertSame(local, app.scores.entries);
				assertEquals("300 Di", row(app.scores, 0));
			}
		} finally {
			// Restarts on the same port, which the JAD copy names, so later tests still reach a
			// server.
			server = LeaderboardServer.start(port);
		}
	}

	@Test
	public void namesTravelAsHexCodesAndTheAnswerIsParsedIntoTheTable() {
		HighScores table = Game.home().scores;
		table.entries.removeAllElements();
		// With no local score the query still carries Name=null and Score=-1.
		assertEquals("&Name=null&Score=-1", table.toQueryString());
		table.insertScore("Ab é", 42);
		// Each character of the name goes as its char code in hex, ended by '$', so the four
		// characters give four codes.
		assertEquals("&Name=41$62$20$e9$&Score=42", table.toQueryString());
		// The answer gives uid 7, selected row 1 and three rows, each "<score> <name in hex>".
		table.parse("7\n1\n3\n900 5a$\n42 41$62$20$e9$\n5 not hex$\n");
		assertEquals(7, table.uid);
		assertEquals(1, table.selectedIndex);
		assertEquals(3, table.lineCount);
		assertEquals("900 Z", row(table, 0));
		assertEquals("42 Ab é", row(table, 1));
		assertEquals("a name that isn't hex stays as sent", "5 not hex$", row(table, 2));
		// restoreBackup puts back the table held before parse, here the one inserted score.
		table.restoreBackup();
		assertEquals(1, table.lineCount);
		assertEquals("42 Ab é", row(table, 0));
	}
}
