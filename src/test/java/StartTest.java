/*
 * Starts the game, checks a shown 176 by 208 canvas, and waits through intro states -3, -2, -1 and
 * 12 unprompted, then 17, then 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void introImagesAdvanceByThemselvesAndTheTransitionEndsOnTheMainMenu() throws Exception {
		Phone.start();
		assertTrue(Phone.canvas.isShown());
		assertEquals(176, Phone.canvas.getWidth());
		assertEquals(208, Phone.canvas.getHeight());
		int[] intro = {-3, -2, -1, 12};
		for (int i = 0; i < intro.length; i++) {
			assertEquals(intro[i], GameCanvas.state);
			// The last entry, 12, has no successor in the array, so 17 is awaited after it.
			Phone.until(i + 1 < intro.length ? intro[i + 1] : 17, 12);
		}
		assertNotNull("state 12 starts the first tune", MidiPlayer.player);
		Phone.until(2, 200);
	}
}
