/*
 * Checks each entry of the pause list that the left soft key opens during play, and where each
 * leads back to.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseListTest {
	/**
	 * Opens the pause list (state 3) from play and selects an entry through Phone.choose.
	 */
	private static void choose(int entry) {
		Phone.press(GameCanvas.KEY_LEFT_SOFT);
		assertEquals("the pause list", 3, GameCanvas.state);
		Phone.choose(entry);
	}

	@Test
	public void continueHelpSoundBackToMenuAndExit() throws Exception {
		Phone.fresh(0);
		choose(0);
		assertEquals("continue", 7, GameCanvas.state);

		choose(1);
		assertEquals("help", 5, GameCanvas.state);
		Phone.press(GameCanvas.KEY_LEFT_SOFT);
		assertEquals("back to the pause list", 3, GameCanvas.state);
		// Help returns to the pause list with the cursor on its entry 1; Up moves it to Continue.
		Phone.press(GameCanvas.KEY_UP);
		Phone.choose(0);
		assertEquals(7, GameCanvas.state);

		choose(3);
		assertEquals("sound", 4, GameCanvas.state);
		// Select on the sound screen returns to the pause list.
		Phone.press(GameCanvas.KEY_SELECT);
		assertEquals("back to the pause list", 3, GameCanvas.state);
		Phone.frame();
		Phone.choose(0);

		choose(2);
		assertEquals("back to the menu", 2, GameCanvas.state);
		// Back to menu left the game, so a fresh stage 0 is needed before the pause list can be
		// opened again.
		Phone.fresh(0);
		choose(4);
		assertEquals("exit: thanks", 21, GameCanvas.state);
	}
}
