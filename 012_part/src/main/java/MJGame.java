/*
 * Runs one human seat's game of mahjong as a small state machine, drawing every tile as text. A
 * fire press on the menu calls start, which builds a Host and starts a round. Host then reports
 * back through setInitialHands, onTileDrawn, awaitHumanTurn, onDiscard, the claim methods and
 * showResult. While the state is TURN or CLAIM, keyPressed moves through the opts vector, which
 * turnOptions or onDiscard fill. act turns the chosen option into a message code plus data, sets
 * WAIT and passes them to host.postMessage. paint reads the same fields and draws the current
 * state.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The game's controller and the canvas where seat 1, the human, plays: it deals each hand through
// Host, answers Host's calls, and lets the player discard, claim and use the "take a tile" item.
// Tiles are drawn as text.
public final class MJGame extends Canvas implements FanRules
{
	// Item state read by Host.
	static final class Item
	{
		// Tiles kept when drawn even if they are flowers.
		Vector pending = new Vector();
		int selectCount;
		// Id of the tile given back to the seat a taken tile comes from.
		int nextId;
	}

	/**
	 * Set by start, true when the menu's second row was fired.
	 */
	public boolean presetLayout;
	/**
	 * Cycles 0..29 with left and right on the menu's second row and is shown one-based as
	 * "<n/30>".
	 */
	public int presetIndex;
	// Nothing is bought here: only a test sets this.
	public boolean purchased;
	/**
	 * Adds delta[0], the change shown as "座位1", after each result.
	 */
	public int balance;
	public int roundCount;
	/**
	 * Counts the dealer's wins in a row and is passed to collectMoves; another seat's win resets
	 * it, and a drawn game leaves it as it is.
	 */
	public int roundWon;
	// The dealer seat.
	public int dealerSeat = 1;
	// aiRange[0] / 1000 is the computer seats' range: with 20, one move in ten is careless.
	public int aiRange[] = { 20000 };
	public int selectedTiles[][] = new int[4][3];
	public int discardTile[][] = { { 200, 200, 200 }, { 200, 200, 200 }, { 200, 200, 200 }, { 200, 200, 200 } };
	public Item backgroundTile = new Item();
	/**
	 * act writes nextId just before host.takeTile, so the id of the tile given up is already set
	 * when Host takes the new one.
	 */
	public Item swapItem = new Item();

	static final int MENU = 0, WAIT = 1, TURN = 2, CLAIM = 3, RESULT = 4;
	static final Integer ONE = new Integer(1);
	private MIDlet midlet;
	/**
	 * Set to null when a result is dismissed, so paint reads it once into a local variable.
	 */
	Host host;
	// Seat 1's own calculator, over the same hand and flower lists as Host's seat 1.
	AiPlayer mine;
	TileList hand;
	private TileList flowers;
	/**
	 * Every seat's discards in order; meld removes a tile from here when it is claimed.
	 */
	TileList discards = new TileList();
	/**
	 * One text line per seat at index seat - 1; meld appends to it and setInitialHands clears it.
	 */
	String melds[] = new String[4];
	int state;
	// Selected hand tile, selected option, the kind the item takes.
	int sel, opt, want;
	// Each option: label, message code (-2 the item), message data.
	Vector opts = new Vector();
	/**
	 * drawn lets the turn start with the new tile selected; lastDiscard is highlighted and becomes
	 * the winning tile when a discard is claimed.
	 */
	private Tile drawn, lastDiscard;
	/**
	 * The seat whose discard is being claimed, passed to collectMoves.
	 */
	private int from;
	/**
	 * Stays false until the first discard of the round, and collectMoves gets its negation.
	 */
	private boolean discarded;
	Vector result = new Vector();

	public MJGame(MIDlet m)
	{
		midlet = m;
		setFullScreenMode(true);
	}

	// Nothing can be bought: purchased stays as it is. The answer is taken as the prevailing wind, East.
	public int requestPurchase()
	{
		return 1;
	}

	void start(boolean special)
	{
		presetLayout = special;
		host = new Host(this);
		host.startRound();
	}

	public void setInitialHands(TileList h, TileList f)
	{
		hand = h;
		flowers = f;
		mine = new AiPlayer(host, 1, h, f, 1);
		discards.removeAllElements();
		for (int i = 0; i < 4; i++) {
			melds[i] = "";
		}
		discarded = false;
		lastDiscard = null;
		state = WAIT;
		repaint();
	}

	public void awaitHumanTurn()
	{
		// indexOf gives -1 when drawn is not in the hand, for example when the tile has been
		// claimed, so the selection falls back to index 0.
		sel = Math.max(0, hand.indexOf(drawn));
		turnOptions();
		state = TURN;
		repaint();
	}

	public void onTileDrawn(int seat, Tile t)
	{
		if (seat == 1) {
			drawn = t;
		}
		repaint();
	}

	/**
	 * Returns true only after it has put up claim options and switched to CLAIM; seat 1's own
	 * discard and a discard with nothing to claim return false.
	 */
	public boolean onDiscard(int seat, Tile t, boolean anyClaim)
	{
		discards.addElement(t);
		lastDiscard = t;
		discarded = true;
		repaint();
		if (seat == 1) {
			return false;
		}
		opts.removeAllElements();
		// The win test runs on a copy with the discard inserted, so the real hand is left
		// unchanged.
		TileList with = hand.copyTiles();
		RoundState.insertTile(with, t);
		if (mine.isWinningHand(with)) {
			addOpt("胡", 816, null);
		}
		TileList two = RoundState.matchingTiles(hand, t, 0);
		if (two.size() == 2) {
			addOpt("碰", 818, new Object[] { ONE, two });
		}
		TileList three = RoundState.matchingTiles(hand, t, 1);
		if (three.size() == 3) {
			addOpt("杠", 820, new Object[] { ONE, ONE, three });
		}
		// Only the seat just before seat 1 in turn order can be chowed from.
		if (RoundState.nextSeat(seat) == 1) {
			Tile seqs[][] = mine.findSequences(t);
			for (int i = 0; i < 3; i++) {
				if (seqs[i] != null) {
					TileList pair = new TileList();
					pair.addElement(seqs[i][1]);
					pair.addElement(seqs[i][2]);
					// The label names the two hand tiles, for example "吃3万4万".
					addOpt("吃" + name(seqs[i][1]) + name(seqs[i][2]), 822, new Object[] { ONE, pair });
				}
			}
		}
		if (opts.size() == 0) {
			return false;
		}
		// Pass is added last, so the highlight starts on the first claim.
		addOpt("过", 508, null);
		from = seat;
		opt = 0;
		state = CLAIM;
		repaint();
		return true;
	}

	public void onOneClaim(int seat, Tile t, TileList tiles)
	{
		meld(seat, "杠", t, tiles);
		if (seat == 1) {
			mine.addKongMeld(t, tiles);
		}
	}

	public void onTwoClaim(int seat, Tile t, TileList tiles)
	{
		meld(seat, "碰", t, tiles);
		if (seat == 1) {
			mine.addMeld(t, tiles);
		}
	}

	public void onThreeClaim(int seat, Tile t, TileList tiles)
	{
		meld(seat, "吃", t, tiles);
		if (seat == 1) {
			mine.addChow(t, tiles);
		}
	}

	// A concealed kong of four tiles from the hand.
	public void onPong(int seat, TileList tiles)
	{
		meld(seat, "暗杠", null, tiles);
		if (seat == 1) {
			mine.addKongSet(tiles);
		}
	}

	// The fourth tile added to an exposed pong.
	public void onKong(int seat, TileList tiles)
	{
		meld(seat, "加杠", null, tiles);
		if (seat == 1) {
			mine.declareKong((Tile)tiles.elementAt(0));
		}
	}

	public void showResult(int winner, boolean selfDraw, TileList fans, int delta[])
	{
		result.removeAllElements();
		result.addElement(winner == 0 ? "流局" : "座位" + winner + (selfDraw ? " 自摸" : " 胡牌"));
		for (int i = 0; i < fans.size(); i++) {
			result.addElement(((Hashtable)fans.elementAt(i)).get("name"));
		}
		result.addElement("共" + MahjongFanCalculator.sumScores(fans) + "番");
		for (int i = 0; i < 4; i++) {
			result.addElement("座位" + (i + 1) + ": " + delta[i]);
		}
		balance += delta[0];
		// If seat 1 is dealer and wins, roundWon goes from 0 to 1. If seat 3 wins, the dealer
		// moves to nextSeat(1) and roundWon is set back to 0. Winner 0 changes neither.
		if (winner == dealerSeat) {
			roundWon++;
		} else if (winner != 0) {
			dealerSeat = RoundState.nextSeat(dealerSeat);
			roundWon = 0;
		}
		state = RESULT;
		repaint();
	}

	private void meld(int seat, String kind, Tile t, TileList tiles)
	{
		StringBuffer b = new StringBuffer(melds[seat - 1]).append(kind);
		if (t != null) {
			// A claimed tile leaves the shared discard row and is shown in the meld instead.
			discards.removeElement(t);
			b.append(name(t));
		}
		for (int i = 0; i < tiles.size(); i++) {
			b.append(name((Tile)tiles.elementAt(i)));
		}
		melds[seat - 1] = b.append(' ').toString();
		repaint();
	}

	private void addOpt(String label, int code, Object data[])
	{
		opts.addElement(new Object[] { label, new Integer(code), data });
	}

	private int code()
	{
		return ((Integer)((Object[])opts.elementAt(opt))[1]).intValue();
	}

	// Seat 1's choices on its own turn, for the selected tile.
	private void turnOptions()
	{
		// sel must be a valid index into the hand; awaitHumanTurn and keyPressed keep it within
		// range.
		Tile t = (Tile)hand.elementAt(sel);
		opts.removeAllElements();
		opt = 0;
		addOpt("出牌", 828, new Object[] { ONE, t });
		if (mine.isWinningHand(hand)) {
			addOpt("自摸", 816, null);
		}
		// With four matching tiles the hand offers a concealed kong; if not, a tile already in a
		// meld offers an added kong of that single tile.
		TileList four = RoundState.matchingTiles(hand, t, 2);
		if (four.size() == 4) {
			addOpt("暗杠", 820, new Object[] { ONE, new Integer(2), four });
		} else if (mine.isTileInMelds(t)) {
			TileList one = new TileList();
			one.addElement(t);
			addOpt("加杠", 820, new Object[] { ONE, new Integer(3), one });
		}
		addOpt("换牌", -2, null);
	}

	// Carries out the selected option.
	void act()
	{
		Object o[] = (Object[])opts.elementAt(opt);
		int code = code();
		Object data[] = (Object[])o[2];
		if (code == -2) {
			// The item: the selected tile is given up for a tile of the chosen kind.
			Tile give = (Tile)hand.elementAt(sel);
			swapItem.nextId = give.tileId;
			mine.removeFromHand(give);
			// Kind want maps to tile id want * 4 + 1: want 0 gives id 1 and want 33 gives id 133.
			// The state stays TURN, and the selection and options are rebuilt because the hand has
			// changed.
			host.takeTile(want * 4 + 1);
			sel = Math.max(0, hand.indexOf(drawn));
			turnOptions();
			return;
		}
		if (code == 816) {
			// On its own turn, seat 1 wins on a self-draw with no discard and with itself as the
			// source. In CLAIM the win uses lastDiscard and the discarding seat.
			boolean self = state == TURN;
			data = new Object[] { ONE, mine.collectMoves(self ? null : lastDiscard, self ? 1 : from, requestPurchase(),
					host.seatWind, roundWon, dealerSeat, !discarded, host.remainingTiles() == 0) };
		}
		if (code == 828) {
			mine.isOpen = true;
		}
		// WAIT is set before posting, so keys have no effect until Host calls back.
		state = WAIT;
		host.postMessage(code, data);
	}

	protected void keyPressed(int key)
	{
		int a = getGameAction(key);
		int d = a == LEFT || a == UP ? -1 : 1;
		if (state == MENU) {
			if (a == UP || a == DOWN) {
				// The menu's three rows wrap around: up from row 0 gives (0 + 3 - 1) % 3 = 2.
				opt = (opt + 3 + d) % 3;
			} else if ((a == LEFT || a == RIGHT) && opt == 1) {
				presetIndex = (presetIndex + 30 + d) % 30;
			} else if (a == FIRE) {
				if (opt == 2) {
					midlet.notifyDestroyed();
				} else {
					start(opt == 1);
				}
			}
		} else if (state == RESULT) {
			if (a == FIRE) {
				host.dispose();
				host = null;
				opt = 0;
				state = MENU;
			}
		} else if (state == TURN || state == CLAIM) {
			if (a == UP || a == DOWN) {
				opt = (opt + opts.size() + d) % opts.size();
			} else if ((a == LEFT || a == RIGHT) && code() == -2) {
				want = (want + 34 + d) % 34;
			} else if ((a == LEFT || a == RIGHT) && state == TURN) {
				sel = (sel + hand.size() + d) % hand.size();
				turnOptions();
			} else if (a == FIRE) {
				act();
			}
		}
		repaint();
	}

	static String name(Tile t)
	{
		if (t.suit == 4) {
			// Honour tiles use number 1..7 as an index into the seven characters; flowers read
			// "花n", and suited tiles are number plus suit, for example suit 2 number 5 gives "5筒".
			return "东南西北中发白".substring(t.number - 1, t.number);
		}
		if (t.suit == 5) {
			return "花" + t.number;
		}
		return t.number + "万筒条".substring(t.suit - 1, t.suit);
	}

	// Draws a tile 16 wide: the number above the suit, red for the tile that completed a hand.
	private static void drawTile(Graphics g, Tile t, int x, int y, boolean lit)
	{
		g.setColor(lit ? 0xffff80 : 0xf0f0e0);
		g.fillRect(x, y, 16, 28);
		g.setColor(0);
		g.drawRect(x, y, 16, 28);
		g.setColor(t.isRed ? 0xc00000 : 0);
		String s = name(t);
		// The last character goes on the lower line and the rest on the upper one, so an honour
		// has an empty upper line.
		g.drawString(s.substring(0, s.length() - 1), x + 8, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(s.substring(s.length() - 1), x + 8, y + 14, Graphics.TOP | Graphics.HCENTER);
	}

	private static Tile[] tiles(TileList l)
	{
		// The copy is made while holding the Vector's own lock, so paint never walks a list that
		// another thread is changing.
		synchronized (l) {
			Tile a[] = new Tile[l.size()];
			l.copyInto(a);
			return a;
		}
	}

	protected void paint(Graphics g)
	{
		int w = getWidth(), h = getHeight(), fh = g.getFont().getHeight();
		g.setColor(0x006030);
		g.fillRect(0, 0, w, h);
		g.setColor(0xffffff);
		if (state == MENU) {
			String lines[] = { "新一局", "特殊牌型: " + Host.ruleNames[Host.groupOf(presetIndex)] + " "
					+ Host.ruleLabels[Host.groupOf(presetIndex)] + " <" + (presetIndex + 1) + "/30>", "退出" };
			g.drawString("麻将   积分 " + balance, 4, 4, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < 3; i++) {
				g.drawString((i == opt ? "> " : "  ") + lines[i], 4, 40 + i * (fh + 8), Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		if (state == RESULT) {
			for (int i = 0; i < result.size(); i++) {
				g.drawString((String)result.elementAt(i), 4, 4 + i * fh, Graphics.TOP | Graphics.LEFT);
			}
			g.drawString("确定: 继续", 4, h - fh, Graphics.TOP | Graphics.LEFT);
		}
		Host hs = host;
		if (hs == null || hand == null || state == RESULT) {
			return;
		}
		// requestPurchase returns 1, so this always shows winds[0].
		g.drawString("圈风" + winds[requestPurchase() - 1] + " 庄:座位" + dealerSeat + " 余牌" + hs.remainingTiles()
				+ " 积分" + balance, 2, 2, Graphics.TOP | Graphics.LEFT);
		// For seats 2 to 4 only the counts of hand tiles and flowers and the meld text are shown,
		// never the tiles themselves.
		for (int s = 2; s <= 4; s++) {
			g.drawString("座位" + s + " " + hs.handTiles[s - 1].size() + "张 花" + hs.drawTiles[s - 1].size() + " "
					+ melds[s - 1], 2, 2 + (s - 1) * fh, Graphics.TOP | Graphics.LEFT);
		}
		Tile a[] = tiles(discards);
		for (int i = 0; i < a.length; i++) {
			// Discards wrap 14 per row, 17 pixels apart, and rows are 30 pixels apart.
			drawTile(g, a[i], 1 + (i % 14) * 17, 4 + 4 * fh + (i / 14) * 30, a[i] == lastDiscard);
		}
		g.setColor(0xffffff);
		g.drawString("座位1 花" + flowers.size() + " " + melds[0], 2, h - 2 * fh - 40, Graphics.TOP | Graphics.LEFT);
		a = tiles(hand);
		for (int i = 0; i < a.length; i++) {
			// The selected hand tile is raised 4 pixels and lit, but only during TURN.
			drawTile(g, a[i], 1 + i * 17, h - fh - 34 - (state == TURN && i == sel ? 4 : 0), state == TURN && i == sel);
		}
		int x = 2;
		for (int i = 0; (state == TURN || state == CLAIM) && i < opts.size(); i++) {
			String s = (String)((Object[])opts.elementAt(i))[0];
			// The item's label adds the kind it would take, drawn as that kind's first tile.
			if (i == opt && code() == -2) {
				s = s + "<" + name(new Tile(want * 4 + 1)) + ">";
			}
			int sw = g.getFont().stringWidth(s) + 6;
			g.setColor(i == opt ? 0xffff80 : 0x004020);
			g.fillRect(x, h - fh - 2, sw, fh + 1);
			g.setColor(i == opt ? 0 : 0xffffff);
			g.drawString(s, x + 3, h - fh - 1, Graphics.TOP | Graphics.LEFT);
			x += sw + 2;
		}
	}
}
