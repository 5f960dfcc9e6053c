import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/** Starts the game's MIDlet headless and drives its screens (shared by the test classes). */
class Run {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;

	/** Starts Hero with an empty record store and presses a key on the second splash. */
	static MainMenuCanvas start() throws Exception {
		new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader",
						"--device", "devices/240x240/device.xml", "Hero"});
			}
		}.start();
		SplashCanvas splash = (SplashCanvas) waitFor(SplashCanvas.class);
		// The current screen is read again on each pass, because the splash on show may be
		// replaced by a new one.
		while (splash.mode != 3 || !splash.waiting) {
			Thread.sleep(20);
			splash = (SplashCanvas) waitFor(SplashCanvas.class);
		}
		splash.keyPressed(FIRE);
		return (MainMenuCanvas) waitFor(MainMenuCanvas.class);
	}

	static Displayable current() {
		// This is null until the emulator thread has started the MIDlet.
		if (MIDletBridge.getMIDletAccess() == null) {
			return null;
		}
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	static Displayable waitFor(Class c) throws Exception {
		for (int i = 0; i < 4500; i++) { // up to 90 s on a busy machine
			Displayable d = current();
			if (c.isInstance(d)) {
				return d;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + c.getName() + " but " + current());
	}

	static GameScreen game() {
		return Hero.instance.menuScreen;
	}

	/** Presses and releases a key on the game screen once it has painted (it takes one key a frame). */
	static void key(int k) throws Exception {
		GameScreen s = game();
		// Waits for the frame before the key and for the one after it, so the next call sees the
		// key's effect.
		ready(s);
		s.keyPressed(k);
		s.keyReleased(k);
		ready(s);
	}

	static void keys(int k, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			key(k);
		}
	}

	static void ready(GameScreen s) throws Exception {
		// 9000 steps of 10 ms is 90 s; on a timeout it returns without failing.
		for (int i = 0; i < 9000 && !s.keyReady; i++) {
			Thread.sleep(10);
		}
	}

	/** Waits until the animation timer has stopped and the screen has painted again. */
	static void settle() throws Exception {
		GameScreen s = game();
		for (int i = 0; i < 4500 && s.actionActive; i++) {
			Thread.sleep(20);
		}
		// Cleared first, so ready waits for a paint made after the timer stopped, not an earlier
		// one.
		s.keyReady = false;
		s.repaint();
		ready(s);
	}

	/** Puts the hero at map pixel (x, y) on the current map, the setup before a step. */
	static void at(int x, int y) throws Exception {
		// Coordinates are cast to short and must lie within -32768 to 32767.
		game().heroX = (short) x;
		game().heroY = (short) y;
	}

	static byte[] top() {
		return game().topRecord();
	}

	/** The main menu, the intro page, then the game screen. */
	static GameScreen newGame() throws Exception {
		MainMenuCanvas m = start();
		// FIRE picks item 0, because a fresh menu starts on the first item.
		m.keyPressed(FIRE);
		((TextPageCanvas) waitFor(TextPageCanvas.class)).keyPressed(LEFT_SOFT);
		return (GameScreen) waitFor(GameScreen.class);
	}
}
