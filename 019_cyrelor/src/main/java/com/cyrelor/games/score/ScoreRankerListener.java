package com.cyrelor.games.score;

/**
 * Callbacks come in pairs; the Updated and Loaded calls run from finally blocks, so they fire even
 * on failure.
 */
public interface ScoreRankerListener {
    void scoreUpdating();
    void scoreUpdated();
    void scoreLoading();
    void scoreLoaded();
}
