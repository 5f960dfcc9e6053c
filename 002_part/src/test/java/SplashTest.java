import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SplashTest {
	/** Waits up to 90 s for the screen and for the game thread to load or drop the image after switching. */
	private static void waitScreen(int id, String image, boolean loaded) throws Exception {
		// each splash stays 2 s: move its start back instead of waiting
		Play.set(Play.c, "screenEnterTime", Long.valueOf(System.currentTimeMillis() - 2500));
		// Waits for the screen and for the game thread to load or free the static image; 10 ms
		// times 9000 is 90 s.
		for (int i = 0; i < 9000 && (Play.screen() != id || (Play.get(GameCanvas.class, image) != null) != loaded); i++) {
			Thread.sleep(10);
		}
		assertEquals(id, Play.screen());
	}

	@Test
	public void threeSplashScreensThenMainMenu() throws Exception {
		Play.start(false);
		// -1 is the first splash.
		assertEquals(-1, Play.screen());
		assertNotNull(Play.get(GameCanvas.class, "logoImage"));
		Play.paint();
		Play.key(Canvas.FIRE); // keys do not skip a splash
		assertEquals(-1, Play.screen());
		waitScreen(41, "logoImage", true);
		assertNotNull(Play.get(GameCanvas.class, "logoImage"));
		waitScreen(42, "splashImage", true);
		assertNotNull(Play.get(GameCanvas.class, "splashImage"));
		Play.paint();
		waitScreen(1, "splashImage", false);
		assertNull(Play.get(GameCanvas.class, "splashImage"));
		Play.paint();
		assertEquals(500, Play.row(500).key); // no saved career: start goes straight to a new one
	}
}
