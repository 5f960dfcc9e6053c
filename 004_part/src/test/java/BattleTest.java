import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Turn battles on map 0's battle row: attack, skill, item, flight, defeat, and the formulas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	/**
	 * Tests run in name order and share one game, so each starts where the previous one left off.
	 */
	static GameScreen s;

	@BeforeClass
	public static void setUp() throws Exception {
		s = Run.newGame();
		// A short action delay keeps the animated steps quick.
		s.actionDelay = 20;
	}

	/** Bumps into the battle area of column col on row 11. */
	static byte[] fight(int col) throws Exception {
		// Puts the hero one 16-pixel tile left of column col, so the step right bumps into it;
		// fight(5) starts at x 64, y 160.
		Run.at(col * 16 - 16, 160);
		Run.key(Run.RIGHT);
		byte[] b = Run.top();
		// Byte 2 of the top entry is 3 in battle here; these tests see 8 for a selection list.
		assertEquals(3, b[2]);
		return b;
	}

	static void command(int cursor) throws Exception {
		// Moves the cursor right until it reaches cursor; this never ends if that cursor is out of
		// reach.
		while (s.actionCursor != cursor) {
			Run.key(Run.RIGHT);
		}
		Run.key(Run.FIRE);
		Run.settle();
	}

	@Test
	public void a_winGivesMoneyLootExpAndLevel() throws Exception {
		s.exp = 42;
		byte[] b = fight(5);
		assertEquals(0, b[7]);
		assertEquals(1, b[22]);
		command(0);
		assertEquals(13, s.monsterHp);
		assertEquals(25, s.hp);
		command(0);
		assertEquals(6, s.monsterHp);
		command(0);
		assertEquals(2, Run.top()[2]);
		assertTrue(s.money >= 10 && s.money <= 12);
		assertEquals(3, s.items[0]);
		// 42 + 7 experience gives 49 and level 2, with maxHp 120 and HP refilled.
		assertEquals(49, s.exp);
		assertEquals(2, s.level);
		assertEquals(120, s.maxHp);
		assertEquals(120, s.hp);
		assertTrue(GameScreen.texts[7], GameScreen.texts[7].startsWith("战斗胜利。得到 " + s.money + " 两银子，1 个金创药，获得7点经验。慕容天升为11级"));
		while (Run.top() != null) {
			Run.key(Run.FIRE);
		}
		// the won area lets the hero pass
		Run.key(Run.RIGHT);
		// The won area no longer fights, so the step goes through: 64 + 8 = 72.
		assertNull(Run.top());
		assertEquals(72, s.heroX);
	}

	@Test
	public void b_skillItemAndFlight() throws Exception {
		fight(7);
		// no skill learned: an empty list with its message, left by the soft key
		command(1);
		assertEquals(8, Run.top()[2]);
		assertEquals(0, Run.top()[7]);
		assertEquals("没有可用绝技", s.message);
		Run.key(Run.LEFT_SOFT);
		assertEquals(3, Run.top()[2]);
		s.learnedSkills[0] = GameScreen.KIND_HEAL;
		s.skillCount = 1;
		s.hp = 10;
		s.mp = 250;
		command(1);
		assertEquals(1, Run.top()[7]);
		Run.key(Run.FIRE);
		Run.settle();
		assertEquals(120, s.hp);
		// The heal costs 200 MP (250 leaves 50) and fills HP to maxHp.
		assertEquals(50, s.mp);
		s.hp = 10;
		command(2);
		assertEquals(8, Run.top()[2]);
		Run.key(Run.FIRE);
		Run.settle();
		// The potion heals 50 here (10 to 60) and uses one of three.
		assertEquals(60, s.hp);
		assertEquals(2, s.items[0]);
		command(3);
		assertEquals("师父教导我：三十六计走为上。", GameScreen.texts[7]);
		Run.key(Run.FIRE);
		// after flight the area fights again
		fight(7);
		command(3);
		Run.key(Run.FIRE);
		assertNull(Run.top());
	}

	@Test
	public void c_defeat() throws Exception {
		s.level = 1;
		fight(7);
		s.hp = 1;
		command(0);
		assertEquals(0, s.hp);
		assertEquals("看来我还需要好好练功。", GameScreen.texts[7]);
		Run.key(Run.FIRE);
		assertNull(Run.top());
	}

	@Test
	public void d_formulas() throws Exception {
		s.level = 2;
		s.attackBonus = 0;
		s.defenseBonus = 0;
		// monster 3 is level 2, monster 4 level 5
		assertEquals(16, s.damageDealt((short) 3, (short) 99));
		assertEquals(6, s.damageDealt((short) 4, (short) 99));
		s.attackBonus = 100;
		// attackBonus 100 doubles damage: 16 × 200 / 100 = 32.
		assertEquals(32, s.damageDealt((short) 3, (short) 99));
		// a burst does 30 plus a fifth of the monster's HP (80), times level over monster level
		assertEquals(46, s.damageDealt((short) 3, GameScreen.KIND_BURST));
		assertEquals(40, s.damageTaken((short) 3, (short) 99));
		s.defenseBonus = 25;
		// defenseBonus 25 takes a quarter off: 40 × 75 / 100 = 30.
		assertEquals(30, s.damageTaken((short) 3, (short) 99));
		assertEquals(200, s.mpCostOf(GameScreen.KIND_HEAL));
		assertEquals(0, s.mpCostOf((short) 99));
		assertEquals(11, s.rewardOf((short) 3));
		// level 2 needs 200 experience in all; level 3 teaches the burst
		s.exp = 49;
		s.skillCount = 0;
		// 49 + 150 = 199, one short of 200, so the level stays 2.
		assertEquals("获得150点经验", s.gainExp(150));
		assertEquals(2, s.level);
		assertTrue(s.gainExp(1).endsWith("升为12级，学会白虹贯日"));
		assertEquals(3, s.level);
		assertEquals(1, s.skillCount);
		assertEquals(GameScreen.KIND_BURST, s.learnedSkills[0]);
		assertEquals(15 * 9 + 90, s.maxHp);
	}
}
