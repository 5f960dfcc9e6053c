/*
 * Tests map exploration by driving the real game headless through Game's helpers and checking its
 * fields by reflection, or checking painted pixels. setUp boots the MIDlet once and sets up a
 * party on map 0. Each test either places the hero by script or sends simulated key presses. The
 * tests run in name order and share that one game, so each starts from the state the previous one
 * left.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Map exploration on the data's two maps, driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		newParty();
	}

	/**
	 * Sprite 0 is the hero (Game.hero looks it up by that id); script waits until the command
	 * queue has run.
	 */
	static void place(int x, int y, int dir) throws Exception {
		script("msprite 0 " + x + " " + y + " " + dir + ";");
	}

	/**
	 * key() spans five frames; the extra three let the step end before the next press.
	 */
	static void walk(int key, int steps) throws Exception {
		for (int i = 0; i < steps; i++) {
			key(key);
			frames(3);
		}
	}

	@Test
	public void a_walkingAndCollision() throws Exception {
		place(7, 7, 2);
		// The flag layer has 16 tiles per row, so tile (x, y) is index y * 16 + x; the hero, id 0,
		// marks its tile with 0 + 10.
		byte[] flags = (byte[]) get(engine(), "map.flagLayer");
		assertEquals(10, flags[7 * 16 + 7]);
		walk(RIGHT, 2);
		assertEquals(9, num(hero(), "tileX"));
		walk(DOWN, 1);
		assertEquals(8, num(hero(), "tileY"));
		// the hero marks only the tile it stands on
		assertEquals(0, flags[7 * 16 + 7]);
		assertEquals(10, flags[8 * 16 + 9]);
		// the border is wall (flag 7)
		place(1, 5, 3);
		walk(LEFT, 2);
		assertEquals(1, num(hero(), "tileX"));
		// 80 is 5 * 16, so the hero stayed on row 5 as well as column 1.
		assertEquals(80, num(hero(), "y"));
	}

	@Test
	public void b_talkFacesTheHeroAndChooses() throws Exception {
		place(3, 4, 0);
		walk(UP, 1);
		assertTrue(dialogOpen());
		assertEquals("商人", get(engine(), "messageBox.title"));
		// Facing 2 is down, so the merchant turned toward the hero below it.
		assertEquals(2, num(call(get(engine(), "map"), "findSprite", 1), "facing"));
		// These frames let the dialog's choice appear; the two RIGHT presses move its cursor
		// before OK confirms.
		frames(7);
		key(RIGHT);
		key(RIGHT);
		key(OK);
		assertEquals(2, num(engine(), "flags"));
		script("");
		assertEquals("MapView", layerName());
	}

	@Test
	public void c_regionEventRunsOnce() throws Exception {
		Object potion = call(cls("GameData"), "getItem", 1);
		int before = num(potion, "count");
		place(12, 11, 2);
		walk(DOWN, 1);
		assertTrue(dialogOpen());
		// An empty script only waits until the event's queue has finished.
		script("");
		assertEquals(before + 1, num(potion, "count"));
		walk(UP, 1);
		walk(DOWN, 1);
		assertFalse(dialogOpen());
		assertEquals(before + 1, num(potion, "count"));
	}

	@Test
	public void d_npcsWanderAndFollowTheirScript() throws Exception {
		Object map = get(engine(), "map");
		Object wanderer = call(map, "findSprite", 2);
		Object guard = call(map, "findSprite", 3);
		boolean wandered = false, patrolled = false;
		for (int i = 0; i < 60; i++) {
			frames(2);
			int wx = num(wanderer, "tileX"), wy = num(wanderer, "tileY"), gx = num(guard, "tileX");
			// The wanderer must stay within two tiles of its home (11, 4), and the guard on row 11
			// between columns 4 and 7.
			assertTrue(Math.abs(wx - 11) <= 2 && Math.abs(wy - 4) <= 2);
			assertTrue(gx >= 4 && gx <= 7 && num(guard, "tileY") == 11);
			wandered |= wx != 11 || wy != 4;
			patrolled |= gx != 4;
		}
		assertTrue(wandered && patrolled);
	}

	@Test
	public void e_doubleTapWalksOnUntilTheOppositeKey() throws Exception {
		place(2, 7, 1);
		// press, release and press again within one step (a step takes four frames)
		final Object h = hero();
		call(canvas, "keyPressed", RIGHT);
		waitFor("step", () -> ((Boolean) get(h, "moving")).booleanValue());
		call(canvas, "keyReleased", RIGHT);
		waitFor("released", () -> ((Boolean) get(h, "handler.waitingForInput")).booleanValue());
		call(canvas, "keyPressed", RIGHT);
		waitFor("walk on", () -> ((Boolean) get(h, "reversing")).booleanValue());
		call(canvas, "keyReleased", RIGHT);
		frames(10);
		int x = num(hero(), "tileX");
		assertTrue("walked on to " + x, x >= 5);
		// the opposite key is read at the next tile, so it is held for a step
		call(canvas, "keyPressed", LEFT);
		frames(6);
		call(canvas, "keyReleased", LEFT);
		int stop = num(hero(), "tileX");
		frames(7);
		assertEquals(stop, num(hero(), "tileX"));
	}

	@Test
	public void f_changedGroundTileShowsAtOnce() throws Exception {
		place(2, 2, 0);
		frames(4);
		// Sets tile (9, 12) of layer 0 to value 0, the empty cell, which paints black.
		script("map 0 9 12 0;");
		// the jump to (9, 9) redraws the whole view, with tile (9, 12) bare; the map sits at
		// (32, 24) on the canvas
		place(9, 9, 0);
		frames(4);
		int x = 32 + num(engine(), "map.scrollX") + 9 * 16 + 8;
		int y = 24 + num(engine(), "map.scrollY") + 12 * 16 + 4;
		// The reference colour is sampled one tile to the right, at (10, 12).
		int ground = pixel(x + 16, y);
		assertEquals(0, pixel(x, y));
		script("map 0 9 12 1;");
		frames(2);
		assertEquals(ground, pixel(x, y));
	}

	@Test
	public void f_cutsceneBlackScreenLetterboxAndScroll() throws Exception {
		script("film 1;");
		frames(10);
		assertEquals(0, pixel(120, 30));
		script("film 0;pcenter 14 14 0;");
		// The map is 16 tiles of 16 px, so 256 px; these are the smallest scrolls that still keep
		// the map's right and bottom edges inside the 176 x 220 view.
		assertEquals(176 - 256, num(engine(), "map.scrollX"));
		assertEquals(220 - 256, num(engine(), "map.scrollY"));
		script("scenter 0;");
		Object e = engine();
		Object table = call(cls("GameUtil"), "parseTable", "black 10 第一章;", ';', ' ');
		// push, not script: script would wait until blackScreens returns to 0, and this check must
		// run while the black screen is still showing.
		push(table);
		waitFor("black screen", () -> num(e, "blackScreens") == 1);
		assertEquals(0, pixel(120, 100));
		script("");
	}

	@Test
	public void g_randomEncounterOnTheField() throws Exception {
		script("scene 1 5 5 2;");
		assertNotNull(get(engine(), "map.spawnData"));
		set(get(engine(), "map"), "cooldown", Integer.valueOf(0));
		walk(DOWN, 2);
		waitFor("battle", new Check() { public boolean ok() throws Exception { return "BattleScreen".equals(layerName()); } });
		assertEquals("effect_1", get(engine(), "effectLayer.background"));
	}
}
