/*
 * Holds one player's tiles as a TileHand of loose tiles plus meld records. It deals thirteen
 * tiles, reports which claims (chow, pung, kong or win) a given tile would allow, applies a chosen
 * claim and scores a win. Rows 0 to 2 are suits that allow chows, and row 3 holds honors. Win
 * detection first prunes by per-row tile counts in checkWin, then searchWin recursively splits
 * copies of the hand into melds. isComplete stores the first full split in winningHand, which
 * getScoreItems reads, so a win check must run before scoring.
 */
package com.evdavel.mj.tiles;

import java.util.Vector;

public class MahjongHand {
    public TileHand hand;
    public TileHand winningHand = null;
    /**
     * Set by checkWin to the drawFlag of the check that found a win; getScoreItems adds the
     * self-draw item when it is 2.
     */
    public int winType = 0;
    public int tileSlot = 0;
    /**
     * roundWind and seatWind are honor column numbers, compared against row 3 meld columns in
     * hasHonorTriplet and used to index windNames and seatNames.
     */
    public int roundWind = 0;
    public int seatWind = 0;
    
    public final static int[] terminalIndices = new int[]{0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33};
    /**
     * Indexed by honor column; getScoreItems reads entries 4 to 6 in its loop and entry roundWind
     * for the round wind.
     */
    public final static String[] windNames = new String[]{"\u6771", "\u5357", "\u897f", "\u5317", "\u4e2d", "\u767c\u8ca1", "\u767d\u677f"};
    public final static String[] seatNames = new String[]{"\u6771\u4f4d", "\u5357\u4f4d", "\u897f\u4f4d", "\u5317\u4f4d"};
    public MahjongHand() {
        hand = new TileHand();
    }
    
    /**
     * Clears both arrays and counts before drawing, so nothing from a previous round survives. A
     * null from an exhausted deck is skipped by addTile, which leaves fewer than thirteen tiles.
     */
    public void deal(TileDeck deck, int roundWind, int seatWind) {
        this.roundWind = roundWind;
        this.seatWind = seatWind;
        
        // reset saved data
        for (int i=0; i<18; i++)
            hand.tiles[i] = null;
        for (int i=0; i<12; i++)
            hand.melds[i] = null;
        hand.tileCount = 0;
        hand.meldCount = 0;
        
        for (int i=0; i<13; i++)
            addTile(deck.drawFirst());
        sortHand(); // order all tiles from left-most to right-most
        // Cleared so a win found in an earlier round cannot be scored again.
        winningHand = null;
    }
    
    public int handSize() {
        return hand.tileCount;
    }
    
    public int meldCount() {
        return hand.meldCount;
    }
    
    /**
     * Appends after the last live tile with no capacity check beyond the 18-slot array; a null
     * tile is ignored.
     */
    public void addTile(Tile tile) {
        if (tile != null) {
            hand.tiles[hand.tileCount] = tile;
            hand.tileCount++;
        }
    }
    
    public Tile takeTile(int col) {
        return hand.removeAt(col);
    }
    
    public Tile[] getHandTiles() {
        return hand.tiles;
    }
    
    public Tile[] getMelds() {
        return hand.melds;
    }
    
    /**
     * Removes the first tile in the given row, or tile 0 if the row is absent, so the hand must
     * not be empty.
     */
    public Tile takeTileInRow(int row) {
        for (int i=0; i<hand.tileCount; i++)
            if (hand.tiles[i].row == row)
                return hand.removeAt(i);
        return hand.removeAt(0);
    }
    
    /**
     * Selection sort on key() = row*9+col, moving tiles alongside their keys; for example (1,2)
     * has key 11 and goes before (2,0) with key 18. The chow and search code relies on this order.
     */
    public void sortHand() {
        int[] keys = new int[hand.tileCount];
        for (int i=0; i<hand.tileCount; i++) 
            keys[i] = hand.tiles[i].key();
        
        int min = Integer.MAX_VALUE;
        int ind = 0;
        for (int i=0; i<hand.tileCount; i++) {
            min = Integer.MAX_VALUE;
            for (int j=i; j<hand.tileCount; j++)
                if (keys[j] < min) {
                    min = keys[j];
                    ind = j;
                }
            int temp = keys[i];
            keys[i] = keys[ind];
            keys[ind] = temp;
            Tile tempTile = hand.tiles[i];
            hand.tiles[i] = hand.tiles[ind];
            hand.tiles[ind] = tempTile;
        }
    }
    
    /**
     * drawFlag 2 checks only for a kong, either a pung meld of this tile or three copies in hand;
     * other values check for pung and kong. Only drawFlag 0 also checks chows. Example: the hand
     * holds (0,3),(0,4),(0,4) and the tile is (0,4), so count is 2 and bit 3 gives 8; (0,3) is
     * present but (0,5) is missing, so no chow bit is set.
     */
    public int tileFlags(Tile tile, int drawFlag) {
        // returns an integer of 1s and 0s, representing merge capabilities for a tile.
        // bit 0 = chow left, bit 1 = chow middle, bit 2 = chow right, bit 3 = pair, bit 4 = triplet,
        //   bit 5 = quad, bit 6 = win
        int flags = 0;
        int count = 0;
        for (int i=0; i<hand.tileCount; i++)
            if (hand.tiles[i].row == tile.row && 
                hand.tiles[i].col == tile.col)
                count++;
        if (drawFlag == 2) {
            for (int i=0; i<hand.meldCount; i++) {
                if (hand.melds[i].flag == 5 &&
                    hand.melds[i].col == tile.col &&
                    hand.melds[i].row == tile.row) {
                    flags |= (1 << 5);
                    break;
                }
            }
            if (count == 3) flags |= (1 << 5);
        }
        else if (count == 2) flags |= (1 << 3);
        else if (count == 3) flags |= ((1 << 3) | (1 << 4));

        if (drawFlag == 0 && tile.row <= 2) {
            // no chow for honors
            int leftL = hand.indexOf(tile.row, tile.col - 2);
            int leftR = hand.indexOf(tile.row, tile.col - 1);
            int rightL = hand.indexOf(tile.row, tile.col + 1);
            int rightR = hand.indexOf(tile.row, tile.col + 2);

            if (leftL != -1 && leftR != -1) flags |= 1;
            if (leftR != -1 && rightL != -1) flags |= (1 << 1);
            if (rightL != -1 && rightR != -1) flags |= (1 << 2);
        }
        // The search runs on copies, so the hand is unchanged, but checkWin still sets winType and
        // may set winningHand.
        if (checkWin(hand.copy(), tile.copy(), drawFlag)) flags |= (1 << 6);
        return flags;
    }
    
    /**
     * Expects a single bit value rather than the combined flags; 16 and 32 both become a kong, and
     * any other value does nothing.
     */
    public void applyAction(int flag, Tile tile) {
       if (flag == 1) chowLeft(hand, tile);
        else if (flag == 2) chowMiddle(hand, tile);
        else if (flag == 4) chowRight(hand, tile);
        else if (flag == 8) pung(hand, tile);
        else if (flag == 16 || 
            flag == 32) kong(hand, tile);
    }
    
    // Melds
    
    private boolean chowLeft(TileHand myHand, Tile tile) {
        // The tile is the top of the run. The two lower tiles leave the hand and one copy of the
        // tile, flagged 2, stands for the whole chow. The larger index is removed first so the
        // smaller one stays valid in a sorted hand.
        Tile chowTile = tile.copy();
        int leftL = myHand.indexOf(chowTile.row, chowTile.col - 2);
        int leftR = myHand.indexOf(chowTile.row, chowTile.col - 1);
        if (tile.row <= 2 && leftL != -1 && leftR != -1) {
            myHand.removeAt(leftR);
            myHand.removeAt(leftL);
            chowTile.setFlag(2);
            myHand.melds[myHand.meldCount] = chowTile;
            myHand.meldCount++;
            return true;
        }
        return false;
    }
    
    /**
     * Same as chowLeft with the tile in the middle of the run; the meld is flagged 3.
     */
    private boolean chowMiddle(TileHand myHand, Tile tile) {
        Tile chowTile = tile.copy();
        int leftR = myHand.indexOf(chowTile.row, chowTile.col - 1);
        int rightL = myHand.indexOf(chowTile.row, chowTile.col + 1);
        if (tile.row <= 2 && leftR != -1 && rightL != -1) {
            myHand.removeAt(rightL);
            myHand.removeAt(leftR);
            chowTile.setFlag(3);
            myHand.melds[myHand.meldCount] = chowTile;
            myHand.meldCount++;
            return true;
        }
        return false;
    }
    
    /**
     * Same as chowLeft with the tile at the bottom of the run; the meld is flagged 4.
     */
    private boolean chowRight(TileHand myHand, Tile tile) {
        Tile chowTile = tile.copy();
        int rightL = myHand.indexOf(chowTile.row, chowTile.col + 1);
        int rightR = myHand.indexOf(chowTile.row, chowTile.col + 2);
        if (tile.row <= 2 && rightL != -1 && rightR != -1) {
            myHand.removeAt(rightR);
            myHand.removeAt(rightL);
            chowTile.setFlag(4);
            myHand.melds[myHand.meldCount] = chowTile;
            myHand.meldCount++;
            return true;
        }
        return false;
    }        
    
    /**
     * Needs at least two matching tiles in hand. It removes exactly two, scanning from the end,
     * and records the copy with flag 5.
     */
    private boolean pung(TileHand myHand, Tile tile) {
        Tile pungTile = tile.copy();
        int count = 0;
        int matched = 0;
        for (int i=myHand.tileCount-1; i >= 0; i--)
            if (myHand.tiles[i].row == pungTile.row &&
                myHand.tiles[i].col == pungTile.col)
                count++;
        if (count < 2) return false;
        else {
            for (int i=myHand.tileCount-1; i >= 0; i--) {
                if (myHand.tiles[i].row == pungTile.row &&
                    myHand.tiles[i].col == pungTile.col) {
                    myHand.removeAt(i);
                    matched++;
                    if (matched == 2) break;
                }
            }
            pungTile.setFlag(5);
            myHand.melds[myHand.meldCount] = pungTile;
            myHand.meldCount++;
            return true;
        }
    }
    
    /**
     * An existing pung meld of this tile is upgraded to flag 6 in place, and no hand tile is
     * removed. Otherwise three matching tiles must be in hand.
     */
    private boolean kong(TileHand myHand, Tile tile) {
        Tile kongTile = tile.copy();
        int count = 0;
        int matched = 0;
        for (int i=0; i<myHand.meldCount; i++) {
            if (myHand.melds[i].flag == 5 &&
                myHand.melds[i].col == tile.col &&
                myHand.melds[i].row == tile.row) {
                myHand.melds[i].flag = 6;
                return true;
            }
        }
        for (int i=myHand.tileCount-1; i >= 0; i--)
            if (myHand.tiles[i].row == kongTile.row &&
                myHand.tiles[i].col == kongTile.col)
                count++;
        if (count < 3) return false;
        else {
            for (int i=myHand.tileCount-1; i >= 0; i--) {
                if (myHand.tiles[i].row == kongTile.row &&
                    myHand.tiles[i].col == kongTile.col) {
                    myHand.removeAt(i);
                    matched++;
                    if (matched == 3) break;
                }
            }
            kongTile.setFlag(6);
            myHand.melds[myHand.meldCount] = kongTile;
            myHand.meldCount++;
            return true;
        }
    }    
    
    /**
     * Needs one matching tile in hand and records the copy with flag 1.
     */
    private boolean pair(TileHand myHand, Tile tile) {
        // take a matching tile from the hand as the pair
        Tile jiangTile = tile.copy();
        int index = myHand.indexOf(jiangTile.row, jiangTile.col);
        if (index == -1) return false;
        else {
            myHand.removeAt(index);
            jiangTile.setFlag(1);
            myHand.melds[myHand.meldCount] = jiangTile;
            myHand.meldCount++;
            return true;
        }
    }

    /**
     * A win is four groups (flag above 1) plus one pair, with earlier claimed melds counted too.
     * The copy saved here is what getScoreItems scores.
     */
    private boolean isComplete(TileHand myHand) {
        int group = 0;
        int pair = 0;
        for (int i=0; i<myHand.meldCount; i++) {
            if (myHand.melds[i].flag > 1) group++;
            if (myHand.melds[i].flag == 1) pair++;
        }
        if (group == 4 && pair == 1) {
            winningHand = myHand.copy();
            return true;
        }
        return false;
    }

    private int countTiles(TileHand tileHand, Tile last, int tag) {
        // counts the tiles of row 'tag' found in tileHand and last.
        int count = 0;
        for (int i=0; i<tileHand.tileCount; i++)
            if (tileHand.tiles[i].row == tag) 
                count++;
        if (last.row == tag) count++;
        return count;
    }
    
    /**
     * Tiles already in melds are not counted, since claims removed them from the hand.
     */
    private boolean checkWin(TileHand tileHand, Tile lastTile, int drawFlag) {
        int[] cnt = new int[4];
        int jiang = 0;
        // test for obvious conditions for no-win
        // (1) every group has MOD 3 != 1
        // (2) at most one group with MOD 3 == 2
        boolean hasJiang = false;
        for (int i=0; i<4; i++) {
            cnt[i] = countTiles(tileHand, lastTile, i);
            // A row whose count leaves remainder 1 can never split into groups and one pair. For
            // example, row counts 5, 3, 6 and 0 leave remainders 2, 0, 0 and 0, so row 0 must hold
            // the pair.
            if (cnt[i] % 3 == 1) return false;      // cnt has dangling single set
            if (cnt[i] % 3 == 2) {
                if (hasJiang) return false;         // multiple jiang tries -> no win
                else {
                    hasJiang = true;
                    jiang = i;
                }
            }
        }
        if (searchWin(tileHand, lastTile, jiang, false)) {
            winType = drawFlag;
            // The last element of getScoreItems is always the total, so a split only counts as a
            // win if at least one scoring item was found.
            if (getScoreItems().size() > 1) return true;
        }
        return false;
    }
    
    /**
     * Every attempt works on a fresh copy, so a failed branch leaves handTiles untouched; each
     * successful step removes tiles, which bounds the recursion depth.
     */
    private boolean searchWin(TileHand handTiles, Tile lastTile, int jiang, boolean hasJiang) {
        // returns true if hand + lastTile can be split into four groups and one pair
        // jiang is the row that has to hold the pair
        boolean success = false;
        Tile tile = null;
        TileHand myTiles = null;
        if (lastTile == null && isComplete(handTiles)) return true;
        else if (lastTile != null) {
            // try to match the supplied tile as jiang, pung, or chow
            myTiles = handTiles.copy();
            if (pung(myTiles, lastTile.copy()) && searchWin(myTiles, null, jiang, hasJiang))
                return true;
            
            myTiles = handTiles.copy();
            if (chowLeft(myTiles, lastTile.copy()) && 
                searchWin(myTiles, null, jiang, hasJiang))
                return true;
            
            myTiles = handTiles.copy();
            if (chowMiddle(myTiles, lastTile.copy()) && 
                searchWin(myTiles, null, jiang, hasJiang))
                return true;
            
            myTiles = handTiles.copy();
            if (chowRight(myTiles, lastTile.copy()) && 
                searchWin(myTiles, null, jiang, hasJiang))
                return true;
            
            // In this branch the pair is tried only in the row chosen by checkWin, and hasJiang is
            // not consulted.
            if (jiang == lastTile.row) { // pair only in the jiang row
                myTiles = handTiles.copy();
                if (pair(myTiles, lastTile.copy()) && 
                    searchWin(myTiles, null, jiang, true))
                    return true;
            }
        }
        else { // lastTile == null
            // otherwise, take the first tile of the hand and match same as above
            int tileIndex = 0;
            
            // try TileHand & taken tile, match pung
            myTiles = handTiles.copy();
            if (pung(myTiles, myTiles.removeAt(tileIndex)) && 
                searchWin(myTiles, null, jiang, hasJiang))
                return true;
            
            // try TileHand & taken tile, match chow left
            myTiles = handTiles.copy();
            if (chowLeft(myTiles, myTiles.removeAt(tileIndex)) && 
                searchWin(myTiles, null, jiang, hasJiang))
                return true;
            
            // try TileHand & taken tile, match chow mid
            myTiles = handTiles.copy();
            if (chowMiddle(myTiles, myTiles.removeAt(tileIndex)) && 
                searchWin(myTiles, null, jiang, hasJiang))
                return true;
            
            // try TileHand & taken tile, match chow right
            myTiles = handTiles.copy();
            // The removed tile is kept so its row can be checked for the pair attempt below, which
            // takes it again from a new copy.
            tile = myTiles.removeAt(tileIndex);
            if (chowRight(myTiles, tile) && 
                searchWin(myTiles, null, jiang, hasJiang))
                return true;
            
            // try TileHand & taken tile, match jiang
            if (tile.row == jiang && !hasJiang) {
                myTiles = handTiles.copy();
                if (pair(myTiles, myTiles.removeAt(tileIndex)) && 
                    searchWin(myTiles, null, jiang, true))
                    return true;
            }
        }
        return success;
    }
    
    /**
     * Returns labels that end in their point value, followed by an Integer holding the total, or
     * an empty Vector when no win has been stored. Example: an all-pung hand won by self-draw gets
     * 3 plus 1, so the last element is 4.
     */
    public Vector getScoreItems() {
        int score = 0;
        Vector items = new Vector();
        if (winningHand == null) return items;
        
        // check for suited winners
        if (isOneSuit(winningHand)) {
            items.addElement("\u6e05\u4e00\u82727");
            score += 7;
        }
        else if (isMixedOneSuit(winningHand)) {
            items.addElement("\u6df7\u4e00\u82723");
            score += 3;
        }
        
        // check for pure types
        if (isNoChow(winningHand)) {
            items.addElement("\u5c0d\u5c0d\u80e13");
            score += 3;
        }
        else if (isAllSimple(winningHand)) {
            items.addElement("\u5e73\u80e11");
            score += 1;
        }        
        // check for honor holdings
        for (int i=4; i<7; i++)
            if (hasHonorTriplet(winningHand, i)) {
                items.addElement(windNames[i] + "1");
                score += 1;
            }
        
        // check for position/round wind
        if (hasHonorTriplet(winningHand, roundWind)) {
            items.addElement(windNames[roundWind] + "1");
            score += 1;
        }
        if (hasHonorTriplet(winningHand, seatWind)) {
            items.addElement(seatNames[seatWind] + "1");
            score += 1;
        }
        // check for zi mo 
        if (winType == 2) {
            items.addElement("\u81ea\u64781");
            score += 1;
        }
        items.addElement(new Integer(score));
        return items;
    }
    
    /**
     * True when every meld is a pair or a chow (flag 4 or less).
     */
    public boolean isAllSimple(TileHand winHand) {
        for (int i=0; i<winHand.meldCount; i++)
            if (winHand.melds[i].flag > 4) return false;
        return true;
    }
    
    /**
     * True when no meld is flagged 2 to 4, that is, no chow of any position.
     */
    public boolean isNoChow(TileHand winHand) {
        for (int i=0; i<winHand.meldCount; i++)
            if (winHand.melds[i].flag >= 2 &&
                winHand.melds[i].flag <= 4)
                return false;
        return true;
    }
    
    /**
     * Compares every meld's row with meld 0, so at least one meld must exist; an all-honor hand
     * also passes.
     */
    public boolean isOneSuit(TileHand winHand) {
        int row = winHand.melds[0].row;
        for (int i=1; i<winHand.meldCount; i++)
            if (winHand.melds[i].row != row) return false;
        return true;
    }
    
    /**
     * Assumes five melds (four groups and the pair). Example: two honor melds and three in row 1
     * give cnt[3]=2 and cnt[1]=3=5-2, so the result is true. Zero or five honor melds return
     * false.
     */
    public boolean isMixedOneSuit(TileHand winHand) {
        // check for one suit mixed with honors
        int[] cnt = new int[4];
        for (int i=0; i<4; i++) cnt[i] = 0;
        for (int i=0; i<winHand.meldCount; i++)
            cnt[winHand.melds[i].row]++;
        if (cnt[3] == 0 || cnt[3] == 5) return false;
        for (int i=0; i<4; i++)
            if (cnt[i] == (5 - cnt[3])) return true;
        return false;
    }
    
    /**
     * flag 5 or more covers both pungs and kongs.
     */
    public boolean hasHonorTriplet(TileHand winHand, int honor) {
        for (int i=0; i<winHand.meldCount; i++)
            if (winHand.melds[i].flag >= 5 &&
                winHand.melds[i].row == 3 &&
                winHand.melds[i].col == honor) {
                return true;
            }
        return false;
    }    
}
