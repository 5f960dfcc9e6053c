/*
 * Paints one board position. It draws the piece currently there by shifting the full puzzle image
 * so that piece's tile lands at the region origin. It then adds an unmatched overlay when the
 * piece is out of place and a selected overlay when the position is selected.
 */
package com.cyrelor.games.swappuz;

import com.cyrelor.midlet.util.Region;

import javax.microedition.lcdui.Graphics;

public class PieceRegion extends Region {
    private GameModel model;
    private int pos;
    private int rows;
    private int cols;

    public PieceRegion(GameModel model, int rows, int cols, int pos) {
        this.model = model;
        this.pos = pos;
        this.rows = rows;
        this.cols = cols;
    }

    public void paint(final Graphics g) {
        // draw current puzzle image
        int puzzle = model.getValue(pos);
        // Tile column and row come from the piece number: with cols 4, piece 6 is column 2, row 1,
        // so the image is drawn at (-2*PIECE_W, -PIECE_H).
        int x = puzzle % cols * PuzzleCanvas.PIECE_W;
        int y = puzzle / cols * PuzzleCanvas.PIECE_H;
        g.drawImage(PuzzleCanvas.IMG_PUZZLE_CURRENT, 0 - x, 0 - y,
            Graphics.LEFT | Graphics.TOP);

        // draw unmatched image only for unmatched pieces
        if (!model.isMatched(pos)) {
            g.drawImage(PuzzleCanvas.IMG_UNMATCHED, 0, 0,
                Graphics.LEFT | Graphics.TOP);
        }

        // draw selected image
        if (model.isSelected(pos)) {
            g.drawImage(PuzzleCanvas.IMG_SELECTED, 0, 0,
                Graphics.LEFT | Graphics.TOP);
        }
    }
}
