/*
 * Holds one level's tile grid, the hero, a pool of monsters and a pool of snowballs, plus score,
 * lives and messages. loadLevel parses a text resource into the grid, sets up the monsters from
 * their letters and places the hero. update runs one tick: the hero, active monsters with a touch
 * test, balls, a random gift drop, then the level-clear countdown. The actors query the grid
 * through many alias methods that reduce to solid, slope, inMap and the heroHit flag. A hit raises
 * heroHit, which the hero reads through isTriggerAt before clearTrigger and resumeAfterTrigger
 * take a life. Gifts, kicks and rolls feed score and combo.
 */
package TeldeVio;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The snow valley: a grid of 24-px tiles read from /lvN.txt, the hero, the monsters, the
 * snowballs, gift boxes, score and lives. Cell values: 0 empty, 1 snow block, 2 slope, 3 gift.
 * The tile tests of Creature, Cat and Snowball come down to four meanings: solid (a block, or
 * beside / below the map), slope, inside the map, and the hero's hit trigger.
 */
public class GameWorld {
    /**
     * Static, so one value outlives each world; MenuTest sets it before exit and finds it in the
     * saved record.
     */
    static String nickname = "";

    static final int CELL_EMPTY = 0;
    static final int CELL_BLOCK = 1;
    static final int CELL_SLOPE = 2;
    static final int CELL_GIFT = 3;
    static final int LEVELS = 3;

    /**
     * Pixel size of a cell; actor pixel coordinates are divided by it to get a column or row.
     */
    private int tileSize = 24;
    private Font font;
    private Random random = new Random();
    private Image spriteImage;
    private Image tileImage;
    /**
     * Indexed [row][col].
     */
    private int[][] map;
    private int mapWidth;
    private int mapHeight;
    /**
     * Actor coordinates are relative to the map, so these are added when drawing and subtracted
     * from taps.
     */
    private int offsetX;
    private int offsetY;

    private Creature hero;
    /**
     * loadLevel fills these in file order, so a level can hold at most eight monster letters.
     */
    private Cat[] monsters = new Cat[8];
    /**
     * A ball in STATE_EXPLODING counts as free for throwSnowball to reuse.
     */
    private Snowball[] balls = new Snowball[8];
    private int startCol;
    private int startRow;

    private int score;
    private int lives;
    private int level;
    /**
     * Raised once per monster letter by loadLevel and lowered by removeMonster; at zero the clear
     * countdown runs.
     */
    private int monstersLeft;
    private int kills;
    /**
     * Monsters knocked by rolls since the last kick; a kick and a level load reset it.
     */
    private int combo;
    private boolean heroHit;
    private boolean gameOver;
    /**
     * Ticks since the level was cleared; loadLevel sets it back to 0.
     */
    private int clearTimer;
    private String message;
    private int messageTimer;
    /**
     * Frame numbers passed to Creature.drawFrame; index 3 is used as the height when placing a
     * gift.
     */
    private int[] giftFrame = { 238, 3, 31, 23 };

    /**
     * Loads both images and builds every actor once; later levels reuse them through reset and
     * setState.
     */
    public GameWorld(Font font) throws Exception {
        this.font = font;
        spriteImage = Image.createImage("/sp.png");
        tileImage = Image.createImage("/tile.png");
        hero = new Creature(spriteImage, this);
        for (int i = 0; i < monsters.length; i++)
            monsters[i] = new Cat(spriteImage, this);
        for (int i = 0; i < balls.length; i++)
            balls[i] = new Snowball(spriteImage, this);
    }

    void startGame() {
        score = 0;
        lives = 3;
        kills = 0;
        gameOver = false;
        loadLevel(0);
    }

    /** Reads level n: one text line per row, '#' block, '/' slope, 'H' hero, 'a'/'b' monster of type 0/1. */
    void loadLevel(int n) {
        // Every monster is made inactive first, so only those with a letter in the new file take
        // part.
        level = n;
        monstersLeft = 0;
        combo = 0;
        heroHit = false;
        clearTimer = 0;
        for (int i = 0; i < monsters.length; i++)
            monsters[i].setState(Cat.STATE_INACTIVE);
        try {
            // Files repeat in a cycle: n = 3 gives 3 % 3 + 1 = 1, so the fourth level reads
            // /lv1.txt again while level keeps counting.
            InputStream in = getClass().getResourceAsStream("/lv" + (n % LEVELS + 1) + ".txt");
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = in.read()) != -1)
                sb.append((char) c);
            in.close();
            // The trim drops a trailing newline, which would otherwise count as an extra empty
            // row.
            String text = sb.toString().trim();
            int rows = 1;
            for (int i = 0; i < text.length(); i++)
                if (text.charAt(i) == '\n')
                    rows++;
            // The width comes from the first line alone. Characters past it on a longer line are
            // skipped by the col >= cols check, and a shorter line leaves its last cells 0.
            int cols = text.indexOf('\n');
            map = new int[rows][cols];
            int row = 0, col = 0;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '\n') {
                    row++;
                    col = 0;
                    continue;
                }
                // A '\r' is skipped without moving col, so the cells stay aligned.
                if (ch == '\r' || col >= cols)
                    continue;
                if (ch == '#')
                    map[row][col] = CELL_BLOCK;
                else if (ch == '/')
                    map[row][col] = CELL_SLOPE;
                else if (ch == 'H') {
                    // 'H' only records the start; its cell stays empty.
                    startCol = col;
                    startRow = row;
                } else if (ch == 'a' || ch == 'b') {
                    // ch - 'a' gives type 0 or 1. The monster gets row + 1, the same one-row shift
                    // placeHero applies to the hero.
                    monsters[monstersLeft].reset(col, row + 1, ch - 'a', Cat.DIR_LEFT);
                    monstersLeft++;
                }
                col++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapWidth = map[0].length * tileSize;
        mapHeight = map.length * tileSize;
        // For example, 8 columns are 192 px; on a 240-px screen that gives offsetX 24. offsetY
        // puts the map's bottom 4 px above the screen's bottom.
        offsetX = (GameCanvas.screenWidth - mapWidth) / 2;
        offsetY = GameCanvas.screenHeight - mapHeight - 4;
        placeHero();
        showMessage("第" + (n + 1) + "关");
    }

    private void placeHero() {
        hero.setX(startCol * tileSize);
        hero.setY((startRow + 1) * tileSize);
        hero.setState(Creature.STATE_STAND);
        hero.startJump(); // clears a step left over from before the hit
        // Stops any movement left over, so the hero stands still until the next tap.
        hero.stopMoving();
    }

    /** One game tick; true once the last life is lost. */
    boolean update(GameCanvas canvas) {
        // Once the game is over, nothing moves; the caller keeps getting true.
        if (gameOver)
            return true;
        if (messageTimer > 0)
            messageTimer--;
        hero.update();
        int heroX = hero.getX();
        // heroY is the middle of the hero's frame, the point the monster touch test measures from.
        int heroY = hero.getY() + hero.getFrameHeight() / 2;
        for (int i = 0; i < monsters.length; i++) {
            Cat m = monsters[i];
            if (m.getState() == Cat.STATE_INACTIVE)
                continue;
            m.update();
            // Only the states isWalking lists hurt. A sleeping or rolling monster can be touched
            // safely. The hit needs both axes within 14 px.
            if (isWalking(m.getState()) && near(m, heroX, heroY, 14))
                hitHero();
        }
        for (int i = 0; i < balls.length; i++)
            balls[i].update();
        // One chance in 400 on each tick.
        if (random.nextInt(400) == 0)
            dropRandomGift();
        if (monstersLeft <= 0 && !gameOver) {
            clearTimer++;
            // The banner shows on the first tick after the last monster; the next level loads on
            // tick 31.
            if (clearTimer == 1)
                showMessage("过关!");
            if (clearTimer > 30)
                loadLevel(level + 1);
        }
        return gameOver;
    }

    private boolean isWalking(int state) {
        return state == Cat.STATE_IDLE || state == Cat.STATE_WALK || state == Cat.STATE_STAIRS
                || state == Cat.STATE_FALL || state == Cat.STATE_RISE || state == Cat.STATE_STEP_DOWN;
    }

    private boolean near(Cat m, int x, int y, int range) {
        int my = m.getY() + m.getFrameHeight() / 2;
        return Math.abs(m.getX() - x) < range && Math.abs(my - y) < range;
    }

    private void hitHero() {
        // Contact during POSE_SHOUT is ignored, and an existing hit is not raised twice.
        if (!heroHit && hero.getState() != Creature.POSE_SHOUT)
            heroHit = true;
    }

    void paint(Graphics g) {
        g.setColor(0xd8e8ff);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int row = 0; row < map.length; row++)
            for (int col = 0; col < map[row].length; col++) {
                int cell = map[row][col];
                int x = offsetX + col * tileSize;
                int y = offsetY + row * tileSize;
                if (cell == CELL_GIFT) {
                    // The gift sprite goes at the cell's middle in x and tileSize - giftFrame[3] /
                    // 2 below the cell's top in y.
                    Creature.drawFrame(g, spriteImage, x + tileSize / 2, y + tileSize - giftFrame[3] / 2, -1, giftFrame);
                } else if (cell != CELL_EMPTY) {
                    // tile.png is a strip of 24-px pieces. Value v shows piece v - 1: block 1 at
                    // shift 0, slope 2 at shift 24. The clip keeps the neighbours out, and it is
                    // reset so later drawing isn't cut.
                    g.setClip(x, y, tileSize, tileSize);
                    g.drawImage(tileImage, x - (cell - 1) * tileSize, y, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }
        // Drawn in this order so the balls lie over the actors and the status line and message
        // over everything.
        for (int i = 0; i < monsters.length; i++)
            monsters[i].paint(g);
        hero.paint(g);
        for (int i = 0; i < balls.length; i++)
            balls[i].paint(g);
        g.setFont(font);
        GameCanvas.drawShadowText("第" + (level + 1) + "关  积分:" + score + "  生命:" + lives, 2, 1, g, 0);
        if (messageTimer > 0)
            drawMessage(message, g, 0x0000ff);
    }

    /** Centred text in the given colour. */
    void drawMessage(String text, Graphics g, int color) {
        g.setFont(font);
        GameCanvas.drawWrappedText(g, text, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, color);
    }

    private void showMessage(String text) {
        message = text;
        messageTimer = 20;
    }

    int getScore() {
        return score;
    }

    /** A tap beside the hero walks that way, above it jumps, below it throws or kicks. */
    void pressPointer(int x, int y) {
        // The tap is in screen pixels and the hero in map pixels, hence the offsets. The larger of
        // |dx| and |dy| picks the axis. For example, 30 right and 10 up gives direction 1, and 5
        // right and 40 down gives 3.
        int dx = x - (hero.getX() + offsetX);
        int dy = y - (hero.getY() + hero.getFrameHeight() / 2 + offsetY);
        if (Math.abs(dx) > Math.abs(dy))
            hero.moveInDirection(dx < 0 ? 0 : 1);
        else
            hero.moveInDirection(dy < 0 ? 2 : 3);
    }

    void releasePointer() {
        hero.stopMoving();
    }

    int getOffsetX() {
        return offsetX;
    }

    int getOffsetY() {
        return offsetY;
    }

    // ---- the grid ----
    private int cellAt(int x, int y) {
        // Above the map is empty so actors can rise past the top. Left, right and below the map
        // count as block, so nothing leaves there.
        if (y < 0)
            return CELL_EMPTY;
        if (x < 0 || x >= mapWidth || y >= mapHeight)
            return CELL_BLOCK;
        return map[y / tileSize][x / tileSize];
    }

    private boolean solid(int x, int y) {
        return cellAt(x, y) == CELL_BLOCK;
    }

    private boolean slope(int x, int y) {
        return cellAt(x, y) == CELL_SLOPE;
    }

    private boolean inMap(int x, int y) {
        return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight;
    }

    boolean isSolidAt(int x, int y) { return solid(x, y); }
    boolean isSolid(int x, int y) { return solid(x, y); }
    boolean isWall(int x, int y) { return solid(x, y); }
    boolean isFloor(int x, int y) { return solid(x, y); }
    boolean isGround(int x, int y) { return solid(x, y); }
    boolean hasSupportAt(int x, int y) { return solid(x, y); }
    /**
     * These two return the opposite of solid: true where there is no block.
     */
    boolean isBlockedAt(int x, int y) { return !solid(x, y); }
    boolean isEmpty(int x, int y) { return !solid(x, y); }
    boolean isHazardAt(int x, int y) { return slope(x, y); }
    boolean isStair(int x, int y) { return slope(x, y); }
    boolean hasGroundAt(int x, int y) { return inMap(x, y); }
    /**
     * True when the point one tile higher is inside the map.
     */
    boolean isPassableAbove(int x, int y) { return inMap(x, y - tileSize); }

    void setCell(int x, int y, int value) {
        // Points outside the map are ignored.
        if (inMap(x, y))
            map[y / tileSize][x / tileSize] = value;
    }

    /** The hero moved: it opens a gift box it reaches. */
    void updatePosition(int x, int y) {
        if (inMap(x, y) && cellAt(x, y) == CELL_GIFT) {
            setCell(x, y, CELL_EMPTY);
            addScore(200);
            // A gift gives 200 points and sets the hero's lane to Snowball.SimballBall.
            hero.setLane(Snowball.SimballBall);
            showMessage("大礼包!");
        }
    }

    // ---- the hero's hit ----
    boolean isTriggerAt(int x, int y) {
        // x and y are not used; it only reports the hit flag.
        return heroHit;
    }

    void clearTrigger() {
        heroHit = false;
    }

    /** After the hit animation: one life less, and the hero starts the level over. */
    void resumeAfterTrigger() {
        // lives starts at 3: the first two hits put the hero back at the start, and the third sets
        // gameOver, which update then returns.
        lives--;
        if (lives <= 0) {
            gameOver = true;
            return;
        }
        placeHero();
    }

    /** Down-tap: kick a frozen monster next to the hero, else throw a snowball of the hero's lane. */
    void spawnShout(int x, int y, int dir, int lane) {
        // A kick takes the first sleeping monster in the hero's row, either in the hero's column
        // or in the next one toward dir. With the hero in column 4 facing right, that means column
        // 4 or 5.
        int col = hero.getX() / tileSize;
        int row = (hero.getY() + hero.getFrameHeight() / 2) / tileSize;
        for (int i = 0; i < monsters.length; i++) {
            Cat m = monsters[i];
            if (m.getState() != Cat.STATE_SLEEP)
                continue;
            int mcol = m.getX() / tileSize;
            int mrow = (m.getY() + m.getFrameHeight() / 2) / tileSize;
            if (mrow == row && (mcol == col || mcol == col + (dir == Cat.DIR_LEFT ? -1 : 1))) {
                combo = 0;
                m.startJump(dir);
                return;
            }
        }
        throwSnowball(x, y, dir, lane);
    }

    void throwSnowball(int x, int y, int dir, int type) {
        // The first free ball is reused. If all eight are in flight, the throw is dropped.
        for (int i = 0; i < balls.length; i++)
            if (balls[i].getState() == Snowball.STATE_EXPLODING) {
                balls[i].spawn(x, y, dir, type);
                return;
            }
    }

    /** The hero's ball against the monsters. */
    boolean snowballHits(int x, int y, int type) {
        for (int i = 0; i < monsters.length; i++) {
            Cat m = monsters[i];
            int s = m.getState();
            // Monsters that are inactive, rolling, dead or leaving can't be hit.
            if (s == Cat.STATE_INACTIVE || s == Cat.STATE_ROLL || s == Cat.STATE_DEAD || s == Cat.STATE_EXIT)
                continue;
            // The point must lie within half the frame width of the monster's x, and between its
            // top and bottom edge.
            if (Math.abs(m.getX() - x) <= m.getFrameWidth() / 2
                    && y >= m.getY() && y <= m.getY() + m.getFrameHeight()) {
                m.updateWait(type);
                // One ball stops at the first monster it hits.
                return true;
            }
        }
        return false;
    }

    /** The monsters' ball against the hero. */
    boolean hitMonster(int x, int y) {
        if (hero.getState() == Creature.POSE_SHOUT)
            return false;
        if (Math.abs(hero.getX() - x) <= hero.getFrameWidth() / 2
                && y >= hero.getY() && y <= hero.getY() + hero.getFrameHeight()) {
            hitHero();
            return true;
        }
        return false;
    }

    /** A rolling monster knocks out every other monster it touches; each after the first adds a combo bonus. */
    void rollHit(int x, int y, int action, int dirbase, int enemyDir) {
        for (int i = 0; i < monsters.length; i++) {
            Cat m = monsters[i];
            int s = m.getState();
            if (s == Cat.STATE_INACTIVE || s == Cat.STATE_ROLL || s == Cat.STATE_DEAD || s == Cat.STATE_EXIT)
                continue;
            // Every monster within a tile on both axes is knocked, not only the first. combo 1
            // adds nothing, 2 adds 100, 3 adds 200, so three in a row earn 300.
            if (Math.abs(m.getX() - x) < tileSize && Math.abs(m.getY() - y) < tileSize) {
                m.startTurn(action, dirbase);
                combo++;
                if (combo > 1) {
                    addScore(100 * (combo - 1));
                    showMessage("连击 x" + combo);
                }
            }
        }
    }

    /** A rolling monster crushes a gift box in its way. */
    void checkRollAt(int x, int y) {
        if (inMap(x, y) && cellAt(x, y) == CELL_GIFT)
            setCell(x, y, CELL_EMPTY);
    }

    int getHeroCol() {
        return hero.getX() / tileSize;
    }

    int getHeroRow() {
        return (hero.getY() + hero.getFrameHeight() / 2) / tileSize;
    }

    int getHeroState() {
        return hero.getState();
    }

    void addScore(int points) {
        score += points;
    }

    /** A gift box stands on the tile at (col, row). */
    void spawnBonus(int col, int row) {
        // A row-0 tile has no cell above, so it gets no gift. An occupied cell above is left
        // alone.
        if (row - 1 >= 0 && row - 1 < map.length && col >= 0 && col < map[0].length
                && map[row - 1][col] == CELL_EMPTY)
            map[row - 1][col] = CELL_GIFT;
    }

    private void dropRandomGift() {
        // One random column per try, scanned from the top for the first block with an empty cell
        // above; if none is found, nothing drops this time.
        int col = random.nextInt(map[0].length);
        for (int row = 1; row < map.length; row++)
            if (map[row][col] == CELL_BLOCK && map[row - 1][col] == CELL_EMPTY) {
                spawnBonus(col, row);
                return;
            }
    }

    void removeMonster() {
        monstersLeft--;
    }

    void updateKills() {
        kills++;
    }

    void setCombo(int c) {
        combo = c;
    }
}
