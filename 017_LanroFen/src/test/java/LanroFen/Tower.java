package LanroFen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** Starts the real MIDlet headless on a 240x320 screen and drives it as a player would. */
public class Tower {

	static DemonTower midlet;

	/**
	 * microemu runs headless on a 240x320 device, with record stores kept in memory.
	 */
	static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader",
				"--resizableDevice", "240", "320", DemonTower.class.getName() });
		for (int i = 0; i < 1800 && (midlet == null || midlet.splashScreen == null); i++) { // up to 90 s on a busy machine
			Thread.sleep(50);
			// The MIDlet is looked up on each pass until it and its splash screen exist.
			midlet = (DemonTower) MIDletBridge.getCurrentMIDlet();
		}
	}

	/** Starts, skips the story once it is loaded, and waits for the main menu. */
	static MainMenuScreen startToMenu() throws Exception {
		start();
		IntroScreen intro = midlet.splashScreen;
		for (int i = 0; i < 1800 && intro.storyLines == null; i++) {
			Thread.sleep(50);
		}
		// The story must be loaded before KEY_NUM5 can skip it.
		intro.keyPressee(Canvas.KEY_NUM5);
		return (MainMenuScreen) await(MainMenuScreen.class);
	}

	/** A new game from the main menu, with the floor title already gone. */
	static GameScreen newGame() throws Exception {
		MainMenuScreen menu = startToMenu();
		menu.keyPressee(menu.getKeyCode(Canvas.FIRE));
		GameScreen g = (GameScreen) await(GameScreen.class);
		settle(g);
		return g;
	}

	static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	static Displayable await(Class c) throws Exception {
		// This polls for up to 90 s, then fails, naming the screen class it expected.
		for (int i = 0; i < 1800 && !c.isInstance(current()); i++) {
			Thread.sleep(50);
		}
		assertTrue(c.getName() + " is shown", c.isInstance(current()));
		return current();
	}

	static void paint(Canvas c) {
		// Painting into an offscreen image of the screen size runs the paint code without the
		// emulator, with mode set to 2 first.
		Image img = Image.createImage(240, 320);
		((BaseCanvas) c).mode = 2;
		((BaseCanvas) c).paint(img.getGraphics());
	}

	/** Waits until the ticker has let every overlay and walk finish, and a later tick began with them still over. */
	static void settle(GameScreen g) throws Exception {
		// The emulator's paint starts the ticker; a paint from here could start a second one.
		for (int i = 0; i < 1800 && g.animThread == null; i++) {
			Thread.sleep(50);
		}
		int seen = -1; // spareCounter when the overlays were first seen over; each tick changes it
		for (int i = 0; i < 1800; i++) {
			int tick = g.spareCounter;
			// selecting counts as busy only while no dialogue or menu box is up, because those
			// wait for the player, not the ticker.
			if (g.titleScreen || g.showMessage || g.showShop || g.showCursor
					|| g.selecting && !g.showDialog && !g.showMenuBox) {
				seen = -1;
			} else if (seen == -1) {
				seen = tick;
			} else if (tick != seen) {
				// It returns only once a whole tick has passed with nothing busy, so a tick
				// already under way cannot end the wait early.
				return;
			}
			Thread.sleep(50);
		}
	}

	/** Taps a map cell. */
	static void tap(GameScreen g, int col, int row) throws Exception {
		// The tap lands 5 px inside the cell.
		g.pointerPressed(g.mapLeft + col * g.tileSize + 5, g.mapTop + row * g.tileSize + 5);
		settle(g);
	}

	/** Puts the hero on a cell of the current floor. */
	static void place(GameScreen g, int col, int row) {
		// The old cell becomes floor (1) and the new one the hero's code (125), because the map
		// must hold 125 where he stands.
		g.mapData[g.floor][g.cursorCol][g.cursorRow] = 1;
		g.cursorCol = col;
		g.cursorRow = row;
		g.mapData[g.floor][col][row] = 125;
	}

	/** Climbs to a floor by its stairs, as the player would, without the walk. */
	static void goToFloor(GameScreen g, int floor) throws Exception {
		while (g.floor < floor) {
			// The current floor is unloaded before the index moves, and the next one is loaded
			// after.
			g.levelLoader.unloadFloor();
			g.floor++;
			g.levelLoader.loadFloor(true);
		}
		// The floor title is shown as after a real climb, and settle waits until it has gone.
		g.titleScreen = true;
		g.startTime = System.currentTimeMillis();
		settle(g);
	}
}
