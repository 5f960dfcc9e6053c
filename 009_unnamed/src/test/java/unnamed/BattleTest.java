package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Turn battles: commands by keys, rewards, level-up, flight, and the damage rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	/**
	 * Pass -Dseed=n to replay the battles with another random sequence.
	 */
	static long SEED = Long.getLong("seed", 1);

	/**
	 * One running game serves every test; in name order, later tests find the party's level, money
	 * and items as earlier ones left them.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		start();
		newParty();
		script("scene 1 5 5 2;");
	}

	static Object battle() throws Exception {
		return get(engine(), "effectLayer");
	}

	static Object hero(int i) throws Exception {
		return ((Vector) get(engine(), "activePlayers")).elementAt(i);
	}

	static int stat(Object fighter, int slot, int index) throws Exception {
		return ((Number) call(fighter, "getSkillValue", slot, index)).intValue();
	}

	/** Waits until a hero must choose a command (true) or the battle is over and left (false). */
	static boolean heroTurn() throws Exception {
		final Object b = battle();
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			// Any other layer means the battle has ended.
			if (!"BattleScreen".equals(layerName())) {
				return false;
			}
			// Pending log lines are dismissed with OK before a command can be picked.
			if (num(b, "log.size") > 0) {
				key(OK);
			} else if (get(b, "activeUnit") != null) {
				frames(2);
				return true;
			}
			frames(1);
		}
		throw new AssertionError("battle stuck");
	}

	/** Picks these rows, one menu level after another (the menu remembers each hero's last rows). */
	static void pick(int... rows) throws Exception {
		for (int row : rows) {
			// At most 8 down presses. Because the menu remembers each hero's rows, the cursor may
			// already be on the row.
			for (int i = 0; i < 8 && num(battle(), "menu.cursor") != row; i++) {
				key(DOWN);
			}
			key(OK);
		}
	}

	static void fight(String enemies) throws Exception {
		fight("1", enemies);
	}

	static void fight(String width, String enemies) throws Exception {
		// a fixed seed: enemies may also run away (7% a turn), which would leave no reward
		set(cls("GameUtil"), "random", new java.util.Random(SEED));
		push(call(cls("GameUtil"), "parseTable", "fight " + width + " 1 1 " + enemies + ";", ';', ' '));
		waitFor("battle", new Check() { public boolean ok() throws Exception { return "BattleScreen".equals(layerName()); } });
	}

	@Test
	public void a_itemMagicAttackThenRewardsAndLevelUp() throws Exception {
		Object potion = call(cls("GameData"), "getItem", 1);
		int potions = num(potion, "count");
		int money = num(engine(), "money");
		fight("1 5");
		// Units are listed heroes first: with two heroes, index 2 is the first enemy.
		Object wolf = ((Object[]) get(battle(), "units.items"))[2];
		boolean usedItem = false, usedMagic = false;
		while (heroTurn()) {
			Object actor = get(battle(), "activeUnit");
			if (!usedItem) {
				// item: third command, the potion, then the first hero
				pick(2, 0, 0);
				usedItem = true;
			} else if (!usedMagic && actor == hero(1)) {
				// magic: second command, the fire spell (cost 4), then the wolf
				final Object mage = actor;
				final int mp = stat(actor, 5, 0);
				int hp = stat(wolf, 3, 0);
				pick(1, 0, 0);
				// The MP dropping by the spell's cost shows the spell has resolved.
				waitFor("spell", new Check() { public boolean ok() throws Exception { return stat(mage, 5, 0) == mp - 4; } });
				// 25 damage, unless the wolf dodged (7%)
				assertTrue(stat(wolf, 3, 0) == Math.max(0, hp - 25) || ((int[]) get(mage, "hitResults"))[0] == 0);
				usedMagic = true;
			} else {
				pick(0, 0);
			}
		}
		assertEquals("MapView", layerName());
		assertEquals(1, num(engine(), "frameCounter"));
		assertEquals(money + 12, num(engine(), "money"));
		assertEquals(potions - 1, num(potion, "count"));
		// 40 exp: the swordsman reaches level 2 with his class's growth, the mage level 3 and
		// learns the healing spell (id 40) from GameTables
		assertEquals(2, stat(hero(0), 0, 0));
		// Integer arithmetic: 63 * 11 / 10 = 69. The next line checks that HP (slot 3) is filled
		// to it.
		assertEquals((60 + 3) * 11 / 10, stat(hero(0), 2, 3));
		assertEquals(stat(hero(0), 2, 3), stat(hero(0), 3, 0));
		assertEquals(3, stat(hero(1), 0, 0));
		short[] spells = (short[]) get(hero(1), "itemCooldowns");
		// The starting spell stays first; the learnt one is appended after it.
		assertEquals(41, spells[0]);
		assertEquals(40, spells[1]);
	}

	@Test
	public void b_flightEndsTheBattleWithoutRewards() throws Exception {
		int money = num(engine(), "money");
		fight("1 5");
		int tries = 0;
		while (heroTurn()) {
			// flee: the fourth command
			pick(3);
			tries++;
		}
		// Flight may fail several times; the loop picks flee until the battle ends.
		assertTrue(tries > 0);
		assertEquals(0, num(engine(), "frameCounter"));
		assertEquals(money, num(engine(), "money"));
	}

	@Test
	public void c_damageRules() throws Exception {
		java.lang.reflect.Constructor c = cls("Fighter").getConstructor(int.class, boolean.class);
		Object hero = c.newInstance(1, false);
		Object wolf = c.newInstance(5, true);
		int[] hits = (int[]) get(wolf, "hitResults");
		// normal hit: (attack 16 - defence 8) * 1.3
		hits[0] = 1;
		call(hero, "applyDamage", wolf);
		assertEquals(60 - 10, stat(hero, 3, 0));
		// strong hit doubles it
		hits[0] = 2;
		call(hero, "applyDamage", wolf);
		assertEquals(50 - 20, stat(hero, 3, 0));
		// a weak attacker still takes 1; HP never goes below 0
		Object mage = c.newInstance(2, false);
		((int[]) get(mage, "hitResults"))[0] = 1;
		call(wolf, "applyDamage", mage);
		// 5 * 13 / 10 = 6 in integer arithmetic, so the wolf drops from 30 to 24.
		assertEquals(30 - 5 * 13 / 10, stat(wolf, 3, 0));
		hits[0] = 1;
		call(wolf, "setSkillValue", 6, 3, 0, true);
		call(hero, "applyDamage", wolf);
		// With this stat at 0 the hit still costs 1 HP, 30 to 29.
		assertEquals(29, stat(hero, 3, 0));
		call(wolf, "setSkillValue", 6, 3, 500, true);
		call(hero, "applyDamage", wolf);
		assertEquals(0, stat(hero, 3, 0));
	}

	@Test
	public void d_enemiesPickTargetsFromTheSideAsked() throws Exception {
		Object b = cls("BattleScreen").getConstructor(cls("ScriptEngine")).newInstance(engine());
		java.lang.reflect.Constructor c = cls("Fighter").getConstructor(int.class, boolean.class);
		call(b, "addUnit", c.newInstance(1, false));
		for (int i = 0; i < 3; i++) {
			call(b, "addUnit", c.newInstance(5, true));
		}
		Set enemies = new HashSet();
		for (int i = 0; i < 60; i++) {
			enemies.add(call(b, "pickRandomTarget", true));
			// With one hero, index 0 is the only target on that side.
			assertEquals(0, call(b, "pickRandomTarget", false));
		}
		// Sixty draws over three enemies reach every one of them.
		assertEquals(3, enemies.size());
	}

	@Test
	public void d_fledMonsterIsNoTargetButTheLastOneIs() throws Exception {
		Object b = cls("BattleScreen").getConstructor(cls("ScriptEngine")).newInstance(engine());
		java.lang.reflect.Constructor c = cls("Fighter").getConstructor(int.class, boolean.class);
		call(b, "addUnit", c.newInstance(1, false));
		Object fled = c.newInstance(5, true);
		call(b, "addUnit", fled);
		call(b, "addUnit", c.newInstance(5, true));
		// the first monster runs away; the turn's recount leaves one monster on that side
		set(fled, "skipTurn", Boolean.TRUE);
		set(fled, "active", Boolean.FALSE);
		set(b, "monsterCount", Integer.valueOf(1));
		for (int i = 0; i < 20; i++) {
			assertEquals(2, call(b, "pickRandomTarget", true));
		}
	}

	@Test
	public void e_defeatShowsGameOverThenTheTitle() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Both heroes at 1 HP, so the battle is lost within a few turns.
			call(hero(i), "setSkillValue", 3, 0, 1, true);
		}
		fight("0", "1 7");
		while (heroTurn()) {
			pick(0, 0);
		}
		assertEquals("DetailLayer", layerName());
		key(OK);
		waitFor("title", new Check() { public boolean ok() throws Exception { return "MainMenuScreen".equals(layerName()); } });
	}
}
