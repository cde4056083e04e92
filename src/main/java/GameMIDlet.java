/*
 * Runs the game: the first startApp creates the canvas and a thread that repaints it and then
 * sleeps frameDelay ms, in a loop, while later calls only show the canvas again. destroyApp clears
 * instance, which ends that loop, and quit ends the MIDlet the same way.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: shows GameCanvas full screen and repaints it every frameDelay
 * milliseconds.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
	static int frameDelay = 100;
	static GameMIDlet instance;
	GameCanvas canvas;

	protected void startApp() {
		if (this.canvas == null) {
			instance = this;
			this.canvas = new GameCanvas();
			new Thread(this).start();
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		instance = null;
	}

	public void run() {
		while (instance == this) {
			this.canvas.repaint();
			// serviceRepaints blocks until the queued paint has run, so each pass of the loop
			// paints at most one frame.
			this.canvas.serviceRepaints();
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) {
			}
		}
	}

	public static void quit() {
		GameMIDlet midlet = instance;
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
