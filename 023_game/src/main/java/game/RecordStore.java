package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The game's saved data, kept in one RMS record: the values (slots 0-2 best progress of each
 * plane, 3 music on/off, 4 the finished-game flag) and the high-score list, lowest score first,
 * so the list drawn from the bottom up shows the best score on top.
 */
final class RecordStore
{
    static final String STORE_NAME = "game023";
    static final int MAX_SCORES = 5;

    /** The store last opened, and the score of the game that ended last. */
    static RecordStore current;
    static int lastScore;

    int values[] = new int[5];
    int count;
    String names[] = new String[MAX_SCORES];
    int scores[] = new int[MAX_SCORES];

    public RecordStore()
    {
        // A new player starts with the music on.
        values[3] = 1;
        // The default above holds only when there is no record; a stored record overwrites slot 3.
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(STORE_NAME, true);
            // Record layout: five int values, the count, then count pairs of a UTF name and an int
            // score. save writes the same order.
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < values.length; i++)
                    values[i] = in.readInt();
                count = in.readInt();
                for (int i = 0; i < count; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        // Set even when loading failed, so isNewHighScore always judges against the newest store.
        current = this;
    }

    public int getValue(int slot)
    {
        return values[slot];
    }

    public void setValue(int slot, int value)
    {
        values[slot] = value;
    }

    public void save()
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++)
                out.writeInt(values[i]);
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            byte data[] = bytes.toByteArray();
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public String getName(int i)
    {
        return names[i];
    }

    public String getScore(int i)
    {
        return String.valueOf(scores[i]);
    }

    /**
     * Puts the score in its place in the list; when the list is full the lowest one drops out.
     */
    public void addScore(int score, String name)
    {
        int i;
        if (count == MAX_SCORES) {
            // A full list also rejects a score equal to its lowest.
            if (score <= scores[0])
                return;
            // Moves every entry down one place, dropping index 0, the lowest.
            for (i = 1; i < count; i++) {
                names[i - 1] = names[i];
                scores[i - 1] = scores[i];
            }
            count--;
        }
        // Insertion from the top stops at an equal score, so a new score goes above an older equal
        // one. Example: adding 600 to a full 100 200 300 400 500 gives 200 300 400 500 600.
        for (i = count; i > 0 && scores[i - 1] > score; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[i] = name;
        scores[i] = score;
        count++;
    }

    /**
     * True when the last game's score earns a place in the list.
     */
    public static boolean isNewHighScore()
    {
        // A score of zero or less never enters the list.
        if (current == null || lastScore <= 0)
            return false;
        // When the list is full the score must strictly beat the lowest: 200 against a lowest of
        // 200 does not qualify.
        return current.count < MAX_SCORES || lastScore > current.scores[0];
    }
}
