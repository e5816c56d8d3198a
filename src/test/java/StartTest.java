/*
 * Checks the start of the MIDlet through loading and the splash to the main menu, the empty local
 * score table and where its OK leads, and that loading art that doesn't exist returns null without
 * hanging. Test names run in order, so the start is checked before any other test reaches the
 * menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the start runs first, while the splash is still ahead
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void loadsThroughTheSplashToTheMainMenuAndMovesItsSelection() {
		AppState app = Game.start(Game.JAD);
		// loading (1), then the splash (2) for 3 s of game clock
		Game.waitFor(() -> app.state == 2);
		Game.waitFor(() -> app.state == 3);
		GameCanvas menu = app.screens[3];
		// The rows follow the order of ScreenInfo.mainMenu.
		assertArrayEquals(new String[] {"Play", "Help", "Options", "High scores", "About"}, menu.wrappedLines);
		assertEquals(0, menu.selectedIndex);
		Game.press(Game.DOWN);
		assertEquals(1, menu.selectedIndex);
	}

	@Test
	public void theEmptyLocalTableShowsItsPanelAndOkOffersNoBiggerBoard() {
		AppState app = Game.home();
		Game.choose(3);
		Game.choose(0);
		assertEquals(17, app.state);
		assertEquals("Local scores", app.scores.title);
		assertEquals(0, app.scores.lineCount);
		assertEquals("No scores yet.", String.join(" ", app.scores.emptyPanel.wrappedLines));
		// With no scores, OK returns to the scores menu, state 7, instead of offering a bigger
		// board.
		Game.press(Game.FIRE);
		assertEquals(7, app.state);
	}

	@Test(timeout = 20000)
	public void missingArtGivesNoImageAndTheLoadReturns() throws Exception {
		Game.home();
		Method getImage = GameCanvas.class.getDeclaredMethod("getImage", int.class);
		getImage.setAccessible(true);
		assertNotNull(getImage.invoke(null, 0));
		assertNull("there is no /14.png", getImage.invoke(null, 14));
		// Loading image 0 again after the miss shows that later loads still work.
		assertNotNull(getImage.invoke(null, 0));
	}
}
