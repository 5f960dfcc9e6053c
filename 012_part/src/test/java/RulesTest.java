import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on: fans of known hands, sorting and seat order, special-hand groups. */
public class RulesTest
{
	static TileList tiles(int... ids)
	{
		// The tiles are left in the given order, unlike MJGameTest.set.
		TileList l = new TileList();
		for (int id : ids) {
			l.addElement(new Tile(id));
		}
		return l;
	}

	static String fans(TileList hand, TileList chows, TileList flowers, boolean open)
	{
		MahjongFanCalculator c = new MahjongFanCalculator();
		c.seatIndex = 1;
		c.handTiles = hand;
		c.chowSets = chows;
		c.fixedTiles = flowers;
		c.isOpen = open;
		TileList fans = c.calculateFans(1, 1, 0, false, false, true, false, false);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < fans.size(); i++) {
			// Each fan is a Hashtable whose "name" holds the label with its count, such as 断么九2番.
			b.append(((java.util.Hashtable)fans.elementAt(i)).get("name")).append(' ');
		}
		return b.toString();
	}

	// 2-3-4万 5-6-7万 3-4-5筒 6-7-8条 and a pair, self-drawn
	@Test
	public void allSimplesOnlyWithoutTerminalsOrHonours()
	{
		// Ids run four to a kind starting from 1: 57 is kind (57 - 1) / 4 = 14, which is a 5筒.
		assertTrue(fans(tiles(5, 9, 13, 17, 21, 25, 45, 49, 53, 93, 97, 101, 57, 58), new TileList(), new TileList(), true)
				.indexOf("断么九2番") >= 0);
		// a pair of 9筒
		assertTrue(fans(tiles(5, 9, 13, 17, 21, 25, 45, 49, 53, 93, 97, 101, 69, 70), new TileList(), new TileList(), true)
				.indexOf("断么九") < 0);
		// a triplet of 1万 in the hand
		assertTrue(fans(tiles(1, 2, 3, 17, 21, 25, 45, 49, 53, 93, 97, 101, 57, 58), new TileList(), new TileList(), true)
				.indexOf("断么九") < 0);
		// a melded 1-2-3条 chow
		assertTrue(fans(tiles(17, 21, 25, 45, 49, 53, 93, 97, 101, 57, 58), tiles(73), new TileList(), true)
				.indexOf("断么九") < 0);
		// a melded 7-8-9条 chow
		assertTrue(fans(tiles(17, 21, 25, 45, 49, 53, 93, 97, 101, 57, 58), tiles(97), new TileList(), true)
				.indexOf("断么九") < 0);
	}

	// 1-2-3万 7-8-9万 1-2-3筒, a triplet of 东 and a pair of 9条, self-drawn
	@Test
	public void outsideHandWithHonoursButNotWithMiddleSets()
	{
		assertTrue(fans(tiles(1, 5, 9, 25, 29, 33, 37, 41, 45, 109, 110, 111, 105, 106), new TileList(), new TileList(), true)
				.indexOf("混全带么4番") >= 0);
		// a triplet of 5条 in place of the 东
		assertTrue(fans(tiles(1, 5, 9, 25, 29, 33, 37, 41, 45, 89, 90, 91, 105, 106), new TileList(), new TileList(), true)
				.indexOf("全带么") < 0);
		// a 4-5-6筒 run in place of the 东
		assertTrue(fans(tiles(1, 5, 9, 25, 29, 33, 37, 41, 45, 49, 53, 57, 105, 106), new TileList(), new TileList(), true)
				.indexOf("全带么") < 0);
	}

	@Test
	public void readyHandFanOnlyBeforeTheFirstDiscardAndFlowerLabels()
	{
		TileList hand = tiles(5, 9, 13, 17, 21, 25, 45, 49, 53, 93, 97, 101, 57, 58);
		assertTrue(fans(hand, new TileList(), new TileList(), false).indexOf("天听64番") >= 0);
		assertTrue(fans(hand, new TileList(), new TileList(), true).indexOf("天听") < 0);
		// flowers 137 and 138 are number 1, the seat's own
		assertTrue(fans(hand, new TileList(), tiles(137), true).indexOf("东花1番") >= 0);
		assertTrue(fans(hand, new TileList(), tiles(137, 138), true).indexOf("双东花2番") >= 0);
		// 139 and 140 are another number, not seat 1's own, so they earn no flower fan.
		assertTrue(fans(hand, new TileList(), tiles(139, 140), true).indexOf("花") < 0);
	}

	@Test
	public void sortingInsertingMatchingAndSeatOrder()
	{
		TileList l = tiles(120, 3, 77, 40, 2);
		RoundState.sortHand(l);
		RoundState.insertTile(l, new Tile(50));
		int ids[] = { 2, 3, 40, 50, 77, 120 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], ((Tile)l.elementAt(i)).tileId);
		}
		TileList four = tiles(1, 2, 3, 4, 9);
		// Ids 1 to 4 are one kind and 9 is another; extra 0 stops at two of the four.
		assertEquals(2, RoundState.matchingTiles(four, new Tile(1), 0).size());
		assertEquals(4, RoundState.matchingTiles(four, new Tile(1), 2).size());
		// Tile 5 is the next kind, so nothing matches it.
		assertEquals(0, RoundState.matchingTiles(four, new Tile(5), 0).size());
		assertEquals(4, RoundState.nextSeat(1));
		assertEquals(3, RoundState.nextSeat(4));
		assertEquals(2, RoundState.nextSeat(3));
		assertEquals(1, RoundState.nextSeat(2));
	}

	@Test
	public void specialHandGroups()
	{
		assertEquals(0, Host.groupOf(3));
		assertEquals(1, Host.groupOf(4));
		assertEquals(2, Host.groupOf(10));
		assertEquals(6, Host.groupOf(29));
		// Indexes outside 0-29 fall into group 0.
		assertEquals(0, Host.groupOf(30));
		assertEquals(0, Host.groupOf(-1));
		assertEquals("大四喜", Host.ruleNames[Host.groupOf(26)]);
		assertEquals("88番", Host.ruleLabels[Host.groupOf(26)]);
	}
}
