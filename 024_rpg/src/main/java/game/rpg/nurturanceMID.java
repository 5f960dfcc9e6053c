package game.rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It owns the game canvas and the charge screen, and switches the display
 * between them.
 */
public class nurturanceMID extends MIDlet {
    SmsCanvas screen;
    boolean firstStart;
    GameCanvas game;
    boolean paused;
    volatile boolean loaded; // written by the display thread, polled by the game loop
    int menuId = 0;

    public nurturanceMID() {
        loaded = false;
        firstStart = true;
        game = new GameCanvas(this);
    }

    /// Applies the charge screen's result and returns to the game.
    public void resumeGame() {
        // Statuses 1 and 3 grant the reward, which is 50 added to chapter, only when the screen
        // was opened with menu id 0.
        if (screen.actionMode == 3 || screen.actionMode == 1) {
            if (menuId == 0) {
                game.playerData.chapter += 50;
            }
        } else if (screen.actionMode == 2) {
        }
        screen.stopTimer();
        paused = false;
        Display.getDisplay(this).setCurrent(game);
    }

    /// Destroys the game.
    protected void destroyApp(boolean unconditional) {
        game.stopThread();
    }

    /// Quits the game.
    public void quit() {
        if (game != null && game.music != null) {
            game.music.stopAll();
        }
        destroyApp(false);
        notifyDestroyed();
    }

    /// Pauses the game.
    protected void pauseApp() {
        game.hideNotify();
    }

    /// Shows the charge screen for the given menu id.
    public void showScreen(int menuId) {
        Display display = Display.getDisplay(this);
        paused = true;

        this.menuId = menuId;
        // Always reopens on the first page, whatever was shown last time.
        screen.setState((byte)0);
        screen.startTimer();

        display.setCurrent(screen);
    }

    /// Starts this MIDlet.
    protected void startApp() {
        Display display = Display.getDisplay(this);
        display.setCurrent(game);

        // A new charge screen is built on every startApp(), including resumes, so its state does
        // not persist across pauses.
        screen = new SmsCanvas(this, "YX PACK,39,10021,17", "558899");
        loaded = false;

        // The game thread is started only on the first launch. Later calls come after pauseApp()
        // and only resume it.
        if (firstStart) {
            game.startThread();
            firstStart = false;
        } else {
            game.showNotify();
        }
    }
}
