package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** ScriptEngine commands and the shop, on map 0 of the data. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		newParty();
	}

	static Object sprite(int id) throws Exception {
		return call(get(engine(), "map"), "findSprite", id);
	}

	static Vector party() throws Exception {
		return (Vector) get(engine(), "activePlayers");
	}

	@Test
	public void a_ifEndAndTriggers() throws Exception {
		int money = num(engine(), "money");
		// +1, then the false outer if skips through its matching end, inner block included, then
		// +10: 11 in all.
		script("money 1;if money>100000;money 5;if 1;money 7;end;end;money 10;");
		assertEquals(money + 11, num(engine(), "money"));
		// Event 5 is unset, so +2; after trigger 5 both tests hold, so +3, which makes 16.
		script("if !event[5];money 2;end;trigger 5;if event[5]&item[1,1];money 3;end;");
		assertEquals(money + 16, num(engine(), "money"));
		// a hidden trigger runs once: a second toggle gives nothing
		assertNull(call(cls("GameData"), "toggleTrigger", 5));
		// a false "if" with no "end" drops the rest of the queue instead of failing
		script("if 0;money 100;");
		// The dropped queue must not swallow this later script, so the total reaches 17.
		script("money 1;");
		assertEquals(money + 17, num(engine(), "money"));
	}

	@Test
	public void b_partyCommands() throws Exception {
		script("fplayer 2;");
		assertEquals(1, party().size());
		assertEquals(1, ((Vector) get(engine(), "benchPlayers")).size());
		script("jplayer 2;aplayer 2;");
		assertEquals(2, party().size());
		script("state 5 -1;");
		Object mage = party().elementAt(1);
		// After state 5 -1 the mage's (3, 0) is 5 and (5, 0) equals (4, 3).
		assertEquals((short) 5, call(mage, "getSkillValue", 3, 0));
		assertEquals(call(mage, "getSkillValue", 4, 3), call(mage, "getSkillValue", 5, 0));
		script("equip 1 11;");
		assertEquals(11, ((short[]) get(party().elementAt(0), "itemCounts"))[0]);
		script("dplayer 2;");
		assertEquals(1, party().size());
		script("aplayer 2;");
	}

	@Test
	public void c_spriteCommands() throws Exception {
		script("show 2 0;");
		assertFalse((Boolean) get(sprite(2), "visible"));
		script("show 2 1;");
		assertTrue((Boolean) get(sprite(2), "visible"));
		script("control 2 still;msprite 2 10 2 1;");
		assertEquals(10, num(sprite(2), "tileX"));
		// Flag 12 at tile (10, 2), entry 2 * 16 + 10 = 42, marks sprite 2 standing there.
		assertEquals(12, ((byte[]) get(engine(), "map.flagLayer"))[2 * 16 + 10]);
		script("sanimation 4*1*1;splayer 4;");
		assertEquals("4*1*1", get(hero(), "pattern.pattern"));
		assertEquals("sprite_4", get(hero(), "imageName"));
		// a wall set by "map" on the flag layer stops the hero; "backward" steps him back
		script("msprite 0 5 5 1;map 2 6 5 7;");
		key(RIGHT);
		frames(4);
		assertEquals(5, num(hero(), "tileX"));
		script("map 2 6 5 0;");
		key(RIGHT);
		// With the wall cleared the hero starts the step; backward must bring him back to column
		// 5.
		frames(6);
		script("backward;");
		frames(7);
		assertEquals(5, num(hero(), "tileX"));
		// new actions for a sprite, run when the hero bumps into it
		script("caction 3 say,2,你好/;saction 2 3;msprite 0 10 3 2;");
		key(UP);
		assertTrue(dialogOpen());
		assertEquals("你好", get(engine(), "messageBox.text"));
		closeDialogs();
	}

	@Test
	public void d_shopBuysAtPriceAndSellsAtSeventyPercent() throws Exception {
		script("money 100;");
		int money = num(engine(), "money");
		Object sword = call(cls("GameData"), "getItem", 11);
		int swords = num(sword, "count");
		script("shop 0 1 11;");
		assertEquals("ShopScreen", layerName());
		key(DOWN);
		key(OK);
		key(OK);
		// The sword costs 40; selling it back gives 28, which is 70% of 40.
		assertEquals(money - 40, num(engine(), "money"));
		assertEquals(swords + 1, num(sword, "count"));
		key(BACK);
		script("shop 1;");
		Vector stock = (Vector) get(engine(), "shopLayer.shopItems");
		int row = stock.indexOf(sword);
		// Sell rows follow the stock order, so the cursor is moved to the sword's index.
		for (int i = 0; i < row; i++) {
			key(DOWN);
		}
		key(OK);
		key(OK);
		assertEquals(money - 40 + 28, num(engine(), "money"));
		assertEquals(swords, num(sword, "count"));
		key(BACK);
		assertEquals("MapView", layerName());
	}

	@Test
	public void e_savePointSavesToSlotOne() throws Exception {
		// the crystal asks, and "save 1" runs when the first choice is taken
		script("msprite 0 12 10 0;");
		key(UP);
		assertTrue(dialogOpen());
		frames(6);
		key(OK);
		script("");
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("record", false);
		// Longer than the 4 bytes record 1 holds when only another slot was saved.
		assertTrue(rs.getRecord(1).length > 4);
		rs.closeRecordStore();
		closeDialogs();
	}

	@Test
	public void f_equalityBindsTighterThanAndOr() throws Exception {
		// event 5 has run (a_); each "=" compares one operand, not the whole "&" or "|"
		set(engine(), "flags", Integer.valueOf(2));
		int money = num(engine(), "money");
		// With flags 2 and event 5 set: +3, then +4, and the third test is false, so +7.
		script("if event[5]&choice=2;money 3;end;if choice=1|event[5];money 4;end;if choice=1&event[5];money 50;end;");
		assertEquals(money + 7, num(engine(), "money"));
	}
}
