package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the GameCanvas once and shows it. GameCanvas reaches the MIDlet
 * through instance to open web pages and calls exit() when its loop ends.
 */
public class GameMIDlet extends MIDlet
{
    static GameMIDlet instance;

    GameCanvas canvas;

    public GameMIDlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        // startApp runs again after a pause; the canvas is kept so the game goes on where it was.
        if (canvas == null)
            canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Hands the URL to the phone's browser.
     */
    public void openUrl(String url)
    {
        try {
            platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    public void exit()
    {
        // notifyDestroyed does not call destroyApp, so it is called first.
        destroyApp(true);
        notifyDestroyed();
    }
}
