/*
 * Checks that choosing Exit shows the thanks screen (state 21) for 31 frames and then clears
 * GameMIDlet.instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitShowsThanksThenEndsTheMidlet() throws Exception {
		Phone.toMainMenu();
		Phone.press(GameCanvas.KEY_UP);
		Phone.press(GameCanvas.KEY_SELECT);
		Phone.frame();
		assertEquals(21, GameCanvas.state);
		Phone.frames(30);
		assertNotNull(GameMIDlet.instance);
		Phone.frame();
		assertNull("the MIDlet has ended", GameMIDlet.instance);
	}
}
