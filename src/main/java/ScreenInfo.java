/**
 * Screen size, read from the canvas on its first paint, and the menus: each row is {string id,
 * state the entry leads to}.
 */
public final class ScreenInfo {
	/**
	 * Both start at -1, so a negative value means the canvas has not been painted yet.
	 */
	static int width=-1,height=-1;
	static final int[][]
		mainMenu={{3,4},{5,5},{4,8},{18,7},{20,6}},
		scoresMenu={{33,17},{31,14},{32,15}},
		optionsMenu={{11,8},{12,8},{10,10},{27,11}},
		pauseMenu={{26,4},{5,5},{11,9},{12,9},{7,3}};
	// string ids of "off" and "on"
	static final int[] onOffLabels={13,14};
}
