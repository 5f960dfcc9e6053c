package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless through MicroEmulator's MIDlet class loader (the game loads its
 * resources through it), and reaches its objects by reflection, since its classes are not this
 * test's classes.
 */
final class Game {
	static Object canvas;
	static ClassLoader loader;

	static void start() throws Exception {
		// Record stores are kept in memory, so each run starts with empty saves. The 240x320
		// screen matches the images pixel() paints into.
		Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "engine.GameMIDlet" });
		waitFor("canvas", () -> (canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent()) != null);
		// Every game class must be loaded through this loader; cls uses it.
		loader = canvas.getClass().getClassLoader();
		waitFor("title", new Check() { public boolean ok() throws Exception { return "MainMenuScreen".equals(layerName()); } });
		frames(4);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Polls c for up to 90 s: a busy machine may run the game's loop slowly. */
	static void waitFor(String what, Check c) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(30);
		}
	}

	static Object engine() throws Exception {
		return get(canvas, "game");
	}

	/** Name of the active screen: the StateView's layer, or the active engine layer. */
	static String layerName() throws Exception {
		Object e = engine();
		if (e == null) {
			return null;
		}
		int i = ((Integer) get(e, "currentLayer")).intValue();
		if (i < 0) {
			return null;
		}
		Object l = ((Object[]) get(e, "layers"))[i];
		// Layer 0 is the StateView, which shows a screen of its own; other layers are screens
		// themselves.
		Object sub = i == 0 ? get(l, "activeLayer") : l;
		return sub == null ? null : sub.getClass().getSimpleName();
	}

	static Field field(Class c, String name) throws Exception {
		// Walks up the superclasses, so inherited private fields are found too.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Field path such as "map.sprites"; a leading class name reads a static field. */
	static Object get(Object o, String path) throws Exception {
		String[] parts = path.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			// Each path segment steps one field further; a Class in hand means the next field is
			// static.
			o = field(o instanceof Class ? (Class) o : o.getClass(), parts[i]).get(o instanceof Class ? null : o);
		}
		return o;
	}

	static int num(Object o, String path) throws Exception {
		return ((Number) get(o, path)).intValue();
	}

	static void set(Object o, String name, Object v) throws Exception {
		field(o instanceof Class ? (Class) o : o.getClass(), name).set(o instanceof Class ? null : o, v);
	}

	static Class cls(String name) throws Exception {
		return Class.forName("unnamed." + name, true, loader);
	}

	/** Calls the method of that name and argument count; o may be a Class for static methods. */
	static Object call(Object o, String name, Object... args) throws Exception {
		// The first method of that name and arity wins. A ClassCastException on invoke moves on to
		// the next overload.
		Class c = o instanceof Class ? (Class) o : o.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					// a method handle, not Method.invoke: after a few calls the latter spins an
					// accessor class into the MIDlet's class loader, which cannot define it
					MethodHandle h = MethodHandles.lookup().unreflect(m);
					if (!(o instanceof Class)) {
						h = h.bindTo(o);
					}
					try {
						return h.invokeWithArguments(args);
					} catch (ClassCastException ex) {
						// overload with other types: try the next
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Lets n frames of the game loop begin: each update() first counts delayFrames down (from 1 it holds no script). */
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			final Object e = engine();
			// A frame has begun when delayFrames falls below d. At 0 it is raised to 1 first, so a
			// frame shows as 1 going to 0; at 5, the wait is for 4.
			final int d = e == null ? 1 : Math.max(num(e, "delayFrames"), 1);
			if (e != null && d == 1) {
				set(e, "delayFrames", Integer.valueOf(1));
			}
			// a game over drops the engine; the next frame makes a new one
			waitFor("a frame", () -> engine() != e || e != null && num(e, "delayFrames") < d);
		}
	}

	/** Presses a key for one or two frames of the game loop, then lets it run on for two more. */
	static void key(int code) throws Exception {
		call(canvas, "keyPressed", code);
		// Held for two frames, so at least one update sees the key down.
		frames(2);
		call(canvas, "keyReleased", code);
		frames(3);
	}

	/**
	 * Phone digit keys.
	 */
	static final int UP = '2', DOWN = '5', LEFT = '4', RIGHT = '6', OK = '3', BACK = '1';

	/** Queues script text ("cmd a b;cmd;") and waits until the queue has run. */
	static void script(String text) throws Exception {
		final Object e = engine();
		Object table = call(cls("GameUtil"), "parseTable", text, ';', ' ');
		push(table);
		waitFor("script " + text, new Check() {
			public boolean ok() throws Exception {
				// Done only when the queue is empty, no black screen is up and no delay is
				// counting.
				return num(e, "script.size") == 0 && num(e, "blackScreens") == 0 && num(e, "delayFrames") == 0;
			}
		});
		frames(2);
	}

	/** Queues commands with the game loop held between two frames, so the queue is not shared. */
	static void push(Object table) throws Exception {
		set(canvas, "paused", Boolean.TRUE);
		// Held once every thread inside GameCanvas.run has GameCanvas as its first frame below the
		// Thread frames, that is, it is asleep or yielding between frames.
		waitFor("the loop held", () -> Thread.getAllStackTraces().values().stream().allMatch(st -> {
			int i = 0;
			while (i < st.length && st[i].getClassName().equals("java.lang.Thread")) {
				i++;
			}
			// every game loop sleeps or yields in GameCanvas.run, between two frames
			return i > 0 && i < st.length && st[i].getClassName().equals("unnamed.GameCanvas")
					|| java.util.Arrays.stream(st).noneMatch(f -> f.getClassName().equals("unnamed.GameCanvas") && f.getMethodName().equals("run"));
		}));
		// Only pushed once the loop is held, so the script queue is not touched by two threads at
		// once.
		call(engine(), "pushStack", table, false);
		set(canvas, "paused", Boolean.FALSE);
	}

	static Object hero() throws Exception {
		return call(get(engine(), "map"), "findSprite", 0);
	}

	static boolean dialogOpen() throws Exception {
		return !((Boolean) call(get(engine(), "messageBox"), "isClosed")).booleanValue();
	}

	static void closeDialogs() throws Exception {
		// At most 20 presses, so a dialog that never closes cannot hang the test.
		for (int i = 0; i < 20 && dialogOpen(); i++) {
			key(OK);
		}
	}

	/** Paints the canvas into an image as the phone would and returns the RGB at (x, y). */
	static int pixel(int x, int y) throws Exception {
		Image img = Image.createImage(240, 320);
		call(canvas, "paint", img.getGraphics());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, leaving 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	/** A new story with the party set up and map 0 shown, without the opening cutscene. */
	static void newParty() throws Exception {
		script("aplayer 1;aplayer 2;splayer 1;money 100;item 1 2;item 11 1;stage 4 0;scene 0 7 7 2;");
		waitFor("map", new Check() { public boolean ok() throws Exception { return "MapView".equals(layerName()); } });
	}
}
