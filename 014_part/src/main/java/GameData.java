/*
 * Holds the game's shared static state and loads the sprite pack. loadSprites reads one resource
 * stream as a sequence of sprite records, one per name in the chosen spriteNames row and in that
 * order, and fills sprites at matching indices. findSprite maps a name back to its index, so it
 * only works after loadSprites has set loadedNames. Other classes read the screen size, sound
 * flag, high score and midlet reference directly from these fields.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class GameData {
    // ------------------------------------------------------------------------
    // 标准游戏相关变量
    // ------------------------------------------------------------------------
    public static TutsTomb midlet = null;
    /**
     * Fixed values used for layout and off-screen culling elsewhere; nothing here reads them from
     * the device.
     */
    public static int screenWidth = 240, screenHeight = 220;

    public static DataInputStream stream = null;
    public static Image image = null;
    public static int animFrames = 3;
    public static boolean soundOn;
    public static String playerName;
    public static int highScore;
    
    /**
     * Widens a signed byte to 0..255, e.g. (byte)0xF0, which is -16, becomes 240.
     */
    public static final int toUnsigned(byte b) {
        if (((int)b) < 0) return(((int)b) + 256); else return ((int)b);
    }

    public static Sprite sprites[] = null;
    private static String loadedNames[];
    
    /**
     * Each row is one sprite set, picked by the p argument of loadSprites; the order of names must
     * match the order of records in that set's pack file.
     */
    public static String spriteNames[][] =
    {
        {
            "clock.kspr",
            "character.kspr",
            "diamond_small.kspr",
            "done.kspr",
            "door.kspr",
            "game_score_font.kspr",
            "life.kspr",
            "monster.kspr",
            "rock_logo.kspr",
            "speak.kspr",
            "tile_diamond.kspr",
            "tile_dirt0.kspr",
            "tile_empty.kspr",
            "tile_rocks.kspr"
        },
    };

    public static int spareCount = 15,spareIndex = 0;

    public static void clearSprites() {        
    }
    
    public static void flushState() {              
    }
    
    // ------------------------------------------------------------------------
    // loadSprites : 下载自定义图形
    // ------------------------------------------------------------------------
    public static void loadSprites(int p) {
        // ---------------------------------------------------------------------
        // 卸载旧图形
        // ---------------------------------------------------------------------
        sprites = null;
        System.gc();
        
        loadedNames = spriteNames[p];
        sprites = new Sprite[loadedNames.length];
        
        // The pack path is picked by the same index p, so this array and spriteNames need the same
        // number of rows; a p out of range throws here, before the try.
        String packPath = new String[] {
            "/res/package0"
        }[p]; 
        
        try {
            InputStream is = "".getClass().getResourceAsStream(packPath);
            byte[] header = new byte[8];
            Sprite s = null;

            for (int i = 0; i < loadedNames.length; i++) {
                // Each record starts with an 8-byte header: byte 2 is the frame count, byte 3 the
                // type marker, bytes 4-5 and 6-7 the big-endian width and height. A new
                // DataInputStream wrapper is made for each read, but every wrapper reads the same
                // underlying stream.
                new DataInputStream(is).readFully(header);

                if (toUnsigned(header[3]) == 0x11) {
                    int frameCount = toUnsigned(header[2]);
                    // Example: header bytes 4 and 5 of 0x01 and 0x20 give 256 + 32 = 288.
                    int x_size = (toUnsigned(header[4]) << 8) + toUnsigned(header[5]);
                    int y_size = (toUnsigned(header[6]) << 8) + toUnsigned(header[7]);

                    s = new Sprite();
                    s.frames = new Image[frameCount];
                    
                    s.width = x_size;
                    s.name = loadedNames[i];
                    s.height = y_size;
                    s.frameCount = frameCount;

                    for (int j = 0; j < frameCount; ++j) {
                        // Each frame is prefixed by a 4-byte big-endian length, followed by that
                        // many bytes of encoded image data for Image.createImage.
                        int length = (toUnsigned((byte) is.read()) <<24) + (toUnsigned((byte) is.read()) << 16) +
                                     (toUnsigned((byte) is.read()) << 8) + toUnsigned((byte) is.read());

                        byte imageData[] = new byte[length];
                        new DataInputStream(is).readFully(imageData);
                        s.frames[j] = Image.createImage(imageData, 0, imageData.length);
                    }
                } else {
                    System.out.println("Unknown sprite");
                }
                sprites[i] = s;
            }

            is.close();
        }catch (Exception ex) {
            // Any read or decode failure ends loading; slots already filled keep their sprites and
            // the rest stay null.
            ex.printStackTrace();
        }
    }

    public static Sprite findSprite(String name) {
        int i = 0;

        // Linear search by exact name; logs and returns null when the name is absent.
        while ((i < loadedNames.length) && (name.equals(loadedNames[i]) == false)) {
            ++i;
        }

        if (i < loadedNames.length) return sprites[i];
        else System.out.println(name + " not found.");

        return null;
    }
}
