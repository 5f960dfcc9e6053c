/*
 * Persists settings and progress as one fixed-layout record in a MIDP RecordStore. The constructor
 * calls load, which uses openStore to pull record 1 into buffer and then reads sixteen flag bytes
 * and twenty-eight little-endian ints through the shared cursor. save writes the same fields in
 * the same order from offset 0, and flush replaces the store with the whole buffer. The record
 * carries no field tags, so read and write order must stay identical.
 */
package game.rpg;

import javax.microedition.rms.RecordStore;

public class SaveData
{

    boolean enabled;
    boolean saved;
    boolean firstRun;
    boolean battleOn;
    boolean fastText;
    boolean autoSave;
    boolean hardMode;
    boolean showHelp;
    boolean tutorialDone;
    boolean cursorWrap;
    boolean keyRepeat;
    boolean vibrate;
    boolean dirty;
    boolean loaded;
    boolean musicOn;
    boolean soundOn;
    String playerName;
    int currentHp;
    int chapter;
    int level;
    int maxHp;
    int attack;
    int defense;
    int sceneIndex;
    int mp;
    int chapterIndex;
    int stepsTaken;
    int scriptRow;
    int experience;
    int slots[];
    GameCanvas game;
    /**
     * Shared by every read and write helper, with cursor as the position; it holds 4096 bytes
     * until load swaps in the stored record, which flush always writes at full length.
     */
    private byte buffer[];
    private int cursor;
    private static final String RMS_NAME = "MET_NURT_RMS3";
    private static final byte SAVE_VERSION = 1;
    private static final int BUFFER_SIZE = 4096;
    private RecordStore store;

    public SaveData(GameCanvas game)
    {
        enabled = true;
        saved = false;
        playerName = "\u6C88\u6D6A";
        currentHp = 97;
        maxHp = 200;
        experience = 0;
        slots = new int[16];
        this.game = game;
        buffer = new byte[BUFFER_SIZE];
        try
        {
            load();
        }
        catch(Exception e)
        {
            // Any exception while parsing, such as reading past the end of a short record, deletes
            // the store so the next load takes the defaults path; fields read before the failure
            // keep those values.
            deleteStore();
        }
    }
    private void deleteStore()
    {
        try {
			RecordStore.deleteRecordStore(RMS_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
        System.out.println("RMS deleted successfully!");
    }
    private boolean readBoolean()
    {
        // Only a byte equal to 1 counts as true, matching writeBoolean's 1 or 0.
        return readByte() == SAVE_VERSION;
    }

    private byte readByte()
    {
        return buffer[cursor++];
    }

    // Little-endian 16-bit value
    private char readChar()
    {
        // The masks undo sign extension of the signed bytes; Java evaluates the left operand
        // first, so bytes 0x34 then 0x12 give 0x1234.
        return (char)(readByte() & 255 | readByte() << 8 & '\uFF00');
    }

    // Little-endian 32-bit value
    private int readInt()
    {
        // E.g. 300 is read from 0x2C, 0x01, 0, 0; without & 255 a byte 0xFF would sign-extend to
        // -1 and set every high bit.
        return readByte() & 255 | readByte() << 8 & 65280 | readByte() << 16 & 0xff0000 | readByte() << 24 & 0xff000000;
    }

    // Loads the record into the buffer; on failure writes defaults and returns false
    private boolean openStore()
    {
        try
        {
            // Passing false makes a missing store throw, sending a first run to the defaults path;
            // id 1 is the first record id a new MIDP store assigns, which flush relies on.
            store = RecordStore.openRecordStore(RMS_NAME, false);
            buffer = store.getRecord(1);
            store.closeRecordStore();
            store = null;
            cursor = 0;
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Writing the defaults back means the next start finds a store; returning false makes
            // load skip parsing, since the fields already hold defaults.
            resetDefaults();
            save();
            cursor = 0;
        }
        return false;
    }

    private String readString()
    {
        // A readInt length prefix comes first, then that many bytes decoded as UTF-8; the result
        // is null if decoding throws.
        byte bytes[] = new byte[readInt()];
        for(int n = 0; n < bytes.length; n++)
            bytes[n] = readByte();

        try
        {
            return new String(bytes, "UTF-8");
        }
        catch(Exception e) { }
        return null;
    }

    public void load()
    {
        if(openStore())
        {
			enabled = readBoolean();
            saved = readBoolean();
            firstRun = readBoolean();
            battleOn = readBoolean();
            autoSave = readBoolean();
            fastText = readBoolean();
            soundOn = readBoolean();
            keyRepeat = readBoolean();
            showHelp = readBoolean();
            vibrate = readBoolean();
            hardMode = readBoolean();
            cursorWrap = readBoolean();
            tutorialDone = readBoolean();
            dirty = readBoolean();
            musicOn = readBoolean();
            loaded = readBoolean();
            sceneIndex = readInt();
            level = readInt();
            experience = readInt();
            currentHp = readInt();
            maxHp = readInt();
            attack = readInt();
            defense = readInt();
            chapter = readInt();
            mp = readInt();
            stepsTaken = readInt();
            chapterIndex = readInt();
            scriptRow = readInt();
            // The fixed count of 16 must match the slots array and the loop in save.
            for(int i = 0; i < 16; i++)
                slots[i] = readInt();
        }
    }

    public void resetDefaults()
    {
        firstRun = false;
        battleOn = true;
        autoSave = true;
        fastText = true;
        soundOn = true;
        keyRepeat = true;
        showHelp = true;
        vibrate = true;
        hardMode = true;
        cursorWrap = true;
        tutorialDone = true;
        dirty = false;
        musicOn = false;
        loaded = false;
        sceneIndex = 1;
        playerName = "\u6C88\u6D6A";
        level = 1;
        experience = 0;
        // The max hp, attack and defense defaults come from GfxUtil using level 1; currentHp
        // copies maxHp.
        maxHp = GfxUtil.panelWidth(level);
        currentHp = maxHp;
        attack = GfxUtil.gap(level);
        defense = GfxUtil.itemHeight(level);
        chapter = 30;
        mp = 0;
        stepsTaken = 1;
        chapterIndex = 1;
        scriptRow = 1;
        // Only slots 0 to 2 are reset; slots 3 to 15 keep their previous values.
        slots[0] = 1;
        slots[1] = 0;
        slots[2] = 0;
    }

    private void writeBoolean(boolean b)
    {
        writeByte(b ? SAVE_VERSION : 0);
    }

    private void writeByte(byte i)
    {
        buffer[cursor] = i;
        cursor++;
    }

    private void writeChar(char i)
    {
        writeByte((byte)(i & 255));
        // The cast to byte keeps the low eight bits, so the arithmetic >> on the top byte in
        // writeInt still stores the right value.
        writeByte((byte)((i & 65280) >> 8));
    }

    private void writeInt(int i)
    {
        writeByte((byte)(i & 255));
        writeByte((byte)((i & 65280) >> 8));
        writeByte((byte)((i & 0xff0000) >> 16));
        writeByte((byte)((i & 0xff000000) >> 24));
    }

    // Replaces the record store with the current buffer
    private void flush()
    {
        try
        {
            // Deleting first makes addRecord create record 1 in a fresh store; appending to an old
            // store would give a higher id that openStore never reads. A failed delete, e.g. with
            // no store yet, is only printed.
            RecordStore.deleteRecordStore(RMS_NAME);
        }
        catch(Exception e)
        {
            System.out.println("DELETE2: " + e);
        }
        try
        {
            store = RecordStore.openRecordStore(RMS_NAME, true);
            // The whole buffer goes out, not just the bytes up to cursor, so the record is always
            // buffer.length long.
            store.addRecord(buffer, 0, buffer.length);
            store.closeRecordStore();
            store = null;
        }
        catch(Exception e)
        {
            System.out.println("SAVE: " + e);
        }
    }

    public void save()
    {
        // Restarting at 0 overwrites the previous image in place; bytes past the last int written
        // keep their old contents.
        cursor = 0;
        writeBoolean(enabled);
        writeBoolean(saved);
        writeBoolean(firstRun);
        writeBoolean(battleOn);
        writeBoolean(autoSave);
        writeBoolean(fastText);
        writeBoolean(soundOn);
        writeBoolean(keyRepeat);
        writeBoolean(showHelp);
        writeBoolean(vibrate);
        writeBoolean(hardMode);
        writeBoolean(cursorWrap);
        writeBoolean(tutorialDone);
        writeBoolean(dirty);
        writeBoolean(musicOn);
        writeBoolean(loaded);
        writeInt(sceneIndex);
        writeInt(level);
        writeInt(experience);
        writeInt(currentHp);
        writeInt(maxHp);
        writeInt(attack);
        writeInt(defense);
        writeInt(chapter);
        writeInt(mp);
        writeInt(stepsTaken);
        writeInt(chapterIndex);
        writeInt(scriptRow);
        for(int i = 0; i < 16; i++)
            writeInt(slots[i]);

        flush();
    }

    private void writeString(String str)
    {
        byte bytes[] = null;
        try
        {
            bytes = str.getBytes("UTF-8");
        }
        catch(Exception e) { }
        // The four-byte length prefix matches what readString expects.
        writeInt(bytes.length);
        for(int i = 0; i < bytes.length; i++)
            writeByte(bytes[i]);

    }
}
