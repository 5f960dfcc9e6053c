/*
 * Drives the game with one Runnable shared by two threads. The game thread loops until stop clears
 * gameThread, updating and repainting the menu (screen 0) or the level (screen 1) about every 40
 * ms. The music thread polls request flags every 100 ms until musicCommand(2) clears musicThread.
 * Paint and input go to the loading transition while it is pending, and otherwise by screen.
 * resume starts the game thread on its first call; on later calls it unpauses and, on the menu,
 * restarts music.
 */
package selmerio;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class GameCanvas extends Canvas implements Runnable {

    public final TWMidlet midlet;
    Thread gameThread;
    Thread musicThread;

    GameScreen gameScene;

    GameScreen2 menuScene;

    LoadingScreen transition;

    public int screen;
    boolean pendingStart;

    boolean musicIdle;
    Display display;
    static Player sfxPlayer;
    static Player sfxPlayerAlt;
    Player musicPlayer;
    /**
     * 40 ms per frame caps the loop at 25 updates per second.
     */
    final int frameMillis = 40; // frame delay

    boolean playRequested;
    boolean stopRequested;

    boolean fontSet;

    int tickCount;
    Random random;
    String text;

    GameCanvas(TWMidlet _midlet) {
        random = new Random();
        playRequested = false;
        stopRequested = false;
        midlet = _midlet;
        display = Display.getDisplay(midlet);
        musicIdle = true;
        fontSet = false;
        tickCount = 0;
        pendingStart = false;
        transition = new LoadingScreen(this);

        menuScene = new GameScreen2(this);
        gameScene = new GameScreen(this);

        transition.requestLoad((byte) 0);
        screen = 0;
        playRequested = true;
    }

    public void resume() {
        if (midlet.started) {
            gameThread = new Thread(this);
            gameThread.start();
            midlet.started = false;
        } else {
            midlet.paused = false;
            if (screen == 0) {
                musicCommand(3);
                playRequested = true;
            }
        }
    }

    public void run() {
        // Backdating by more than one frame lets the first update skip its sleep.
        long lastFrame = System.currentTimeMillis() - frameMillis - 1L;
        Thread ownThread = Thread.currentThread();
        // Each thread compares itself with its own field, so clearing that field ends its loop;
        // the music thread falls straight past this loop, and the game thread straight past the
        // next one.
        while (ownThread == gameThread) {
            if (!midlet.paused) {
                if (transition.pending) {
                    // Painting before loadNext puts the loading screen on display before the load
                    // step runs.
                    repaint();
                    serviceRepaints();
                    transition.loadNext();
                    // initLevel runs only after the loading step has finished.
                    if (pendingStart) {
                        gameScene.initLevel();
                        pendingStart = false;
                    }
                } else {
                    if (screen == 0) {
                        menuScene.update();
                    } else if (screen == 1) {
                        gameScene.update();
                    }
                    long now = System.currentTimeMillis();
                    // Sleeps only the rest of the 40 ms frame, and only when the update took less
                    // than that.
                    if (now - lastFrame < frameMillis) {
                        try {
                            Thread.sleep(frameMillis + lastFrame - now);
                        } catch (Exception _ex) {
                        }
                    }
                    repaint();
                    serviceRepaints();
                    // The timestamp is taken after painting, so the next sleep budget is cut only
                    // by update time.
                    lastFrame = System.currentTimeMillis();
                }
            }
        }
        try {
            while (ownThread == musicThread) {
                // musicIdle is false only while a command is running.
                if (playRequested) {
                    musicIdle = false;
                    musicCommand(0);
                    musicCommand(1);
                    playRequested = false;
                    musicIdle = true;
                }
                if (stopRequested) {
                    musicIdle = false;
                    musicCommand(2);
                    stopRequested = false;
                    musicIdle = true;
                }
                // Player states 0 and 400 are CLOSED and STARTED, so this restarts an existing
                // player that has stopped, for instance at the end of the tune, while
                // menuScene.vibrateEnabled is 1.
                if ((musicPlayer != null) && (musicPlayer.getState() != 0) && (menuScene.vibrateEnabled == 1)
                        && (musicPlayer.getState() != 400)) {
                    musicIdle = false;
                    musicCommand(1);
                    musicIdle = true;
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
        }
    }

    public void stop() {
        gameThread = null;
    }

    public void paint(Graphics g) {
        if (!fontSet) {
            // Font.getFont(0, 0, 0) is the system face, plain style and medium size, set once on
            // first paint.
            g.setFont(Font.getFont(0, 0, 0));
            fontSet = true;
        }
        if (transition.pending) {
            transition.paint(g);
        } else if (screen == 0) {
            menuScene.paint(g);
        } else if (screen == 1) {
            gameScene.paint(g);
        }
    }

    public void keyPressed(int keyCode) {
        // Input is dropped while a load is pending; releases and drags reach only the level.
        if (transition.pending) {
            return;
        }
        if (screen == 0) {
            menuScene.handleKey(keyCode);
        } else if (screen == 1) {
            gameScene.onKeyPressed(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        if (transition.pending) {
            return;
        }
        if (screen == 1) {
            gameScene.onKeyReleased(keyCode);
        }
    }

    public void pointerPressed(int x, int y) {
        if (transition.pending) {
            return;
        }
        if (screen == 0) {
            menuScene.handlePointer(x, y);
        } else if (screen == 1) {
            gameScene.onPointerPressed(x, y);
        }

    }

    public void pointerReleased(int x, int y) {
        if (transition.pending) {
            return;
        }
        if (screen == 1) {
            gameScene.onPointerReleased(x, y);
        }
    }

    public void pointerDragged(int x, int y) {
        if (transition.pending) {
            return;
        }
        if (screen == 1) {
            gameScene.setTarget(x, y);
        }
    }

    /**
     * Types 0 and 1 use separate players, each skipped if already STARTED and each in its own try,
     * so a missing or failing player only prints a trace.
     */
    static void playSound(int type) {
        try {
            if (type == 0 && sfxPlayer.getState() != 400) {
                sfxPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (type == 1 && sfxPlayerAlt.getState() != 400) {
                sfxPlayerAlt.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Command 0 builds and realizes the MIDI player, 1 starts it, 2 closes it and clears
     * musicThread to end the music loop, and 3 starts a music thread unless one exists; failures
     * in 0 and 1 are swallowed, so a failed create makes the later start fail quietly as well.
     */
    void musicCommand(int cmd) {
        if (cmd == 0) {
            try {
                musicPlayer = Manager.createPlayer(
                        getClass().getResourceAsStream("/music.mid"), "audio/midi");

                musicPlayer.realize();
            } catch (Exception e) {
            }
        }
        if (cmd == 1) {
            try {
                musicPlayer.start();
            } catch (Exception e) {
            }
        }
        if (cmd == 2) {
            if (musicPlayer != null)
                musicPlayer.close();
            musicPlayer = null;
            System.gc();
            musicThread = null;
        }
        if (cmd == 3) {
            if (musicThread != null) {
                return;
            }
            musicThread = new Thread(this);
            musicThread.start();
        }
    }

    /**
     * Plays unattended: it keeps vibrateEnabled at 0 and lives at 5 and taps the menu at 86, 167.
     * During play it taps a random point every 20 ticks and presses FIRE at tick 120, when the
     * count restarts.
     */
    void runDemo() {

        menuScene.vibrateEnabled = 0;
        if (gameScene.world.lives != 5) {
            gameScene.world.lives = 5;
        }
        tickCount++;

        if (screen == 0) {
            pointerPressed(86, 167);
        } else if (screen == 1) {
            if (tickCount % 20 == 0) {
                pointerPressed(Math.abs(random.nextInt()) % 240, 40 + Math.abs(random.nextInt()) % 270);
            }
            if (tickCount >= 120) {
                keyPressed(getKeyCode(Canvas.FIRE));
                tickCount = 0;
            }
        }

    }
}
