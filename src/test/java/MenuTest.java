import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	@Before
	public void mainMenu() throws Exception {
		Phone.start();
		if (GameCanvas.state == 5 || GameCanvas.state == 6) {
			Phone.press(Phone.SOFT_RIGHT);
		}
		Phone.toMainMenu();
		while (GameCanvas.menuIndex != 0) {
			Phone.press(Phone.UP);
		}
	}

	/** Moves the cursor to an entry and selects it once the 8-frame guard has passed. */
	private static void choose(int entry) {
		for (int i = 0; i < entry; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.frames(8);
		Phone.press(Phone.SELECT);
		Phone.frame();
	}

	@Test
	public void upAndDownWrapAroundTheSixEntries() {
		Phone.press(Phone.UP);
		assertEquals(5, GameCanvas.menuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, GameCanvas.menuIndex);
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(0, GameCanvas.menuIndex);
	}

	@Test
	public void selectActsOnlyAfterEightFrames() {
		choose(3);
		Phone.press(Phone.SOFT_LEFT);
		Phone.frames(7);
		Phone.press(Phone.SELECT);
		Phone.frame();
		assertEquals("too early", 2, GameCanvas.state);
		Phone.frame();
		Phone.press(Phone.SELECT);
		Phone.frame();
		assertEquals(6, GameCanvas.state);
	}

	@Test
	public void helpPagesAreClampedAndTheSoftKeysGoBackToTheMenu() {
		choose(2);
		assertEquals(5, GameCanvas.state);
		Phone.press(Phone.LEFT);
		Phone.frame();
		assertEquals(0, GameCanvas.counter);
		for (int i = 0; i < 7; i++) {
			Phone.press(Phone.RIGHT);
			Phone.frame();
		}
		assertEquals("five pages", 4, GameCanvas.counter);
		Phone.press(Phone.LEFT);
		assertEquals(3, GameCanvas.counter);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(2, GameCanvas.state);
		choose(0);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void aboutGoesBackOnASoftKey() {
		choose(3);
		assertEquals(6, GameCanvas.state);
		Phone.press(Phone.SELECT);
		Phone.frame();
		assertEquals(6, GameCanvas.state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void soundOffStartsNoTuneAndSoundOnDoes() {
		choose(4);
		assertEquals(4, GameCanvas.state);
		Phone.press(Phone.DOWN);
		Phone.frame();
		Phone.press(Phone.SELECT);
		assertEquals(2, GameCanvas.state);
		assertTrue(Phone.canvas.muted);
		Player before = MidiPlayer.player;
		Phone.canvas.loadChapter();
		assertSame(before, MidiPlayer.player);

		choose(0);
		Phone.press(Phone.SELECT);
		assertFalse(Phone.canvas.muted);
		Phone.canvas.loadChapter();
		assertNotSame(before, MidiPlayer.player);
	}
}
