import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ClubSoccer headless in this JVM (system class loader, RMS in memory) and drives its
 * GameCanvas as a player does: keys, soft-key commands, list rows. Input runs on MicroEmulator's
 * event thread, as a real key press does, so it never overlaps a paint.
 */
final class Play {
	/**
	 * The canvas every helper drives; SaveTest replaces it with a new one.
	 */
	static GameCanvas c;

	/** Starts the MIDlet; with skipSplash, a tap skips the splash screens to the main menu. */
	static GameCanvas start(boolean skipSplash) throws Exception {
		// RMS in memory starts each JVM with no saves. The system class loader lets the displayed
		// canvas be cast to GameCanvas here.
		Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", ClubSoccer.class.getName() });
		// 25 ms times 3600 is about 90 s.
		for (int i = 0; i < 3600 && !(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas); i++) {
			Thread.sleep(25);
		}
		c = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		if (skipSplash) {
			serially(new Runnable() {
				public void run() {
					// A tap skips the splash; keys do not.
					c.pointerPressed(10, 10);
				}
			});
		}
		return c;
	}

	/** Runs r on the event thread and waits for it. */
	static void serially(final Runnable r) {
		// An array so the inner class can set the flag; it is also the lock.
		final boolean[] done = { false };
		Display.getDisplay(ClubSoccer.getInstance()).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					synchronized (done) {
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done) {
			// After 90 s this returns anyway, so the caller's next assertion fails instead of
			// hanging.
			long end = System.currentTimeMillis() + 90000; // a busy machine may be slow
			while (!done[0] && System.currentTimeMillis() < end) {
				try {
					// A timed wait in a loop: interrupts are ignored and the flag is checked
					// again.
					done.wait(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	static Object get(Object o, String name) throws Exception {
		// A Class reads a static field with no instance. getDeclaredField finds only fields
		// declared on that exact class.
		return field(o instanceof Class ? (Class) o : o.getClass(), name).get(o instanceof Class ? null : o);
	}

	static void set(Object o, String name, Object v) throws Exception {
		field(o instanceof Class ? (Class) o : o.getClass(), name).set(o instanceof Class ? null : o, v);
	}

	private static Field field(Class k, String name) throws Exception {
		Field f = k.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Opens a screen the way a list row with that key does. */
	static void go(final int screen) {
		serially(new Runnable() {
			public void run() {
				c.showScreen(screen);
			}
		});
	}

	/** The current screen; the error screen 43 fails the test with the game's message. */
	static int screen() throws Exception {
		// screenId is static on GameCanvas.
		int id = ((Integer) get(GameCanvas.class, "screenId")).intValue();
		if (id == 43) {
			throw new AssertionError("error screen: " + get(c, "message"));
		}
		return id;
	}

	static SoccerManager career() throws Exception {
		return (SoccerManager) get(c, "career");
	}

	static ListMenu menu() throws Exception {
		return (ListMenu) get(c, "menu");
	}

	static Vector items() throws Exception {
		return (Vector) get(menu(), "items");
	}

	static void key(final int action) {
		serially(new Runnable() {
			public void run() {
				c.keyPressed(c.getKeyCode(action));
			}
		});
	}

	static void command(final Command cmd, final Displayable d) {
		serially(new Runnable() {
			public void run() {
				c.commandAction(cmd, d);
			}
		});
	}

	/** The left soft key: back, continue, skip or exit, whichever the screen shows. */
	static void back() {
		command(new Command("返回", Command.BACK, 1), c);
	}

	/** The right soft key (confirm or "全部"). */
	static void ok() {
		command(new Command("确定", Command.OK, 1), c);
	}

	/** Moves the cursor down to the first enabled row whose item key is key, and presses fire. */
	static MenuItem choose(int key) throws Exception {
		// row fails early when no row has the key. The backward loop leaves the topmost enabled
		// match. If none is enabled, the first row with the key is fired even though it is
		// disabled.
		MenuItem item = row(key);
		Vector v = items();
		for (int i = v.size() - 1; i >= 0; i--) {
			MenuItem m = (MenuItem) v.elementAt(i);
			if (m.key == key && m.enabled) {
				item = m;
			}
		}
		// Up to 40 presses down; fails rather than fire another row.
		for (int i = 0; i < 40 && menu().getSelectedItem() != item; i++) {
			key(Canvas.DOWN);
		}
		if (menu().getSelectedItem() != item) {
			throw new AssertionError("cannot reach row with key " + key);
		}
		key(Canvas.FIRE);
		return item;
	}

	static MenuItem row(int key) throws Exception {
		Vector v = items();
		for (int i = 0; i < v.size(); i++) {
			if (((MenuItem) v.elementAt(i)).key == key) {
				return (MenuItem) v.elementAt(i);
			}
		}
		throw new AssertionError("no row with key " + key + " on screen " + screen());
	}

	/** Paints the current screen into an image; a paint failure would switch to screen 43. */
	static Image paint() throws Exception {
		final Image img = Image.createImage(240, 240);
		serially(new Runnable() {
			public void run() {
				// Reset first so every call paints the whole screen.
				c.resetPaintState();
				c.paint(img.getGraphics());
			}
		});
		// Paint errors switch to screen 43 instead of throwing, so the screen must be checked.
		if (screen() == 43) {
			throw new AssertionError("paint failed: " + get(c, "message"));
		}
		return img;
	}

	/** From the business menu: preview, kick off, skip the live match; ends on the result. */
	static void playMatch() throws Exception {
		choose(29);
		choose(30);
		back();
		awaitResult();
	}

	/**
	 * Called right after the skip: waits up to 90 s until the game thread has shown the result screen
	 * with its own commands (it sets screenId before it replaces the skip screen's command).
	 */
	static void awaitResult() throws Exception {
		Object skip = get(c, "leftCommand");
		// 10 ms times 9000 is 90 s. Screen 32 alone is not enough: the skip command is replaced
		// only after screenId is set.
		for (int i = 0; i < 9000 && (screen() != 32 || get(c, "leftCommand") == null || get(c, "leftCommand") == skip); i++) {
			Thread.sleep(10);
		}
		if (screen() != 32) {
			throw new AssertionError("match did not end, screen " + screen());
		}
	}

	/** Continues from the result through the week report (and messages) to the next screen. */
	static void afterMatch() throws Exception {
		back();
		// The week report and the messages appear only some weeks.
		if (screen() == 33) {
			back();
		}
		if (screen() == 34) {
			back();
		}
	}
}
