/*
 * Follows a new game from the menu through story scroll, loading, walk-in and dialogue into play,
 * checking the state after each step, the saved stage and that the stage tune has started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void storyLoadingWalkInAndEveryDialogueLineLeadIntoPlayWithTheTune() throws Exception {
		Phone.toMainMenu();
		Phone.press(GameCanvas.KEY_SELECT);
		Phone.frame();
		assertEquals("story scroll", 11, GameCanvas.state);
		Phone.frames(5);
		Phone.press(GameCanvas.KEY_RIGHT);
		assertEquals("any key skips it", 1, GameCanvas.state);
		int steps = 0;
		while (GameCanvas.state == 1) {
			Phone.frame();
			steps++;
		}
		// Loading lasts 18 frames and ends in state 14.
		assertEquals(18, steps);
		assertEquals(14, GameCanvas.state);
		// The record store "kbz" holds the stage index in the first byte of record 1.
		RecordStore store = RecordStore.openRecordStore("kbz", false);
		assertEquals("the stage is saved", 0, store.getRecord(1)[0]);
		store.closeRecordStore();

		Phone.until(16, 30);
		int x = Phone.player().posX;
		assertEquals("stage 0's start", 20, x);
		int ticks = 0;
		while (GameCanvas.state == 16) {
			Phone.frame();
			ticks++;
		}
		assertEquals(10, GameCanvas.state);
		// The walk-in (state 16) lasts 25 to 30 frames and moves the player more than 120 px in
		// from x 20.
		assertTrue("about 25 ticks: " + ticks, ticks >= 25 && ticks <= 30);
		assertTrue("the player walked in", Phone.player().posX > x + 120);
		assertEquals(Player.STARTED, MidiPlayer.player.getState());

		Phone.frames(20);
		// After 20 frames only part of the line is shown, so the text appears a few characters at
		// a time.
		assertTrue("the text is typed out", GameCanvas.shownChars > 3 && GameCanvas.shownChars < 9);
		int lines = 1;
		for (int i = 0; i < 40 && GameCanvas.state == 10; i++) {
			// Alternates two keys to page the dialogue; storyLine is read only while the dialogue
			// (state 10) is still up.
			Phone.press(i % 2 == 0 ? 53 : GameCanvas.KEY_SELECT);
			Phone.frame();
			if (GameCanvas.state == 10) {
				lines = Math.max(lines, GameCanvas.storyLine + 1);
			}
		}
		assertEquals("all three lines of chapter 0", 3, lines);
		assertEquals(7, GameCanvas.state);
		assertEquals(Player.STARTED, MidiPlayer.player.getState());
	}
}
