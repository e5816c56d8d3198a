import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadsThroughTheSplashToTheMainMenuAndMovesItsSelection() {
		AppState app = Game.start(Game.JAD);
		// loading (1), then the splash (2) for 3 s of game clock
		Game.waitFor(() -> app.state == 2);
		Game.waitFor(() -> app.state == 3);
		GameCanvas menu = app.screens[3];
		assertArrayEquals(new String[] {"Play", "Help", "Options", "High scores", "About"}, menu.wrappedLines);
		assertEquals(0, menu.selectedIndex);
		Game.press(Game.DOWN);
		assertEquals(1, menu.selectedIndex);
	}
}
