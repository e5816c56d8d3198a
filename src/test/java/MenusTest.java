/*
 * Walks the menus through key presses: pausing and continuing, Help's scrolling and its return to
 * the screen it was opened from, About, the sound and hints toggles, the board size screen with
 * its bounds, Back and reset, and the reset itself. The last test builds dialog canvases directly
 * to check their width against the screen width. DIALOG is the type those dialog canvases are
 * built with.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {
	static final short DIALOG = GameCanvas.TYPE_MENU | GameCanvas.TYPE_DIALOG;

	@Test
	public void pauseStopsTheClockAndContinueKeepsTheBoardAndScore() {
		GameBoard b = Game.play(false);
		AppState app = Game.app;
		Game.waitFor(() -> !b.busy);
		Game.press(Game.BACK);
		assertEquals(9, app.state);
		int score = b.moves;
		int[] cells = Game.orientations(b);
		// Half a second paused must leave the score as it was, since time only costs points while
		// the board is in play.
		Game.sleep(500);
		assertEquals(score, b.moves);
		Game.choose(0);
		assertEquals(4, app.state);
		assertArrayEquals(cells, Game.orientations(b));
		// Continuing keeps the board as it was, and the few moments since then cost well under 20
		// points.
		assertTrue(score - b.moves < 20);
		// the host hiding the canvas pauses too
		app.hideNotify();
		app.showNotify();
		Game.waitFor(() -> app.state == 9);
		assertEquals("Sound on", app.screens[9].wrappedLines[2]);
		Game.choose(4);
		assertEquals(3, app.state);
	}

	@Test
	public void helpScrollsAndReturnsWhereItCameFrom() {
		AppState app = Game.home();
		Game.choose(1);
		assertEquals(5, app.state);
		Game.press(Game.DOWN);
		assertEquals(1, app.screens[5].scrollTop);
		Game.press(Game.UP);
		assertEquals(0, app.screens[5].scrollTop);
		// From the main menu, OK on Help goes back to state 3; opened from the pause menu it
		// returns to state 9.
		Game.press(Game.FIRE);
		assertEquals(3, app.state);
		Game.play(false);
		Game.press(Game.BACK);
		Game.choose(1);
		assertEquals(5, app.state);
		Game.press(Game.FIRE);
		assertEquals(9, app.state);
	}

	@Test
	public void aboutShowsTheVersionOfTheJad() {
		AppState app = Game.home();
		Game.choose(4);
		assertEquals(6, app.state);
		assertTrue(String.join(" ", app.screens[6].wrappedLines).contains("Version 1.0.0"));
		Game.press(Game.FIRE);
		assertEquals(3, app.state);
	}

	@Test
	public void soundAndHintsToggleTheirFlagAndLabel() {
		AppState app = Game.home();
		Game.choose(2);
		// The starting flags are read rather than assumed, since earlier tests in the shared game
		// may have toggled them.
		boolean sound = MusicPlayer.musicEnabled, hints = app.hintsOn;
		Game.choose(0);
		assertEquals(!sound, MusicPlayer.musicEnabled);
		assertEquals(sound ? "Sound off" : "Sound on", app.screens[8].wrappedLines[0]);
		Game.choose(1);
		assertEquals(!hints, app.hintsOn);
		assertEquals(hints ? "Hints off" : "Hints on", app.screens[8].wrappedLines[1]);
		// Toggling sound a second time puts it back, so later tests see the setting they started
		// with.
		Game.choose(0);
		assertEquals(sound, MusicPlayer.musicEnabled);
		assertEquals(8, app.state);
	}

	@Test
	public void boardSizeChangesWithinItsBoundsKeepsItOnSelectAndRestoresItOnBack() {
		AppState app = Game.home();
		Game.choose(2);
		Game.choose(2);
		assertEquals(10, app.state);
		HelpScreen screen = (HelpScreen) app.screens[10];
		GameBoard b = app.board;
		// animating marks the help dialog shown over the size screen; the first key dismisses it
		// without changing the size.
		assertTrue("the dialog shows on the first entry", screen.animating);
		Game.press(Game.RIGHT);
		assertFalse(screen.animating);
		assertEquals(3, app.cols);
		// RIGHT then LEFT twice: the second LEFT would go below 3 columns and is ignored.
		Game.press(Game.RIGHT);
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		assertEquals(3, app.cols);
		// Rows can go up to the board's visibleRows, the most the screen shows.
		for (int i = 0; i < b.visibleRows; i++)
			Game.press(Game.DOWN);
		assertEquals(b.visibleRows, app.rows);
		Game.press(Game.RIGHT);
		assertEquals(4, app.cols);
		// The preview board is built solved, so every cell joins the centre.
		assertEquals("the preview is solved", b.cells.length, Game.joined(b, Game.orientations(b)));
		assertEquals(4 * b.visibleRows, b.cells.length);
		Game.press(Game.FIRE);
		assertEquals(8, app.state);
		assertEquals(4, app.cols);
		Game.choose(2);
		assertTrue("and on the second", screen.animating);
		// Back closes the dialog shown on this entry, and the next entry no longer shows it.
		Game.press(Game.BACK);
		Game.choose(2);
		assertFalse(screen.animating);
		Game.press(Game.UP);
		Game.press(Game.RIGHT);
		assertEquals(5, app.cols);
		// Back drops the unconfirmed 5 columns and keeps the 4 confirmed earlier with FIRE.
		Game.press(Game.BACK);
		assertEquals(8, app.state);
		assertEquals(4, app.cols);
		assertEquals(b.visibleRows, app.rows);
		// reset progress takes the board back to 3 by 3
		Game.choose(3);
		assertEquals(11, app.state);
		assertEquals(3, app.cols);
		assertEquals(3, app.rows);
		Game.press(Game.FIRE);
		assertEquals(8, app.state);
	}

	@Test(timeout = 20000)
	public void aDialogCanvasStartsAtHalfTheScreenAndGrowsUntilItsTextFits() {
		Game.home();
		// A short text fits in half the screen width, which is the width a dialog starts at.
		assertEquals(ScreenInfo.width / 2, new GameCanvas(DIALOG, "", "Paused").width);
		GameCanvas dialog = new GameCanvas(DIALOG, "",
				"Turn the pieces until every one of them joins the source in the centre of the board. Each turn"
						+ " costs 100 points and time costs points too. A win puts the score in the high-score table.");
		assertTrue(dialog.width > ScreenInfo.width / 2);
		// The long text makes the dialog grow until every wrapped line is visible at once.
		assertEquals(dialog.lineCount, dialog.visibleLines);
	}
}
