/*
 * Scores a finished Mahjong hand as a list of fan entries, each a Hashtable with a name and a
 * score. Methods that add, meld or remove tiles fill the concealed hand and the meld lists during
 * play. calculateFans then adds the fans that depend on the whole hand, splits the concealed hand
 * into ten value groups and passes the three suited groups to isValidFinal. isValidFinal walks
 * every way of cutting those groups into triplets and runs, keeping the current choice on two
 * stacks, and calls evaluateHand for each complete cut. evaluateHand keeps the highest-scoring cut
 * in bestResult, which calculateFans appends at the end.
 */
import java.util.Hashtable;

/**
 * Fan (番) calculator for Mahjong.
 *
 * Evaluates a winning hand and detects applicable scoring patterns (番).
 */
public class MahjongFanCalculator implements FanRules
{
	protected int seatIndex;
	/**
	 * Concealed tiles. addTile sends flowers to fixedTiles instead, so flowers never reach this
	 * list.
	 */
	protected TileList handTiles;
	/**
	 * One tile per pong. addMeld fills it, and so does addKongMeld, so melded kongs sit here too.
	 */
	protected TileList pongSets = new TileList();
	protected int kongCount;
	/**
	 * One tile per kong added through addKongSet. The wind and dragon counters score each entry as
	 * three tiles.
	 */
	protected TileList kongSets = new TileList();
	/**
	 * One tile per chow, the one with the lowest tileId. evaluateHand treats it as the start of
	 * the run.
	 */
	protected TileList chowSets = new TileList();
	/**
	 * Pong tiles checked by isTileInMelds; only addMeld fills it.
	 */
	protected TileList meldedTiles = new TileList();

	protected TileList tempHand;

	/**
	 * Indices 0 to 2 flag each suit and index 3 flags honors. calculateFans fills it before any
	 * decomposition, and evaluateHand reads it to choose between the mixed and pure forms of a
	 * fan.
	 */
	private boolean[] suitPresent = new boolean[4];
	protected boolean meldDeclared;

	/**
	 * Tile of the pair in the decomposition being scored. It is set before each isValidFinal call
	 * and read by evaluateHand.
	 */
	private Tile winTile; // 将牌
	/**
	 * Honor triplets still held in the concealed hand, one tile each. They count as concealed
	 * triplets in evaluateHand.
	 */
	private TileList sequenceTiles = new TileList();
	/**
	 * Stacks for the current decomposition. isValidFinal pushes one tile per triplet or run before
	 * recursing and pops it afterwards, so the stacks hold exactly the sets chosen so far.
	 */
	private TileList tripletStack = new TileList();
	private TileList chowStack = new TileList();
	/**
	 * Fans for the current call. evaluateHand swaps in a fresh list while scoring one
	 * decomposition and restores this one afterwards.
	 */
	private TileList fanResults;
	/**
	 * Fans of the highest-scoring decomposition found so far.
	 */
	private TileList bestResult = new TileList();

	protected boolean hasBonusTile;
	protected Tile lastTile;	// 胡的牌
	/**
	 * Flower tiles, used only for the flower fans.
	 */
	protected TileList fixedTiles = new TileList();

	protected int windIndex;

	// 天听需要的额外信息
	protected boolean isOpen;

	/**
	 * Checks the shape only. Every value group must hold a multiple of three tiles, except exactly
	 * one group whose size leaves a remainder of two. For example, group sizes 5, 3, 3 and 3 pass,
	 * while a group of 4 fails at once. Honor groups get only this count check; the three suited
	 * groups are then split by canWinWithPair.
	 */
	protected final boolean isWinningHand(final TileList tiles)
	{
		TileList[] hand = groupByValue(tiles);
		int i = 0;
		int groups = 0;
		do
		{
			// The size mod 3 tells what is left after taking triplets: 0 is complete, 2 means this
			// group must hold the pair, and 1 can never be used up.
			switch(hand[i].size() % 3)
			{
			case 2:
				if(groups++ > 0) // more than one pair
					return false;
				break;
			case 1:
				return false; // not winnable
			}
		} while (++i < 10);
		if(groups == 0) // doesn't have the needed pair
			return false;
		// valid hand?
		for(i = 0; i < 3; i++)
		{
			if(!canWinWithPair(hand[i]))
				return false;
		}
		return true;
	}

	/**
	 * The three lists are the first, second and third suited groups, each with its pair already
	 * removed. The method splits the first non-empty list, taking its first tile either as a
	 * triplet or as the start of a run, and recurses. Both choices are always tried, even after
	 * one succeeds, so evaluateHand sees every complete decomposition. It returns true if any path
	 * empties all three lists.
	 */
	private boolean isValidFinal(final TileList pairs, final TileList chows,
			final TileList pongs)
	{
		// All three lists are empty, so the stacks describe a full decomposition and it is scored
		// here.
		if(pairs.size() + chows.size() + pongs.size() == 0)
		{
			evaluateHand();
			return true;
		}

		if(pairs.size() % 3 != 0 || chows.size() % 3 != 0 || pongs.size() % 3 != 0)
			return false;

		boolean pongsValid = false, chowsValid = false;
		if(pairs.size() > 0)
		{
			TileList nextPairs = removeFirstGroup(pairs);
			// From a multiple of three, removing only one or two tiles leaves a remainder. This
			// check therefore confirms that a full triplet came off.
			if(nextPairs.size() % 3 == 0)
			{
				// the first tiles form a triplet
				tripletStack.addElement(pairs.firstElement());
				pongsValid = isValidFinal(nextPairs, chows, pongs);
				tripletStack.removeElement(tripletStack.lastElement());
			}
			// removePair takes the first tile and the next two consecutive ranks. A short run
			// again shows up as a remainder.
			TileList nextChows = removePair(pairs);
			if(nextChows.size() % 3 == 0)
			{
				// the first tiles form a run
				chowStack.addElement(pairs.firstElement());
				chowsValid = isValidFinal(nextChows, chows, pongs);
				chowStack.removeElementAt(chowStack.size()-1);
			}
		}
		else if(chows.size() > 0)
		{
			TileList groups = removeFirstGroup(chows);
			if(groups.size() % 3 == 0)
			{
				// the first tiles form a triplet
				tripletStack.addElement(chows.firstElement());
				pongsValid = isValidFinal(pairs, groups, pongs);
				tripletStack.removeElement(tripletStack.lastElement());
			}
			TileList chowsV = removePair(chows);
			if(chowsV.size() % 3 == 0)
			{
				// the first tiles form a run
				chowStack.addElement(chows.firstElement());
				chowsValid = isValidFinal(pairs, chowsV, pongs);
				chowStack.removeElementAt(chowStack.size()-1);
			}
		}
		else
		{
			TileList groups = removeFirstGroup(pongs);
			if(groups.size() % 3 == 0)
			{
				// the first tiles form a triplet
				tripletStack.addElement(pongs.firstElement());
				pongsValid = isValidFinal(pairs, chows, groups);
				tripletStack.removeElement(tripletStack.lastElement());
			}
			TileList pongsV = removePair(pongs);
			if(pongsV.size() % 3 == 0)
			{
				// the first tiles form a run
				chowStack.addElement(pongs.firstElement());
				chowsValid = isValidFinal(pairs, chows, pongsV);
				chowStack.removeElementAt(chowStack.size()-1);
			}
		}

		return pongsValid || chowsValid;
	}

	/**
	 * Lists the chows the given tile could complete with hand tiles. Slot 0 uses the two ranks
	 * below, slot 1 one below and one above, and slot 2 the two above; a slot stays null when a
	 * tile is missing. For a 5 with 3, 4 and 6 held, slots 0 and 1 are filled and slot 2 is null
	 * for lack of a 7. The tile is also stored as lastTile, even when it is null.
	 */
	protected final Tile[][] findSequences(final Tile tile)
	{
		final Tile[][] result = new Tile[3][];
		this.lastTile = tile;
		if(tile == null)
			return result;

		// Honors cannot form runs, so they get the all-null result.
		if(tile.suit > 3)
			return result;

		final int suit  = tile.suit;
		int rank;

		final TileList tiles = filterByTile(handTiles, tile);

		// Ranks outside 1 to 9 return null, so a 1 or a 2 simply gets no lower candidates.
		final Tile lo2 = findTileByRankSuit(tiles, suit, (rank = tile.number) - 2);
		final Tile lo1 = findTileByRankSuit(tiles, suit, rank-1);
		final Tile hi1 = findTileByRankSuit(tiles, suit, rank+1);
		final Tile hi2 = findTileByRankSuit(tiles, suit, rank+2);

		if(lo2 != null && lo1 != null)
			result[0] = new Tile[] { tile, lo2, lo1 };

		if(lo1 != null && hi1 != null)
			result[1] = new Tile[] { tile, lo1, hi1 };

		if(hi1 != null && hi2 != null)
			result[2] = new Tile[] { tile, hi1, hi2 };

		return result;
	}

	/**
	 * Returns the first match in list order. Returns null when nothing matches or when the rank is
	 * outside 1 to 9.
	 */
	protected static Tile findTileByRankSuit(final TileList tiles,
			final int suit, final int rank) {
		if(rank < 1 || rank > 9)
			return null;

		for(int i = 0; i < tiles.size(); i++)
		{
			Tile t = (Tile)tiles.elementAt(i);
			if(t.suit == suit && t.number == rank)
				return t;
		}

		return null;
	}

	protected final Tile findTile(final int suit, final int rank) {
		return findTileByRankSuit(handTiles, suit, rank);
	}

	/**
	 * Counts the kong and removes one copy of the tile from the hand. The meldDeclared flag later
	 * earns 杠上开花.
	 */
	protected final void declareKong(final Tile t) {
		meldDeclared = true;
		kongCount++;
		handTiles.removeElement(t);
	}

	protected final void addTile(final Tile t) {
		if (t.isFlower())
			fixedTiles.addElement(t);
		else
			handTiles.addElement(t);
	}

	protected final void removeFromHand(final Tile t) {
		handTiles.removeElement(t);
	}

	/**
	 * Removes the given tiles from the hand; it does no ordering.
	 */
	protected final void sortTiles(final TileList candidates) {
		handTiles.subtractTiles(candidates);
	}

	/**
	 * Indexes fanNames and fanScores with the same number, so the two arrays must stay in the same
	 * order. Both hold 38 entries.
	 */
	private void addFan(int fan) {
		fanResults.addElement(createFan(fanNames[fan], fanScores[fan]));
	}

	private static final int[] fanScores = {
		1, 1, 3, 2, 1, 2,
		8, 8, 6, 6, 24, 64, 88,
		64, 64, 88,
		1, 64, 88,
		1, 1, 1,
		8, 1, 2, 1,
		2, 4, 8,
		4, 4, 8, 16, 16,
		16, 64, 8, 6
	};

	public final static String[] fanNames = {
		"庄家1番", "抢杠1番", "门清自摸3番", "门清2番", "自摸1番", "断么九2番",
		"杠上开花8番", "海底捞月8番", "全求人6番", "混一色6番", "清一色24番", "字一色64番",
		"天胡88番", "天听64番", "小四喜64番", "大四喜88番", "风1番", "小三元64番",
		"大三元88番", "红中1番", "青发1番", "白板1番", "花一色8番", "花1番", "花2番",
		"一杯口1番", "二杯口2番", "混老头4番", "清老头8番", "混全带么4番",
		"纯全带么4番", "三色同顺8番", "三色同刻16番", "一条龙16番", "三暗刻16番",
		"四暗刻64番", "五暗刻8番", "碰碰胡6番"
	};

	/**
	 * Every fan entry takes this form. sumScores casts the score back to Integer, so any entry
	 * placed in a fan list must carry that key.
	 */
	public static Hashtable createFan(String item, int score)
	{
		Hashtable Fan = new Hashtable();
		Fan.put("name", item);
		Fan.put("score", new Integer(score));
		return Fan;
	}

	/**
	 * An empty list sums to 0, so the first decomposition with any fan beats the empty bestResult.
	 */
	public static int sumScores(final TileList fans)
	{
		int result = 0;
		for(int i = 0; i < fans.size(); i++)
			result += ((Integer)((Hashtable)fans.elementAt(i)).get("score")).intValue();
		return result;
	}

	/**
	 * Expects the hand, the melds and lastTile to be set already. It first adds the fans that need
	 * no decomposition, then scores every decomposition and appends only the best one's fans.
	 * seatWind and roundWind index winds after subtracting one, so they must lie between 1 and 4.
	 */
	public final TileList calculateFans(final int seatWind, final int roundWind,
			final int continuousTurns, final boolean isDealer,
			final boolean isDealerWin, final boolean isSelfDraw,
			final boolean isHeavenly, final boolean isLastTile)
	{
		// Clears the scratch lists so that sets from an earlier call do not leak into this one.
		sequenceTiles.removeAllElements();
		tripletStack.removeAllElements();
		chowStack.removeAllElements();
		bestResult.removeAllElements();

		fanResults = new TileList();

		// not self drawn: mark the last tile in the hand
		if(!isSelfDraw)
			RoundState.markLast(handTiles, lastTile);

		// The decomposition helpers take tiles from the front of each group and expect tiles of
		// the same kind to sit next to each other. The hand is sorted before grouping for that
		// reason.
		RoundState.sort(handTiles);

		// 庄家1番
		if( isDealer || (!isSelfDraw && isDealerWin) )
		{
			addFan(0);
			// 连几拉几
			if(continuousTurns > 0)
				fanResults.addElement(createFan(
						"连"+continuousTurns+"拉"+continuousTurns,
						2 * continuousTurns));
		}

		// 抢杠
		if(hasBonusTile)
		{
			addFan(1);
		}

		// Only pong and chow sets make the hand open here; kong sets do not.
		if(pongSets.size() 	== 0 && chowSets.size() == 0)
		{
			if(isSelfDraw)
				addFan(2);	// 门清自摸 3番
			else
				addFan(3);		// 门清 2番
		}
		else if (isSelfDraw)
		{
			addFan(4);		// 自摸 1番
		}

		TileList wholeHand = handTiles.copyTiles();
		wholeHand.addAllTiles(pongSets);
		wholeHand.addAllTiles(chowSets);
		wholeHand.addAllTiles(kongSets);
		// Stored in the field because evaluateHand reads it later.
		suitPresent = suitsPresent(wholeHand);
		// 断么九 2番
		if (!suitPresent[3] && isPureHand(wholeHand, chowSets))
			addFan(5);

		if (meldDeclared)
		{
			// 杠上开花
			addFan(6);
		}
		if (isLastTile)
		{
			// 海底捞月 8番
			addFan(7);
		}
		if (handTiles.size() == 1) // 手牌只剩一张牌
		{
			// 全求人 6番
			addFan(8);
		}
		// Exactly one suit: with honors present it is 混一色, otherwise 清一色.
		if (countSuitsPresent() == 1)
		{
			// 混一色 6番
			if (suitPresent[3])
				addFan(9);
			// 清一色 24番
			else
				addFan(10);
		}

		// 字一色 64番
		if(countSuitsPresent() == 0) // Honors only.
		{
			addFan(11);
		}
		if (isHeavenly)
		{
			// 天胡 88番
			addFan(12);
		}
		if (!isOpen)
		{
			// 天听
			addFan(13);
		}

		// Only the concealed hand is grouped. Melded sets enter through pongSets, chowSets and
		// kongSets.
		TileList[] wholeHandGrp = groupByValue(handTiles);
		int dc = 0; // honor group holding the pair, 0 if none
		// Honor groups sit at indices 3 to 9. A group of size two is the pair, and any other
		// non-empty group is taken as a concealed triplet. dc stays 0 when no honor pair exists,
		// which sends the pair search into the suited groups below.
		for(int i = 3; i < 10; i++)
			if (wholeHandGrp[i].size() == 2)
			{
				dc = i;
				winTile = (Tile) wholeHandGrp[i].firstElement();
			}
			else if (wholeHandGrp[i].size() > 0)
				sequenceTiles.addElement(wholeHandGrp[i].firstElement());

		// One tile per triplet or kong of any kind, used for the single wind and dragon fans.
		TileList handFanGrp = pongSets.copyTiles();
		handFanGrp.addAllTiles(kongSets);
		handFanGrp.addAllTiles(sequenceTiles);

		// 小四喜、大四喜
		int inequality = countWindScore(handTiles, pongSets, kongSets);
		if(inequality == 11)
			addFan(14);
		else if (inequality == 12)
			addFan(15);
		else
		{
			boolean isZhuang =
					containsTile(handFanGrp, 4, seatWind);
			boolean isFeng =
					containsTile(handFanGrp, 4, roundWind);
			if (isZhuang)
			{
				String windName = winds[seatWind-1];
				// When the seat wind and round wind match, one 2-fan entry replaces two 1-fan
				// entries.
				if (seatWind == roundWind)
				{
					String df = windName + "风" + windName + "2番";
					final Hashtable dF = createFan(df, 2);
					fanResults.addElement(dF);
				}
				else
				{
					String df = windName + "风1番";
					final Hashtable dF = createFan(df, 1);
					fanResults.addElement(dF);
					if(isFeng)
					{
						df = winds[roundWind-1] + "风1番";
						final Hashtable fF = createFan(df, 1);
						fanResults.addElement(fF);
					}
				}
			}
			else if(isFeng)
			{
				String df = winds[roundWind-1] + "风1番";
				final Hashtable fF = createFan(df, 1);
				fanResults.addElement(fF);
			}
		}

		// 小三元、大三元
		inequality = countHonorScore(handTiles, pongSets, kongSets);
		if(inequality == 8)
			addFan(17);
		else if(inequality == 9)
			addFan(18);
		else
		{
			// Dragons are honor numbers 5, 6 and 7.
			if (containsTile(handFanGrp, 4, 5))
				addFan(19);
			if (containsTile(handFanGrp, 4, 6))
				addFan(20);
			if (containsTile(handFanGrp, 4, 7))
				addFan(21);
		}

		// 花
		int n = countRank(fixedTiles, roundWind);
		if(isAllSameParity(fixedTiles)) // 花一色
		{
			addFan(22);
			if(n == 2)
				fanResults.addElement(createFan(winds[roundWind-1]+fanNames[23], 1));
		}
		else
		{
			if(n == 1)
				fanResults.addElement(createFan(winds[roundWind-1]+fanNames[23], 1));
			else if(n == 2)
				fanResults.addElement(createFan("双"+winds[roundWind-1]+"花2番", 2));
		}

		// The pair must lie in a suited group, and only the first group whose size leaves two is
		// tried. Each rank from 1 to 9 is removed twice in turn; only a rank with at least two
		// copies leaves a multiple of three. After each try the group is restored from tempHand, a
		// local that hides the field of the same name.
		if (dc == 0)
		{
			// the pair is in a suited group: try each rank as the pair
			int i = 0;
			do {
				if(wholeHandGrp[i].size() % 3 == 2)
				{
					TileList tempHand = wholeHandGrp[i];
					int m = 1;
					do {
						wholeHandGrp[i] = removeTwoOfRank(wholeHandGrp[i], m);
						if (wholeHandGrp[i].size() % 3 == 0)
						{
							// The pair tile is looked up with suit i + 1, matching group i.
							winTile = findTileByRankSuit(tempHand, i+1, m);
							isValidFinal(wholeHandGrp[0], wholeHandGrp[1], wholeHandGrp[2]);
						}
						// Both stacks are emptied between tries, so one pair choice leaves nothing
						// behind for the next.
						chowStack.removeAllElements();
						tripletStack.removeAllElements();
						wholeHandGrp[i] = tempHand;
					} while (++m <= 9);
					break;
				}
			} while (++i < 3);
		}
		else
			isValidFinal(wholeHandGrp[0], wholeHandGrp[1], wholeHandGrp[2]);

		// 最优分解
		fanResults.addAllTiles(bestResult);

		return fanResults;
	}

	protected void addChow(final Tile tile, final TileList cl) {
		// The tile with the lowest tileId among the claimed tile and the first two tiles of cl
		// becomes the chow's marker.
		chowSets.addElement(minByCounter(tile, (Tile)cl.firstElement(), (Tile)cl.elementAt(1)));
		sortTiles(cl);
	}

	protected void addMeld(final Tile tile, final TileList cl) {
		pongSets.addElement(tile);
		meldedTiles.addElement(tile);
		sortTiles(cl);
	}

	/**
	 * A melded kong is recorded in pongSets, so it counts like a pong in the set tallies.
	 */
	protected void addKongMeld(final Tile tile, final TileList cl) {
		meldDeclared = true;
		pongSets.addElement(tile);
		kongCount++;
		sortTiles(cl);
	}

	/**
	 * The first tile of cl marks the kong in kongSets, and every tile in cl leaves the hand.
	 */
	protected void addKongSet(final TileList cl) {
		meldDeclared = true;
		kongCount++;
		kongSets.addElement(cl.firstElement());
		sortTiles(cl);
	}

	protected static Tile minByCounter(final Tile one, final Tile two,
			final Tile three) {
		Tile smallest = one;
		if (two.tileId < smallest.tileId)
			smallest = two;
		if (three.tileId < smallest.tileId)
			smallest = three;
		return smallest;
	}

	/**
	 * Accepts a suited group made only of sets, or of sets plus one pair. When a pair is left
	 * over, each rank is tried as the pair; a rank with fewer than two copies leaves a size that
	 * is not a multiple of three and is skipped. For example, 2,2,3,4,5 tries rank 2, leaves 3,4,5
	 * and succeeds.
	 */
	protected final boolean canWinWithPair(final TileList cl) {
		if(cl.size() % 3 == 2)
		{
			int r = 1;
			do {
				final TileList tiles = removeTwoOfRank(cl, r);
				if(tiles.size() % 3 == 0 && canFormSets(tiles))
					return true;
			} while (++r <= 9);
			return false;
		}
		else
		{
			return canFormSets(cl);
		}
	}

	/**
	 * Takes the front tiles as a triplet first and tries them as a run only if that path fails.
	 * Each helper returns a new list, so the caller's list is not changed. For example,
	 * 1,1,2,2,3,3 cannot drop a triplet, so the run 1,2,3 is taken, and the leftover 1,2,3 is
	 * again a run.
	 */
	protected final boolean canFormSets(final TileList remaining) {
		boolean remainingCanWin = false;
		if (remaining.size() == 0)
			return true;
		final TileList nextGroupRemoved = removeFirstGroup(remaining);
		if (nextGroupRemoved.size() % 3 == 0)
			// Found a triplet -> try the rest
			remainingCanWin = canFormSets(nextGroupRemoved);
		if (!remainingCanWin) {
			final TileList twoRanksRemoved = removePair(remaining);
			if (twoRanksRemoved.size() % 3 == 0)
				// Found a run -> try the rest
				remainingCanWin = canFormSets(twoRanksRemoved);
		}
		return remainingCanWin;
	}

	/**
	 * Matches by kind, so any copy of a ponged tile counts.
	 */
	protected final boolean isTileInMelds(final Tile t)
	{
		for (int i = 0; i < meldedTiles.size(); i++) {
			if (t.isSameKind(meldedTiles.elementAt(i)))
					return true;
		}
		return false;
	}

	/**
	 * Chow sets hold only their start tile, so a run is judged through that tile. A start of 1 is
	 * caught as a terminal in the first loop, and a start of 7 is caught in the second.
	 */
	private static boolean isPureHand(final TileList pure, final TileList sequences) {
		Tile hand = null;

		for (int i = 0; i < pure.size(); i++) {
			hand = (Tile)pure.elementAt(i);
			if(hand.isHonor() || hand.isTerminal())
				return false;
		}
		for (int i = 0; i < sequences.size(); i++) {
			hand = (Tile)sequences.elementAt(i);
			// a chow starting at 7 holds a 9
			if (hand.number == 7)
				return false;
		}
		return true;
	}

	/**
	 * Returns false straight away unless the pair is a terminal or honor. Chow tiles are run
	 * starts, so a start of 1 or 7 means the run holds a terminal. Any set that is neither a
	 * terminal nor an honor fails.
	 */
	private boolean allSetsWithTerminals(final TileList chows, final TileList sets) {
		if (!winTile.isTerminal() && !winTile.isHonor())
			return false;
		for (int i = 0; i < chows.size(); i++) {
			Tile chow = (Tile)chows.elementAt(i);
			if (chow.number != 1 && chow.number != 7)
				return false;
		}
		for (int i = 0; i < sets.size(); i++) {
			Tile set = (Tile)sets.elementAt(i);
			if (!set.isHonor() && !set.isTerminal())
				return false;
		}
		return true;
	}

	/**
	 * Winds are honor numbers below 5. Each wind pong or kong counts three, and each wind tile
	 * still in hand counts one.
	 */
	private int countWindScore(final TileList pure, final TileList pongs, final TileList kongs) {
		int windTiles = countWindTriplets(pongs) + countWindTriplets(kongs);
		for (int i = 0; i < pure.size(); i++)
		{
			Tile hand = (Tile)pure.elementAt(i);
			if (hand.suit == 4 && hand.number < 5)
				windTiles++;
		}
		return windTiles;
	}

	private int countHonorScore(final TileList pure, final TileList p, final TileList k)
	{
		int honorTiles = countDragonTriplets(p) + countDragonTriplets(k);
		for (int i = 0; i < pure.size(); i++)
		{
			Tile hand = (Tile)pure.elementAt(i);
			if (hand.suit == 4 && hand.number >= 5)
				honorTiles++;
		}
		return honorTiles;
	}

	/**
	 * Tallies suited tiles by kindIndex into 27 slots, skipping honors. The helpers below read the
	 * slots as three blocks of nine.
	 */
	private static int[] countTilesByValue(final TileList tiles) {
		int[] counts = new int[27];
		for(int i = 0; i < tiles.size(); i++)
		{
			final Tile t0 = (Tile)tiles.elementAt(i);
			if(t0.suit <= 3) // not honor
				counts[t0.kindIndex]++;
		}
		return counts;
	}

	/**
	 * Counts the slots holding two or more. Two identical runs therefore add one here.
	 */
	private static int countPairs(final int[] count) {
		int occurrences = 0;
		int k = 0;
		do {
			if (count[k]   >= 2)
				occurrences++;
		} while (++k < 27);
		return occurrences;
	}

	/**
	 * True when the same offset is set in all three blocks.
	 */
	private static boolean hasSuitRun(final int[] count)
	{
		int i = 0;
		do {
			if (count[i]   > 0 &&
				count[i+9] > 0 &&
				count[i+18]> 0)
				return true;
		} while (++i < 9);
		return false;
	}

	/**
	 * True when offsets 0, 3 and 6 of one block are all set.
	 */
	private static boolean hasSequenceAcrossSuits(final int[] count)
	{
		int i = 0;
		do {
			if (count[i*9]   > 0 &&
				count[i*9+3] > 0 &&
				count[i*9+6]> 0)
				return true;
		} while (++i < 3);
		return false;
	}

	/* Scores one complete decomposition and keeps the best result. */
	private void evaluateHand()
	{
		final TileList fanTempResults = fanResults;
		fanResults = new TileList();

		final TileList range = pongSets.copyTiles().addAllTiles(sequenceTiles).
				addAllTiles(tripletStack).addAllTiles(kongSets);
		final TileList melded = chowStack.copyTiles().addAllTiles(chowSets);
		final int[] sets = countTilesByValue(range);
		final int[] pairs = countTilesByValue(melded);

		// 一杯口, 二杯口
		int triplets = countPairs(pairs);
		if(triplets == 1){
			addFan(25);
		}else if(triplets == 2){
			addFan(26);
		}

		// When there are no runs, every set is a triplet of terminals or honors. In both branches,
		// honors present choose the mixed form of the fan.
		if(allSetsWithTerminals(melded, range))
		{
			if(melded.size() == 0)
			{
				if(suitPresent[3])
					addFan(27);
				else
					addFan(28);
			}
			else
			{
				if(suitPresent[3])
					addFan(29);
				else
					addFan(30);
			}
		}

		// 三色同顺
		if(hasSuitRun(pairs))
		{
			addFan(31);
		}

		// 三色同刻
		if(hasSuitRun(sets))
		{
			addFan(32);
		}

		// 一条龙
		if(hasSequenceAcrossSuits(pairs))
		{
			addFan(33);
		}

		// Concealed triplets are the honor triplets in hand, the suited triplets of this
		// decomposition and the kongs from addKongSet.
		int angang = 0;
		angang += sequenceTiles.size();
		angang += tripletStack.size();
		angang += kongSets.size();
		// the winning tile did not complete the pair: its triplet is not concealed
		// unless it also fits in a chow
		if ( lastTile != null && winTile.kindIndex != lastTile.kindIndex)
		{
			angang--;
			for (int i = 0; i < chowStack.size(); i++)
			{
				Tile chow  = (Tile) chowStack.elementAt(i);
				// chow.kindIndex is the lowest tile of the run, so the run covers index to index+2.
				if (lastTile.kindIndex >= chow.kindIndex &&
						lastTile.kindIndex < chow.kindIndex + 3)
				{
					angang++;
					break;
				}
			}
		}
		// Fewer than three concealed triplets earn no fan here.
		switch(angang)
		{
		case 3:
			addFan(34);
			break;
		case 4:
			addFan(35);
			break;
		case 5:
			addFan(36);
			break;
		}

		// 碰碰胡
		if (melded.size() == 0)
		{
			addFan(37);
		}

		// The comparison is strict, so among equal totals the first decomposition found is kept.
		// The list itself becomes bestResult; the next call builds a new list, so it is not
		// overwritten.
		if ( sumScores(fanResults) > sumScores(this.bestResult))
		{
			bestResult = fanResults;
		}
		// Restores the hand-wide list so calculateFans keeps appending to it.
		fanResults = fanTempResults;
	}

	/**
	 * Groups by column, so every tile's column must lie between 1 and 10. Tiles keep their list
	 * order within each group.
	 */
	protected static TileList[] groupByValue(final TileList tiles) {
		TileList[] group = new TileList[10];

		int i = 0;
		do {
			group[i] = new TileList();
		} while (++i < 10);
		for(i = 0; i < tiles.size(); i++)
		{
			final Tile tile = (Tile)tiles.elementAt(i);
			group[tile.column-1].addElement(tile);
		}
		return group;
	}

	protected static TileList filterByTile(final TileList tiles, Tile neededFirst) {
		TileList resultTiles = new TileList();
		for (int i = 0; i < tiles.size(); i++) {
			Tile candidate = (Tile)tiles.elementAt(i);
			if(candidate.sharesColumn(neededFirst))
				resultTiles.addElement(candidate);
		}
		return resultTiles;
	}

	private static boolean containsTile(final TileList tiles,
			final int suit, final int rank) {
		for(int i = 0; i < tiles.size(); i++)
		{
			Tile t = (Tile)tiles.elementAt(i);
			if(t.suit == suit && t.number == rank)
				return true;
		}
		return false;
	}

	/**
	 * Three per wind triplet.
	 */
	private static int countWindTriplets(final TileList cl)
	{
		int count = 0;
		for(int i = 0; i < cl.size(); i++) {
			Tile t = (Tile)cl.elementAt(i);
			if(t.suit == 4 && t.number < 5) // wind tile
				count += 3;
		}
		return count;
	}

	private static int countDragonTriplets(final TileList cl)
	{
		int count = 0;
		for(int i = 0; i < cl.size(); i++)
		{
			Tile t = (Tile)cl.elementAt(i);
			if(t.suit == 4 && t.number >= 5) // dragon tile
				count += 3;
		}
		return count;
	}

	private static int countRank(final TileList tiles, final int rank) {
		int count = 0;
		for(int i = 0; i < tiles.size(); i++)	{
			Tile t0 = (Tile)tiles.elementAt(i);
			count += (t0.number == rank) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Columns 1 to 3 flag their own suit and columns 4 to 10 flag honors. Higher columns are
	 * ignored.
	 */
	private static boolean[] suitsPresent(final TileList cl) {
		boolean[] color = new boolean[4];
		for(int i = 0; i < cl.size(); i++)
		{
			Tile t;
			if((t = (Tile)cl.elementAt(i)).column <= 3)
				color[t.column-1] = true;
			else if(t.column <= 10)
				color[3] = true; // Honors
		}
		return color;
	}

	private int countSuitsPresent() {
		return (suitPresent[0]?1:0) + (suitPresent[1]?1:0) + (suitPresent[2]?1:0);
	}

	/**
	 * True only when exactly four tileIds share a parity. Four even and two odd gives true; five
	 * even and none odd gives false.
	 */
	private static boolean isAllSameParity(final TileList cl)
	{
		int even = 0, odd = 0;
		for(int i = 0; i < cl.size(); i++)
		{
			if(((Tile)cl.elementAt(i)).tileId % 2 == 0)
				even++;
			else
				odd++;
		}
		if(even == 4 || odd == 4)
			return true;
		else
			return false;
	}

	/**
	 * Removes the first tile and up to two directly following tiles of the same kind, returning a
	 * new list. Callers detect a full triplet by a size drop of three, and no caller passes an
	 * empty list.
	 */
	protected static TileList removeFirstGroup(final TileList remaining) {
		TileList nextList = remaining.copyTiles();

		Tile firstTile = (Tile)nextList.firstElement();
		nextList.removeElementAt(0);
		if ((nextList.size() <= 0)) return nextList;
		if (((Tile)nextList.firstElement()).isSameKind(firstTile)) {
			nextList.removeElementAt(0);
			if ((nextList.size() <= 0)) return nextList;
			if (((Tile)nextList.firstElement()).isSameKind(firstTile))
				nextList.removeElementAt(0);
		}

		return nextList;
	}

	/**
	 * remove TWO tiles of given rank.
	 */
	private static TileList removeTwoOfRank(final TileList tiles, final int rank)
	{
		final TileList del = new TileList();
		int cnt = 0;
		for(int i = 0; i < tiles.size(); i++)
		{
			Tile t = (Tile)tiles.elementAt(i);
			if(cnt < 2 && t.number == rank)
			{
				cnt++;
			}
			else
				del.addElement(t);
		}
		return del;
	}

	/**
	 * remove the first tile and up to two tiles of the following ranks.
	 *
	 * @param remaining
	 */
	protected static TileList removePair(final TileList remaining) {
		TileList nextList = remaining.copyTiles();

		int nextRank = ((Tile)remaining.firstElement()).number + 1;
		nextList.removeElementAt(0);
		// The scan starts at index 0 of the original list; the first tile itself neither matches
		// nor breaks the run.
		for (int j = 0, pairFound = 0; j < remaining.size() && pairFound < 2; j++) {
			Tile t = (Tile)remaining.elementAt(j);
			// next rank of the run
			if (t.number == nextRank) {
				nextRank = t.number + 1;
				pairFound++;
				nextList.removeElement(t);
			}
			/* ...because then the run is broken */
			else if (t.number > nextRank)
				return nextList;
		}

		return nextList;
	}
}
