import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet once per test JVM in MicroEmulator's Headless launcher (in-memory
 * record store) and drives GameCanvas frame by frame into an off-screen image.
 */
final class Phone {
	static Image screen;
	static GameCanvas canvas;

	static synchronized GameCanvas start() throws InterruptedException {
		if (canvas == null) {
			Headless.main(new String[] {"--device", "handset/device.xml", "--appclassloader", "system", "GameMIDlet"});
			for (int i = 0; i < 100 && GameCanvas.instance == null; i++) {
				Thread.sleep(50);
			}
			// Parks GameMIDlet's repaint thread in a long sleep, so that only the test paints.
			GameMIDlet.frameDelay = 3600000;
			Thread.sleep(400);
			canvas = GameCanvas.instance;
			screen = Image.createImage(176, 208);
		}
		return canvas;
	}

	static void frame() {
		canvas.paint(screen.getGraphics());
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Paints frames until the canvas is in the given state; fails after limit frames. */
	static void until(int state, int limit) {
		for (int i = 0; GameCanvas.state != state; i++) {
			if (i == limit) {
				throw new AssertionError("state " + GameCanvas.state + " after " + limit + " frames, expected " + state);
			}
			frame();
		}
	}

	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	static GameScene game() {
		return canvas.game;
	}

	static Player2 player() {
		return canvas.game.player;
	}

	static void hold(int key, int n) {
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
	}

	/** Skips the story scroll, sits through loading and the walk-in and pages the dialogue until play. */
	static void toPlay() {
		for (int i = 0; i < 3000 && GameCanvas.state != 7; i++) {
			if (GameCanvas.state == 10 || GameCanvas.state == 11) {
				press(GameCanvas.KEY_5);
			}
			frame();
		}
		if (GameCanvas.state != 7) {
			throw new AssertionError("not in play: state " + GameCanvas.state);
		}
	}

	/** A new game from the main menu, then the 7 test key until the given stage is in play. */
	static void newGame(int stage) throws InterruptedException {
		toMainMenu();
		choose(0);
		toPlay();
		while (game().levelIndex < stage) {
			press(GameCanvas.KEY_7);
			toPlay();
		}
	}

	/** In the main menu or the pause list: moves the cursor to an entry and selects it once the 8-frame guard has passed. */
	static void choose(int entry) {
		while (GameCanvas.menuIndex != entry) {
			press(GameCanvas.KEY_DOWN);
		}
		frames(8);
		press(GameCanvas.KEY_SELECT);
		frame();
	}

	/** Leaves whatever screen a test ended on for the main menu, then starts the stage afresh. */
	static void fresh(int stage) throws InterruptedException {
		start();
		for (int i = 0; i < 500 && GameCanvas.state != 2; i++) {
			switch (GameCanvas.state) {
			case 7:
				press(GameCanvas.KEY_LEFT_SOFT);
				break;
			case 9:
				press(GameCanvas.KEY_RIGHT_SOFT);
				break;
			case 10:
				press(GameCanvas.KEY_5);
				break;
			case 3:
				choose(2);
				break;
			case 4:
				if (GameCanvas.counter == 1) {
					press(GameCanvas.KEY_DOWN);
				}
				press(GameCanvas.KEY_SELECT);
				break;
			case 5: case 6:
				press(GameCanvas.KEY_RIGHT_SOFT);
				break;
			case 20:
				if (GameCanvas.counter == 0) {
					press(GameCanvas.KEY_DOWN);
				}
				press(GameCanvas.KEY_SELECT);
				break;
			}
			frame();
		}
		if (game().lives < 1) {
			game().lives = 1;
		}
		newGame(stage);
	}

	/** Puts the player, standing, at a point of the stage (a shortcut for a test's setup). */
	static void place(int x, int y) {
		player().posX = x;
		player().posY = y;
		game().stage.clampScroll(x, y);
		frame();
	}

	/** From the first intro image to the main menu, as the program runs by itself. */
	static void toMainMenu() throws InterruptedException {
		start();
		until(2, 400);
		frames(9);
	}
}
