package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** The start screen, pause and exit, with the game's own loop running. */
public class MenuTest {

	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--device",
				"devices/240x320/device.xml", Midlet.class.getName() });
		for (int i = 0; i < 1800 && !(current() instanceof GameScreen); i++) // up to 90 s on a busy machine
			Thread.sleep(50);
		// If the wait runs out, current() may still be another screen and the cast fails here,
		// before any test runs.
		game = (GameScreen) current();
	}

	static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Polls cond for up to 90 s: a busy machine may run the game's loop slowly. */
	static void until(java.util.function.BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 1800 && !cond.getAsBoolean(); i++)
			Thread.sleep(50);
		// Checked once more after the loop, so a timeout fails the test instead of letting it go
		// on.
		assertTrue(cond.getAsBoolean());
	}

	static void key(int action) {
		// keyPressed takes a key code, so the game action is turned back into this device's code
		// first.
		game.keyPressed(game.getKeyCode(action));
	}

	@Test
	public void theStartScreenTogglesPlaysPausesAndExits() throws Exception {
		assertEquals(GameScreen.MENU, game.screen);
		game.paint(Image.createImage(240, 320).getGraphics());
		key(Canvas.UP);
		assertEquals(0, game.menuItem);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertTrue(Sprite.soundOn);
		key(Canvas.FIRE);
		assertFalse(Sprite.soundOn);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertTrue(Sprite.hardMode);
		game.pointerPressed(120, 190);
		assertFalse(Sprite.hardMode);
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		assertEquals(3, game.menuItem);

		// a tap on Play starts day 1, and the loop runs it
		game.pointerPressed(120, 130);
		assertEquals(GameScreen.PLAY, game.screen);
		assertEquals(1, GameScreen.day);
		until(() -> game.tick > 0);

		// the left soft key pauses, any key resumes; hiding the screen pauses too
		game.keyPressed(-6);
		// Starts at -1, which the tick cannot be once it has passed 0, so the loop body runs at
		// least once.
		int t = -1;
		// an update under way may still end: until the tick holds for 300 ms
		for (int i = 0; i < 300 && t != game.tick; i++) {
			t = game.tick;
			Thread.sleep(300);
		}
		assertEquals(t, game.tick);
		game.paint(Image.createImage(240, 320).getGraphics());
		game.keyPressed(Canvas.KEY_NUM3);
		// A copy, since the lambda needs an effectively final value.
		final int paused = t;
		until(() -> game.tick > paused);
		game.hideNotify();
		assertTrue(Sprite.paused);
		game.pointerPressed(100, 200);
		assertFalse(Sprite.paused);
		assertEquals(Sprite.maxAmmo, game.gun.getAmmo());

		// back on the start screen, Exit ends the MIDlet and the loop
		game.wallHp = 0;
		until(() -> game.screen == GameScreen.OVER);
		key(Canvas.FIRE);
		game.pointerPressed(120, 220);
		assertNull(Midlet.instance);
	}
}
