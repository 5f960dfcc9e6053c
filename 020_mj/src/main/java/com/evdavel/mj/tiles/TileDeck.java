package com.evdavel.mj.tiles;

import java.util.Random;

/**
 * The wall of tiles. Tiles are drawn from the front through nextIndex and from the back through
 * endIndex; it is empty when the two meet.
 */
public class TileDeck {
    Tile[] tiles;
    Random random = new Random();
    int size;
    int nextIndex;
    int endIndex;
    
    public TileDeck() {
        // 136 tiles are the 108 suited tiles plus 28 honor tiles.
        this(136);
    }
    
    public TileDeck(int size) {
        this.size = size;
        tiles = new Tile[size];
        for (int i=0; i<size; i++) tiles[i] = new Tile();
    }
    
    /**
     * Rows 0-2 are suits, with i / 36 picking the suit and i % 9 the rank, so each suit has each
     * rank four times; row 3 holds honors 0-6, each four times.
     */
    public void layout() {
        for (int i=0; i<108; i++) tiles[i].setPosition(i / 36, i % 9);     // suited tiles
        for (int i=108; i<136; i++) tiles[i].setPosition(3, i % 7);         // honor tiles
        for (int i=136; i<size; i++) tiles[i].setPosition(4, i % 8);        // extra tiles
    }
    
    public void shuffle() {
        for (int n=0; n<200; n++) {    // run tile exchange 200 iterations
            // Math.abs of the remainder keeps the index in 0..range-1 even when nextInt returns a
            // negative number.
            int i = randomIndex(size);  // random index for first member
            int j = randomIndex(size);  // random index for second member
            Tile tempTile = tiles[i];   // store first tile into temp
            tiles[i] = tiles[j];        // replace first tile with second
            tiles[j] = tempTile;        // replace second tile with first
        }
        // shuffle must run before the first draw, because nextIndex and endIndex only get set
        // here.
        nextIndex = 0;  // reset draw position
        endIndex = size;
    }
    
    public Tile drawFirst() {
        if (nextIndex < endIndex) return tiles[nextIndex++];
        else return null;
    }
    
    public Tile drawLast() {
        if (endIndex > nextIndex) return tiles[--endIndex];
        else return null;
    }
    
    public boolean isEmpty() {
        return nextIndex == endIndex;
    }
    
    private int randomIndex(int range) {
        return Math.abs(random.nextInt() % range);
    }
}
