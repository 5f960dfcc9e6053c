package unnamed;

/**
 * A unit on the map: a non-player character (kind 0), a player (kind 1, PlayerEntity) or a
 * monster (kind 2, AiEntity). It stands on cell (row, column) - row counts across, column down -
 * with an offset inside the cell, and carries its looks, its queue of moves and what is shown
 * above it. A plain character stands still: it queues nothing and does not animate.
 */
public class GameCharacter {
    /** 0 non-player character, 1 player, 2 monster. */
    public byte kind;
    /** Unit id the server knows it by. */
    public int targetId;
    public String name;
    /** Camp; units of one camp do not fight each other. */
    public String description;
    /** Sex, chooses the portrait. */
    public String text;
    public String stateName;
    public String monsterPath;
    public short effectChance;
    /** Bar lengths of life and mana in the head-up display. */
    public short rank;
    public short grade;

    /** Cell across and down, and the offset inside the cell. */
    public byte row;
    public byte column;
    public byte animTimer;
    public byte moveDir;
    public byte speedStep = 4;
    /** Sample points of the body against the cell, for the walk check. */
    public short leftX;
    public short centerX;
    public short rightX;
    public short topY;
    public short centerY;
    public short bottomY;
    /** Position on the map in pixels, and where its label and effects are anchored. */
    public short screenX;
    public short screenY;
    public short offsetX;
    public short offsetY;
    public short frameWidth = 16;
    public short frameHeight = 16;

    /** Looks: cache slot, the three part ids, and per direction the frames and their parts. */
    public byte level;
    public byte jumpState;
    public byte hurtTimer;
    public byte attackTimer;
    public byte[] bounds;
    public byte[][] frameSet;
    public byte[][][][] frames;
    /** Direction or action frame set (0-3 walk, 4-7 act) and the frame inside it. */
    public byte frame;
    public short score;

    /** Queue of moves (11-14) and acts (15); 10 marks an empty slot. */
    public byte[] history = new byte[125];
    public byte stepCount;
    public byte lives;
    public byte ammo;
    public byte currentAction;
    public boolean active = true;
    public boolean visible;
    public boolean flipped;
    /** 100 while moving or acting, 110 when idle. */
    public byte resetTimer = 110;
    public long actionStartTime;
    public int maxHp = 500;
    /** Reach of the current act, of the plain attack, and whom a pending skill aims at. */
    public byte mode = 1;
    public byte cooldown = 1;
    public byte targetType;
    /** Effect played on the unit (-1 none) and its frame; a number floating above it. */
    public byte state = -1;
    public byte delay;
    public boolean dirty;
    public boolean alive;
    public int experience;
    public short power;
    public byte stance;
    public boolean showAvatar;

    /** Set while the unit is the player's target. */
    public boolean claimed;
    public boolean needsRedraw;
    public boolean invincible;
    /** Cell a tapped route leads to. */
    public short animFrame;
    public short animSpeed;
    public byte animType;
    /** Two stands the unit switches between on act 5. */
    public boolean paused;
    public short maxX;
    public short maxY;
    public byte weaponType;
    public byte armorType;
    public byte armorLevel;
    public byte comboCount;
    public byte gearSlot;
    public short minX;
    public short minY;
    public byte weaponLevel;
    public byte itemCount;
    public byte skillPoint;
    public byte ringSlot;
    public byte hatSlot;

    /**
     * Takes a move or act code from a reply; a plain character ignores it.
     */
    public void setState(byte state) {
    }

    /**
     * Always 10, the empty-slot mark of the move queue, because a plain character never queues
     * anything.
     */
    public byte getState() {
        return 10;
    }

    /**
     * A plain character never acts.
     */
    public boolean canAct() {
        return false;
    }

    public void setMode(byte mode) {
    }

    public void update() {
    }

    /** An idle step with nothing queued; the shared idle frames come from the game screen. */
    public void tick() {
    }

    /** Puts the unit in the middle of a cell, facing the given direction (0-3). */
    public void placeAt(short x, short y, byte direction) {
        row = (byte) x;
        column = (byte) y;
        // Zeroes the offset inside the cell and any move under way, so the unit rests exactly on
        // the cell.
        animTimer = 0;
        moveDir = 0;
        // The direction picks one of the walk frame sets 0-3; the frame inside it restarts at 0.
        frame = direction;
        score = 0;
        // When offsetX equals leftX, as readFields sets it, this is just row times tileSize: row 5
        // gives 80.
        screenX = (short) (row * GameBoard.tileSize + leftX - offsetX);
        screenY = (short) (column * GameBoard.tileSize + topY - offsetY);
    }
}
