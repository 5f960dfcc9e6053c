/*
 * Rebuilds a TimeScore from the 8-byte long written by TimeScore.toByteArray.
 */
package com.cyrelor.games.swappuz;

import com.cyrelor.games.score.ScoreEntry;
import com.cyrelor.games.score.ScoreEntryFactory;

import java.io.DataInputStream;
import java.io.IOException;

public class TimeScoreFactory implements ScoreEntryFactory {
    public ScoreEntry  readEntry(DataInputStream is) throws IOException {
        // Reads big-endian, matching DataOutputStream.writeLong.
        long t = is.readLong();
        return new TimeScore(t);
    }
}
