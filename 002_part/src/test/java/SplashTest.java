import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SplashTest {
	private static void waitScreen(int id) throws Exception {
		// each splash stays 2 s: move its start back instead of waiting
		Play.set(Play.c, "screenEnterTime", Long.valueOf(System.currentTimeMillis() - 2500));
		for (int i = 0; i < 200 && Play.screen() != id; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(100); // the game thread loads the image right after switching
		assertEquals(id, Play.screen());
	}

	@Test
	public void threeSplashScreensThenMainMenu() throws Exception {
		Play.start(false);
		assertEquals(-1, Play.screen());
		assertNotNull(Play.get(GameCanvas.class, "logoImage"));
		Play.paint();
		Play.key(Canvas.FIRE); // keys do not skip a splash
		assertEquals(-1, Play.screen());
		waitScreen(41);
		assertNotNull(Play.get(GameCanvas.class, "logoImage"));
		waitScreen(42);
		assertNotNull(Play.get(GameCanvas.class, "splashImage"));
		Play.paint();
		waitScreen(1);
		assertNull(Play.get(GameCanvas.class, "splashImage"));
		Play.paint();
		assertEquals(500, Play.row(500).key); // no saved career: start goes straight to a new one
	}
}
