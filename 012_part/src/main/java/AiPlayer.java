/*
 * Automated player that, on its own worker thread, waits to be woken and then reports a win,
 * declares a meld action on its chosen tile, or discards one tile through the host's postMessage.
 * To find a discard, it splits each numbered suit into groups of three by exhaustive recursion,
 * scores the leftover tiles, and caches the best discard per suit in three slot arrays. Every hook
 * that changes a suit's tiles marks that slot dirty, so only that suit is rescored. Checks on
 * another seat's tile reuse the same scoring and leave the tiles to expose in tempHand, which
 * getResult returns.
 */
import java.util.Random;

public final class AiPlayer
extends MahjongFanCalculator
implements Runnable, FanRules
{
  private Host listener;
  private Thread thread;
  /**
   * Clamped to at least 1. playTurn skips the search and discards the last hand tile when a random
   * draw modulo this value is 0 or 1, and never does so when the value is 100 or more.
   */
  private int randomRange;
  private Tile chosenMove;
  /**
   * Per-suit cache, indexed by suit minus one: the best discard, the suit's weighted score, the
   * score drop from removing that discard, and whether the entry must be recomputed.
   */
  private Tile slotMoves[] = new Tile[3];
  private int slotScores[];
  private int slotBest[] = new int[3];
  private boolean slotDirty[] = new boolean[3];
  /**
   * suitsPresent writes the smallest leftover found so far to bestSet, and scratch holds the tiles
   * set aside on the current recursion path. evaluate resets both, so any evaluate call overwrites
   * them.
   */
  private TileList bestSet;
  private TileList scratch;


  /**
   * Works on a copy, so handTiles is unchanged; a null tile tests the hand as it is.
   */
  private boolean checkWith(Tile tile)
  {
    hasBonusTile = false;
    TileList hand = handTiles.copyTiles();
    if (tile != null) {
      RoundState.insertTile(hand, tile);
    }
    return isWinningHand(hand);
  }


  // Recursively strips groups of three and records the smallest leftover in bestSet.
  private void suitsPresent(TileList remaining)
  {
    // Fewer than three tiles can form no group, so they join this path's leftovers. They are
    // popped off scratch again so that sibling branches start from the same state.
    if (remaining.size() < 3) {
      for (int i = 0; i < remaining.size(); i++) {
        scratch.addElement(remaining.elementAt(i));
      }
      if (bestSet == null)
        bestSet = scratch.copyTiles();


      else if (scratch.size() < bestSet.size()) {
        bestSet = scratch.copyTiles();
      }
      for (int i = 0; i < remaining.size(); i++) {
        scratch.removeElement(scratch.lastElement());
      }
      return;
    }

    // Three branches: set the first tile aside as a leftover, or remove a group with either
    // helper. A helper branch is followed only when it removed exactly three tiles.
    TileList step = remaining.copyTiles();
    scratch.addElement(step.firstElement());
    step.removeElementAt(0);
    suitsPresent(step);
    scratch.removeElementAt(scratch.size() - 1);

    step = removeFirstGroup(remaining);
    if (step.size() == remaining.size() - 3)
      suitsPresent(step);
    step = removePair(remaining);
    if (step.size() == remaining.size() - 3) {
      suitsPresent(step);
    }
  }

  private Tile chooseMove()
  {
    Tile moveTile = null;


    TileList positions[] = groupByValue(handTiles);





    // Any of groups 3 to 9 holding a single tile is discarded at once without scoring. Only groups
    // 0 to 2 are scored, matching the suit-minus-one slot index.
    for (int i2 = 3; i2 < 10; i2++) {
      if (positions[i2].size() == 1) {
        return (Tile)positions[i2].firstElement();
      }
    }
    if (slotScores == null) {
      slotScores = new int[3];
      for (int i3 = 0; i3 < 3; i3++) {
        slotScores[i3] = evaluate(positions[i3], true);
        slotDirty[i3] = true;
      }
    }
    // Each stale group is rescored by dropping every tile in turn. Example: [3,9] scores 200 and
    // either single tile scores 100, a drop of 100; [3,4] scores 80, so its drop is -20 and the 3
    // from [3,9] wins.
    for (int i4 = 0; i4 < 3; i4++)
      if (slotDirty[i4]) {
        slotDirty[i4] = false;
        slotScores[i4] = evaluate(positions[i4], true);
        slotBest[i4] = -10000;
        for (int i5 = 0; i5 < positions[i4].size(); i5++) {
          TileList removed = positions[i4].copyTiles();
          removed.removeElementAt(i5);
          int diff = slotScores[i4] - evaluate(removed, true);
          if (diff > slotBest[i4]) {
            slotBest[i4] = diff;
            slotMoves[i4] = (Tile)positions[i4].elementAt(i5);
          }
        }
      }
    // Ties go to the lower slot. The winning slot is cleared and marked stale because its tile is
    // leaving the hand.
    int bestScore = -10000;
    int bestSlot = -1;
    for (int i6 = 0; i6 < 3; i6++) {
      if (slotBest[i6] > bestScore) {
        bestScore = slotBest[i6];
        bestSlot = i6;
      }
    }
    if (bestSlot != -1) {
      moveTile = slotMoves[bestSlot];
      slotMoves[bestSlot] = null;
      slotDirty[bestSlot] = true;
    }


    // Fallback for when no slot beat -10000, for instance when all three groups were empty when
    // scored.
    if (moveTile == null) {
      moveTile = (Tile)handTiles.lastElement();
    }
    return moveTile;
  }

  /**
   * tile.suit must be at least 1 here, since it is used minus one as an index.
   */
  public final void tileTaken(Tile tile)
  {
    if (tile.suit <= 3) {
      slotDirty[tile.suit - 1] = true;
    }
  }

  public final void applyMove(Tile tile)
  {
    if (tile.suit <= 3) {
      slotDirty[tile.suit - 1] = true;
      addTile(tile);
      RoundState.sortTiles(handTiles);

      return;
    }
    addTile(tile);
    RoundState.sortTiles(handTiles);
  }



  /**
   * Seat 1 gets no worker thread, so run never plays turns for it.
   */
  public AiPlayer(Host host, int seat, TileList hand0, TileList hand1, int bias)
  {
    listener = host;
    seatIndex = seat;
    handTiles = hand0;
    fixedTiles = hand1;
    randomRange = bias;
    if (randomRange < 1) {
      randomRange = 1;
    }
    if (seat != 1) {
      thread = new Thread(this);
      thread.start();
    }
  }


  protected final synchronized void evaluateHand()
  {
    // Nulling thread before notifyAll makes run break out instead of playing another turn.
    thread = null;
    notifyAll();
    listener = null;
  }

  public final synchronized void countSuitsPresent()
  {
    // Wakes the worker, which plays exactly one turn.
    notifyAll();
  }

  /**
   * Empty lists score 0. For suits above 3, the count is 0 once there are three or more tiles. In
   * weighted mode, the count times 100 minus the neighbour bonuses means lower is better.
   */
  private int evaluate(TileList tiles, boolean weighted)
  {
    if (tiles.size() == 0) {
      return 0;
    }
    TileList copy = tiles.copyTiles();
    Tile first = (Tile)copy.firstElement();
    int suitCount = 0;
    if (first.suit <= 3) {
      bestSet = null;
      scratch = new TileList();
      suitsPresent(copy);
      if (bestSet != null) {
        suitCount = bestSet.size();
        copy = bestSet.copyTiles();
      }
    }
    else if (copy.size() < 3) {
      suitCount = copy.size();
    }
    if (!weighted) {
      return suitCount;
    }
    int score = suitCount * 100;


    if (first.suit <= 3)
      score -= isAllSameParity(copy);
    return score;
  }

  private boolean tryMove(Tile tile)
  {
    // At least two matching tiles are needed. On success they are left in tempHand for getResult.
    TileList kept = RoundState.matchingTiles(handTiles, tile, 0);
    if (kept.size() < 2) {
      return false;
    }
    TileList handleds = filterByTile(handTiles, tile);
    TileList remaining = handleds.copyTiles();
    remaining = remaining.subtractTiles(kept);
    if (isPureHand(handleds, remaining)) {
      tempHand = kept;
      return true;
    }
    return false;
  }


  protected final void addMeld(Tile tile, TileList otherTiles)
  {
    // Like the other meld hooks, this runs the parent logic and then marks the suit stale.
    super.addMeld(tile, otherTiles);
    if (tile.suit <= 3) {
      slotDirty[tile.suit - 1] = true;
    }
  }

  protected final void addKongMeld(Tile tile, TileList anotherTiles)
  {
    super.addKongMeld(tile, anotherTiles);
    if (tile.suit <= 3) {
      slotDirty[tile.suit - 1] = true;
    }
  }

  protected final void addKongSet(TileList tiles)
  {
    super.addKongSet(tiles);
    // Reads the suit from the first tile, so tiles must be non-empty.
    int suit = ((Tile)tiles.firstElement()).suit;
    if (suit <= 3)
      slotDirty[suit - 1] = true;
  }

  public final int classifyMove(Tile tile)
  {
    // 6 means a win, 2 means a claim with tempHand filled, and 0 means no action.
    if (checkWith(tile))
      return 6;
    if (!tryMove(tile))
      return 0;
    return 2;
  }

  private boolean isPureHand(TileList base, TileList candidate)
  {
    int left = evaluate(base, false);
    int right = evaluate(candidate, false);
    if (right < left) {
      return true;
    }

    // When the leftover count does not drop, the weighted score can still accept a candidate whose
    // leftovers connect better.
    left = evaluate(base, true);
    right = evaluate(candidate, true);
    if (right < left) {
      return true;
    }

    return false;
  }

  private int playTurn()
  {
    int action = 0;


    if (checkWith(null)) {
      action = 6;
    }

    else {

      Random random = new Random();
      // Example: with randomRange 10, draws 0 to 9 are possible and two of them trigger the
      // shortcut; with randomRange 1, it always triggers.
      int diff = Math.abs(random.nextInt() % randomRange);

      if ((randomRange < 100) && (diff <= 1)) {
        chosenMove = (Tile)handTiles.lastElement();
        if (chosenMove.suit <= 3) {
          slotDirty[chosenMove.suit - 1] = true;
        }
      }
      else {
        chosenMove = chooseMove();
      }


      // A chosen tile found in the melds turns the discard into action 5, with just that tile in
      // tempHand.
      if (isTileInMelds(chosenMove)) {
        tempHand.removeAllElements();
        tempHand.addElement(chosenMove);
        action = 5;
      }
    }

    if (action != 6) {
      meldDeclared = false;
    }
    return action;
  }

  public final TileList getResult()
  {
    return tempHand;
  }

  public final synchronized void run() {
    Thread current = Thread.currentThread();
    while (current == thread) {
      try {
        // A turn is played only after countSuitsPresent wakes this wait. The 100 ms sleep below
        // holds this object's monitor.
        wait();
      }
      catch (InterruptedException x) {}
      if (thread == null) {
        break;
      }
      try {
        Thread.sleep(100L);
      }
      catch (InterruptedException x) {}
      switch (playTurn()) {
        case 6:
          listener.postMessage(816, new Object[] { new Integer(seatIndex), null });
          break;

        case 5:
          listener.postMessage(820, new Object[] { new Integer(seatIndex), new Integer(3), tempHand });
          break;


        // Action 0 lands here: the tile is posted and then removed from the hand.
        default:
          listener.postMessage(828, new Object[] { new Integer(seatIndex), chosenMove });
          handTiles.removeElement(chosenMove);
          isOpen = true;
      }
    }
  }

  public final boolean tryRemovePairs(Tile tile)
  {
    TileList bestTiles = null;

    Tile seqs[][] = findSequences(tile);
    if ((seqs[0] == null) && (seqs[1] == null) && (seqs[2] == null)) {
      return false;
    }
    TileList handleds = filterByTile(handTiles, tile);
    bestTiles = handleds;

    // Each option is compared against the best accepted so far, not against the original, and
    // tempHand keeps the last accepted pair. The return uses an identity test against handleds.
    for (int i = 0; i < 3; i++) {
      if (seqs[i] != null) {
        TileList candidate = handleds.copyTiles();
        candidate.removeElement(seqs[i][1]);
        candidate.removeElement(seqs[i][2]);
        if (isPureHand(bestTiles, candidate)) {
          bestTiles = candidate;
          tempHand = new TileList();
          tempHand.addElement(seqs[i][1]);
          tempHand.addElement(seqs[i][2]);
        }
      }
    }
    if (bestTiles != handleds) {
      return true;
    }
    return false;
  }


  private int isAllSameParity(TileList tiles)
  {
    int count = 0;
    // Each adjacent pair is counted twice, once from each tile, so [3,4] gives 60 + 60 = 120.
    for (int i = 0; i < tiles.size(); i++) {
      if (i != 0) {
        count += pairScore((Tile)tiles.elementAt(i - 1), (Tile)tiles.elementAt(i));
      }

      if (i != tiles.size() - 1) {
        count += pairScore((Tile)tiles.elementAt(i), (Tile)tiles.elementAt(i + 1));
      }

    }

    return count;
  }

  protected final void addChow(Tile tile, TileList anotherTiles)
  {
    super.addChow(tile, anotherTiles);
    if (tile.suit <= 3) {
      slotDirty[tile.suit - 1] = true;
    }
  }


  public final TileList collectMoves(Tile newTile, int actor, int currentMove, int mySeat, int seat, int onPlay, boolean noKongFix, boolean declared)
  {
    lastTile = newTile;

    boolean isFirst = onPlay == seatIndex;
    boolean steal = (newTile != null) && (onPlay == actor);
    boolean last = actor == seatIndex;


    // Counts the seats from mySeat round to this player.
    int mySeatNo = 1;
    // mySeat equal to seatIndex gives 1, and one nextSeat step away gives 2.
    for (int i = mySeat; i != seatIndex; i = RoundState.nextSeat(i)) {
      mySeatNo++;
    }





    return calculateFans(currentMove, mySeatNo, seat, isFirst, steal, last, noKongFix, declared);
  }


  private static int pairScore(Tile tile, Tile anotherTile)
  {
    // Order matters: a descending pair scores 0 unless the numbers are equal. Adjacent pairs
    // touching 1 or 9 score 20 instead of 60.
    if (anotherTile.number == tile.number + 2)
      return 10;
    if (anotherTile.number == tile.number + 1) {
      if ((tile.number == 1) || (anotherTile.number == 9))
        return 20;

      return 60;
    }

    if (anotherTile.number == tile.number) {
      return 60;
    }
    return 0;
  }
}
