package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Skill effects drawn over a unit. Made once the in-game images are loaded: the effect sheet is
 * effect.png, and /skill.dat holds the cells of the sheet and, per effect, its frames and their
 * parts.
 */
public final class SkillData {
    public static Image skillImage;
    /** Per cell of the sheet: x, y, width and height. */
    public static short[][] skillData;
    /** Per effect: its number of frames. */
    public static byte[] widths;
    /** Per effect and frame: its number of parts. */
    public static byte[][] levelTable;
    /** Per effect, frame and part: cell, x and y from the unit, and 0 for a plain draw. */
    public static byte[][][][] frameData;

    /**
     * Fills the static tables. A failure is only printed and can leave tables null or half filled;
     * PacketHandler checks widths for null before use.
     */
    public SkillData() {
        // The effect image must be loaded before this object is made.
        skillImage = GameScreen.effectImage;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/skill.dat"));
            // Counts in the file are signed bytes, so at most 127 cells, effects, frames or parts.
            skillData = new short[in.readByte()][4];
            for (int c = 0; c < skillData.length; c++) {
                for (int k = 0; k < 4; k++) {
                    skillData[c][k] = in.readShort();
                }
            }
            byte effects = in.readByte();
            widths = new byte[effects];
            levelTable = new byte[effects][];
            frameData = new byte[effects][][][];
            for (int e = 0; e < effects; e++) {
                widths[e] = in.readByte();
                levelTable[e] = new byte[widths[e]];
                frameData[e] = new byte[widths[e]][][];
                for (int f = 0; f < widths[e]; f++) {
                    levelTable[e][f] = in.readByte();
                    // Each part is four bytes: cell, x, y and the draw flag.
                    frameData[e][f] = new byte[levelTable[e][f]][4];
                    for (int p = 0; p < levelTable[e][f]; p++) {
                        in.readFully(frameData[e][f][p]);
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
