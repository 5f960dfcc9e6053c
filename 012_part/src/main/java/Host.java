import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

// Runs one hand on its own thread: keeps the wall, deals, passes the
// draw and collects the seats' claims each time a tile is discarded.
public final class Host implements Runnable, FanRules
{
	// Index of the preset layout used for a forced deal.
	public static int layoutIndex = 0;

	// The owning game.
	private MJGame game;
	// The four seats.
	private AiPlayer seats[];
	// The prevailing wind this round and whose turn it is.
	public int seatWind;
	/**
	 * Seats are numbered 1..4 and index the arrays as seat - 1. Seat 1's turn goes to the game;
	 * the other seats' turns go to their AiPlayer.
	 */
	public int currentSeat;
	// The seat named in the last message.
	private int actingSeat;
	// The tile most recently discarded, and the claim bookkeeping.
	private Tile lastTile;
	/**
	 * Set by every discard message; settleRound passes its negation to collectMoves.
	 */
	private boolean claimPending;

	// The physical shuffled wall of tiles.
	private TileList wall;
	// Number of tiles that must remain before the deal ends.
	private int reserveSize;
	// Starting hands and set-aside flower tiles.
	public TileList handTiles[];
	public TileList drawTiles[];
	// Per-seat claim state collected for the current discard.
	private int stepCounters[];
	/**
	 * Entries in stepCounters are 0 or a claim kind 1, 2, 3 or 6. advanceTurn clears all four
	 * after each dispatch.
	 */
	private TileList claimTiles[];
	private int targetSeat;
	// Worker thread that runs this host.
	private Thread worker;
	/**
	 * Each entry is a Hashtable with an Integer under "code" and, optionally, an Object[] under
	 * "data". Access is guarded by this object's monitor.
	 */
	private Vector messages;

	// Permutation used to force a deal into one of the preset layouts.
	public int dealOrder[] = new int[14];

	// Preset deal layouts: each entry gives 14 tile slots (0-based).
	// Selected by game.presetIndex or layoutIndex.
	public final int layouts[][] = {
		{0,4,8,12,16,20,24,28,32,9,13,17,25,26},
		{36,40,44,48,52,56,60,64,68,49,53,57,37,38},
		{72,76,80,84,88,92,96,100,104,93,97,101,89,90},
		{72,76,80,84,88,92,96,100,104,73,77,81,105,106},
		{88,89,90,64,65,66,0,1,2,16,17,18,104,105},
		{0,1,2,36,37,38,72,73,74,108,109,110,124,125},
		{20,21,22,24,25,26,88,89,90,96,97,98,80,81},
		{104,105,106,20,21,22,72,73,74,52,53,54,132,133},
		{124,125,126,128,129,130,132,133,44,48,52,12,16,20},
		{124,125,126,132,133,134,128,129,72,76,80,40,44,48},
		{128,129,130,132,133,134,124,125,16,17,18,36,37,38},
		{124,125,126,128,129,130,132,133,72,73,74,0,1,2},
		{124,125,126,132,133,134,128,129,92,96,100,28,29,30},
		{124,125,126,128,129,130,132,133,92,96,100,8,9,10},
		{108,109,110,112,113,114,116,117,118,120,121,60,61,62},
		{108,109,110,116,117,118,120,121,122,112,113,0,1,2},
		{108,109,110,112,113,114,120,121,122,116,117,40,44,48},
		{112,113,114,116,117,118,120,121,122,108,109,84,88,92},
		{124,125,126,128,129,130,132,133,134,108,109,110,120,121},
		{124,125,126,128,129,130,132,133,134,116,117,118,112,113},
		{124,125,126,128,129,130,132,133,134,112,113,114,108,109},
		{124,125,126,128,129,130,132,133,134,120,121,122,112,113},
		{124,125,126,128,129,130,132,133,134,108,109,110,120,121},
		{124,125,126,128,129,130,132,133,134,84,85,86,52,53},
		{124,125,126,128,129,130,132,133,134,80,84,88,108,109},
		{124,125,126,128,129,130,132,133,134,36,40,44,88,89},
		{108,109,110,112,113,114,116,117,118,120,121,122,124,125},
		{108,109,110,112,113,114,116,117,118,120,121,122,36,37},
		{108,109,110,112,113,114,116,117,118,120,121,122,88,89},
		{108,109,110,112,113,114,116,117,118,120,121,122,20,21},
	};
	// Names and fan values of seven special hands.
	static String ruleNames[] = {
		"清一色一条龙",
		"四暗刻",
		"小三元",
		"小四喜",
		"字一色",
		"大三元",
		"大四喜"
	};
	/**
	 * Parallel to ruleNames: the same index names the same hand.
	 */
	static String ruleLabels[] = {
		"40番",
		"64番",
		"64番",
		"64番",
		"88番",
		"88番",
		"88番"
	};

	// Map an index 0-29 to one of seven groups; anything else gives 0.
	public static int groupOf(int number)
	{
		// 0-3 and any out-of-range value give 0, 4-7 give 1, 8-13 give 2, 14-17 give 3, 18-21 give
		// 4, 22-25 give 5 and 26-29 give 6; for example, 10 gives 2.
		int group = 0;
		if ((number < 0) || (number >= 4))
		{
			if ((number < 4) || (number >= 8))
			{
				if ((number < 8) || (number >= 14))
				{
					if ((number < 14) || (number >= 18))
					{
						if ((number < 18) || (number >= 22))
						{
							if ((number < 22) || (number >= 26))
							{
								if ((number >= 26) && (number < 30))
								{
									group = 6;
								}
							}
							else
							{
								group = 5;
							}
						}
						else
						{
							group = 4;
						}
					}
					else
					{
						group = 3;
					}
				}
				else
				{
					group = 2;
				}
			}
			else
			{
				group = 1;
			}
		}
		return group;
	}

	// Scan the seats right after the current one for a '3 claim';
	// return the first such seat, or 0 if none.
	private int findSeatClaimingThree()
	{
		// Seats are taken in nextSeat order and the current seat is never checked; with seat 2
		// current the order is 1, 4, 3.
		for (int i = nextSeat(currentSeat),k = 0; k < 3; i = nextSeat(i)) {
			if (stepCounters[(i - 1)] == 3) {
				return i;
			}
			k++;
		}
		return 0;
	}

	// A claim of kind 3 is accepted: the claimant takes the discard
	// and plays on without drawing.
	private void resolveThreeClaim()
	{
		seats[(targetSeat - 1)].addChow(lastTile, claimTiles[(targetSeat -
									   1)]);
		game.onThreeClaim(targetSeat, lastTile, claimTiles[(targetSeat - 1)]);
		// The claimant becomes the current seat, and startTurn does not draw for it.
		currentSeat = targetSeat;
		startTurn();
	}

	// Build a fresh deal: creates the 144 tiles, shuffles them (or
	// forces one of the preset layouts) and starts the worker thread.
	public Host(MJGame g)
	{
		int[] mugs = {
			44, 48, 52, 56, 60, 64, 68, 72, 76, 80, 114, 115, 130, 131, 84, 88, 92, 96, 100, 104, 108, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40
		};
		this.dealOrder = new int[14];
		this.seats = new AiPlayer[4];
		this.seatWind = 1;
		this.currentSeat = 1;
		this.actingSeat = 1;
		this.wall = new TileList();
		this.reserveSize = 14;
		this.handTiles = new TileList[4];
		this.drawTiles = new TileList[4];
		this.stepCounters = new int[4];
		this.claimTiles = new TileList[4];
		this.messages = new Vector();

		this.game = g;
		int i = 0;
		// Before the shuffle, wall slot k holds tile id k + 1, so old[] values and layout entries
		// name tiles by id - 1.
		do
		{
			Tile tile = new Tile(i + 1);
			this.wall.addElement(tile);
			i++;
		} while (i < 144);
		Random random = new Random();
		// old is the deal order: wall slot old[i] is drawn i-th. It starts as the identity.
		int[] old = new int[144];
		i = 0;
		do
		{
			old[i] = i;
			i++;
		} while (i < 144);
		if (this.game.presetLayout)
		{
			i = 0;
			do
			{
				// Every layout entry is below 136, so no preset slot is a flower.
				this.dealOrder[i] = (this.layouts[this.game.presetIndex][i]);
				i++;
			} while (i < 14);
			// Moves a random one of the 14 into position 13, because only the first 13 are placed
			// at the front below.
			int next = Math.abs(random.nextInt()) % 14;
			int tmp = this.dealOrder[next];
			this.dealOrder[next] = (this.dealOrder[13]);
			this.dealOrder[13] = (tmp);
			i = 0;
			do
			{
				// The preset slot is swapped in from wherever earlier swaps have left it.
				int at = i;
				while (old[at] != this.dealOrder[i]) {
					at++;
				}
				tmp = old[i];
				old[i] = (this.dealOrder[i]);
				old[at] = (tmp);
				i++;
			} while (i < 13);
			// Slots from 13 on are shuffled on their own, so the front placement is kept.
			int[] tail = new int[old.length - 13];
			i = 0;
			do
			{
				tail[i] = (old[i + 13]);
				i++;
			} while (i < old.length - 13);
			i = 1;
			do
			{
				next = Math.abs(random.nextInt()) % 128;
				tmp = tail[144 - i - 1 - 14];
				tail[144 - i - 1 - 14] = (tail[next]);
				tail[next] = (tmp);
				i++;
			} while (i < 129);
			i = 13;
			do
			{
				old[i] = (tail[(i - 13)]);
				i++;
			} while (i < 144);
			// Slot 140 is inside the last 14 tiles, which are never drawn, so the tile from slot
			// 13 never comes into play.
			tmp = old[13];
			old[13] = (old[140]);
			old[140] = (tmp);
		}
		else if ((this.game.purchased) && (this.game.balance <= -10))
		{
			// Reached only when game.purchased is set and balance is -10 or lower. roundCount % 10
			// == 5 (e.g. 15) picks layout 0..14, and roundCount % 20 == 19 (e.g. 39) picks 15..29.
			// Otherwise the static layoutIndex from an earlier deal is reused.
			if ((this.game.roundCount % 10 < 6) && (this.game.roundCount % 10 > 4)) {
				layoutIndex = Math.abs(random.nextInt()) % 15;
			} else if (this.game.roundCount % 20 > 18) {
				layoutIndex = Math.abs(random.nextInt()) % 15 + 15;
			}
			// All 13 layout slots go to the front of the wall, which is dealt to seat 1 first.
			i = 0;
			do
			{
				int at = i;
				while (old[at] != this.layouts[layoutIndex][i]) {
					at++;
				}
				int tmp = old[i];
				old[i] = (this.layouts[layoutIndex][i]);
				old[at] = (tmp);
				i++;
			} while (i < 13);
			int[] tail = new int[old.length - 13];
			i = 0;
			do
			{
				tail[i] = (old[i + 13]);
				i++;
			} while (i < old.length - 13);
			i = 0;
			do
			{
				int next = Math.abs(random.nextInt()) % 129;
				int tmp = tail[144 - i - 1 - 13];
				tail[144 - i - 1 - 13] = (tail[next]);
				tail[next] = (tmp);
				i++;
			} while (i < 130);
			i = 13;
			do
			{
				old[i] = (tail[(i - 13)]);
				i++;
			} while (i < 144);
			int size;
			// Three random swaps move front tiles to slots 120-129, or to 130-139 for layouts
			// 15..29. Slots 130-139 lie in the 14-tile reserve and are never drawn.
			if (layoutIndex > 14) {
				size = 130;
			} else {
				size = 120;
			}
			i = 0;
			do
			{
				int x = Math.abs(random.nextInt()) % 13;
				int y = Math.abs(random.nextInt()) % 10 + size;
				int tmp = old[x];
				old[x] = (old[y]);
				old[y] = (tmp);
				i++;
			} while (i < 3);
			// As above, slot 140 is in the reserve.
			int tmp = old[13];
			old[13] = (old[140]);
			old[140] = (tmp);
		}
		else
		{
			this.reserveSize = 14;
			i = 0;
			do
			{
				// Walks from the end and swaps each slot with one of the first 142.
				int next = Math.abs(random.nextInt()) % 142;
				int tmp = old[144 - i - 1];
				old[144 - i - 1] = (old[next]);
				old[next] = (tmp);
				i++;
			} while (i < 143);
		}
		TileList tiles = new TileList();
		i = 0;
		do
		{
			// drawFromWall takes slot 0, so this reordering makes draws follow old[].
			tiles.addElement(this.wall.elementAt(old[i]));
			i++;
		} while (i < 144);
		this.wall = tiles;
		// The thread only waits until the first message is posted.
		this.worker = new Thread(this);
		this.worker.start();
	}

	// A seat has won: work out who pays whom in points and show the
	// result.
	private void settleRound()
	{
		// Seat 1's winning tiles arrive in claimTiles with its message, while other seats compute
		// theirs. The last argument tells collectMoves that the win came when only the reserve was
		// left.
		int bonus = this.game.roundWon;
		TileList moves;
		int winnerSeat;
		if (this.targetSeat != 1)
		{
			int btnRule = this.game.requestPurchase();
			moves = (this.seats[(this.targetSeat - 1)].collectMoves(
						   lastTile, this.currentSeat, btnRule, this.seatWind, bonus, this.game.dealerSeat, !this
						   .claimPending, this.wall.size() == this.reserveSize));
		}
		else
		{
			moves = (this.claimTiles[(this.targetSeat - 1)]);
		}
		int fan = MahjongFanCalculator.sumScores(moves);
		winnerSeat = 0;
		int[] delta = new int[4];
		if (this.targetSeat == this.currentSeat)
		{
			int sum = 0;
			int seat = 0;
			do
			{
				if (seat + 1 != this.targetSeat)
				{
					delta[seat] = (-100 - 50 * fan);
					if (seat + 1 == this.game.dealerSeat)
					{
						winnerSeat = 1 + bonus * 2;
						delta[seat] -= winnerSeat * 50;
					}
					sum += delta[seat];
				}
				seat++;
			} while (seat < 4);
			delta[(this.targetSeat - 1)] = -sum;
			if (winnerSeat > 0)
			{
				String label = "(庄家1番";
				if (bonus > 0) {
					label = new StringBuffer().append(label).append(
							"+连").append(bonus).append("拉").append(bonus)
						.append("=").append(winnerSeat).append("番").toString();
				}
				moves.addElement(MahjongFanCalculator.createFan(new StringBuffer()
							.append(label).append(")").toString(),
						winnerSeat));
			}
		}
		else
		{
			// Win on a discard: only the discarder pays, 100 + 50 per fan, so fan 8 gives +500 /
			// -500.
			delta[(this.targetSeat - 1)] = (100 + 50 * fan);
			delta[(this.currentSeat - 1)] = (-delta[(this.targetSeat -
									   1)]);
		}
		this.game.showResult(this.targetSeat,
							 this.targetSeat == this.currentSeat, moves, delta);
	}

	// Tiles still available to draw; the reserve is never dealt.
	final int remainingTiles()
	{
		// After dispose the wall is null, and 10 is returned instead of throwing.
		if (this.wall == null) {
			return 10;
		}
		return this.wall.size() - this.reserveSize;
	}

	// Pass the turn: first let any pending claims resolve, otherwise
	// move on to the seat after the one that acted and continue.
	private void advanceTurn()
	{
		// The counters are cleared whether or not a claim was taken, so no claim carries over to
		// the next discard.
		int fate = dispatchClaim();
		int i = 0;
		do
		{
			this.stepCounters[i] = 0;
			i++;
		} while (i < 4);
		if (fate != 0) {
			return;
		}
		// The seat after the one that sent the message plays next.
		this.currentSeat = this.actingSeat;
		this.currentSeat = nextSeat(this.currentSeat);
		continueTurn();
	}

	// Take the next tile off the wall, or null once only the reserve
	// is left.
	private Tile drawFromWall()
	{
		// Tiles come off the front, and the last reserveSize tiles are never dealt. reserveSize
		// only grows.
		if (this.wall.size() <= this.reserveSize) {
			return null;
		}
		Tile t = (Tile)this.wall.elementAt(0);
		this.wall.removeElementAt(0);
		return t;
	}

	// Host loop cancellation.
	protected final synchronized void dispose()
	{
		// Because this is synchronized, it runs only while the host thread is inside wait(), never
		// while a message is being handled.
		int i = 0;
		do
		{
			if (this.seats[i] != null) {
				this.seats[i].evaluateHand();
			}
			i++;
		} while (i < 4);
		// Clearing worker ends the run loop once notifyAll wakes it.
		this.worker = null;
		notifyAll();
		this.wall.removeAllElements();
		this.wall = null;
		this.game = null;
	}

	// Queue a message for the host thread.
	public final synchronized void postMessage(int what, Object[] value) {
		// Can be called from any thread. It blocks while a handler runs, because run holds the
		// monitor.
		Hashtable m;
		(m = new Hashtable()).put("code", new Integer(what));
		if (value != null) {
			m.put("data", value);
		}
		this.messages.addElement(m);
		notifyAll();
	}

	// The seat before s, wrapping from 1 to 4.
	private static int nextSeat(int s)
	{
		// Seats go downward, so nextSeat(3) is 2 and nextSeat(1) is 4.
		if (s == 1) {
			return 4;
		}
		return s - 1;
	}

	// Scan the seats right after the current one for a '6 claim';
	// return its seat or 0.
	private int findSeatClaimingSix()
	{
		int i = nextSeat(this.currentSeat);
		int k = 0;
		do
		{
			if (this.stepCounters[(i - 1)] == 6) {
				return i;
			}
			i = nextSeat(i);
		} while (++k < 3);
		return 0;
	}

	// React to a message posted to the host thread.
	private void handleMessage(int code, Object[] data)
	{
		if (data != null) {
			// data[0] must be an Integer seat 1..4, because every handler indexes arrays with it
			// minus one.
			this.actingSeat = ((Integer)data[0]).intValue();
		}
		switch (code) {
		case 508:
			advanceTurn();
			break;
		case 816:
			// On its own turn the seat wins at once. Otherwise the claim waits for dispatchClaim,
			// which checks kind 6 first.
			this.stepCounters[(this.actingSeat - 1)] = 6;
			this.claimTiles[(this.actingSeat - 1)] = ((TileList)
							data[1]);
			if (this.currentSeat == this.actingSeat) {
				this.targetSeat = this.actingSeat;
				settleRound();
			} else {
				advanceTurn();
			}
			break;
		case 818:
			this.stepCounters[(this.actingSeat - 1)] = 2;
			this.claimTiles[(this.actingSeat - 1)] = ((TileList)
							data[1]);
			advanceTurn();
			break;
		case 820:
			int kind = ((Integer)data[1]).intValue();
			TileList dream = (TileList)data[2];
			// Every such message holds back two more wall tiles, whatever its kind.
			this.reserveSize += 2;
			if (kind == 1) {
				this.stepCounters[(this.actingSeat - 1)] = 1;
				this.claimTiles[(this.actingSeat - 1)] = dream;
				advanceTurn();
			} else {
				if (kind == 2) {
					this.game.onPong(this.actingSeat, dream);
					this.seats[(this.actingSeat - 1)].addKongSet(dream);
				} else {
					this.game.onKong(this.actingSeat, dream);
					// Only the first tile of the list is passed on.
					this.seats[(this.actingSeat - 1)].declareKong((Tile)dream
							.elementAt(0));
				}
				// continueTurn draws for currentSeat, which this message does not change.
				continueTurn();
			}
			break;
		case 822:
			this.stepCounters[(this.actingSeat - 1)] = 3;
			this.claimTiles[(this.actingSeat - 1)] = ((TileList)
							data[1]);
			advanceTurn();
			break;
		case 828:
			this.claimPending = true;
			this.lastTile = ((Tile)data[1]);

			Tile discard = this.lastTile;
			boolean anyClaim = false;
			// Only seats 2..4 are asked, never the discarder; seat 1 is not asked here.
			int j = 1;
			do
			{
				if (j + 1 != this.actingSeat)
				{
					this.stepCounters[j] = (this.seats[j].classifyMove(discard));
					this.claimTiles[j] = (this.seats[j].getResult());
					if (this.stepCounters[j] != 0) {
						anyClaim = true;
					}
				}
				j++;
			} while (j < 4);
			if (!anyClaim)
			{
				// With no claim, only the seat after the discarder may claim kind 3, and only if
				// it is not seat 1.
				j = nextSeat(this.actingSeat);
				if (j != 1)
				{
					this.stepCounters[(j - 1)] = (this.seats[(j - 1)].tryRemovePairs(discard) ?
									  3 : 0);
					this.claimTiles[(j - 1)] = (this.seats[(j - 1)].getResult());
				}
			}
			if (this.actingSeat == 1) {
				this.seats[0].removeFromHand(discard);
			}
			// If onDiscard returns true, the turn is not advanced here and a later message must
			// advance it. The 300 ms sleep holds the monitor.
			if (!this.game.onDiscard(this.actingSeat, discard, anyClaim))
			{
				try
				{
					Thread.currentThread().sleep(300L);
				}
				catch (InterruptedException ex) {}
				advanceTurn();
			}
			break;
		default:
			// Unknown codes are printed and treated as a pass.
			System.out.println(new StringBuffer().append("start    i=").append(
					   code).toString());
			advanceTurn();
		}
	}

	// Start the current seat's turn: seat 1 is handed to the game,
	// the other seats to their player objects.
	private void startTurn()
	{
		if (this.currentSeat != 1) {
			this.seats[(this.currentSeat - 1)].countSuitsPresent();
		} else {
			this.game.awaitHumanTurn();
		}
	}

	// Advance to the next draw; if the wall is exhausted the hand
	// ends with no winner.
	private void continueTurn()
	{
		if (!prepareNextTile())
		{
			int[] nothing = new int[4];
			// Seat 0 and four zero deltas report a hand with no winner.
			this.game.showResult(0, false, new TileList(),
								 nothing);
		}
		else
		{
			startTurn();
		}
	}

	// Draw tiles for the current seat until one is kept: a flower
	// leads to another draw unless it is pending or matches one of
	// the game's selected tiles.  Returns false when the wall runs dry.
	private boolean prepareNextTile()
	{
		boolean placed = false;
		while (!placed)
		{
			Tile tile;
			if ((tile = drawFromWall()) == null) {
				return false;
			}
			// Every drawn tile, flowers included, is reported and applied before the keep checks.
			this.game.onTileDrawn(this.currentSeat, tile);
			this.seats[(this.currentSeat - 1)].applyMove(tile);
			if (!tile.isFlower()) {
				placed = true;
			}
			int x;
			// A flower is also kept if it is in pending, if its id is in selectedTiles, or if its
			// kind matches a selectedTiles entry that equals discardTile and is not 200.
			for (x = 0; x < this.game.backgroundTile.pending
					.size(); x++) {
				if (this.game.backgroundTile.pending
					.elementAt(x) == tile) {
					placed = true;
				}
			}
			for (x = 0; x < this.game.selectedTiles.length; x++) {
				for (int y = 0; y < 3; y++) {
					if (this.game.selectedTiles[x][y] == tile.tileId) {
						placed = true;
					}
				}
			}
			for (x = 0; x < this.game.selectedTiles.length; x++) {
				for (int y = 0; y < 3; y++) {
					if ((this.game.selectedTiles[x][y] == this.game.discardTile[x][y]) && (this.game.selectedTiles[x][y] != 200))
					{
						// Ids map to kinds four at a time, as in Tile: id 37 gives kind 9.
						int kind = (this.game.selectedTiles[x][y] - 1) / 4;
						if (kind == tile.kindIndex) {
							placed = true;
						}
					}
				}
			}
		}
		return true;
	}

	// Give the current seat the tile with this id, swapping it out of
	// the other seats' hands for a fresh tile; repeats while the tile
	// is a flower and not otherwise kept.
	public final boolean takeTile(int tileId)
	{
		if (this.game.backgroundTile.selectCount > 0) {
			this.game.backgroundTile.selectCount = 0;
		}
		boolean placed = false;
		while (!placed)
		{
			Tile tile = new Tile(tileId);
			new Tile(0);
			// Only seats 2..4 are searched. A matching tile is taken out and its slot refilled
			// with a new tile numbered by swapItem.nextId, so hand sizes stay the same and the
			// wall is untouched.
			for (int x = 1; x < 4; x++) {
				for (int y = 0; y < this.handTiles[x].size(); y++)
				{
					Tile held;
					if ((held = (Tile)this.handTiles[x]
						 .elementAt(y)).tileId == tileId)
					{
						tile = held;
						this.handTiles[x].removeElementAt(y);
						this.seats[x].tileTaken(held);
						Tile replacement = new Tile(this.game.swapItem.nextId);
						this.handTiles[x].insertElementAt(replacement, y);
					}
				}
			}
			int x;
			for (x = 0; x < this.game.backgroundTile.pending
					.size(); x++) {
				if (this.game.backgroundTile.pending
					.elementAt(x) == tile) {
					placed = true;
				}
			}
			for (x = 0; x < this.game.selectedTiles.length; x++) {
				for (int y = 0; y < 3; y++) {
					if (this.game.selectedTiles[x][y] == tile.tileId) {
						placed = true;
					}
				}
			}
			for (x = 0; x < this.game.selectedTiles.length; x++) {
				for (int y = 0; y < 3; y++) {
					if ((this.game.selectedTiles[x][y] == this.game.discardTile[x][y]) && (this.game.selectedTiles[x][y] != 200))
					{
						int kind = (this.game.selectedTiles[x][y] - 1) / 4;
						if (kind == tile.kindIndex) {
							placed = true;
						}
					}
				}
			}
			if (tile == null) {
				return false;
			}
			this.game.onTileDrawn(this.currentSeat, tile);
			this.seats[(this.currentSeat - 1)].applyMove(tile);
			if (!tile.isFlower()) {
				placed = true;
			}
		}
		return true;
	}

	// Host loop: execute each posted message, sleeping when idle.
	public final synchronized void run()
	{
		// The monitor is held except inside wait(), so handlers run one at a time. A message is
		// removed only after its handler returns, and messages posted meanwhile queue behind it.
		Thread thread = Thread.currentThread();
		while (thread == this.worker)
		{
			while (this.messages.size() > 0)
			{
				Hashtable m = (Hashtable)this.messages.firstElement();
				handleMessage(((Integer)m.get("code")).intValue(),
							(Object[])(Object[])m.get("data"));
				this.messages.removeElementAt(0);
			}
			try
			{
				wait();
			}
			catch (InterruptedException ex) {}
		}
	}

	// Deal a new hand: choose wind, hand each seat its playable tiles
	// and flowers, then start the turn.
	public final void startRound()
	{
		this.game.roundCount += 1;
		// Random wind 1..4, independent of the dealer seat.
		this.seatWind = (Math.abs(new Random().nextInt()) % 4 + 1);
		int i = 0;
		do
		{
			this.handTiles[i] = new TileList();
			this.drawTiles[i] = new TileList();
			// The dealer's seat gets 14 tiles; the other three get 13.
			int size = i + 1 == this.game.dealerSeat ? 14 : 13;
			// Flowers go to drawTiles and do not count toward size, so the seats take consecutive
			// runs of the wall, seat 1 first. At most 61 draws come from 130 drawable tiles, so
			// drawFromWall never returns null here.
			for (int x = 0; x < size;)
			{
				Tile tile;
				if ((tile = drawFromWall()).isFlower()) {
					this.drawTiles[i].addElement(tile);
				} else {
					this.handTiles[i].addElement(tile);
					x++;
				}
			}
			RoundState.sortHand(this.handTiles[i]);
			i++;
		} while (i < 4);
		// dealerSeat must be 1..4, since it is the dealer seat and indexes seats.
		this.currentSeat = this.game.dealerSeat;
		int seat = 0;
		do
		{
			this.seats[seat] = new AiPlayer(this, seat + 1, this.handTiles[seat], this.drawTiles[seat], this.game.aiRange[0] / 1000);
			seat++;
		} while (seat < 4);
		this.game.setInitialHands(this.handTiles[0], this.drawTiles[0]);
		// A dealer other than seat 1 starts only after a 500 ms sleep on this thread.
		if (this.currentSeat != 1) {
			try
			{
				Thread.currentThread().sleep(500L);
			}
			catch (InterruptedException ex) {}
		}
		startTurn();
	}

	// Scan the seats right after the current one for a '2 claim';
	// return the first such seat, or 0 if none.
	private int findSeatClaimingTwo()
	{
		int i = nextSeat(this.currentSeat);
		int k = 0;
		do
		{
			if (this.stepCounters[(i - 1)] == 2) {
				return i;
			}
			i = nextSeat(i);
		} while (++k < 3);
		return 0;
	}

	// Scan the seats right after the current one for a '1 claim';
	// return the first such seat, or 0 if none.
	private int findSeatClaimingOne()
	{
		int i = nextSeat(this.currentSeat);
		int k = 0;
		do
		{
			if (this.stepCounters[(i - 1)] == 1) {
				return i;
			}
			i = nextSeat(i);
		} while (++k < 3);
		return 0;
	}

	// A claim of kind 2 is accepted: the claimant takes the discard
	// and plays on without drawing.
	private void resolveTwoClaim()
	{
		this.seats[(this.targetSeat - 1)].addMeld(this.lastTile, this.claimTiles[(this.targetSeat -
									  1)]);
		this.game.onTwoClaim(
					   this.targetSeat,
					   this.lastTile, this.claimTiles[(this.targetSeat - 1)]);
		this.currentSeat = this.targetSeat;
		startTurn();
	}

	// A claim of kind 1 is accepted: the claimant takes the discard
	// and then draws.
	private void resolveOneClaim()
	{
		this.seats[(this.targetSeat - 1)].addKongMeld(this.lastTile, this.claimTiles[(this.targetSeat -
									 1)]);
		this.game.onOneClaim(
					   this.targetSeat,
					   this.lastTile, this.claimTiles[(this.targetSeat - 1)]);
		this.currentSeat = this.targetSeat;
		continueTurn();
	}

	// Resolve any claims raised by the last discard, in the order
	// 6, 2, 1, 3; returns the kind handled, or 0 if none.
	private int dispatchClaim()
	{
		// Among seats with the same kind, the first in nextSeat order from the current seat wins.
		// A kind 6 claim beats every other kind, whatever the seat.
		this.targetSeat = findSeatClaimingSix();
		if (this.targetSeat != 0)
		{
			settleRound();
			return 6;
		}
		this.targetSeat = findSeatClaimingTwo();
		if (this.targetSeat != 0)
		{
			resolveTwoClaim();
			return 2;
		}
		this.targetSeat = findSeatClaimingOne();
		if (this.targetSeat != 0)
		{
			resolveOneClaim();
			return 1;
		}
		this.targetSeat = findSeatClaimingThree();
		if (this.targetSeat != 0)
		{
			resolveThreeClaim();
			return 3;
		}
		return 0;
	}

}
