/*
 * Owns the game thread and forwards platform input to the current Screen. The constructor links
 * the world to this canvas and makes a 240x299 off-screen image. run loads the world's data, shows
 * the splash, and then loops until stop: it updates the screen, repaints, and sleeps for the rest
 * of a 60 ms frame. paint may show the world's loading view instead of the screen.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one Canvas: runs the current screen (splash, help or the world) about 16 times a second,
 * and passes keys and taps to it. loadData runs once before the first update.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public Midlet midlet;
    public SoundPlayer sound = new SoundPlayer();
    public ScriptEngine world = new ScriptEngine();
    public BattleState battleState;
    public MapScreen mapScreen;
    public MenuScreen menuScreen;
    public ShopPanel shopPanel;
    public SaveState saveState;
    public Graphics[] bufferGraphics = new Graphics[1];
    public Image[] bufferImages = new Image[1];
    public boolean fullRepaint;
    private Screen screen;
    private Thread thread;
    private volatile boolean running;
    private boolean loading;
    private boolean helpVisible;

    public GameCanvas(Midlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.world.canvas = this;
        this.bufferImages[0] = Image.createImage(240, 299);
        this.bufferGraphics[0] = this.bufferImages[0].getGraphics();
    }

    public final void start() {
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        this.running = false;
        this.sound.release();
    }

    public final void run() {
        this.world.loadData();
        SplashScreen splash = new SplashScreen();
        splash.canvas = this;
        this.setScreen(splash);
        while (this.running) {
            long begin = System.currentTimeMillis();
            try {
                // An exception in update is printed and the loop goes on with the next frame.
                this.screen.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.repaint();
            // serviceRepaints waits until paint has finished, so each update is drawn before the
            // sleep.
            this.serviceRepaints();
            // If a frame took 45 ms, the thread sleeps 15. If it took 55, it still sleeps 10, so
            // other threads get time.
            long rest = 60 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void setScreen(Screen next) {
        if (this.screen != null) {
            // The old screen leaves, and the new one is initialised before it becomes current, so
            // input keeps going to the old screen until then.
            this.screen.leave();
        }
        next.init();
        this.screen = next;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final void setHelpVisible(boolean visible) {
        this.helpVisible = visible;
    }

    /** Back to the title: the world starts again from its "init" command. */
    public final void returnToTitle() {
        this.setScreen(this.world);
    }

    public final void reset() {
        this.returnToTitle();
    }

    protected final void paint(Graphics g) {
        this.fullRepaint = false;
        if (this.screen == null) {
            return;
        }
        // The loading view replaces the screen only when it is the world, help is hidden and
        // paintLoading returns true.
        if (this.loading && !this.helpVisible && this.screen == this.world && this.world.paintLoading(g)) {
            return;
        }
        this.screen.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        if (this.screen != null) {
            this.screen.onKeyDown(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (this.screen != null) {
            this.screen.onKeyUp(keyCode);
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (this.screen != null) {
            this.screen.onPointerPressed(x, y);
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (this.screen != null) {
            this.screen.onPointerReleased(x, y);
        }
    }

    /** Resumes the track that hideNotify stopped. */
    public final void showNotify() {
        if (this.sound.currentTrack >= 0 && !this.sound.isPlaying()) {
            this.sound.play(this.sound.currentTrack, this.sound.loopMode);
        }
    }

    public final void hideNotify() {
        // The world is paused before the music stops. showNotify later restarts only the music.
        this.world.pauseGame();
        this.sound.stop();
    }
}
