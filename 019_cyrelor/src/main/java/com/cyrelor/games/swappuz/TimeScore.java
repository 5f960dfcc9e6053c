/*
 * Holds one finished game's elapsed time in milliseconds as a score entry, ordered so that shorter
 * times rank higher. It serializes the time as a single 8-byte long that TimeScoreFactory reads
 * back.
 */
package com.cyrelor.games.swappuz;

import com.cyrelor.games.score.ScoreEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TimeScore implements ScoreEntry {
    private long time;

    public TimeScore(long t) {
        this.time = t;
    }

    public long getTime() {
        return time;
    }

    /**
     * Reversed order: 9000 against 12000 returns 1, so the faster time compares as greater.
     */
    public int compareTo(Object object) {
        long time = ((TimeScore) object).getTime();
        if (this.time < time)
            return 1;
        else if (this.time > time)
            return -1;
        return 0;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeLong(time);
            dos.close();
        } catch (IOException e) {
            // Can't happen
        }
        return baos.toByteArray();
    }

    public String toString() {
        return "[TimeScore t=" + time + "]";
    }
}
