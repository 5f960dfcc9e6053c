/*
 * On the first startApp only, records this MIDlet in the static instance that quit uses, creates
 * the GameScreen, runs it as a Runnable on its own thread and shows it; later calls return at
 * once.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	private GameScreen canvas;

	private Thread thread;

	boolean started;

	public static Midlet instance;

	public Midlet() {
		super();
	}

	public final void destroyApp(boolean flag) {
	}

	public final void pauseApp() {
	}

	public static final void quit() {
		instance.notifyDestroyed();
		instance = null;
	}

	public final void startApp() {
		if (started)
			return;
		started = true;
		instance = this;
		if (canvas == null)
			canvas = new GameScreen();

		if (thread == null) {
			thread = new Thread(canvas);
			thread.start();
		}

		Display.getDisplay(this).setCurrent(canvas);
	}

}
