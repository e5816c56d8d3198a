/*
 * Covers the local score table and the saved settings: naming a won score, the record written to
 * the record store and the bigger board offered next, reading settings back, the ranking rules of
 * insertScore, and how growBoard picks the side to grow. The private methods loadSettings and
 * growBoard are reached through reflection. Tests that change cols and rows set them back to 3 by
 * 3, since every test shares the one game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoresTest {
	@Test
	public void aWonScoreTakesTheNameEnteredIsSavedAndABiggerBoardIsPlayed() throws Exception {
		Game.play(false);
		Game.win();
		AppState app = Game.app;
		String before = app.playerName;
		int score = app.board.moves;
		Game.press(Game.FIRE);
		HighScores table = app.scores;
		assertEquals(17, app.state);
		assertEquals("Local scores", table.title);
		// pending marks a score still waiting for its name; Back then opens the name box, state
		// 12.
		assertTrue(table.pending);
		int row = table.selectedIndex;
		assertEquals("Name", table.getFooterText(1));
		Game.press(Game.BACK);
		assertEquals(12, app.state);
		// Cancel goes back to the table and leaves the row under the name held before.
		app.commandAction(app.cancelCommand, app.nameBox);
		assertEquals(17, app.state);
		assertEquals(before, name(table, row));
		Game.press(Game.BACK);
		// A name of only blanks and a newline is refused and the box stays up.
		app.nameBox.setString(" \n ");
		app.commandAction(app.okCommand, app.nameBox);
		assertEquals("a blank name leaves the box up", 12, app.state);
		app.nameBox.setString("Ann");
		app.commandAction(app.okCommand, app.nameBox);
		assertEquals(17, app.state);
		assertEquals("Ann", name(table, row));
		Game.press(Game.FIRE);
		// OK on a freshly won score offers a bigger board, state 19.
		assertEquals("a bigger board is offered", 19, app.state);
		RecordStore store = RecordStore.openRecordStore(app.storeName, false);
		// The newest record is the one just written, so its ID is one below the next ID.
		byte[] record = store.getRecord(store.getNextRecordID() - 1);
		store.closeRecordStore();
		// After a first int, the second must exceed the won row's index; rows then follow as an
		// int score and a UTF name, so skipping the rows above reaches the won one.
		assertEquals(411, record.length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		in.readInt();
		assertTrue(in.readInt() > row);
		for (int r = 0; r < row; r++) {
			in.readInt();
			in.readUTF();
		}
		assertEquals(score, in.readInt());
		assertEquals("Ann", in.readUTF());
		Game.press(Game.FIRE);
		assertEquals(4, app.state);
		// The bigger board has 12 cells, one side of a 3 by 3 board grown by one.
		assertEquals(12, app.cols * app.rows);
		assertEquals(12, app.board.cells.length);
		assertEquals("Ann", app.nameBox.getString());
	}

	private static String name(HighScores table, int row) {
		return ((Hashtable) table.entries.elementAt(row)).get("name").toString();
	}

	@Test
	public void settingsWrittenAfterAChoiceAreReadBackIntoEveryField() throws Exception {
		AppState app = Game.home();
		app.cols = 5;
		app.rows = 4;
		app.playerName = "Bo";
		app.scores.uid = 42;
		app.scores.entries.removeAllElements();
		app.scores.insertScore("Cy", 1234);
		MusicPlayer.sfxEnabled = false;
		// Options, then hints and then sound: each choice writes the settings, with the fields set
		// above.
		Game.choose(2);
		Game.choose(1);
		Game.choose(0);
		boolean hints = app.hintsOn, sound = MusicPlayer.musicEnabled;
		// Every field is then changed, so loadSettings must bring each one back.
		app.cols = app.rows = 3;
		app.playerName = "x";
		app.scores.uid = -1;
		app.scores.entries.removeAllElements();
		app.hintsOn = !hints;
		MusicPlayer.musicEnabled = !sound;
		MusicPlayer.sfxEnabled = true;
		Method load = AppState.class.getDeclaredMethod("loadSettings");
		load.setAccessible(true);
		load.invoke(app);
		assertEquals(5, app.cols);
		assertEquals(4, app.rows);
		assertEquals("Bo", app.playerName);
		assertEquals(42, app.scores.uid);
		assertEquals(1, app.scores.lineCount);
		assertEquals("Cy", name(app.scores, 0));
		assertEquals(hints, app.hintsOn);
		assertEquals(sound, MusicPlayer.musicEnabled);
		assertFalse(MusicPlayer.sfxEnabled);
		app.cols = app.rows = 3;
	}

	@Test
	public void tiesRankAfterTheTableKeepsTenAndAScoreThatDoesNotRankLeavesItAsItWas() {
		HighScores t = Game.home().scores;
		t.entries.removeAllElements();
		t.insertScore("a", 100);
		t.insertScore("b", 200);
		t.insertScore("c", 100);
		// c ties a at 100 and ranks after it, at row 2.
		assertEquals(2, t.selectedIndex);
		for (int i = 0; i < 7; i++)
			t.insertScore("d" + i, 50);
		t.insertScore("e", 300);
		assertEquals(0, t.selectedIndex);
		assertEquals(10, t.lineCount);
		String[] names = new String[10];
		for (int r = 0; r < 10; r++)
			names[r] = name(t, r);
		assertArrayEquals(new String[] {"e", "b", "a", "c", "d0", "d1", "d2", "d3", "d4", "d5"}, names);
		// f at 50 ties the last row and would rank after it, past the ten rows, so nothing changes
		// and no row is selected.
		t.insertScore("f", 50);
		assertEquals(-1, t.selectedIndex);
		assertEquals(10, t.entries.size());
		assertEquals("d5", name(t, 9));
		// With no row selected the footer offers no name key.
		assertNull("no name key", t.getFooterText(1));
	}

	@Test
	public void growBoardGrowsTheSideFurtherFromItsMaximum() throws Exception {
		AppState app = Game.home();
		int columns = app.board.visibleColumns, rows = app.board.visibleRows;
		Method grow = AppState.class.getDeclaredMethod("growBoard");
		grow.setAccessible(true);
		// Columns one below their maximum and rows at 3: rows are further from their maximum, so
		// rows grow to 4.
		app.cols = columns - 1;
		app.rows = 3;
		grow.invoke(app);
		assertEquals(columns - 1, app.cols);
		assertEquals(4, app.rows);
		app.cols = 3;
		app.rows = rows - 1;
		grow.invoke(app);
		assertEquals(4, app.cols);
		assertEquals(rows - 1, app.rows);
		app.cols = app.rows = 3;
	}
}
