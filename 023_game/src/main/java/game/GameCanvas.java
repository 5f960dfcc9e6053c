/*
 * Runs a 240x320 full-screen game shell: the constructor starts a thread whose run method shows a
 * splash image, loads menu sprites, the input handler and saved settings, then loops between menu
 * screens and level play. The int field state selects the menu screen (0-4 main menu rows, 5 plane
 * choice, 6 battlefield choice, 20 score table, 21-24 help, 30 name entry, 40 scrolling text
 * list), and both run and the pointer callbacks change it. paint reads the same fields to draw the
 * current phase, and some of its branches also advance counters and handle keys. Starting a level
 * clears active and sets playing, which moves run from its menu loop to its level loop until
 * LevelScreen.update returns false.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The run thread and the platform's paint and pointer callbacks all read and write the instance
 * fields below.
 */
final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Used only at the end of run, to exit once every loop has finished.
     */
    GameMIDlet midlet;
    
    /**
     * Asked whether an id is unlocked and asked to buy it; ids 0-2 are the planes and ids 3-7 are
     * battlefields 0-4.
     */
    public static Progress progress;
    
    /**
     * Drawn at (200,300) on the plane and battlefield screens, where a tap with x >= 200 and y >=
     * 280 hits it; null if the resource failed to load.
     */
    public static Image exitImage;
    
    /**
     * Stays null until run creates it after the splash, so every key and pointer handler checks it
     * first.
     */
    InputHandler input;
    /**
     * Incremented once per paint; set back to 0 when the battlefield selection changes or a
     * battlefield is chosen while the current plane has a nonzero best score.
     */
    int frameCount;
    LevelScreen levelScreen;

    /**
     * While true, paint draws only introImage and run stays in its splash loop.
     */
    boolean splash = true;
    Image introImage;
    int splashTicks;
    BonusGame bonusGame;
    boolean bonusUnlocked;
    boolean ready;
    /**
     * Created in run after the menu becomes ready and handed to every LevelScreen.
     */
    Buffer effects;
    Sprite tabSprite;
    boolean tabsVisible;
    int tab;
    Sprite menuSprite;
    /**
     * Counts paints of the intro screen down from 8 to 0; paint draws nothing past this point
     * until it reaches 0.
     */
    int introFrames;
    /**
     * Outer loop flag of run; clearing it ends the program once the inner loops stop.
     */
    boolean running; 
    /**
     * While true, run repeats the menu loop; it is cleared when a level starts or the game quits.
     */
    boolean active;
    /**
     * While true, run repeats the level loop.
     */
    boolean playing;
    RecordStore records;
    /**
     * Screen selector; main menu rows 0-4 double as the highlighted item.
     */
    int state;
    /**
     * Highlighted battlefield row 0-4; the touch handler sets it to -10 first, so that value means
     * the tap missed every row.
     */
    int menuIndex;

    /**
     * Index 0-2 of the plane shown on the carousel; it also indexes bestScores, shipNames,
     * shipDescriptions and the record slots 0-2.
     */
    static int selected = 0;

    /**
     * True while the carousel animates; new spins and confirmation are ignored until it clears.
     */
    boolean spinning;

    boolean loading;
    /**
     * Progress of the loading bar on a scale of 0-60, set by showProgress.
     */
    int loadProgress;
    /**
     * Carousel position in 1/64 pixel units; 4200 >> 6 = 65 px is the resting position.
     */
    int planeX;
    int planeY;
    Sprite planeSprites[]; /* 选飞机页面的飞机精灵列表 */
    Sprite chooseSprite;
    Sprite jian1Sprite,jian2Sprite;
    /**
     * Horizontal speed of the carousel in 1/64 px per frame; targetVelocity is the per-frame
     * change and its sign gives the spin direction.
     */
    int velocity;
    int targetVelocity;
    /**
     * False while the old plane leaves the screen, true while the new plane slides back to the
     * centre.
     */
    boolean turning;
    /**
     * Best value per plane, read from record slots 0-2 and capped at 4 when loaded.
     */
    int bestScores[];
    /**
     * Copied from LevelScreen.gameCompleted when a level ends; it sends the menu to state 40 and
     * is cleared there once scrolling is set up.
     */
    boolean bonusPending;
    /**
     * State 40 draws one line for each value from firstLevel to lastLevel inclusive (265..304
     * gives 40 lines), passed to input.drawTextLine.
     */
    int firstLevel;
    int lastLevel;
    /**
     * Y of the first state 40 line; run sets it to 320 and each paint moves it up 2 pixels.
     */
    int scrollY;
    /**
     * Indexed by selected, so it must hold exactly three entries.
     */
    String shipNames[] = { "猎虎战机",
                           "幻影战机",
                           "天堂战机" };
    String shipDescriptions[] = { "攻击:3 速度:5 子弹:1",
                                  "攻击:4 速度:4 子弹:2",
                                  "攻击:5 速度:3 子弹:3" };
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Returns null on any exception instead of throwing, so callers must handle a missing image.
     */
    private static Image loadImage(String resourceName)
    {
        try {
            return Image.createImage(resourceName);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Fields get their defaults before the loader thread starts at the end, so run sees them set.
     */
    public GameCanvas(GameMIDlet midlet)
    {
        Thread loaderThread;

        setFullScreenMode(true);

        exitImage = loadImage("/gfx/exit.png");
        
        /* Initially game had no input */
        input = null;
        
        frameCount = 0;
        /* No levels were started yet */
        levelScreen = null;
        /* Create the loader */
        new Loader();
        bonusGame = null;
        /* When we haven't completed the game there are no special levels */
        bonusUnlocked = false;
        /* Game not ready yet */
        ready = false;
        effects = null;
        /* The tab sprite is not loaded */
        tabSprite = null;
        /* So we enable its tabsVisible variable */
        tabsVisible = true;
        /* Game menu is not prepared yet, so menuSprite = null */
        menuSprite = null;
        /* The intro screen is shown for a few frames */
        introFrames = 8;
        running = true;
        active = true;
        playing = false;
        selected = 0;
        velocity = 0;
        loading = false;
        bestScores = new int[3];
        bonusPending = false;
        firstLevel = 265;
        lastLevel = 304;
        scrollY = 0;
        loadProgress = 0;

        /* midlet is the reference to MIDlet interface we are using */
        this.midlet = midlet;
        
        // Static reset, done before run can ask progress about unlocks.
        Progress.reset();

        // On an IOException introImage stays null and the splash paint draws nothing.
        try {
          introImage = Image.createImage("/HKN.png");
        } catch (IOException ex) { }
        
        // All loading and the game loops happen on this thread; the constructor returns at once.
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    /**
     * Stores points + 1 as the new best for the selected plane, in memory and in record slot
     * selected, and saves. Called with 2 while the best is 2, it stores 3; nothing is written
     * unless the new value is strictly greater.
     */
    public final void recordScore(int points)
    {
        points++;
        if (points > bestScores[selected]) {
            bestScores[selected] = points;
            records.values[selected] = points;
            records.save();
        }
    }

    /**
     * Sets loading so paint draws only the progress bar, then blocks the caller for 50 ms so the
     * queued repaint can run before the flag is cleared.
     */
    public final void showProgress(int _p)
    {
        loading = true;
        loadProgress = _p;
        repaint();
        pause(50);
        loading = false;
    }

    protected final void showNotify()
    {
    }

    /**
     * When the canvas is hidden mid-level, the level is paused unless it is already over.
     */
    protected final void hideNotify() {
        if (levelScreen != null) {
            if (!levelScreen.gameOver) {
                levelScreen.paused = true;
            }
            repaint();
        }
    }  /* end of hideNotify() method */

    /* 触摸 */
    
    int touchX, touchY;
    /**
     * True from a press or drag until release; followPlane only works while it is set.
     */
    boolean touched = false;
    
    /**
     * Outside a level, taps are hit-tested against 25 pixel rows from y 115 to 240 on each menu
     * screen. During a level they steer the plane and act as corner buttons.
     */
    protected final void pointerPressed(int x, int y) {
        // No input handler exists until the splash is over, so taps before that are ignored.
        if (input == null)
            return;
        touched = true;
        /* 还未玩游戏 */
        if (playing == false) {
            /* 选择主菜单、设定页面 */
            if (state <= 4) {
                // Clears the fire flags so run's menu loop does not also treat this tap as a fire
                // press on the highlighted row.
                input.firePressed = false;
                input.digitKeys[5] = false;

                /* 选择飞机页面(开始游戏) */
                if (y > 115 && y < 140) {
                    spinning = false;
                    // Puts the carousel at rest: 4200 >> 6 = 65 and 5200 >> 6 = 81 pixels, drawn
                    // with offsets 50 and 100.
                    planeX = 4200;
                    planeY = 5200;
                    state = 5;
                }
                
                /* 更多游戏 */
                if (y > 140 && y < 165) {
                    String url = "http://games.example/go.asp?g=741";
                    GameMIDlet.instance.openUrl(url);
                }
                
                /* 开关音乐 */
                if (y > 165 && y < 190) {
                    // The new setting goes to record slot 3 (1 on, 0 off) and is saved before the
                    // music is stopped or started.
                    input.musicEnabled = !input.musicEnabled;
                    if (input.musicEnabled) {
                        records.values[3] = 1;
                    } else {
                        records.values[3] = 0;
                    }
                    records.save();
                    if (input.musicEnabled == false) {
                        input.stopMusic();
                    } else {
                        input.playMusic();
                    }
                }
                
                /* 游戏帮助 */
                if (y > 190 && y < 215) {
                    state = 21;
                }
                
                /* 退出游戏 */
                if (y > 215 && y < 240) {
                    // Clearing both flags ends run's loops, and run then exits the MIDlet.
                    active = false;
                    running = false;
                    return;
                }
            }
            /* 游戏帮助说明页面 */
            else if (state == 21) {
                // A tap anywhere with y from 1 to 219 leaves help and highlights the help row
                // again.
                if (y > 0 && y < 220) {
                    InputHandler ih = input;
                    ih.digitKeys[5] = false;
                    ih.firePressed = false;
                    state = 3;
                }
            } else if (state == 5) {
                /* 选择飞机界面 */
                /* 退出选择飞机 */

                if (y >= 280 && x >= 200) {
                    keyPressed(-7);
                    return;
                }

                // Runs one step of the same spin motion as run, so each tap during a spin advances
                // the animation one extra step.
                if (spinning) {

                    planeX += velocity;

                    if (turning)
                        velocity -= ((targetVelocity << 1) / 3);
                    else
                        velocity += targetVelocity;

                    if (turning) {
                        if (targetVelocity < 0) {
                            // Stops once the next position passes the 88 pixel mark, then snaps to
                            // the 65 pixel rest position.
                            if ((planeX + velocity) >> 6 < 88) {
                                planeX = 4200;
                                spinning = false;
                            }
                        }
                        else {
                            if ((planeX + velocity) >> 6 > 88) {
                                planeX = 4200;
                                spinning = false;
                            }
                        }
                    }
                    else {
                        if (targetVelocity < 0) {
                            // The plane has fully left the left edge when its left x plus its
                            // width is below 0; the next plane then enters from the right.
                            if (((planeX >> 6) + planeSprites[selected].width) < 0) {
                                turning = true;
                                selected++;
                                if (selected == 3)
                                    selected = 0;
                                if (!planeSprites[selected].loaded)
                                    planeSprites[selected].load();
                                // Starts the new plane half its width past the right edge: width
                                // 40 gives (20 + 240) << 6 = 16640, i.e. 260 px.
                                planeX = ((planeSprites[selected].width >> 1) + 240) << 6;
                            }
                        }
                        else {
                            if ((planeX >> 6) - planeSprites[selected].width > 240) {
                                turning = true;
                                selected--;
                                if (selected == -1)
                                    selected = 2;
                                if (!planeSprites[selected].loaded)
                                    planeSprites[selected].load();
                                // Unary minus binds before the shift, so width 40 gives -1280,
                                // i.e. -20 px: half the width left of the screen.
                                planeX = -(planeSprites[selected].width) << 5;
                            }
                        }
                    }
                }
                /* 触摸向右旋转 */
                if (x < 30 && !spinning) {
                    velocity = 300;
                    targetVelocity = -110;
                    spinning = true;
                    turning = false;
                }
                /* 触摸向左旋转 */
                if (x > 205 && !spinning) {
                    velocity = -300;
                    targetVelocity = 110;
                    spinning = true;
                    turning = false;
                }
                /* 触摸选择飞机完成 */
                if (x > 50 && x < 140 
                        && spinning == false) {
                    input.firePressed = false;
                    input.digitKeys[5] = false;
                    
                    // A locked plane calls buyPlane and stays on this screen; an unlocked one
                    // opens battlefield choice with row 0 highlighted.
                    if (progress.isUnlocked(selected)) {
                        menuIndex = 0;
                        state = 6;
                    } else {
                        progress.buyPlane(selected);
                    }
                    return;
                }
                
            } else if (state == 6) {
                /* 选择关卡界面 */
                
                if (y >= 280 && x >= 200) {
                    keyPressed(-7);
                    return;
                }
                /* 进入具体关卡 */
                menuIndex = -10;
                if (y > 115 && y < 140) {
                    menuIndex = 0;
                }
                if (y > 140 && y < 165) {
                    menuIndex = 1;
                }
                if (y > 165 && y < 190) {
                    menuIndex = 2;
                }
                if (y > 190 && y < 215) {
                    menuIndex = 3;
                }
                if (y > 215 && y < 240) {
                    menuIndex = 4;
                }
                if (menuIndex >= 0) {
                    if (bestScores[selected] != 0) {
                        frameCount = 0;
                    }
                    input.firePressed = false;
                    input.digitKeys[5] = false;

                    // Battlefield row k has unlock id k + 3.
                    if (progress.isUnlocked(menuIndex + 3)) {
                        // Clearing active first makes run leave its menu loop; playing is set only
                        // after the level has started.
                        active = false;
                        
                        // All menu sprites are released before the LevelScreen is built.
                        menuSprite.release();
                        planeSprites[0].release();
                        planeSprites[1].release();
                        planeSprites[2].release();
                        chooseSprite.release();
                        jian1Sprite.release();
                        jian2Sprite.release();
                        
                        levelScreen = new LevelScreen(240, 320, input, this, effects);
                        levelScreen.setPlane(selected);
                        levelScreen.setLevel(menuIndex);
                        levelScreen.start();
                        
                        playing = true;
                        return;
                    }
                    progress.buyLevel(menuIndex + 3);
                    return;
                }
            }
        } else {
            // Points the direction flags from the plane toward the tap.
            updateTouch(x, y);

            /* 左下角：必杀 */
            if (x < 35 && y > getHeight() - 32) {
                keyPressed(-6);
            }

            /* 右下角软键 */
            if (x >= getWidth() - 35 && y > getHeight() - 32) {
                keyPressed(-7);
            }

            /* 屏幕正下方：炸弹 */
            if (x <= getWidth() / 2 + 10 && x >= getWidth() / 2 - 10 && y > 300) {
                if (levelScreen.bombCharge >= 5)
                    keyPressed(53);
            }
        }
    }
    
    /* follow player's plane */
    private void followPlane() {
        // Called every level frame; once the plane is within 3 pixels of the touch point on an
        // axis, it clears that axis's flags so the plane stops there instead of moving past.
        if (touched == true) {
            
            // Player coordinates are in 1/64 pixels; playerX 6400 gives 100 + 12 = 112 as the
            // plane's reference x.
            int planeFrameX = (levelScreen.playerX >> 6) + 12;
            
            int planeFrameY = (levelScreen.playerY >> 6) - levelScreen.playerOffsetY + 10;
            String debugPosition = ""+planeFrameX + "," + planeFrameY;
            /* 飞机到达触摸点附近（3像素内）时停止移动 */
            if (Math.abs(touchX - planeFrameX) <= 3) {
                /* 取消移动标志 */
                input.leftPressed = false;
                input.rightPressed = false;
            }
            if (Math.abs(touchY - planeFrameY) <= 3) {
                /* 取消移动标志 */
                input.downPressed = false;
                input.upPressed = false;
            }
        }
    }
    /**
     * Records the touch point and, while a level is running and not paused, sets exactly one
     * horizontal and one vertical direction flag toward it; equal coordinates count as left and
     * up.
     */
    private void updateTouch(int x, int y) {
        touched = true;
        touchX = x;
        touchY = y;
        if (levelScreen != null) {
            if (levelScreen.gameOver == false
                    && levelScreen.paused == false) {
                int planeFrameX = (levelScreen.playerX >> 6) + 12;
                int planeFrameY = (levelScreen.playerY >> 6) - levelScreen.playerOffsetY + 10;
                
                /* reset old input */
                input.downPressed = false;
                input.upPressed = false;
                input.rightPressed = false;
                input.leftPressed = false;
                /* compare */
                if (x - planeFrameX > 0) {
                        /* right */
                        input.rightPressed = true;
                } else {
                        /* left */
                        input.leftPressed = true;
                }
                if (y - planeFrameY > 0) {
                        /* down */
                        input.downPressed = true;
                } else {
                        /* up */
                        input.upPressed = true;
                }
            }
        }
    }
    protected final void pointerDragged(int x, int y)
    {
        updateTouch(x, y);
    }
    /**
     * touched is cleared before the null check, so a release during the splash still resets it.
     */
    protected final void pointerReleased(int x, int y)
    {
      touched = false;
      if (input == null)
        return;
      // Releasing a finger clears every direction, fire and soft key flag, so nothing keeps moving
      // after a tap.
      input.backPressed = false;
      input.menuPressed = false;
      input.firePressed = false;
      input.rightPressed = false;
      input.leftPressed = false;
      input.downPressed = false;
      input.upPressed = false;
      int i;
      // KEY_NUM0..KEY_NUM9 are consecutive codes, so subtracting KEY_NUM0 maps them to digitKeys
      // indices 0-9.
      for (i = Canvas.KEY_NUM0; i <= Canvas.KEY_NUM9; i++) {
        input.digitKeys[i - Canvas.KEY_NUM0] = false;
      }
    }

    /**
     * Public so the touch code can send its own key codes through the same input handler.
     */
    public final void keyPressed(int keyCode)
    {
        if (input != null)
            input.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        if (input != null)
            input.releaseKey(keyCode);
    }

    /**
     * Checks run in priority order and each early branch returns: splash, tabs, loading bar, intro
     * countdown, not ready, then menu screens, and finally the level when playing.
     */
    public final void paint(Graphics g)
    {
        int i;
        int topX;
        int col;
        String s;
        
        if (splash)
          {
            if (introImage != null)
              {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(introImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
              }
              
            return;
          }

        /* if we have tabs */
        if (tabsVisible && tabSprite != null) {
            /* set clip to entire screen */
            g.setClip(0, 0, 240, 320);
            /* set the color to black */
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
            // Six tabs 26 pixels apart from y 26; tab i uses frame 2i when current and 2i + 1
            // otherwise.
            for (topX = 26, i = 0; i < 6; i++) {
                if (tab == i)
                    /* draw the current tab */
                    tabSprite.drawFrame(g, 0, topX, i << 1, 2);
                else
                    /* draw normal tab */
                    tabSprite.drawFrame(g, 0, topX, (i << 1) + 1, 2);
                topX += 26;
            }
            return;
        }

        if (loading) {
            g.setClip(0, 0, 240, 320);
            // Maps 0-60 to 0-240 pixels: loadProgress 30 gives a 120 pixel red bar.
            topX = (loadProgress * 240) / 60;
            /* Fill Black */
            g.setColor(0);
            g.fillRect(0, 150, 239, 5);
            /* Draw White Borders */
            g.setColor(0xffffff);
            g.drawRect(0, 150, 239, 5);
            /* Fill Red */
            g.setColor(0xff0000);
            g.fillRect(2, 152, topX, 2);
            return;
        }
        // On the first paint after the splash the screen is cleared to white and the intro sprite
        // drawn; the count then starts.
        if (introFrames == 8) {
            g.setClip(0, 0, 240, 320);
            /* 使用白色格式化最初的背景，并显示在设备上 */
            /* fill background with white */
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 240, 320);
            Sprite introSprite = new Sprite("/gfx/introscreen.png", 1, 1, true);
            introSprite.draw(g, 0, 0);
            System.gc();
        }
        // Each paint uses one frame of the count and returns; when it reaches 0 the intro is drawn
        // once more, and later paints fall through to the menu.
        if (introFrames != 0) {
            --introFrames;
            if (introFrames == 0) {
                Sprite introSprite = new Sprite("/gfx/introscreen.png", 1, 1, true);
                if (introSprite.loaded)
                    introSprite.draw(g, 0, 0);
                System.gc();
            }
            return;
        }
        // Set at the end of run's loading, after input, records and bestScores exist.
        if (ready == false)
            return;
        if (active) {
            if (menuSprite != null) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // State 40 paints its own background, so the menu image is skipped there.
                if (state != 40)
                    menuSprite.draw(g, 0, 0);

                if (state <= 4) {
                    int j = 0;
                    int k = 115;

                    input.setFont(1);

                    /* 设置选中颜色 */
                    g.setColor(0x936216);

                    /* 画出选中菜单项 */
                    // Without sound the music row is not drawn, so the rows after it sit one higher.
                    g.fillRect(0, 115 + 25 * (state > 2 && !input.soundAvailable ? state - 1 : state), 240, 25);

                    // j picks the item and k its y; skipping item 2 advances only j, so the later
                    // items move up one row.
                    while (j < 5) {
                        /* 声音不可用时跳过音乐选项 */
                        if (j == 2 && !input.soundAvailable)
                            j++;

                        g.setColor(0xFFFF00);
                        g.drawLine(0, k, 240, k);

                        g.setColor(0xFFFFFF);

                        /* 开始游戏 */
                        if (j == 0) {
                            g.drawString("开始游戏", 5, k + 2, 0);
                        }

                        /* 更多游戏 */
                        if (j == 1) {
                            g.drawString("更多游戏", 5, k + 2, 0);
                        }

                        /* 开关音乐 */
                        if (j == 2) {
                            if (input.musicEnabled) {
                                g.drawString("音乐：开", 5, k + 2, 0);
                            } else {
                                g.drawString("音乐：关", 5, k + 3, 0);
                            }
                        }

                        /* 游戏帮助 */
                        if (j == 3) {
                            g.drawString("游戏帮助", 5, k + 2, 0);
                        }

                        /* 退出游戏 */
                        if (j == 4) {
                            g.drawString("退出游戏", 5, k + 2, 0);
                        }

                        j++;
                        k += 25;
                    }
                }
            }
            if (state == 5) {
                // At rest the plane's centre is at 65 + 50 = 115 and 81 + 100 = 181.
                planeSprites[selected].drawCentered(g, (planeX >> 6) + 50, (planeY >> 6) + 100);
                jian1Sprite.draw(g, 2, 175);
                jian2Sprite.draw(g, 240 - 10, 175);

                g.setClip(0, 0, 240, 320);
                input.setFont(0);

                g.setColor(255, 255, 255);
                s = "<-   " + shipNames[selected] + "   ->";
                g.setFont(smallFont);
                // Centred as (240 - text width) / 2, with measureText giving the width.
                g.drawString(s, (240 - measureText(s, smallFont)) / 2, 115, 0);
                s = shipDescriptions[selected];
                g.drawString(s, (240 - measureText(s, smallFont)) / 2, 140, 0);
                
                s = "购买此机型" + Progress.priceLabel;
                col = measureText(s, smallFont);
                
                // The purchase line is shown only for a locked plane other than plane 0.
                if (selected != 0 && !progress.isUnlocked(selected))
                    g.drawString(s, (240 - col) / 2, 220, 0);
                
                /* 绘制退出游戏关闭按钮图标 */
                g.drawImage(GameCanvas.exitImage, 200, 300, 0);
            }
            if (state == 6) {
                int j = 115;
                String levels[] = {"战场一", "战场二", "战场三", "战场四", "战场五"};
                /* 设置选中颜色 */
                g.setColor(0x936216);
                /* 选中时显示 */
                g.fillRect(0, 115 + (25 * menuIndex), 240, 25);

                for (int k = 0; k < 5; k++) {
                    /* 绘制关卡图标，未解锁时叠加锁图标 */
                    chooseSprite.drawFrame(g, -2, j + 2, k, 8);
                    if (!progress.isUnlocked(k + 3))
                        chooseSprite.drawFrame(g, -2, j + 2, 5, 8);

                    g.setClip(0, 0, 240, 320);
                    /* 绘制关卡名称 */
                    g.setColor(0xFFFF00);
                    g.drawString(levels[k], 10, 116 + (k * 25) + 1, 0);
                    g.drawLine(0, 115 + (k * 25), 240, 115 + (k * 25));
                    j += 25;
                    
                    /* 绘制退出游戏关闭按钮图标 */
                    g.drawImage(GameCanvas.exitImage, 200, 300, 0);
                }
                
                // paint also moves the battlefield selection and clears the flags, so the same
                // press is not applied again on the next paint.
                if (input.upPressed || input.digitKeys[2]) {
                    InputHandler ih = input;
                    ih.digitKeys[2] = false;
                    ih.upPressed = false;

                    menuIndex--;

                    if (menuIndex < 0)
                        menuIndex = 4;
                }
                
                if (input.downPressed || input.digitKeys[8]) {
                    InputHandler ih = input;
                    ih.digitKeys[8] = false;
                    ih.downPressed = false;

                    menuIndex++;

                    if (menuIndex > 4)
                        menuIndex = 0;
                }
            }
            // Record entries are drawn bottom-up: entry 0 on the lowest row, at 65 + (count - 1) *
            // line height.
            if (state == 20) {
                input.setFont(0);
                topX = input.fontHeights[0] + 3;

                i = records.count - 1;

                for (col = 0; col < records.count; col++) {
                    input.drawText(g, 1, 65 + i * topX, records.getName(col));

                    s = null;
                    input.drawTextAligned(g, -1, 65 + i * topX, records.getScore(col), 8);

                    i--;
                }
                
                input.setFont(1);

                s = null;
            }
            if (state == 30) {
                input.setFont(1);
                if (bonusGame != null)
                    bonusGame.draw(g);
            }
            if (state >= 21 && state <= 24) {
                g.setColor(0xFFFFFF);
                g.drawString("触摸屏幕：移动", 20, 115, 0);
                g.drawString("屏幕正下方：炸弹", 20, 140, 0);
                g.drawString("左下角必杀：打开超强火力", 20, 165, 0);
                g.drawString("== 雷电1944 ==", 20, 190, 0);
                g.drawString("飞行射击游戏之巅", 20, 215, 0);
            }
            // Runs only after run has cleared bonusPending and set scrollY.
            if (state == 40 && bonusPending == false) {
                input.setFont(0);
                topX = input.fontHeights[input.fontIndex];

                // Ends when the whole list is above the top: 40 lines of 16 pixels end once
                // scrollY < -640, about 480 paints after starting at 320, then the main menu
                // returns.
                if (scrollY < -(((lastLevel - firstLevel + 1) * topX))) {
                    state = 0;
                    return;
                }
                
                g.setColor(12496743);
                g.fillRect(0, 0, 240, 320);
                col = scrollY;
                
                for (int j = firstLevel; j <= lastLevel; j++) {
                    // Only lines that overlap the visible 0-320 range are drawn.
                    if (col > -(topX) && col < 320) {
                        input.drawTextLine(g, 0, col, j, 2);
                    }
                    col += topX;
                }
                scrollY -= 2;
            }
        }
        if (playing && levelScreen != null) {
            /* 绘制关卡画面 */
            levelScreen.draw(g);
        }
        frameCount++;
    }

    /**
     * Sums each character's width in the given font.
     */
    private static int measureText(String s, Font font)
    {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += font.charWidth(s.charAt(i));
        }
        return width;
    }

    /**
     * Shows the splash, loads menu resources and settings, then loops on menus and levels until
     * running is cleared or an exception escapes, and exits the MIDlet in either case.
     */
    public final void run()
    {
        int i;

        while (splash)
          {
            try {
              // Only the first pass sleeps; later passes just repaint.
              if (splashTicks == 0)
                pause(1000);
              
              // The post-increment makes this true on the 17th pass, when splashTicks was 16.
              if (splashTicks++ > 15)
                {
                  introImage = null;
                  splash = false;
                }
            } catch (Exception e) {
            }
            
            repaint();
          }
          
        /* initializing sprites */
        planeSprites = new Sprite[3];
        // Plane sprites get false as the last argument, and the spin code calls load() on any
        // plane whose loaded flag is still false when it comes into view.
        planeSprites[0] = new Sprite("/gfx/avion0.png", 1, 1, false);
        planeSprites[1] = new Sprite("/gfx/avion1.png", 1, 1, false);
        planeSprites[2] = new Sprite("/gfx/avion2.png", 1, 1, false);

        chooseSprite = new Sprite("/gfx/choose.png", 6, 1, true);

        menuSprite = new Sprite("/gfx/menuscreen.png", 1, 1, true);

        jian1Sprite = new Sprite("/gfx/jian1.png", 1, 1, true);
        jian2Sprite = new Sprite("/gfx/jian2.png", 1, 1, true);

        state = 0;

        pause(400);
        /* Create the input handler */
        input = new InputHandler(240, 320, 2);
        /* 200 Milliseconds to load */

        pause(200);
        String[] languages = { "fr", "de", "en", "es", "it", "pt"};
        /* Load Menu Song */
        input.loadSound("/level/b1.mid", true, true, 0);
        /* open file for reading high scores, music enabled etc. */
        records = new RecordStore();
        /* slot 3: music on/off, slot 4: 7734 once the flag was saved */
        /* setting if play music or not */
        if (records.getValue(3) == 0) {
            input.musicEnabled = false;
        } else {
            input.musicEnabled = true;
        }
        if (records.getValue(4) == 7734) {
            bonusUnlocked = false;
        }
        /* best progress of each plane */
        bestScores[0] = records.getValue(0);
        bestScores[1] = records.getValue(1);
        bestScores[2] = records.getValue(2);
        /* clamp the progress to 4 */
        if (bestScores[0] > 4) {
            bestScores[0] = 4;
        }
        if (bestScores[1] > 4) {
            bestScores[1] = 4;
        }
        if (bestScores[2] > 4) {
            bestScores[2] = 4;
        }
        /* menu can be drawn now */
        ready = true;

        effects = new Buffer(240, 320, 30, this);

        // Holds the last level's score between the level loop and name entry.
        i = 0;

        input.playSound(0);

        /* 主循环 */
        try {
            while (running == true) {
                while (active == true) {
                    // Up and down move through rows 0-4 with wraparound and skip row 2 when sound
                    // is not available: up from 3 goes to 1.
                    if (state <= 4) {
                        
                        
                        /* 切换菜单选项 */
                        if (input.digitKeys[2] || input.upPressed) {
                            // Clears the key flags so one press moves one row.
                            input.resetKeys();

                            state--;
                            if (state == 2 && !input.soundAvailable)
                                state--;
                            if (state < 0)
                                state = 4;
                        }
                        if (input.digitKeys[8] || input.downPressed) {
                            input.resetKeys();

                            state++;
                            if (state == 2 && !input.soundAvailable)
                                state++;
                            if (state > 4)
                                state = 0;
                        }
                        // Fire acts on the highlighted row; the row branches are separate ifs, and
                        // none of the later ones matches a state set by an earlier one.
                        if (input.firePressed || input.digitKeys[5]) {
                            input.firePressed = false;
                            input.digitKeys[5] = false;

                            /* 选择飞机页面 */
                            if (state == 0) {
                                this.spinning = false;
                                planeX = 4200;
                                planeY = 5200;
                                state = 5;
                            }
                            
                            /* 更多游戏 */
                            if (state == 1) {
                                String url = "http://games.example/go.asp?g=741";
                                GameMIDlet.instance.openUrl(url);
                            }

                            /* 开关音乐 */
                            if (state == 2) {
                                input.musicEnabled = !input.musicEnabled;
                                if (input.musicEnabled) {
                                    records.values[3] = 1;
                                } else {
                                    records.values[3] = 0;
                                }
                                records.save();
                                if (input.musicEnabled == false) {
                                    input.stopMusic();
                                    } else {
                                        input.playMusic();
                                    }
                                }
                            
                            /* 游戏帮助说明 */
                            if (state == 3) {
                                state = 21;
                            }
                            
                            /* 退出游戏 */
                            if (state == 4) {
                                active = false;
                                running = false;
                            }
                        }
                        // Starts LevelScreen level 5 with the current plane, which the battlefield
                        // menu (levels 0-4) never selects.
                        if (input.cheatEntered) {
                            active = false;
                            menuSprite.release();
                            planeSprites[0].release();
                            planeSprites[1].release();
                            planeSprites[2].release();
                            chooseSprite.release();
                            
                            levelScreen = new LevelScreen(240, 320, input, this, effects);
                            levelScreen.setPlane(selected);
                            levelScreen.setLevel(5);
                            levelScreen.start();
                            
                            playing = true;
                        }
                    }
                    /* 飞机选择场景 */
                    if (state == 5) {
                        /* 切换飞机 */
                        if (spinning) {

                            planeX += velocity;
                            /* 播放旋转动画 */
                            if (turning) {
                                // When turning, (targetVelocity << 1) / 3 truncates toward zero:
                                // -110 gives -73, so velocity rises by 73 a frame.
                                velocity -= ((targetVelocity << 1) / 3);
                            }
                            else {
                                // Before the turn the change is the full targetVelocity: starting
                                // at 300 with -110, velocity goes 300, 190, 80, -30, so the plane
                                // moves about 9 pixels right before heading left.
                                velocity += targetVelocity;
                            }
                            
                            if (turning) {
                                /* 回到中间位置时停止 */
                                if (targetVelocity < 0) {
                                    // Looks one step ahead so the plane snaps to rest instead of
                                    // overshooting the 88 pixel mark.
                                    if ((planeX + velocity) >> 6 < 88) {
                                        planeX = 4200;
                                        spinning = false;
                                    }
                                }
                                else {
                                    if ((planeX + velocity) >> 6 > 88) {
                                        planeX = 4200;
                                        spinning = false;
                                    }
                                }
                            }
                            else {
                                if (targetVelocity < 0) {
                                    if (((planeX >> 6) + planeSprites[selected].width) < 0) {
                                        turning = true;
                                        /* 切换到下一个飞机 */
                                        selected++;
                                        /* 在最后一个飞机后显示第一个飞机 */
                                        if (selected == 3)
                                                selected = 0;
                                        /* 按需加载飞机图片 */
                                        if (!planeSprites[selected].loaded)
                                                planeSprites[selected].load();
                                        /* 从屏幕右侧进入 */
                                        planeX = ((planeSprites[selected].width >> 1) + 240) << 6;
                                    }
                                }
                                else {
                                    if ((planeX >> 6) - planeSprites[selected].width > 240) {
                                        turning = true;
                                        /* 切换到上一个飞机 */
                                        selected--;
                                        /* 在第一个飞机前显示最后一个飞机 */
                                        if (selected == -1)
                                            selected = 2;
                                        /* 按需加载飞机图片 */
                                        if (!planeSprites[selected].loaded)
                                            planeSprites[selected].load();
                                        /* 从屏幕左侧进入 */
                                        planeX = -(planeSprites[selected].width) << 5;
                                    }
                                }
                            }
                        }
                        /* 使飞机向右旋转 */
                        if ((input.leftPressed || input.digitKeys[4]) && !spinning) {
                            velocity = 300;
                            targetVelocity = -110;
                            spinning = true;
                            turning = false;
                        }
                        
                        /* 向左 */
                        if ((input.rightPressed || input.digitKeys[6]) && !spinning) {
                            velocity = -300;
                            targetVelocity = 110;
                            spinning = true;
                            turning = false;
                        }
                        
                        /* 返回至主菜单 */
                        if (input.backPressed && !spinning) {
                            input.backPressed = false;
                            state = 0;
                        }
                        
                        /* 进入关卡选择页面 */
                        if ((input.firePressed || input.digitKeys[5]) && !spinning)
                        {
                            input.firePressed = false;
                            input.digitKeys[5] = false;
                            
                            if (progress.isUnlocked(selected)) {
                                /* 战场一 */
                                menuIndex = 0;
                                state = 6;
                            } else {
                                progress.buyPlane(selected);
                            }
                        }
                    }
                    /* 战场选择页面 */
                    if (state == 6) {
                        /* 返回至飞机选择页面 */
                        if (input.backPressed) {
                            input.backPressed = false;
                            state = 5;
                        }
                        
                        /* 切换战场 */
                        if (input.upPressed || input.digitKeys[2]) {
                            /* 后退一个关卡（从战场4到战场3） */

                            InputHandler ih = input;
                            
                            ih.digitKeys[2] = false;
                            ih.upPressed = false;
                            if (bestScores[selected] != 0) {
                                frameCount = 0;
                            }
                            menuIndex--;
                            if (menuIndex < 0)
                                menuIndex = 4;
                        }
                        
                        if (input.downPressed || input.digitKeys[8]) {
                            if (bestScores[selected] != 0) {
                                frameCount = 0;
                            }
                            InputHandler ih = input;
                            ih.digitKeys[8] = false;
                            ih.downPressed = false;

                            
                            
                            menuIndex++;
                            if (menuIndex > 4)
                                menuIndex = 0;
                        }
                        
                        /* 进入具体关卡 */
                        if (input.firePressed || input.digitKeys[5]) {
                            input.firePressed = false;
                            input.digitKeys[5] = false;
                            
                            // Same start sequence as the touch path: release the menu sprites,
                            // build and start the level, then set playing.
                            if (progress.isUnlocked(menuIndex + 3)) {
                                active = false;
                                
                                menuSprite.release();
                                planeSprites[0].release();
                                planeSprites[1].release();
                                planeSprites[2].release();
                                chooseSprite.release();
                                jian1Sprite.release();
                                jian2Sprite.release();
                                
                                levelScreen = new LevelScreen(240, 320, input, this, effects);
                                levelScreen.setPlane(selected);
                                levelScreen.setLevel(menuIndex);
                                levelScreen.start();
                                
                                playing = true;
                            } else {
                                progress.buyLevel(menuIndex + 3);
                            }
                        }
                    }
                    /*（屏幕20-30） */
                    /* 返回 */
                    if (state >= 20 && state < 30) {
                        if (input.firePressed || input.digitKeys[5]) {
                            input.digitKeys[5] = false;
                            input.firePressed = false;

                            if (state == 20)
                                state = 1;
                            else
                                state = 3;
                        }
                    }
                    if (state == 30 && bonusGame != null) {
                        // Name entry blocks the menu loop, repainting every 50 ms until
                        // BonusGame.update returns false.
                        while (bonusGame.update()) {
                            repaint();
                            pause(50);
                        }

                        // Saves the last level score with the name taken from the input handler.
                        records.addScore(i, input.enteredName);
                        records.save();

                        bonusGame = null;
                        System.gc();
                        input.resetKeys();

                        // A completed game goes on to the scrolling list; otherwise the score
                        // table is shown.
                        if (bonusPending)
                            state = 40;
                        else
                            state = 20;
                    }

                    // paint's state 40 branch waits for bonusPending to clear, so the scroll
                    // starts from 320 only after this reset.
                    if (state == 40 && bonusPending) {
                        scrollY = 320;
                        bonusPending = false;
                    }

                    repaint();
                    // Each menu frame waits 50 ms after its work.
                    pause(50);
                }
                
                /* 进行新游戏 */
                while (playing)
                  {
                    if (levelScreen != null)
                      {
                        // followPlane runs before update so the touch flags are trimmed for this
                        // frame's movement.
                        followPlane();
                        if (!levelScreen.update())
                          {
                            // bonusPending must be set here, before the state choice below reads
                            // it.
                            bonusPending = levelScreen.gameCompleted;
                            if (bonusUnlocked && !levelScreen.cheatUsed) {
                              records.setValue(4, 7734);
                              records.save();
                              bonusUnlocked = false;
                            }
                            /* 获得最后分数 */
                            i = levelScreen.score;
                            playing = false;
                            levelScreen = null;
                            System.gc();
                            pause(100);

                            // With a new high score the name entry state 30 comes first; without
                            // one the game returns to state 40 or the main menu.
                            if (RecordStore.isNewHighScore())
                              {
                                bonusGame = new BonusGame(240, 320, 10, 55, 166, 160, 40, 170, input, 3);
                                state = 30;
                              }
                            else
                              {
                                if (bonusPending)
                                  state = 40;
                                else
                                  state = 0;
                              }

                            // A completed game without a new high score goes to state 40; with one,
                            // name entry goes there when it finishes.
                            if (bonusPending && state != 30)
                              state = 40;

                            // active is set last, after the next state is chosen, so the menu loop
                            // resumes on the right screen with the menu song reloaded.
                            active = true;
                            input.stopMusic();
                            input.unloadSound();
                            input.loadSound("/level/b1.mid", true, true, 0);
                            input.playSound(0);
                          }

                        // Back during play ends the whole program: both flags cleared, all loops
                        // finish and midlet.exit runs.
                        if (input.backPressed)
                          {
                            playing = false;
                            running = false;
                          }
                      }

                    repaint();
                    pause(50);
                  }

                // Reached only when neither the menu nor a level is active, pacing the outer loop
                // at 50 ms.
                repaint();
                pause(50);
              }
          }
        catch (Exception e)
          {
            // Any exception ends the loops but still falls through to midlet.exit.
            System.out.println("Exception caught:" + e);
          }
          
          midlet.exit();
    }

    /**
     * An interrupt ends the sleep early and is otherwise ignored.
     */
    private static void pause(int p)
    {
        try {
            Thread.sleep(p);
        } catch (InterruptedException ie) {  }
    }
}
