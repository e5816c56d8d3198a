/*
 * Plays whole games through Game's key presses: a won 3 by 3 board whose score lands in the local
 * table, the hinted start that shows the solved board before the shuffle, what a turn costs, and
 * the cursor wrapping at the board's edges. Every test starts from Game.play, so all of them share
 * the one running MIDlet and its state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class GameTest {
	@Test
	public void playsA3By3BoardToTheWinAndPutsTheScoreInTheTable() {
		GameBoard b = Game.play(false);
		assertEquals(3, b.columns);
		assertEquals(3, b.rows);
		Game.win();
		assertEquals("Next", b.getFooterText(0));
		int score = b.moves;
		assertTrue(score > 0 && score < 90000);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.app.state == 17);
		HighScores table = Game.app.scores;
		// insertScore marks the new score's row with selectedIndex, so the won score is read from
		// that row.
		Hashtable row = (Hashtable) table.entries.elementAt(table.selectedIndex);
		assertEquals(score, ((Integer) row.get("score")).intValue());
	}

	@Test
	public void withHintsTheSolvedBoardShowsFor3sBeforeTheShuffle() {
		GameBoard b = Game.play(true);
		assertEquals(1, b.phase);
		assertEquals("every cell joins the centre", 9, Game.joined(b, Game.orientations(b)));
		long[] lastSolved = {0};
		Game.waitFor(() -> {
			// app.now is the game clock; the last time seen while still in phase 1 must pass 2900
			// ms, so the solved board stayed up close to 3 s.
			long t = Game.app.now - b.startTime;
			if (b.phase != 1)
				return true;
			lastSolved[0] = t;
			return false;
		});
		assertTrue(lastSolved[0] > 2900);
		assertTrue(Game.app.now - b.startTime > 3000);
		Game.waitFor(() -> !b.busy);
		assertTrue(b.moves <= 45000);
	}

	@Test
	public void key5TurnsClockwiseKey1BackAndEachTurnCosts100DownTo0() {
		GameBoard b = Game.play(false);
		Game.waitFor(() -> !b.busy);
		Cell cell = b.cells[4];
		int o = cell.orientation, before = b.moves;
		long start = Game.app.now;
		turn(b, Game.FIRE);
		assertEquals((o + 1) % 4, cell.orientation);
		int cost = before - b.moves;
		// A turn costs 100 plus time, so the bound allows 2 points and one more per 25 ms of game
		// clock since start; 500 ms, for example, allows at most 102 + 500 / 25 = 122.
		assertTrue("cost " + cost, cost >= 100 && cost <= 102 + (Game.app.now - start) / 25);
		turn(b, Game.KEY1);
		turn(b, Game.KEY1);
		assertEquals((o + 3) % 4, cell.orientation);
		// With 50 points left, a 100-point turn stops the score at 0 rather than taking it below.
		b.moves = 50;
		turn(b, Game.FIRE);
		assertEquals(0, b.moves);
		assertEquals("Score 0", b.title);
	}

	private static void turn(GameBoard b, int key) {
		Game.press(key);
		// Waits until no cell is selected or pending, so the turn has been applied before the
		// orientation or score is read.
		Game.waitFor(() -> b.selectedCell == -1 && b.pendingCell == -1);
	}

	@Test
	public void theCursorWrapsAtEachEdge() {
		GameBoard b = Game.play(false);
		Game.waitFor(() -> !b.busy);
		assertEquals(1, b.cursorColumn);
		assertEquals(1, b.cursorRow);
		// Each row is {key, column, row} after the press; from the centre of the 3 by 3 board, the
		// second LEFT wraps column 0 to 2, RIGHT wraps 2 to 0, the second UP wraps row 0 to 2 and
		// DOWN wraps 2 to 0.
		int[][] moves = {{Game.LEFT, 0, 1}, {Game.LEFT, 2, 1}, {Game.RIGHT, 0, 1}, {Game.UP, 0, 0}, {Game.UP, 0, 2},
				{Game.DOWN, 0, 0}};
		for (int[] m : moves) {
			Game.press(m[0]);
			assertEquals(m[1], b.cursorColumn);
			assertEquals(m[2], b.cursorRow);
		}
	}
}
