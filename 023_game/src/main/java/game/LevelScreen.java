/*
 * Runs one play session as a per-frame state machine: start() loads the current level's numbers
 * and resets the field, then update() is called once a frame and draw() paints the result.
 * update() takes fixed-size parallel pools (enemies, player bullets, enemy shots) through
 * movement, spawning and collision in a set order. It moves on to the next level, to completion or
 * to game over through clearTimer and endTimer. A slot is free when its hp is 0 or less or its on
 * flag is false, so spawns take the first free slot and are dropped when none is left.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * One game from the chosen battlefield on: waves of enemies come down from the top and fire
 * back; the player's plane fires on its own. Each level read from /level/levels.txt (one line
 * per level: waves, enemies per wave, enemy strength, enemy speed, frames between enemy shots)
 * ends once all its waves are gone; after level 4 (the fifth) the game is completed. Losing the
 * last life is game over. Positions of the player are in 1/64 px.
 */
final class LevelScreen
{
    /**
     * Index of the final level: clearing a level at this index or higher completes the game
     * instead of loading the next one.
     */
    static final int LAST_LEVEL = 4;
    static final int PLANE_WIDTH = 24;
    static final int ENEMY_SIZE = 20;
    /**
     * Pool sizes; when every slot is in use, new enemies, bullets or shots are skipped and the
     * arrays never grow.
     */
    static final int MAX_ENEMIES = 16;
    static final int MAX_BULLETS = 48;

    int width;
    int height;
    InputHandler input;
    GameCanvas canvas;
    Buffer effects;

    /**
     * Plane type 0-2. It sets speed (5 - plane px per frame), bullets per volley (plane + 1) and
     * damage per bullet (3 + plane).
     */
    int plane;
    int level;
    int score;
    int lives = 3;
    /**
     * Kills counted toward a bomb; destroyEnemy caps it at 9, and a bomb needs and spends 5.
     */
    int bombCharge;
    boolean cheatUsed;
    boolean gameCompleted;
    boolean gameOver;
    boolean paused;
    /**
     * Fixed point with 64 units per pixel: playerX is the plane's left edge and playerY its bottom
     * edge, since the plane is drawn from (playerY >> 6) - playerOffsetY down.
     */
    int playerX;
    int playerY;
    /**
     * Plane height in pixels; it is also the hitbox height and the lowest allowed bottom edge,
     * which keeps the plane's top at 0 or below it on screen.
     */
    int playerOffsetY = 20;
    /**
     * Frames left in which playerHit ignores hits; the plane blinks meanwhile.
     */
    int invulnerable;
    int fireTimer;
    boolean superUsed;
    int superFrames;
    /**
     * endTimer counts the frames an ended game stays on screen; clearTimer counts the pause after
     * a cleared level and is 0 while playing.
     */
    int endTimer;
    int clearTimer;
    int frame;

    int waves;
    int perWave;
    int enemyStrength;
    int enemySpeed;
    /**
     * Used as a divisor in moveEnemies, so it must be positive.
     */
    int fireEvery;
    int wavesSent;
    int waveTimer;

    /**
     * Enemy pool: a negative enemyY means the enemy has not yet come onto the screen.
     */
    int enemyX[] = new int[MAX_ENEMIES];
    int enemyY[] = new int[MAX_ENEMIES];
    int enemyHp[] = new int[MAX_ENEMIES];
    int bulletX[] = new int[MAX_BULLETS];
    int bulletY[] = new int[MAX_BULLETS];
    /**
     * Horizontal drift per frame, which spreads a volley into a fan.
     */
    int bulletDx[] = new int[MAX_BULLETS];
    boolean bulletOn[] = new boolean[MAX_BULLETS];
    /**
     * Enemy shots, which fall straight down.
     */
    int shotX[] = new int[MAX_BULLETS];
    int shotY[] = new int[MAX_BULLETS];
    boolean shotOn[] = new boolean[MAX_BULLETS];

    public LevelScreen(int width, int height, InputHandler input, GameCanvas canvas, Buffer effects)
    {
        this.width = width;
        this.height = height;
        this.input = input;
        this.canvas = canvas;
        this.effects = effects;
    }

    public void setPlane(int plane)
    {
        this.plane = plane;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    /**
     * Builds the current level: reads its line, clears the field and puts the plane at the
     * bottom centre.
     */
    public void start()
    {
        // The input flag is cleared once copied, so the next level's start does not take it again;
        // cheatUsed stays set for the rest of the session.
        if (input.cheatEntered) {
            cheatUsed = true;
            input.cheatEntered = false;
        }
        canvas.showProgress(20);
        String lines[] = Loader.readLines("/level/levels.txt");
        // Space-separated fields: the line "3 4 6 2 50" gives 3 waves of 4 enemies with 6 hp,
        // moving 2 px every other frame, each firing every 50 frames.
        String fields[] = split(lines[level]);
        waves = Integer.parseInt(fields[0]);
        perWave = Integer.parseInt(fields[1]);
        enemyStrength = Integer.parseInt(fields[2]);
        enemySpeed = Integer.parseInt(fields[3]);
        fireEvery = Integer.parseInt(fields[4]);
        canvas.showProgress(40);
        wavesSent = 0;
        // With the field emptied below, enemiesLeft() is 0, so sendWaves sends the first wave on
        // the first frame whatever this value is.
        waveTimer = 20;
        for (int i = 0; i < MAX_ENEMIES; i++)
            enemyHp[i] = 0;
        for (int i = 0; i < MAX_BULLETS; i++)
            bulletOn[i] = shotOn[i] = false;
        // Score, lives, bomb charge and super fire are not reset here, so they carry over from
        // level to level.
        effects.clear();
        // Centred: on a 240 px screen (240 - 24) / 2 = 108 px, stored as 108 << 6 = 6912.
        playerX = ((width - PLANE_WIDTH) / 2) << 6;
        playerY = (height - 40) << 6;
        canvas.showProgress(60);
    }

    /**
     * Skips empty pieces, so leading, trailing or repeated spaces give no empty fields; " 3  4"
     * gives {"3", "4"}. Tabs stay inside fields.
     */
    private static String[] split(String line)
    {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        // Running to i == length treats the end as one more separator, so the last field is kept.
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (i > start)
                    parts.addElement(line.substring(start, i));
                start = i + 1;
            }
        }
        String result[] = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Advances the level by one frame; false once an ended game has shown its last frame.
     */
    public boolean update()
    {
        // Nothing advances while paused, not even frame or effects. The resume keys are cleared so
        // the same press is not taken as a bomb or as super fire on the next frame.
        if (paused) {
            // Fire, 5 or the left soft key resumes.
            if (input.firePressed || input.digitKeys[5] || input.menuPressed) {
                input.firePressed = false;
                input.digitKeys[5] = false;
                input.menuPressed = false;
                paused = false;
            }
            return true;
        }
        frame++;
        effects.update();
        // endGame sets endTimer to 60, so the game returns true for 59 more frames and false on
        // the 60th.
        if (gameOver || gameCompleted)
            return --endTimer > 0;
        if (clearTimer > 0) {
            // On the frame the 40-frame pause runs out, the next level is loaded into the same
            // screen.
            if (--clearTimer == 0) {
                level++;
                start();
            }
            return true;
        }
        // The player moves and fires before enemies move, and hits are checked after everything
        // has moved.
        movePlayer();
        fire();
        if (input.digitKeys[5]) {
            // The key is consumed even with too little charge, so a held press does not set off a
            // bomb later.
            input.digitKeys[5] = false;
            if (bombCharge >= 5)
                bomb();
        }
        if (input.menuPressed) {
            input.menuPressed = false;
            // superUsed is never reset by start, so super fire (200 frames) is available once per
            // game.
            if (!superUsed) {
                superUsed = true;
                superFrames = 200;
            }
        }
        if (superFrames > 0)
            superFrames--;
        if (invulnerable > 0)
            invulnerable--;
        sendWaves();
        moveShots();
        moveEnemies();
        checkHits();
        // A level is clear when every wave is sent and every slot is free. The gameOver test keeps
        // a game lost this frame from also being cleared, and the early returns above make this
        // run once per level.
        if (!gameOver && wavesSent == waves && enemiesLeft() == 0) {
            canvas.recordScore(level);
            if (level >= LAST_LEVEL) {
                gameCompleted = true;
                endGame();
            } else {
                clearTimer = 40;
            }
        }
        return true;
    }

    private void movePlayer()
    {
        // Plane 2 gives 3 px per frame, that is 192 units.
        int speed = (5 - plane) << 6;
        if (input.leftPressed || input.digitKeys[4])
            playerX -= speed;
        if (input.rightPressed || input.digitKeys[6])
            playerX += speed;
        if (input.upPressed || input.digitKeys[2])
            playerY -= speed;
        if (input.downPressed || input.digitKeys[8])
            playerY += speed;
        // Clamps keep the whole plane inside the screen horizontally and its bottom edge between
        // playerOffsetY and the screen height.
        if (playerX < 0)
            playerX = 0;
        if (playerX > (width - PLANE_WIDTH) << 6)
            playerX = (width - PLANE_WIDTH) << 6;
        if (playerY < playerOffsetY << 6)
            playerY = playerOffsetY << 6;
        if (playerY > height << 6)
            playerY = height << 6;
    }

    /** The plane fires 1-3 bullets by type, five in a fan and twice as often in super fire. */
    private void fire()
    {
        // A volley fires when the countdown reaches 0: every 6 frames, or every 3 during super
        // fire.
        if (--fireTimer > 0)
            return;
        fireTimer = superFrames > 0 ? 3 : 6;
        int count = superFrames > 0 ? 5 : plane + 1;
        // Bullets start at the plane's horizontal centre and top edge.
        int x = (playerX >> 6) + PLANE_WIDTH / 2;
        int y = (playerY >> 6) - playerOffsetY;
        for (int n = 0; n < count; n++) {
            for (int i = 0; i < MAX_BULLETS; i++) {
                if (!bulletOn[i]) {
                    bulletOn[i] = true;
                    bulletX[i] = x;
                    bulletY[i] = y;
                    // Drift is centred on the volley: 5 bullets get -2..2, 3 get -1..1, and 2 get
                    // -1 and 0. Bullets that find no free slot are dropped.
                    bulletDx[i] = n - count / 2;
                    break;
                }
            }
        }
    }

    /** A bomb spends 5 charges and destroys every enemy and enemy shot on screen. */
    private void bomb()
    {
        // Only reached with bombCharge >= 5, so the charge never goes below 0.
        bombCharge -= 5;
        for (int i = 0; i < MAX_ENEMIES; i++) {
            // Enemies still above the top edge survive. Each kill goes through destroyEnemy and
            // scores and recharges as usual.
            if (enemyHp[i] > 0 && enemyY[i] >= 0)
                destroyEnemy(i);
        }
        for (int i = 0; i < MAX_BULLETS; i++)
            shotOn[i] = false;
    }

    private void sendWaves()
    {
        // The next wave comes when the last one is gone or after 150 frames.
        if (wavesSent == waves || --waveTimer > 0 && enemiesLeft() > 0)
            return;
        // The screen is split into perWave equal columns with one enemy centred in each; width 240
        // and 4 per wave give step 60 and x = 60n + 20. perWave must be positive.
        int step = width / perWave;
        // n counts enemies placed and i scans slots. If the pool fills up, the wave is smaller but
        // still counts as sent.
        for (int n = 0, i = 0; n < perWave && i < MAX_ENEMIES; i++) {
            if (enemyHp[i] <= 0) {
                enemyHp[i] = enemyStrength;
                enemyX[i] = step * n + (step - ENEMY_SIZE) / 2;
                // Odd enemies start 30 px higher, so a wave comes down staggered from above the
                // screen.
                enemyY[i] = -ENEMY_SIZE - (n % 2) * 30;
                n++;
            }
        }
        wavesSent++;
        waveTimer = 150;
    }

    private void moveShots()
    {
        for (int i = 0; i < MAX_BULLETS; i++) {
            if (bulletOn[i]) {
                // Bullets rise 8 px per frame plus their drift and are freed once above -8, where
                // a 6 px bullet is fully off screen.
                bulletY[i] -= 8;
                bulletX[i] += bulletDx[i];
                if (bulletY[i] < -8)
                    bulletOn[i] = false;
            }
            if (shotOn[i]) {
                shotY[i] += 4;
                if (shotY[i] > height)
                    shotOn[i] = false;
            }
        }
    }

    private void moveEnemies()
    {
        for (int i = 0; i < MAX_ENEMIES; i++) {
            if (enemyHp[i] <= 0)
                continue;
            // Moving only on even frames makes enemySpeed the pixels per two frames.
            if (frame % 2 == 0)
                enemyY[i] += enemySpeed;
            if (enemyY[i] > height) {
                // An enemy that leaves the bottom is freed without score or charge, yet still
                // counts as gone for the level's end.
                enemyHp[i] = 0;
                continue;
            }
            // Only visible enemies fire. The i * 7 offset staggers the enemies' shots, and each
            // shot starts at the enemy's bottom centre.
            if (enemyY[i] >= 0 && (frame + i * 7) % fireEvery == 0) {
                for (int b = 0; b < MAX_BULLETS; b++) {
                    if (!shotOn[b]) {
                        shotOn[b] = true;
                        shotX[b] = enemyX[i] + ENEMY_SIZE / 2;
                        shotY[b] = enemyY[i] + ENEMY_SIZE;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Player bullets take the plane's attack off an enemy; an enemy shot or an enemy touching
     * the plane costs a life, after which the plane cannot be hit for a moment.
     */
    void checkHits()
    {
        // Plane box in pixels: px is the left edge and py the top edge.
        int px = playerX >> 6;
        int py = (playerY >> 6) - playerOffsetY;
        for (int i = 0; i < MAX_ENEMIES; i++) {
            if (enemyHp[i] <= 0)
                continue;
            // The loop stops when the enemy dies, so the rest of the bullets stay in flight. With
            // plane 1 (4 damage) an enemy of strength 10 goes 6, 2, -2 and dies on the third hit.
            for (int b = 0; b < MAX_BULLETS && enemyHp[i] > 0; b++) {
                if (bulletOn[b] && inside(bulletX[b], bulletY[b], enemyX[i], enemyY[i], ENEMY_SIZE, ENEMY_SIZE)) {
                    bulletOn[b] = false;
                    enemyHp[i] -= 3 + plane;
                    if (enemyHp[i] <= 0)
                        destroyEnemy(i);
                }
            }
            // Box overlap with the plane: ramming kills the enemy, with score, and costs a life.
            if (enemyHp[i] > 0 && enemyX[i] < px + PLANE_WIDTH && enemyX[i] + ENEMY_SIZE > px
                    && enemyY[i] < py + playerOffsetY && enemyY[i] + ENEMY_SIZE > py) {
                destroyEnemy(i);
                playerHit();
            }
        }
        for (int b = 0; b < MAX_BULLETS; b++) {
            // A shot hits when its top-left point lies inside the plane's box.
            if (shotOn[b] && inside(shotX[b], shotY[b], px, py, PLANE_WIDTH, playerOffsetY)) {
                shotOn[b] = false;
                playerHit();
            }
        }
    }

    private static boolean inside(int x, int y, int left, int top, int w, int h)
    {
        // Half-open test: a point on the right or bottom edge is outside.
        return x >= left && x < left + w && y >= top && y < top + h;
    }

    private void destroyEnemy(int i)
    {
        enemyHp[i] = 0;
        // Each kill is worth 100 points.
        score += 100;
        if (bombCharge < 9)
            bombCharge++;
        // The explosion is centred on the enemy.
        effects.add(enemyX[i] + ENEMY_SIZE / 2, enemyY[i] + ENEMY_SIZE / 2);
    }

    private void playerHit()
    {
        // Hits are ignored while invulnerable and after game over, so one life is lost at most
        // every 60 frames.
        if (invulnerable > 0 || gameOver)
            return;
        lives--;
        invulnerable = 60;
        effects.add((playerX >> 6) + PLANE_WIDTH / 2, (playerY >> 6) - playerOffsetY / 2);
        // lives starts at 3 and drops by one per counted hit, so game over starts exactly once.
        if (lives == 0) {
            gameOver = true;
            endGame();
        }
    }

    private void endGame()
    {
        endTimer = 60;
        // RecordStore.isNewHighScore compares this value with the high-score list.
        RecordStore.lastScore = score;
    }

    int enemiesLeft()
    {
        // Counts enemies still above the screen too, so they hold back both the next wave and the
        // level's end.
        int n = 0;
        for (int i = 0; i < MAX_ENEMIES; i++) {
            if (enemyHp[i] > 0)
                n++;
        }
        return n;
    }

    public void draw(Graphics g)
    {
        g.setClip(0, 0, width, height);
        // Level 2 adds 0x101010, giving 0x103050.
        g.setColor(0x002040 + level * 0x080808);
        g.fillRect(0, 0, width, height);
        g.setColor(0x6080A0);
        for (int i = 0; i < 12; i++)
            g.fillRect((i * 97) % width, (i * 53 + frame * 2) % height, 2, 2);
        g.setColor(0xE03020);
        for (int i = 0; i < MAX_ENEMIES; i++) {
            if (enemyHp[i] > 0)
                g.fillRect(enemyX[i], enemyY[i], ENEMY_SIZE, ENEMY_SIZE);
        }
        for (int i = 0; i < MAX_BULLETS; i++) {
            // Colours are set for each slot because both kinds of projectile are drawn in one
            // loop.
            g.setColor(superFrames > 0 ? 0x00FFFF : 0xFFFF80);
            if (bulletOn[i])
                g.fillRect(bulletX[i] - 1, bulletY[i], 3, 6);
            g.setColor(0xFF80FF);
            if (shotOn[i])
                g.fillRect(shotX[i] - 2, shotY[i], 4, 4);
        }
        // The plane is hidden after game over and blinks (2 frames on, 2 off) while invulnerable.
        if (!gameOver && (invulnerable == 0 || frame % 4 < 2)) {
            g.setColor(plane == 0 ? 0x60C060 : plane == 1 ? 0x6080FF : 0xE0E060);
            // The plane is drawn as exactly its hitbox.
            g.fillRect(playerX >> 6, (playerY >> 6) - playerOffsetY, PLANE_WIDTH, playerOffsetY);
        }
        effects.draw(g);
        g.setColor(0xFFFFFF);
        g.drawString("分数 " + score, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("生命 " + lives + "  炸弹 " + bombCharge, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
        g.drawString("第" + (level + 1) + "关", 2, height - 18, Graphics.TOP | Graphics.LEFT);
        // Only one centred message is shown: paused beats game over, which beats completion, which
        // beats a cleared level.
        String message = null;
        if (paused)
            message = "暂停 - 按5继续";
        else if (gameOver)
            message = "游戏结束";
        else if (gameCompleted)
            message = "恭喜通关";
        else if (clearTimer > 0)
            message = "第" + (level + 1) + "关完成";
        if (message != null)
            g.drawString(message, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
