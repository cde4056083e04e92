import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseListTest {
	private static void choose(int entry) {
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("the pause list", 3, GameCanvas.state);
		while (GameCanvas.menuIndex != entry) {
			Phone.press(Phone.DOWN);
		}
		Phone.frames(8);
		Phone.press(Phone.SELECT);
		Phone.frame();
	}

	@Test
	public void continueHelpSoundBackToMenuAndExit() throws Exception {
		Phone.fresh(0);
		choose(0);
		assertEquals("continue", 7, GameCanvas.state);

		choose(1);
		assertEquals("help", 5, GameCanvas.state);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("back to the pause list", 3, GameCanvas.state);
		Phone.frames(8);
		Phone.press(Phone.UP);
		Phone.press(Phone.SELECT);
		Phone.frame();
		assertEquals(7, GameCanvas.state);

		choose(3);
		assertEquals("sound", 4, GameCanvas.state);
		Phone.press(Phone.SELECT);
		assertEquals("back to the pause list", 3, GameCanvas.state);
		Phone.frame();
		while (GameCanvas.menuIndex != 0) {
			Phone.press(Phone.UP);
		}
		Phone.frames(8);
		Phone.press(Phone.SELECT);
		Phone.frame();

		choose(2);
		assertEquals("back to the menu", 2, GameCanvas.state);
		Phone.fresh(0);
		choose(4);
		assertEquals("exit: thanks", 21, GameCanvas.state);
	}
}
