/*
 * Identifies a tile by row and col, with flag recording a meld type once the tile stands for a
 * meld. key orders tiles row by row; for example (3,6) gives 33. copy duplicates all three fields,
 * and a default tile has row and col -1.
 */
package com.evdavel.mj.tiles;

public class Tile {
    public int row;
    public int col;
    public int flag;    // meld type: 1 = pair, 2-4 = chow, 5 = pung, 6 = kong
    
    public Tile() {
        this(-1, -1);
    }
    
    public Tile(int row, int col) {
        setPosition(row, col);
        flag = 0;
    }
    
    public void setPosition(int row, int col) {
        this.row = row;
        this.col = col;
    }
    
    public void setFlag(int flag) {
        this.flag = flag;
    }
    
    public String toString() {
        return "(" + row + "," + col + ")" + flag;
    }

    public int key() {
        return row * 9 + col;
    }
    
    public Tile copy() {
        Tile newTile = new Tile(row, col);
        newTile.setFlag(flag);
        return newTile;
    }
}
