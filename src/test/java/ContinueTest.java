/*
 * Checks that Continue on the main menu starts the story scroll when there is no save or the saved
 * stage is 0, and otherwise goes straight to loading the saved stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
	/** From play, the pause list's "back to menu", then Continue. */
	private static void menuThenContinue() {
		Phone.press(GameCanvas.KEY_LEFT_SOFT);
		Phone.choose(2);
		assertEquals(2, GameCanvas.state);
		// Up steps the menu cursor back one entry; Continue is entry 1.
		while (GameCanvas.menuIndex != 1) {
			Phone.press(GameCanvas.KEY_UP);
		}
		Phone.choose(1);
	}

	@Test
	public void continueStartsLikeANewGameWithoutASaveOrAtStage0AndElseResumesTheSavedStage() throws Exception {
		Phone.toMainMenu();
		Phone.choose(1);
		assertEquals("no save: the story scroll of a new game", 11, GameCanvas.state);
		Phone.toPlay();
		assertEquals(0, Phone.game().levelIndex);

		menuThenContinue();
		assertEquals("a save at stage 0: the story scroll again", 11, GameCanvas.state);
		Phone.toPlay();

		// Two presses of the 7 test key move play on to stage 2, so Continue should then load
		// stage 2 without the story.
		Phone.press(GameCanvas.KEY_7);
		Phone.toPlay();
		Phone.press(GameCanvas.KEY_7);
		Phone.toPlay();
		menuThenContinue();
		assertEquals("straight to loading", 1, GameCanvas.state);
		Phone.toPlay();
		assertEquals("the saved stage", 2, Phone.game().levelIndex);
	}
}
