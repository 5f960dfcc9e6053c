/*
 * Holds a swap puzzle as a permutation: puzzles[pos] is the piece shown at board position pos, and
 * the board is solved when every position holds its own index. One position can be selected. Swaps
 * and selection changes report each affected position to a single PuzzleCanvas through
 * puzzleChanged. reset and shuffle change the board without any notification.
 */
package com.cyrelor.games.swappuz;

import com.cyrelor.midlet.util.MIDletUtils;

public class GameModel {
    private final int[] puzzles;
    private int selectedPos;
    private PuzzleCanvas listener;

    public GameModel(int size) {
        puzzles = new int[size];
        reset();
    }

    public synchronized void reset() {
        // initialize
        for (int i = 0; i < puzzles.length; i++) {
            puzzles[i] = i;
        }

        // -1 means nothing is selected.
        selectedPos = -1;
    }

    // shuffle,  exchanging all the puzzles randomly.
    public void shuffle() {
        for (int i = 0; i < puzzles.length; i++) {
            int tmp = puzzles[i];
            // Swapping each position with another one keeps the array a permutation of the same
            // pieces.
            int r = MIDletUtils.getRandomInt(puzzles.length);
            puzzles[i] = puzzles[r];
            puzzles[r] = tmp;
        }
    }

    public void setPuzzleListener(PuzzleCanvas listener) {
        this.listener = listener;
    }

    public synchronized int getValue(int pos) {
        return puzzles[pos];
    }

    public synchronized void swap(int pos1, int pos2) {
        int tmp = puzzles[pos1];
        puzzles[pos1] = puzzles[pos2];
        puzzles[pos2] = tmp;
        firePuzzleChanged(pos1);
        firePuzzleChanged(pos2);
    }

    public synchronized boolean isSelected(int pos) {
        return pos == selectedPos;
    }

    public synchronized int getSelected() {
        return selectedPos;
    }

    /**
     * Any negative position means none. The old selection is reported first so its highlight is
     * redrawn, then the new one; selecting the current position again reports nothing.
     */
    public synchronized void setSelected(int pos) {
        if (pos < 0) {
            pos = -1;
        }

        if (selectedPos == pos) {
            return;
        }

        if (selectedPos >= 0) {
            firePuzzleChanged(selectedPos);
        }

        selectedPos = pos;

        firePuzzleChanged(selectedPos);
    }

    public synchronized void unselect() {
        setSelected(-1);
    }

    public synchronized boolean isMatched(int pos) {
        return puzzles[pos] == pos;
    }

    /**
     * True only when every position holds its own piece, which is the order reset leaves.
     */
    public synchronized boolean isFinished() {
        for (int i = 0; i < puzzles.length; i++) {
            if (puzzles[i] != i) {
                return false;
            }
        }

        return true;
    }

    private void firePuzzleChanged(int pos) {
        if (listener != null) {
            listener.puzzleChanged(pos);
        }
    }
}
