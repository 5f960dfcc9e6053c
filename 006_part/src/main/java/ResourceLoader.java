import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Reads the game's resources: the text table (/text.txt, one entry a line), level packs (texts[7]
 * plus the pack number: one record a line, numbers apart by spaces), the view script (a record
 * stream of bytes, shorts and ints), the image archives (a chunk per image: int size, then the PNG;
 * group n is /img/n, a secondary group /img2/n) and the sounds (/s{id}.wav). It also keeps the
 * per-item states and the availability of the stages.
 */
public class ResourceLoader {
    public static GameMIDlet midlet;
    public static GameLoop gameLoop;
    public static String[] texts;
    public static int stage;
    public static int pending;
    // state[] index of the sound option: 0 on, 1 off.
    static final int SOUND = 2;
    static boolean available;
    /**
     * Sixteen item states; any other index throws.
     */
    private static int[] states = new int[16];
    private static byte[] record;
    private static int recordPos;
    private static DataInputStream chunks;
    private static Player player;
    private String[] lines;

    public static void init() {
        try {
            String all = new String(readAll("/text.txt"), "UTF-8");
            Vector v = new Vector();
            int start = 0;
            // Running to length keeps a last line with no newline: "a\nb" gives two entries, and
            // "a\n" gives "a" and "".
            for (int i = 0; i <= all.length(); i++) {
                if (i == all.length() || all.charAt(i) == '\n') {
                    v.addElement(all.substring(start, i));
                    start = i + 1;
                }
            }
            texts = new String[v.size()];
            v.copyInto(texts);
        } catch (Exception e) {
            // A missing or unreadable /text.txt leaves an empty table rather than null.
            texts = new String[0];
        }
    }

    /** Drops what init and the parts' set-up read. */
    public static void release() {
        record = null;
        // Asks for the dropped record bytes to be collected right away.
        System.gc();
    }

    public static void close() {
        releaseAll();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** Drops the level's streams once a level is unloaded. */
    public static void releaseAll() {
        record = null;
        endChunk();
    }

    /** Sets item state i to v, every other one back to 0. */
    public static void reset(int i, int v) {
        for (int k = 0; k < states.length; k++) {
            states[k] = 0;
        }
        states[i] = v;
    }

    public static int stateOf(int i) {
        return states[i];
    }

    public static void setState(int i, int v) {
        states[i] = v;
    }

    /** Whether the stages may be played: the full version. Nothing in the game grants it. */
    public static boolean isAvailable() {
        return available;
    }

    static byte[] readAll(String name) throws Exception {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            // getResourceAsStream gives null for a missing resource, so this throws with the
            // resource name instead.
            throw new Exception(name);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // ---------------- level packs ----------------

    public static ResourceLoader load(String name, int pack) {
        ResourceLoader r = new ResourceLoader();
        String all;
        try {
            // The file is the name with the pack number appended: pack 6 of name N is /N6.
            all = new String(readAll("/" + name + pack), "UTF-8");
        } catch (Exception e) {
            // Only the message, the resource name, is kept; CustomFont.load catches this and uses
            // the system font.
            throw new RuntimeException(e.getMessage());
        }
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i <= all.length(); i++) {
            if (i == all.length() || all.charAt(i) == '\n') {
                // Trimmed, so CR line ends and edge spaces are dropped.
                v.addElement(all.substring(start, i).trim());
                start = i + 1;
            }
        }
        r.lines = new String[v.size()];
        v.copyInto(r.lines);
        return r;
    }

    public static ResourceLoader loadFont(String name, int pack) {
        return load(name, pack);
    }

    private long[] numbers(int rec) {
        String s = lines[rec];
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == ' ') {
                // Runs of spaces give no empty entries, so "1  2" reads as 1 and 2; anything that
                // is not a number throws.
                if (i > start) {
                    v.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        long[] n = new long[v.size()];
        for (int i = 0; i < n.length; i++) {
            n[i] = Long.parseLong((String) v.elementAt(i));
        }
        return n;
    }

    public long readLong(int rec) {
        // An empty line has no numbers, and reading its first one throws.
        return numbers(rec)[0];
    }

    public int[] readInts(int rec) {
        long[] n = numbers(rec);
        int[] r = new int[n.length];
        for (int i = 0; i < n.length; i++) {
            // Only the low 32 bits are kept: 4294967295 becomes -1.
            r[i] = (int) n[i];
        }
        return r;
    }

    public int[] getMetrics(int rec) {
        return readInts(rec);
    }

    /** -1 once the pack is read; packs are read whole by load. */
    public int status() {
        return -1;
    }

    // ---------------- record stream ----------------

    public static void open(String name, boolean secondary) throws Exception {
        // The secondary copy of a stream is read from /2/.
        record = readAll((secondary ? "/2/" : "/") + name);
        recordPos = 0;
    }

    public static byte readByte() {
        // There is no bounds check, so reading past the end throws.
        return record[recordPos++];
    }

    public static short readShort() {
        // Big-endian, with the low byte masked against sign extension: 0x01, 0xFF gives 511.
        return (short) ((readByte() << 8) | (readByte() & 255));
    }

    public static int readInt() {
        // The low short is masked the same way.
        return (readShort() << 16) | (readShort() & 0xffff);
    }

    public static void seek(int offset) {
        recordPos = offset;
    }

    public static void endRecord() {
        record = null;
    }

    // ---------------- image archives ----------------

    public static void beginChunk(String name, boolean secondary) throws Exception {
        // Opening a new archive drops the one before.
        endChunk();
        chunks = new DataInputStream(new java.io.ByteArrayInputStream(readAll((secondary ? "/img2/" : "/img/") + name)));
    }

    public static int nextChunkSize() throws Exception {
        // Fewer than four bytes left counts as the end, -1.
        if (chunks.available() < 4) {
            return -1;
        }
        return chunks.readInt();
    }

    public static void readChunk(byte[] buf, int offset, int length) throws Exception {
        chunks.readFully(buf, offset, length);
    }

    public static void skipChunk(int length) throws Exception {
        chunks.skipBytes(length);
    }

    public static void endChunk() {
        chunks = null;
    }

    // ---------------- sounds ----------------

    /** Plays sound id once (loop 0) or loop more times, unless the sound option is off. */
    public static void play(int id, int loop) {
        // Any nonzero option value means sound off.
        if (GameLoop.state[SOUND] != 0) {
            return;
        }
        try {
            if (player != null) {
                // Only one sound plays at a time; the one before is closed first.
                player.close();
            }
            player = Manager.createPlayer(ResourceLoader.class.getResourceAsStream("/s" + id + ".wav"), "audio/x-wav");
            // Loop 0 plays once, and loop 2 plays three times.
            player.setLoopCount(loop + 1);
            player.start();
        } catch (Exception e) {
            // On any failure nothing plays and nothing is reported.
            player = null;
        }
    }
}
