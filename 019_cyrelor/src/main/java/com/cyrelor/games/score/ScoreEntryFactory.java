/*
 * Builds one score entry by reading a stored record's bytes from a data stream.
 */
package com.cyrelor.games.score;

import java.io.DataInputStream;
import java.io.IOException;

public interface ScoreEntryFactory {
    ScoreEntry readEntry(DataInputStream dis) throws IOException;
}
