/*
 * Drives the in-game menu by simulated key presses and checks what it changes: equipping and
 * removing a sword, using a potion, casting a field heal, refusing and making a save, loading it
 * back, and a run-length codec round trip. The tests run in name order and share one engine
 * started once in setUp, so each test sees the party and data left by the ones before it. The
 * helpers openMenu and pick steer the menu by reading its cursor and depth fields between key
 * presses.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (cancel on the map): equipment, items, field magic, save and load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest {

	/**
	 * Runs once for the whole class: the engine is started before the party is created, and every
	 * test reuses both.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		start();
		newParty();
	}

	/**
	 * Looked up again on each call, so it always reflects the layer the engine holds at that
	 * moment.
	 */
	static Object menuScreen() throws Exception {
		return get(engine(), "dialogLayer");
	}

	/** Picks these rows, one menu level after another. */
	static void pick(int... rows) throws Exception {
		for (int row : rows) {
			// Presses DOWN at most 8 times until the cursor reaches the row, then OK. If the row
			// is never reached, OK is still pressed on the current row. For example, pick(0, 0, 1)
			// confirms row 0, then row 0 of the next level, then moves to row 1 and confirms.
			for (int i = 0; i < 8 && num(menuScreen(), "menu.cursor") != row; i++) {
				key(DOWN);
			}
			key(OK);
		}
	}

	static void openMenu() throws Exception {
		// Up to five BACK presses, each followed by two frames, until the equipment screen is the
		// active layer; the assertion fails the test if it never appears.
		for (int i = 0; i < 5 && !"EquipScreen".equals(layerName()); i++) {
			key(BACK);
			frames(2);
		}
		assertEquals("EquipScreen", layerName());
		// Backs out to depth 0 so that every pick sequence starts from the top level of the menu.
		while (num(menuScreen(), "menu.depth") > 0) {
			key(BACK);
		}
	}

	static Object hero(int i) throws Exception {
		return ((Vector) get(engine(), "activePlayers")).elementAt(i);
	}

	static int stat(Object fighter, int slot, int index) throws Exception {
		return ((Number) call(fighter, "getSkillValue", slot, index)).intValue();
	}

	@Test
	public void a_equipAndTakeOff() throws Exception {
		Object sword = call(cls("GameData"), "getItem", 11);
		int attack = stat(hero(0), 6, 3);
		openMenu();
		// Equipping item 11 places it in the hero's first equipment slot and raises the value at
		// slot 6, index 3 by 5. It also sets the sword's "max" field to 1, which drops back to 0
		// once the sword is taken off.
		pick(0, 0, 1);
		assertEquals(11, ((short[]) get(hero(0), "itemCounts"))[0]);
		assertEquals(attack + 5, stat(hero(0), 6, 3));
		assertEquals(1, num(sword, "max"));
		// the only sword is worn, so the slot now offers only "take off"
		pick(0);
		assertEquals(1, ((Vector) get(menuScreen(), "equippedList")).size());
		pick(0);
		assertEquals(0, ((short[]) get(hero(0), "itemCounts"))[0]);
		assertEquals(attack, stat(hero(0), 6, 3));
		assertEquals(0, num(sword, "max"));
	}

	@Test
	public void b_useItemAndFieldMagic() throws Exception {
		script("magic 2 40;");
		// Sets the hero's slot 3, index 0 value to 10 so the potion's effect is measurable: it
		// rises to 40 and the potion count falls by one.
		call(hero(0), "setSkillValue", 3, 0, 10, true);
		Object potion = call(cls("GameData"), "getItem", 1);
		int potions = num(potion, "count");
		openMenu();
		pick(1, 0, 0);
		assertEquals(40, stat(hero(0), 3, 0));
		assertEquals(potions - 1, num(potion, "count"));
		// field magic: the mage's healing spell (cost 5) on the swordsman
		openMenu();
		pick(2);
		key(RIGHT);
		// Read only after RIGHT has moved to the second hero, so the cost of 5 is measured against
		// that hero's own value.
		int mp = stat(hero(1), 5, 0);
		pick(1, 0);
		// 40 + 30 is 70, so the assertion expects the healed value to be capped at 60.
		assertEquals(Math.min(60, 40 + 30), stat(hero(0), 3, 0));
		assertEquals(mp - 5, stat(hero(1), 5, 0));
	}

	@Test
	public void c_saveRefusedThenSavedAndLoaded() throws Exception {
		// the field map forbids saving
		script("scene 1 5 5 2;");
		openMenu();
		// The fifth row opens the load list and the fourth row opens the save list. Both choose a
		// slot on the next level.
		pick(3, 0);
		assertTrue(dialogOpen());
		assertEquals("此处不行", get(engine(), "messageBox.text"));
		closeDialogs();
		key(BACK);
		key(BACK);
		// The scene, tile and facing set here (map 0, tile 9, facing 1) and the 4 units of item 3
		// are what the load at the end of the test must bring back.
		script("scene 0 9 9 1;item 3 4;");
		int money = num(engine(), "money");
		openMenu();
		pick(3, 1);
		assertEquals("存档完成", get(engine(), "messageBox.text"));
		script("");
		assertEquals("MapView", layerName());
		RecordStore rs = RecordStore.openRecordStore("record", false);
		// After one save, the "record" store holds 3 records, and record 1 is 4 bytes long.
		assertEquals(3, rs.getNumRecords());
		assertEquals(4, rs.getRecord(1).length);
		rs.closeRecordStore();

		// change everything, then load slot 2 from the menu
		script("money 55;item 3 -4;scene 1 3 3 0;dplayer 2;");
		openMenu();
		pick(4, 1);
		script("");
		assertEquals("MapView", layerName());
		assertEquals(0, num(engine(), "map.level"));
		assertEquals(money, num(engine(), "money"));
		assertEquals(4, num(call(cls("GameData"), "getItem", 3), "count"));
		assertEquals(2, ((Vector) get(engine(), "activePlayers")).size());
		assertEquals(9, num(Game.hero(), "tileX"));
		assertEquals(1, num(Game.hero(), "facing"));
		// an empty slot is refused
		openMenu();
		// The third slot was never written, so loading it is refused with a message.
		pick(4, 2);
		assertEquals("无效存档", get(engine(), "messageBox.text"));
		closeDialogs();
	}

	@Test
	public void d_rleRoundTrip() throws Exception {
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			// The first 200 bytes are 0. After that, every multiple of 7 gives 126 and every other
			// index gives (byte) i; for example, i = 203 gives 126 and i = 201 gives -55.
			data[i] = (byte) (i < 200 ? 0 : i % 7 == 0 ? 126 : i);
		}
		byte[] packed = (byte[]) call(cls("RleCodec"), "compress", data);
		// The 200-byte run of zeros must make the packed form shorter than the 300 input bytes.
		assertTrue(packed.length < data.length);
		assertArrayEquals(data, (byte[]) call(cls("RleCodec"), "decompress", packed));
	}
}
