package com.evdavel.mj.tiles;

import org.junit.Test;

import static org.junit.Assert.*;

/** The tile rules: the deck, dealing, sorting, claims and win detection with its han. */
public class MahjongHandTest {

    static MahjongHand hand(int[][] tiles) {
        MahjongHand h = new MahjongHand();
        for (int i = 0; i < tiles.length; i++) {
            h.addTile(new Tile(tiles[i][0], tiles[i][1]));
        }
        h.sortHand();
        return h;
    }

    @Test
    public void deckHoldsFourOfEachTileAndDealsSortedHands() {
        TileDeck deck = new TileDeck();
        deck.layout();
        deck.shuffle();
        // Four suits of nine slots, but only keys 0 to 33 are counted, and 34 * 4 = 136 tiles.
        int[] count = new int[4 * 9];
        for (int i = 0; i < 136; i++) {
            // Draws alternate between the two ends of the deck until it is empty.
            Tile t = i % 2 == 0 ? deck.drawFirst() : deck.drawLast();
            count[t.key()]++;
        }
        assertTrue(deck.isEmpty());
        assertNull(deck.drawFirst());
        for (int k = 0; k < 34; k++) {
            assertEquals("tile " + k, 4, count[k]);
        }

        deck.shuffle();
        MahjongHand h = new MahjongHand();
        h.deal(deck, 0, 1);
        assertEquals(13, h.handSize());
        for (int i = 1; i < 13; i++) {
            assertTrue(h.getHandTiles()[i - 1].key() <= h.getHandTiles()[i].key());
        }
    }

    @Test
    public void claimsOnATile() {
        MahjongHand h = hand(new int[][] { { 0, 1 }, { 0, 2 }, { 0, 4 }, { 0, 5 }, { 1, 3 }, { 1, 3 },
                { 2, 7 }, { 2, 7 }, { 2, 7 }, { 3, 0 }, { 3, 0 }, { 3, 5 }, { 2, 0 } });
        // The low three bits are the three chow positions, 0x38 holds pung 8, kong 16 and added or
        // concealed kong 32, and 64 means a win.
        assertEquals(1 | 2 | 4, h.tileFlags(new Tile(0, 3), 0) & 7); // all three chows of 3
        assertEquals(0, h.tileFlags(new Tile(0, 3), 1) & 7);        // no chow from other seats
        assertEquals(8, h.tileFlags(new Tile(1, 3), 1) & 0x38);      // pung
        assertEquals(8 | 16, h.tileFlags(new Tile(2, 7), 1) & 0x38); // pung or kong
        assertEquals(32, h.tileFlags(new Tile(2, 7), 2) & 0x38);     // concealed kong on a draw
        assertEquals(8, h.tileFlags(new Tile(3, 0), 0) & 0x3f);      // honours never chow

        // The two partner tiles leave with the claimed one: 13 - 2 = 11.
        h.applyAction(2, new Tile(0, 3)); // chow the middle: 2-3-4 leaves the hand
        assertEquals(11, h.handSize());
        assertEquals(1, h.meldCount());
        // Flag 8, a pung, takes two more from the hand: 11 - 2 = 9.
        h.applyAction(8, new Tile(3, 0));
        assertEquals(9, h.handSize());
        assertEquals(32, h.tileFlags(new Tile(3, 0), 2) & 0x38);     // adds to the exposed pung
    }

    @Test
    public void winDetectionAndHan() {
        // four pungs and a waiting pair in one suit: all pungs (3) + one suit (7)
        MahjongHand h = hand(new int[][] { { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 2 }, { 1, 2 }, { 1, 2 },
                { 1, 4 }, { 1, 4 }, { 1, 4 }, { 1, 6 }, { 1, 6 }, { 1, 6 }, { 1, 8 } });
        assertTrue((h.tileFlags(new Tile(1, 8), 1) & 64) != 0);
        assertFalse((h.tileFlags(new Tile(1, 5), 1) & 64) != 0);
        h.winType = 1;
        java.util.Vector items = h.getScoreItems();
        // The last score item is the han total: 3 + 7 = 10.
        assertEquals(Integer.valueOf(10), items.lastElement());

        // all chows and a pair: plain win (1), self-drawn one more (2)
        MahjongHand plain = hand(new int[][] { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 },
                { 2, 6 }, { 2, 7 }, { 2, 8 }, { 0, 4 }, { 0, 5 }, { 0, 6 }, { 3, 4 } });
        assertTrue((plain.tileFlags(new Tile(3, 4), 1) & 64) != 0);
        // A claimed discard gives 1 han and a self-draw gives 2, shown by the seat argument 1
        // against 2.
        assertEquals(Integer.valueOf(1), plain.getScoreItems().lastElement());
        assertTrue((plain.tileFlags(new Tile(3, 4), 2) & 64) != 0);
        assertEquals(Integer.valueOf(2), plain.getScoreItems().lastElement());
        assertEquals(0, plain.tileFlags(new Tile(3, 5), 1) & 64);
    }
}
