/*
 * Polls every 50 ms for at most 90 s, first until the intro reaches stage 3 with loading done,
 * then until the story scrolls. It then checks that only a tap inside the skip button ends the
 * intro and opens the main menu.
 */
package LanroFen;

import org.junit.Test;

import static org.junit.Assert.*;

public class IntroTest extends Tower {

	@Test
	public void storyScrollsAndSkipOpensTheMenu() throws Exception {
		start();
		IntroScreen intro = midlet.splashScreen;
		for (int i = 0; i < 1800 && intro.stage < 3; i++) {
			Thread.sleep(50);
		}
		assertEquals(3, intro.stage);
		assertEquals(9, intro.progress);
		assertEquals(27, intro.storyLines.length);
		assertNotNull(midlet.menuScreen);
		assertNotNull(midlet.gameCanvas);
		int offset = intro.scrollOffset;
		for (int i = 0; i < 1800 && intro.scrollOffset <= offset; i++) {
			Thread.sleep(50);
		}
		assertTrue("story scrolls", intro.scrollOffset > offset);
		// a tap beside the skip button does nothing
		intro.pointerPressed(2, 2);
		assertFalse(intro.finished);
		intro.pointerPressed(intro.skipButton.x + 1, intro.skipButton.y + 1);
		await(MainMenuScreen.class);
	}
}
