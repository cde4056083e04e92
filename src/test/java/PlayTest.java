/*
 * Checks stage play by setting up the player with Phone and reading health, lives, energy, states,
 * trap and stage fields, the draw queue and screen pixels. Hazards, pickups, HUD entries, stage
 * end, death and continue, pausing and the test keys each get a test. Tests that change static
 * state such as Player2.transformed, GameGraphics.queueTail, System.out or GameMIDlet.frameDelay
 * put it back before asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest {
	/** Paints frames until the player has lost health; returns how much. */
	private static int hurtWithin(int frames) {
		Player2 p = Phone.player();
		int health = p.life;
		for (int i = 0; i < frames && p.life == health; i++) {
			Phone.frame();
		}
		return health - p.life;
	}

	/**
	 * Uses the top-left pixel of a PNG as a colour to look for on the screen.
	 */
	private static int colourOf(String image) throws Exception {
		int[] rgb = new int[1];
		Image.createImage("/images/" + image + ".png").getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/**
	 * True if any pixel in the w by h rectangle at (x, y) of the painted screen has exactly that
	 * RGB colour, alpha ignored.
	 */
	private static boolean onScreen(int colour, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		Phone.screen.getRGB(rgb, 0, w, x, y, w, h);
		for (int c : rgb) {
			if ((c & 0xffffff) == colour) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void hazardsBeamsAndHiddenTrapsHurtAndMoversCarryThePlayer() throws Exception {
		Phone.fresh(1);
		short[] hazard = Phone.game().stage.platforms[0];
		Phone.place(hazard[0] + 30, 600);
		assertEquals("a moving hazard", 20, hurtWithin(60));

		Phone.fresh(3);
		Phone.place(200, 480);
		assertEquals("a beam trap", 20, hurtWithin(60));

		Phone.fresh(0);
		// Element 3 of decoration 3 on stage 0 is the trap's phase: 0 hidden, 1 woken, 2 after it
		// bursts.
		short[] trap = Phone.game().stage.decorations[3];
		assertEquals(0, trap[3]);
		Phone.place(trap[0] - 10, 216);
		Phone.frame();
		assertEquals("a hidden trap wakes", 1, trap[3]);
		assertEquals("and bursts", 20, hurtWithin(30));
		assertEquals(2, trap[3]);

		Phone.fresh(4);
		// Trap 4 of stage 4 is a mover; the player stands 16 px above its top, and 20 frames must
		// carry it at least 60 px.
		short[] mover = Phone.game().stage.traps[4];
		Phone.place(mover[0], mover[1] - 16);
		int x = mover[0];
		Phone.frames(20);
		assertTrue("carried along", Phone.player().posX >= x + 60);
		assertEquals("standing on it", mover[1] - 16, Phone.player().posY);
	}

	@Test
	public void sceneryAndTheExitArrowShow() throws Exception {
		Phone.fresh(0);
		Phone.place(1300, 96);
		// Stage coordinates (1350, 57) become screen coordinates by subtracting the scroll.
		assertTrue("exit arrow", onScreen(colourOf("jiantou"), 1350 - MapView.scrollX, 57 - MapView.scrollY, 60, 15));
		Phone.fresh(3);
		Phone.place(200, 528);
		assertTrue("scenery", onScreen(colourOf("effigy"), 0, 0, 176, 208));
	}

	@Test
	public void pickupsRestoreHealthOrAddALifeOrFillTheGauge() throws Exception {
		Phone.fresh(1);
		GameScene game = Phone.game();
		Player2 p = game.player;
		// {x, y} of a health pickup and of a life pickup on stage 1
		p.life = 40;
		Phone.place(1085, 168);
		// 40 plus half of 200 gives 140.
		assertEquals("below half: half of the maximum is added", 140, p.life);
		Phone.fresh(1);
		p.life = 150;
		Phone.place(1085, 168);
		// From 150, adding 100 would pass 200, so the bar is just filled.
		assertEquals("from half up: filled", 200, p.life);

		Phone.fresh(1);
		game.lives = 1;
		p.energy = 0;
		Phone.place(1516, 624);
		assertEquals(2, game.lives);
		Phone.fresh(1);
		game.lives = 3;
		p.energy = 10;
		Phone.place(1516, 624);
		assertEquals(3, game.lives);
		// At three lives the life pickup fills the gauge to 60 instead.
		assertEquals("at three lives the gauge fills", 60, p.energy);
	}

	/** Whether the draw queue holds a HUD region (image 31) from source sx, sy, h tall. */
	private static boolean hudQueued(int sx, int sy, int h) {
		// Only the first queueTail entries of drawQueue are live; each is a slot into the parallel
		// arrays.
		for (int i = 0; i < GameGraphics.queueTail; i++) {
			int s = GameGraphics.drawQueue[i];
			if (GameGraphics.imageIndex[s] == 31 && GameGraphics.type[s] == 5 && GameGraphics.srcX[s] == sx && GameGraphics.srcY[s] == sy && GameGraphics.srcH[s] == h) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theHudDrawsHealthGaugeTransformTimerAndOneIconPerLife() throws Exception {
		Phone.fresh(0);
		GameScene game = Phone.game();
		game.lives = 3;
		game.player.life = 50;
		game.player.energy = 20;
		game.spawnTimer = 150;
		Player2.transformed = true;
		// Clearing the queue first means only entries from this one render are scanned.
		GameGraphics.queueTail = 0;
		game.render(Phone.screen.getGraphics(), false);
		int icons = 0;
		// Health 50 of 200 gives a 10 px tall region from source (81, 30); the gauge is checked at
		// (84, 0), 20 px tall.
		boolean health = hudQueued(81, 30, 10), gauge = hudQueued(84, 0, 20), timer = false;
		for (int i = 0; i < GameGraphics.queueTail; i++) {
			int s = GameGraphics.drawQueue[i];
			if (GameGraphics.imageIndex[s] != 31 || GameGraphics.type[s] != 5) {
				continue;
			}
			int sx = GameGraphics.srcX[s], sy = GameGraphics.srcY[s];
			icons += sx == 103 && sy == 30 ? 1 : 0;
			// The transform timer is the 15 px wide region from source x 78, half of a 30 px bar
			// for 150 of 300.
			timer |= sx == 78 && GameGraphics.srcW[s] == 15;
		}
		GameGraphics.queueTail = 0;
		Player2.transformed = false;
		assertEquals(3, icons);
		assertTrue("health bar: 50 of 200 is 10 px", health);
		assertTrue("gauge", gauge);
		assertTrue("transform timer: 150 of 300 is 15 px", timer);

		// stage 5 has a cap of 80: at full health both 20 px columns, the second from source y 30
		Phone.fresh(5);
		GameGraphics.queueTail = 0;
		Phone.game().render(Phone.screen.getGraphics(), false);
		boolean full = hudQueued(91, 30, 20);
		GameGraphics.queueTail = 0;
		assertTrue("a full bar on stage 5", full);
		Phone.player().life = 10;
		Phone.press(GameCanvas.KEY_POUND);
		assertEquals("# refills to the cap", 80, Phone.player().life);
	}

	@Test
	public void onlyTheRightEndAtTheStagesHeightClosesIt() throws Exception {
		Phone.fresh(1);
		Phone.place(2145, 600);
		Phone.game().checkStageEnd();
		assertEquals(7, GameCanvas.state);
		Phone.player().posY = 624;
		Phone.game().checkStageEnd();
		// At x 2145 only y 624 reaches the end; y 600 leaves play (state 7) running, and 624 moves
		// to state 15.
		assertEquals(15, GameCanvas.state);

		Phone.fresh(5);
		Phone.place(950, 216);
		Phone.game().checkStageEnd();
		assertEquals("the boss still stands", 7, GameCanvas.state);
	}

	@Test
	public void deathRestartsTheStageWhileLivesRemainElseAsksToContinue() throws Exception {
		Phone.fresh(2);
		GameScene game = Phone.game();
		game.lives = 1;
		game.player.life = 0;
		// With life at 0 the next frames start the death sequence (player state 7).
		Phone.frames(2);
		assertEquals("death sequence", 7, game.player.state);
		Phone.until(15, 15);
		Phone.until(1, 30);
		Phone.toPlay();
		// One life left: after states 15 and 1 the same stage 2 is loaded again.
		assertEquals("the stage restarts", 2, game.levelIndex);

		game.lives = 0;
		// With no lives, putting the player at y 700 leads to state 15 within 20 frames and then
		// the continue question (state 20).
		Phone.place(10, 700);
		Phone.until(15, 20);
		Phone.until(20, 30);
		// Select on the first answer reloads the stage; Down then select on the second returns to
		// the menu.
		Phone.press(GameCanvas.KEY_SELECT);
		assertEquals("yes reloads the stage", 1, GameCanvas.state);
		Phone.toPlay();
		assertEquals(2, game.levelIndex);
		game.player.life = 0;
		Phone.until(20, 60);
		Phone.press(GameCanvas.KEY_DOWN);
		Phone.press(GameCanvas.KEY_SELECT);
		assertEquals("no goes to the menu", 2, GameCanvas.state);
	}

	@Test
	public void rightSoftPausesAndResumesWithTheTuneAndTheForegroundPauses() throws Exception {
		Phone.fresh(0);
		assertEquals(Player.STARTED, MidiPlayer.player.getState());
		Phone.press(GameCanvas.KEY_RIGHT_SOFT);
		assertEquals(9, GameCanvas.state);
		assertNotEquals("the tune stops", Player.STARTED, MidiPlayer.player.getState());
		int x = Phone.player().posX;
		Phone.hold(GameCanvas.KEY_RIGHT, 5);
		assertEquals("nothing moves", x, Phone.player().posX);
		Phone.press(GameCanvas.KEY_RIGHT_SOFT);
		assertEquals(7, GameCanvas.state);
		assertEquals(Player.STARTED, MidiPlayer.player.getState());

		Phone.canvas.hideNotify();
		assertEquals(9, GameCanvas.state);
		int frame = GameScene.frame;
		// hideNotify pauses (state 9); showNotify then paints one frame of the scene while still
		// paused, and later frames must not advance GameScene.frame.
		Phone.canvas.showNotify();
		// showNotify asks the host for a repaint; paint it here if the host has not yet
		Thread.sleep(300);
		if (GameScene.frame == frame) {
			Phone.frame();
		}
		assertEquals("one frame of the scene", frame + 1, GameScene.frame);
		assertEquals("still paused", 9, GameCanvas.state);
		Phone.frame();
		assertEquals(frame + 1, GameScene.frame);
	}

	@Test
	public void testKeysRefillHealthAddALifeToggleTheFrameDelayAndSkipTheStage() throws Exception {
		Phone.fresh(0);
		GameScene game = Phone.game();
		game.player.life = 10;
		int lives = game.lives;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer to catch the position the # key prints, then restored
		// even if the press throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Phone.press(GameCanvas.KEY_POUND);
		} finally {
			System.setOut(out);
		}
		assertEquals(200, game.player.life);
		assertEquals(lives + 1, game.lives);
		assertTrue(printed.toString().contains("x=" + game.player.drawX));

		int delay = GameMIDlet.frameDelay;
		// Star toggles the frame delay between 100 and 1000; the long delay Phone set is put back
		// afterwards so the repaint thread stays asleep.
		GameMIDlet.frameDelay = 100;
		Phone.press(GameCanvas.KEY_STAR);
		assertEquals(1000, GameMIDlet.frameDelay);
		Phone.press(GameCanvas.KEY_STAR);
		assertEquals(100, GameMIDlet.frameDelay);
		GameMIDlet.frameDelay = delay;

		Phone.press(GameCanvas.KEY_7);
		Phone.toPlay();
		assertEquals(1, game.levelIndex);
		// The 7 key skips to stage 1, whose start ledge is at y 456.
		assertEquals("the walk-in ends on stage 1's start ledge", 456, game.player.posY);
	}
}
