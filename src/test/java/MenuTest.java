/*
 * Checks the main menu and the screens it opens: cursor wrap, the 8-frame guard on select, help
 * pages, About and the sound setting. mainMenu brings the shared canvas back to the main menu with
 * the cursor on entry 0 before each test.
 */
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
		// States 5 and 6 are help and About, which a right soft press leaves.
		if (GameCanvas.state == 5 || GameCanvas.state == 6) {
			Phone.press(GameCanvas.KEY_RIGHT_SOFT);
		}
		Phone.toMainMenu();
		while (GameCanvas.menuIndex != 0) {
			Phone.press(GameCanvas.KEY_UP);
		}
	}

	@Test
	public void upAndDownWrapAroundTheSixEntries() {
		Phone.press(GameCanvas.KEY_UP);
		assertEquals(5, GameCanvas.menuIndex);
		Phone.press(GameCanvas.KEY_DOWN);
		assertEquals(0, GameCanvas.menuIndex);
		for (int i = 0; i < 6; i++) {
			Phone.press(GameCanvas.KEY_DOWN);
		}
		assertEquals(0, GameCanvas.menuIndex);
	}

	@Test
	public void selectActsOnlyAfterEightFrames() {
		// About (entry 3) is opened and left with the left soft key; select then waits 7 frames,
		// one short of the guard, and must do nothing.
		Phone.choose(3);
		Phone.press(GameCanvas.KEY_LEFT_SOFT);
		Phone.frames(7);
		Phone.press(GameCanvas.KEY_SELECT);
		Phone.frame();
		assertEquals("too early", 2, GameCanvas.state);
		Phone.frame();
		Phone.press(GameCanvas.KEY_SELECT);
		Phone.frame();
		assertEquals(6, GameCanvas.state);
	}

	@Test
	public void helpPagesAreClampedAndTheSoftKeysGoBackToTheMenu() {
		Phone.choose(2);
		assertEquals(5, GameCanvas.state);
		Phone.press(GameCanvas.KEY_LEFT);
		Phone.frame();
		// counter is the help page index; Left at page 0 stays at 0.
		assertEquals(0, GameCanvas.counter);
		for (int i = 0; i < 7; i++) {
			Phone.press(GameCanvas.KEY_RIGHT);
			Phone.frame();
		}
		assertEquals("five pages", 4, GameCanvas.counter);
		Phone.press(GameCanvas.KEY_LEFT);
		assertEquals(3, GameCanvas.counter);
		Phone.press(GameCanvas.KEY_LEFT_SOFT);
		assertEquals(2, GameCanvas.state);
		Phone.choose(2);
		Phone.press(GameCanvas.KEY_RIGHT_SOFT);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void aboutGoesBackOnASoftKey() {
		Phone.choose(3);
		assertEquals(6, GameCanvas.state);
		Phone.press(GameCanvas.KEY_SELECT);
		Phone.frame();
		assertEquals(6, GameCanvas.state);
		Phone.press(GameCanvas.KEY_RIGHT_SOFT);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void soundOffStartsNoTuneAndSoundOnDoes() {
		// Entry 4 opens the sound screen (state 4); Down then select picks off and returns to the
		// menu muted.
		Phone.choose(4);
		assertEquals(4, GameCanvas.state);
		Phone.press(GameCanvas.KEY_DOWN);
		Phone.frame();
		Phone.press(GameCanvas.KEY_SELECT);
		assertEquals(2, GameCanvas.state);
		assertTrue(Phone.canvas.muted);
		Player before = MidiPlayer.player;
		Phone.canvas.playStageMusic();
		// Muted, playStageMusic leaves MidiPlayer.player unchanged.
		assertSame(before, MidiPlayer.player);

		Phone.choose(4);
		Phone.press(GameCanvas.KEY_SELECT);
		assertFalse(Phone.canvas.muted);
		Phone.canvas.playStageMusic();
		assertNotSame(before, MidiPlayer.player);
		// Unmuted, a new player replaces the old one, which must end in the CLOSED state.
		assertEquals("the tune before is closed", Player.CLOSED, before.getState());
	}
}
