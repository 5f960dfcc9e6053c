package selmerio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TWMidlet extends MIDlet {

    /**
     * Created once here so the same canvas is shown again on every startApp after a pause.
     */
    private final GameCanvas canvas;
    boolean paused;
    // While set, pausing the app does not send the music command to the canvas.
    boolean ignorePause;
    // Set until the first resume, which starts the game thread.
    boolean started;

    public TWMidlet() {
        paused = false;
        started = true;
        ignorePause = true;
        canvas = new GameCanvas(this);
        canvas.setFullScreenMode(true);
    }

    public void pauseApp() {
        paused = true;
        // The music command is only sent while the canvas shows screen 0.
        if(!ignorePause && canvas.screen == 0)
            canvas.musicCommand(2);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.resume();
    }

    public void destroyApp(boolean flag) {
        canvas.stop();
    }

    void exitApp() {
        System.out.println((new StringBuffer()).append("free before exit: ").append(Runtime.getRuntime().freeMemory()).toString());
        // Settings are saved before destroyApp, so they are written even if stopping the canvas
        // fails.
        canvas.menuScene.setting.Save(canvas.menuScene);
        destroyApp(false);
        notifyDestroyed();
    }
}
