/*
 * Score entry that ranks itself against another entry and converts itself to bytes for storage.
 */
package com.cyrelor.games.score;

public interface ScoreEntry {
    int compareTo(Object obj);
    byte[] toByteArray();
}
