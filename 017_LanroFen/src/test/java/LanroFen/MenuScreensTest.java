/*
 * Goes from the intro to the main menu and opens options, help and about, leaving each by back or
 * FIRE. It then moves the selection by keys, starts a game from entry 1 and finishes with the exit
 * entry, which must stop the game screen.
 */
package LanroFen;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/** Main menu buttons, options, help, about, continue and exit. */
public class MenuScreensTest extends Tower {

	static void tapItem(MainMenuScreen m, int i) {
		m.pointerPressed(m.menuItems[i].x + 2, m.menuItems[i].y + 2);
	}

	@Test
	public void menuOpensEachScreen() throws Exception {
		MainMenuScreen m = startToMenu();
		// a tap in the gap between two buttons starts nothing
		m.pointerPressed(m.menuItems[0].x + 2, m.menuItems[0].y + m.menuItems[0].height + 1);
		assertSame(m, current());
		assertEquals(0, m.selectedIndex);

		tapItem(m, 3);
		OptionsScreen options = (OptionsScreen) await(OptionsScreen.class);
		paint(options);
		// The first tap lands in the list's second row and the next in its first; each tap must
		// leave its setting off.
		options.pointerPressed(60, options.listTop + options.lineHeight + 12);
		assertFalse("slow mode off", midlet.hintsEnabled);
		options.pointerPressed(60, options.listTop + 2);
		assertFalse("music off", midlet.musicEnabled);
		options.pointerPressed(options.backButton.x + 1, options.backButton.y + 1);
		await(MainMenuScreen.class);

		tapItem(m, 4);
		HelpScreen help = (HelpScreen) await(HelpScreen.class);
		paint(help);
		help.pointerPressed(help.downButton.x + 1, help.downButton.y + 1);
		// One tap on down scrolls by visibleLines - 1, so the page's old last line becomes the
		// first.
		assertEquals(help.visibleLines - 1, help.firstLine);
		help.keyPressee(help.getKeyCode(Canvas.FIRE));
		await(MainMenuScreen.class);

		tapItem(m, 5);
		AboutScreen about = (AboutScreen) await(AboutScreen.class);
		paint(about);
		about.pointerPressed(about.backButton.x + 1, about.backButton.y + 1);
		await(MainMenuScreen.class);

		// The test expects DOWN to reach 6 right after entry 5 was tapped, so that tap must also
		// have moved the selection; 6 is the last entry.
		m.keyPressee(m.getKeyCode(Canvas.DOWN));
		assertEquals(6, m.selectedIndex);
		m.keyPressee(m.getKeyCode(Canvas.DOWN));
		assertEquals("no wrap", 6, m.selectedIndex);
		for (int i = 0; i < 5; i++) {
			m.keyPressee(m.getKeyCode(Canvas.UP));
		}
		assertEquals(1, m.selectedIndex);
		m.keyPressee(m.getKeyCode(Canvas.FIRE));
		GameScreen g = (GameScreen) await(GameScreen.class);
		assertEquals(0, g.floor);
		assertTrue(g.playbackReady);

		midlet.showMainMenu();
		await(MainMenuScreen.class);
		tapItem(m, 6);
		assertTrue(g.stopped);
	}
}
