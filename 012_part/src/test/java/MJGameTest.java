import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.*;

/** Plays hands through the real MIDlet: MJGame as the human's seat, Host and the three AiPlayers. */
public class MJGameTest
{
	static MJGame game;

	// Waits up to two minutes: the computer seats' moves come slowly on a busy machine.
	static void await(String what, Callable<Boolean> cond) throws Exception
	{
		// The condition is checked once more after the loop so that a timeout fails with its
		// message.
		for (long end = System.currentTimeMillis() + 120000; !cond.call().booleanValue() && System.currentTimeMillis() < end;) {
			Thread.sleep(25);
		}
		assertTrue(what, cond.call().booleanValue());
	}

	static void key(int action)
	{
		// The key goes through getKeyCode so that keyPressed's getGameAction maps it back to the
		// action.
		game.keyPressed(game.getKeyCode(action));
	}

	static void set(TileList l, int... ids)
	{
		l.removeAllElements();
		for (int id : ids) {
			l.addElement(new Tile(id));
		}
		// The list is sorted, as the game's hand code expects.
		RoundState.sort(l);
	}

	static int find(TileList l, int id)
	{
		for (int i = 0; i < l.size(); i++) {
			if (((Tile)l.elementAt(i)).tileId == id) {
				return i;
			}
		}
		return -1;
	}

	// Ends the hand in play at the human's turn, when every computer seat waits (Host.dispose
	// blocks on a seat in mid-move).
	static void end() throws Exception
	{
		await("human's turn", () -> game.state != MJGame.WAIT);
		Thread.sleep(150);
		if (game.host != null) {
			game.host.dispose();
			game.host = null;
		}
	}

	// Deals a new hand with this dealer; returns once hands are dealt.
	static void deal(int dealer, boolean special) throws Exception
	{
		end();
		game.dealerSeat = dealer;
		game.mine = null;
		game.state = MJGame.MENU; // setInitialHands sets mine, then state (WAIT): a last hand's TURN or CLAIM must not count
		// start runs off the test thread; the await below is what marks the deal as done.
		new Thread(() -> game.start(special)).start();
		await("dealt", () -> game.mine != null && game.state != MJGame.MENU);
	}

	// Selects the hand tile with this id and plays the option with this label.
	static void play(int id, String label) throws Exception
	{
		await("turn", () -> game.state == MJGame.TURN);
		// sel is set one before the tile, then RIGHT steps onto it and rebuilds the options. A
		// tile at index 0 gives -1, which RIGHT wraps to 0.
		game.sel = find(game.hand, id) - 1;
		key(Canvas.RIGHT);
		choose(label);
	}

	static void choose(String label)
	{
		for (int i = 0; i < game.opts.size(); i++) {
			if (((Object[])game.opts.elementAt(i))[0].equals(label)) {
				game.opt = i;
				key(Canvas.FIRE);
				return;
			}
		}
		fail("no option " + label);
	}

	static String labels()
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < game.opts.size(); i++) {
			b.append(((Object[])game.opts.elementAt(i))[0]).append(' ');
		}
		return b.toString().trim();
	}

	// The result screen's fan total and the four seats' deltas.
	static int[] result() throws Exception
	{
		await("result", () -> game.state == MJGame.RESULT);
		int r[] = new int[5];
		for (int i = 0; i < game.result.size(); i++) {
			String s = (String)game.result.elementAt(i);
			if (s.startsWith("共")) {
				// "共12番" gives 12, and "座位3: -250" goes to r[3]. The headline has no ": " and is
				// skipped.
				r[0] = Integer.parseInt(s.substring(1, s.length() - 1));
			} else if (s.startsWith("座位") && s.indexOf(": ") > 0) {
				r[s.charAt(2) - '0'] = Integer.parseInt(s.substring(s.indexOf(": ") + 2));
			}
		}
		return r;
	}

	// Hands of tiles no seat can claim: the first two hold no 5万, 北 or 条.
	static final int JUNK2[] = { 3, 7, 11, 25, 29, 42, 46, 58, 62, 111, 115, 126, 130 };
	static final int JUNK3[] = { 4, 8, 12, 26, 30, 43, 47, 59, 63, 112, 116, 127, 131 };

	@BeforeClass
	public static void start() throws Exception
	{
		// This runs a headless emulator with an in-memory record store and a 240x320 device.
		Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--device",
				"devices/240x320/device.xml", MJMIDlet.class.getName() });
		await("menu", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof MJGame);
		game = (MJGame)MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	@Test
	public void newHandDealsThirteenEachFourteenToTheDealerFlowersAside() throws Exception
	{
		end();
		game.dealerSeat = 1;
		game.state = MJGame.MENU;
		game.opt = 0;
		key(Canvas.FIRE);
		await("turn", () -> game.state == MJGame.TURN);
		checkDeal(1);
		int rounds = game.roundCount;
		deal(3, false);
		checkDeal(3);
		assertEquals(rounds + 1, game.roundCount);
	}

	static void checkDeal(int dealer)
	{
		Host h = game.host;
		// With 14 added to remainingTiles, the wall, the hands and the flower rows together must
		// account for all 144 tiles.
		int tiles = h.remainingTiles() + 14;
		for (int s = 0; s < 4; s++) {
			assertEquals(s + 1 == dealer ? 14 : 13, h.handTiles[s].size());
			for (int i = 0; i < h.handTiles[s].size(); i++) {
				assertFalse(((Tile)h.handTiles[s].elementAt(i)).isFlower());
			}
			for (int i = 0; i < h.drawTiles[s].size(); i++) {
				assertTrue(((Tile)h.drawTiles[s].elementAt(i)).isFlower());
			}
			tiles += h.handTiles[s].size() + h.drawTiles[s].size();
		}
		assertEquals(144, tiles);
		assertTrue(h.seatWind >= 1 && h.seatWind <= 4);
	}

	// Seat 4 holds 白白白 as its last tiles and a lone 东: a careless seat throws its last tile.
	String seatFourDiscard(int menu) throws Exception
	{
		// With aiRange 1000 seat 4 throws its last tile, 白; with 100000 it does not.
		game.aiRange[0] = menu;
		deal(1, false);
		await("turn", () -> game.state == MJGame.TURN);
		set(game.hand, 121, 136, 2, 6, 10, 38, 74, 78, 82, 114, 118, 122, 129, 130);
		set(game.host.handTiles[1], JUNK2);
		set(game.host.handTiles[2], JUNK3);
		set(game.host.handTiles[3], 109, 133, 134, 135, 1, 13, 25, 41, 53, 65, 81, 93, 105);
		// 121 is a 北, which none of the set-up hands can claim.
		play(121, "出牌");
		// the seat takes its discard out of its hand only after posting it, so the Host may show it first
		await("seat 4 discards", () -> game.discards.size() >= 2 && game.host.handTiles[3].size() == 13);
		return MJGame.name((Tile)game.discards.elementAt(1));
	}

	@Test
	public void computerSeatsDrawAndDiscardCarelesslyByMenuImage() throws Exception
	{
		assertEquals("白", seatFourDiscard(1000));
		assertEquals(13, game.host.handTiles[3].size());
		assertFalse("白".equals(seatFourDiscard(100000)));
		game.aiRange[0] = 20000;
		// then play goes round to the human again
		await("human again", () -> game.state == MJGame.TURN || game.state == MJGame.CLAIM || game.state == MJGame.RESULT);
	}

	// The human discards 5万; seat 2 waits on it, seat 3 holds a pair, seat 4 (next) holds 4万 6万.
	void aiClaims(boolean win, boolean pong) throws Exception
	{
		deal(1, false);
		await("turn", () -> game.state == MJGame.TURN);
		set(game.hand, 20, 109, 113, 117, 121, 125, 129, 133, 110, 114, 118, 122, 126, 130);
		if (win) {
			set(game.host.handTiles[1], 37, 41, 45, 49, 53, 57, 61, 65, 69, 73, 74, 75, 17);
		} else {
			set(game.host.handTiles[1], JUNK2);
		}
		if (pong) {
			set(game.host.handTiles[2], 1, 18, 19, 33, 42, 58, 86, 102, 111, 115, 119, 123, 127);
		} else {
			set(game.host.handTiles[2], JUNK3);
		}
		set(game.host.handTiles[3], 13, 21, 43, 59, 87, 103, 112, 116, 120, 124, 128, 132, 135);
		play(20, "出牌");
	}

	@Test
	public void claimsOnADiscardGoWinThenPongThenChow() throws Exception
	{
		int before = game.balance;
		aiClaims(true, true);
		int r[] = result();
		assertEquals("座位2 胡牌", game.result.elementAt(0));
		// A win on a discard is paid by the discarder alone, at 100 plus 50 a fan: 4 fans cost
		// 300.
		assertEquals(100 + 50 * r[0], r[2]);
		assertEquals(-r[2], r[1]);
		assertEquals(0, r[3] + r[4]);
		assertEquals(before + r[1], game.balance);

		aiClaims(false, true);
		await("pong", () -> game.melds[2].startsWith("碰5万5万5万"));
		// The pong beat seat 4's chow on the same discard.
		assertEquals("", game.melds[3]);

		aiClaims(false, false);
		// The claimed tile is written first, then the two tiles from the hand.
		await("chow", () -> game.melds[3].startsWith("吃5万4万6万"));
	}

	// Seat 2 deals and carelessly throws its last tile, 9条, to the human holding 123万456万7条8条9条x3 1筒x2.
	void claimOnNineBamboo() throws Exception
	{
		// With aiRange 1000, seat 2, the dealer, throws its last tile, 108, which is the 9条.
		game.aiRange[0] = 1000;
		deal(2, false);
		set(game.hand, 2, 6, 10, 14, 18, 22, 98, 102, 105, 106, 107, 38, 39);
		set(game.host.handTiles[1], 1, 13, 25, 37, 49, 61, 41, 53, 65, 73, 85, 77, 89, 108);
		set(game.host.handTiles[2], JUNK2);
		set(game.host.handTiles[3], JUNK3);
		await("claim", () -> game.state == MJGame.CLAIM);
		// The labels come in onDiscard's order; the chow is offered because seat 1 follows seat 2.
		assertEquals("胡 碰 杠 吃7条8条 过", labels());
	}

	@Test
	public void humanAnswersClaimPrompts() throws Exception
	{
		claimOnNineBamboo();
		choose("胡");
		int r[] = result();
		assertEquals("座位1 胡牌", game.result.elementAt(0));
		assertTrue(r[0] > 0);
		assertEquals(100 + 50 * r[0], r[1]);
		assertEquals(-r[1], r[2]);

		String claims[] = { "碰", "杠", "吃7条8条" };
		String melds[] = { "碰9条9条9条", "杠9条9条9条9条", "吃9条7条8条" };
		for (int i = 0; i < 3; i++) {
			claimOnNineBamboo();
			choose(claims[i]);
			await("turn", () -> game.state == MJGame.TURN);
			assertEquals(melds[i] + " ", game.melds[0]);
			assertEquals(11, game.hand.size());
		}

		claimOnNineBamboo();
		choose("过");
		await("own draw", () -> game.state == MJGame.TURN);
		// Passing leaves 13 tiles, and seat 1's own draw makes 14.
		assertEquals(14, game.hand.size());
		assertEquals("", game.melds[0]);
		game.aiRange[0] = 20000;
	}

	// The discard's own paint runs before seat 1's options are built (as when the event thread comes
	// first): with no key, only a repaint once the prompt is set shows its bar, 胡 lit first.
	@Test
	public void theClaimPromptIsPaintedWithoutAKey() throws Exception
	{
		game.opts = new Vector() {
			public void removeAllElements()
			{
				game.serviceRepaints();
				super.removeAllElements();
			}
		};
		claimOnNineBamboo();
		BufferedImage screen = (BufferedImage)((J2SEMutableImage)((J2SEDeviceDisplay)DeviceFactory.getDevice()
				.getDeviceDisplay()).getDisplayImage()).getImage();
		// The point (3, h - 3) lies in the first option's box, which is drawn 0xffff80 only while
		// that option is selected.
		await("prompt painted", () -> (screen.getRGB(3, game.getHeight() - 3) & 0xffffff) == 0xffff80);
		// opts goes back to a plain Vector holding the same options, so later tests repaint
		// normally.
		game.opts = new Vector(game.opts);
		game.aiRange[0] = 20000;
	}

	// Seat 2 deals and throws 9条, which seat 3 wins on a single wait while the human may 碰 it.
	int[] seatThreeWinsNineBamboo(String answer) throws Exception
	{
		game.aiRange[0] = 1000;
		game.roundWon = 0;
		deal(2, false);
		set(game.hand, 3, 7, 11, 27, 31, 42, 46, 58, 62, 111, 115, 105, 106);
		set(game.host.handTiles[1], 1, 13, 25, 37, 49, 61, 41, 53, 65, 73, 85, 77, 89, 108);
		set(game.host.handTiles[2], 2, 6, 10, 14, 18, 22, 26, 30, 34, 38, 39, 40, 107);
		set(game.host.handTiles[3], JUNK3);
		// These are cleared so that flowers dealt at random cannot make the two runs score
		// differently.
		game.host.drawTiles[2].removeAllElements();
		await("claim", () -> game.state == MJGame.CLAIM);
		choose(answer);
		return result();
	}

	@Test
	public void aWinOnADiscardScoresTheSameWhetherTheHumanPassedOrClaimed() throws Exception
	{
		int passed[] = seatThreeWinsNineBamboo("过");
		assertEquals("座位3 胡牌", game.result.elementAt(0));
		assertTrue(game.result.contains("庄家1番"));
		// The human's pong prompt loses to seat 3's win and leaves the payments unchanged.
		assertArrayEquals(passed, seatThreeWinsNineBamboo("碰"));
		game.aiRange[0] = 20000;
	}

	@Test
	public void selfDrawAllPayAndTheDealerPaysExtra() throws Exception
	{
		game.roundWon = 0;
		deal(1, false);
		await("turn", () -> game.state == MJGame.TURN);
		set(game.hand, 2, 6, 10, 14, 18, 22, 26, 30, 34, 38, 42, 46, 50, 51);
		play(2, "自摸");
		int r[] = result();
		assertEquals("座位1 自摸", game.result.elementAt(0));
		assertTrue(game.result.contains("一条龙16番"));
		assertEquals(-(100 + 50 * r[0]), r[2]);
		assertEquals(r[2], r[3]);
		assertEquals(r[2], r[4]);
		// A self-draw is paid by all three other seats, 100 plus 50 a fan each.
		assertEquals(-3 * r[2], r[1]);
		assertEquals(1, game.roundWon);

		// a non-dealer's self-draw: the dealer, two hands running, adds 1 + 2 fan
		game.roundWon = 1;
		deal(2, false);
		await("human turn", () -> {
			if (game.state == MJGame.CLAIM) {
				choose("过");
			}
			return game.state == MJGame.TURN || game.state == MJGame.RESULT;
		});
		assertEquals(MJGame.TURN, game.state);
		set(game.hand, 2, 6, 10, 14, 18, 22, 26, 30, 34, 38, 42, 46, 50, 51);
		play(2, "自摸");
		r = result();
		assertTrue(game.result.contains("(庄家1番+连1拉1=3番)"));
		int each = 100 + 50 * (r[0] - 3);
		assertEquals(-each, r[3]);
		// The dealer's 3 extra fans cost it 3 × 50 = 150 more than the others pay.
		assertEquals(-each - 150, r[2]);
		assertEquals(3 * each + 150, r[1]);
		// The deal passed from seat 2 to nextSeat(2), which is seat 1, and the run count was
		// reset.
		assertEquals(1, game.dealerSeat);
		assertEquals(0, game.roundWon);
	}

	@Test
	public void anEmptyWallEndsTheHandAsADraw() throws Exception
	{
		deal(1, false);
		await("turn", () -> game.state == MJGame.TURN);
		int before = game.balance;
		java.lang.reflect.Field wall = Host.class.getDeclaredField("wall");
		java.lang.reflect.Field reserve = Host.class.getDeclaredField("reserveSize");
		wall.setAccessible(true);
		reserve.setAccessible(true);
		// With the reserve as large as the wall nothing is left to draw, so the next discard ends
		// the hand.
		reserve.setInt(game.host, ((TileList)wall.get(game.host)).size());
		assertEquals(0, game.host.remainingTiles());
		set(game.hand, 121, 136, 2, 6, 10, 38, 74, 78, 82, 114, 118, 122, 129, 130);
		set(game.host.handTiles[1], JUNK2);
		set(game.host.handTiles[2], JUNK3);
		set(game.host.handTiles[3], JUNK2);
		play(121, "出牌");
		int r[] = result();
		assertEquals("流局", game.result.elementAt(0));
		assertArrayEquals(new int[5], r);
		assertEquals(before, game.balance);
		assertEquals(1, game.dealerSeat);
		key(Canvas.FIRE);
		assertEquals(MJGame.MENU, game.state);
		assertNull(game.host);
	}

	static int fromLayout(int layout[])
	{
		int n = 0;
		for (int i = 0; i < game.hand.size(); i++) {
			for (int j = 0; j < layout.length; j++) {
				// Layout entries are ids less one.
				if (((Tile)game.hand.elementAt(i)).tileId == layout[j] + 1) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void specialHandDealsAndTakingATile() throws Exception
	{
		int picks[] = { 13, 26 };
		for (int p = 0; p < 2; p++) {
			end();
			game.dealerSeat = 1;
			game.state = MJGame.MENU;
			game.opt = 0;
			game.presetIndex = 0;
			// DOWN moves to the special-hand line, where each RIGHT steps presetIndex by one.
			key(Canvas.DOWN);
			for (int i = 0; i < picks[p]; i++) {
				key(Canvas.RIGHT);
			}
			assertEquals(picks[p], game.presetIndex);
			key(Canvas.FIRE);
			await("turn", () -> game.state == MJGame.TURN);
			assertTrue(game.presetLayout);
			assertTrue(fromLayout(game.host.layouts[picks[p]]) >= 12);
		}
		assertEquals("小三元", Host.ruleNames[Host.groupOf(9)]);

		// take a 白 that seat 2 holds, giving up the first hand tile, which seat 2 gets in its place
		set(game.host.handTiles[1], 133, 3, 7, 11, 25, 29, 42, 46, 58, 62, 111, 115, 126);
		set(game.host.handTiles[2], JUNK2);
		set(game.host.handTiles[3], JUNK3);
		Tile give = (Tile)game.hand.elementAt(0);
		Tile white = (Tile)game.host.handTiles[1].elementAt(12);
		// RIGHT from -1 selects tile 0 and rebuilds the options; UP from the first option then
		// wraps to the item.
		game.sel = -1;
		key(Canvas.RIGHT);
		key(Canvas.UP);
		assertEquals("换牌", labels().substring(labels().lastIndexOf(' ') + 1));
		game.want = 0;
		// LEFT from want 0 wraps to 33, the kind of id 133, which is 白.
		key(Canvas.LEFT);
		key(Canvas.FIRE);
		assertEquals(14, game.hand.size());
		assertTrue(game.hand.contains(white));
		assertFalse(game.hand.contains(give));
		// Seat 2 gave up its 白 and got the given tile in its place, so it still holds 13.
		assertEquals(13, game.host.handTiles[1].size());
		assertTrue(find(game.host.handTiles[1], give.tileId) >= 0);
		assertEquals(MJGame.TURN, game.state);
		game.presetLayout = false;
	}

	@Test
	public void nothingIsBoughtAndOnlyAPurchaseOpensTheStrongDeal() throws Exception
	{
		assertFalse(game.purchased);
		int w = game.requestPurchase();
		assertTrue(w >= 1 && w <= 4);
		assertFalse(game.purchased);
		game.balance = -10;
		game.roundCount = 5;
		deal(1, false);
		assertTrue(fromLayout(game.host.layouts[Host.layoutIndex]) < 7);
		game.purchased = true;
		game.roundCount = 5;
		deal(1, false);
		assertTrue(Host.layoutIndex < 15);
		assertTrue(fromLayout(game.host.layouts[Host.layoutIndex]) >= 10);
		game.purchased = false;
	}
}
