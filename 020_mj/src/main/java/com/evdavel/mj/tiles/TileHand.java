/*
 * Keeps up to 18 loose tiles and 12 meld records; only the first tileCount and meldCount entries
 * are live. removeAt shifts later tiles down, keeping their order, and nulls the freed slot. copy
 * is deep, so search branches can change a copy without touching the original. indexOf returns the
 * first match or -1.
 */
package com.evdavel.mj.tiles;

public class TileHand {
    public Tile[] tiles = new Tile[18];
    public Tile[] melds = new Tile[12];
    public int tileCount = 0;
    public int meldCount = 0;
    
    public int indexOf(int row, int col) {
        if (col < 0 && col > 8) return -1;
        for (int i=0; i<tileCount; i++)
            if (tiles[i].row == row && tiles[i].col == col)
                return i;
        return -1;
    }

    /**
     * index must be below tileCount, or the counts and slots go out of step.
     */
    public Tile removeAt(int index) {
        Tile temp = tiles[index];
        tileCount--;
        for (int i=index; i<tileCount; i++)
            tiles[i] = tiles[i+1];
        tiles[tileCount] = null;
        return temp;
    }
    
    public TileHand copy() {
        TileHand newHand = new TileHand();
        for (int i=0; i<tileCount; i++)
            newHand.tiles[i] = tiles[i].copy();
        for (int i=0; i<meldCount; i++)
            newHand.melds[i] = melds[i].copy();
        newHand.tileCount = tileCount;
        newHand.meldCount = meldCount;
        return newHand;
    }
}
