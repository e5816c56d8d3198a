import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once a JVM in MicroEmulator's headless host (system class loader, record store
 * in memory) and drives it through AppState's keys, as the host hands them on.
 */
final class Game {
	/**
	 * Number keys send their character codes, as in MIDP: 50 is key 2, 53 key 5.
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, KEY1 = 49, BACK = -7;
	static final String JAD = "src/main/jad/puzzle.jad";
	static AppState app;

	static AppState start(String jad) {
		// Launched only once per JVM; later calls return the same canvas, so all tests share one
		// game.
		if (App.canvas == null)
			Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad, "App"});
		return app = App.canvas;
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out in state " + app.state, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key, and waits until the game thread has handled it. */
	static void press(int key) {
		app.keyPressed(key);
		app.keyReleased(key);
		// An empty queue shows the keys were taken; the sleep lets the game thread act on them.
		waitFor(() -> app.keyQueue.isEmpty());
		sleep(100);
	}

	/** Moves the selection of the menu on screen to the entry and selects it. */
	static void choose(int entry) {
		GameCanvas menu = app.screens[app.state];
		while (menu.selectedIndex < entry)
			press(DOWN);
		while (menu.selectedIndex > entry)
			press(UP);
		press(FIRE);
	}

	/** From wherever the game is, back to the main menu (state 3). */
	static AppState home() {
		start(JAD);
		waitFor(() -> app.state >= 2);
		// Capped so that a screen that never leads home fails instead of hanging.
		for (int i = 0; app.state != 3; i++) {
			assertTrue("stuck in state " + app.state, i < 20);
			switch (app.state) {
			case 9:
				choose(4);
				break;
			case 12:
				app.commandAction(app.cancelCommand, app.nameBox);
				break;
			case 2: case 5: case 6: case 11: case 17: case 18:
				press(FIRE);
				break;
			default:
				press(BACK);
			}
		}
		return app;
	}

	/** Main menu > Play: a new game on a board of cols by rows, hints as asked. */
	static GameBoard play(boolean hints) {
		home();
		if (app.hintsOn != hints) {
			choose(2);
			choose(1);
			press(BACK);
		}
		choose(0);
		waitFor(() -> app.state == 4);
		return app.board;
	}

	/** Turns the cells of the game in play, through the keys, until the board is won (phase 3). */
	static void win() {
		GameBoard b = app.board;
		waitFor(() -> b.phase == 2 && !b.busy);
		int[] target = solve(b);
		for (int i = 0; i < target.length && b.phase == 2; i++) {
			// The cursor wraps, so moving only right and down reaches every cell.
			while (b.cursorColumn != i % b.columns)
				press(RIGHT);
			while (b.cursorRow != i / b.columns)
				press(DOWN);
			// Links are compared, since a symmetric piece has the same links at several
			// orientations.
			while (b.phase == 2 && links(b, i, b.cells[i].orientation) != links(b, i, target[i])) {
				press(FIRE);
				waitFor(() -> b.selectedCell == -1 && b.pendingCell == -1);
			}
		}
		waitFor(() -> b.phase == 3);
	}

	/** The orientation of each cell that joins every cell to the centre, from the cells' own links. */
	static int[] solve(GameBoard b) {
		int[] o = new int[b.cells.length];
		assertTrue("no solution", place(b, o, 0));
		return o;
	}

	/**
	 * Backtracks in row order. Link bits: 1 up, 2 right, 4 down, 8 left. A cell's up and left bits
	 * must match its neighbours' down and right bits, and no bit may point off the board.
	 */
	private static boolean place(GameBoard b, int[] o, int i) {
		if (i == o.length)
			return joined(b, o) == o.length;
		int c = i % b.columns, r = i / b.columns;
		for (o[i] = 0; o[i] < 4; o[i]++) {
			int bits = links(b, i, o[i]);
			if (((bits & 1) != 0) == (r > 0 && (links(b, i - b.columns, o[i - b.columns]) & 4) != 0)
					&& ((bits & 8) != 0) == (c > 0 && (links(b, i - 1, o[i - 1]) & 2) != 0)
					&& (c < b.columns - 1 || (bits & 2) == 0) && (r < b.rows - 1 || (bits & 4) == 0)
					&& place(b, o, i + 1))
				return true;
		}
		return false;
	}

	static int links(GameBoard b, int i, int orientation) {
		int type = b.cells[i].type;
		return type == 0 ? 0 : Cell.typeLinks[type - 1][orientation];
	}

	/** How many cells join the centre through links that both ends have, at orientations o. */
	static int joined(GameBoard b, int[] o) {
		int n = o.length, cols = b.columns, count = 0;
		int[] queue = new int[n];
		boolean[] seen = new boolean[n];
		// Cell 4 on a 3 by 3 board, cell 5 on 4 columns by 3 rows.
		int centre = (cols - 1) / 2 + (b.rows - 1) / 2 * cols;
		seen[centre] = true;
		queue[count++] = centre;
		for (int q = 0; q < count; q++) {
			int i = queue[q];
			int[] next = {i - cols, i + 1, i + cols, i - 1};
			for (int d = 0; d < 4; d++) {
				int j = next[d];
				// Horizontal steps must stay in the row: with 3 columns, 2 + 1 is cell 3 on the
				// next row.
				if (j >= 0 && j < n && (d % 2 == 0 || j / cols == i / cols) && !seen[j]
						&& (links(b, i, o[i]) & 1 << d) != 0 && (links(b, j, o[j]) & 1 << (d + 2) % 4) != 0) {
					seen[j] = true;
					queue[count++] = j;
				}
			}
		}
		return count;
	}

	static int[] orientations(GameBoard b) {
		int[] o = new int[b.cells.length];
		for (int i = 0; i < o.length; i++)
			o[i] = b.cells[i].orientation;
		return o;
	}
}
