/*
 * Checks that Back on the main menu moves to state 13 and clears the running flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
	@Test
	public void backOnTheMainMenuEndsTheMidlet() {
		AppState app = Game.home();
		Game.press(Game.BACK);
		assertEquals(13, app.state);
		assertFalse(app.running);
	}
}
