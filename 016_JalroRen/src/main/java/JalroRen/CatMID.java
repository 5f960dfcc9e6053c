/*
 * A MIDlet that creates and starts a single GameCanvas on its first startApp, and whose quit
 * method stops the game and asks the platform to destroy it.
 */
package JalroRen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    /**
     * The constructor sets this; getDisplay and quit both use it, and quit clears it.
     */
    static CatMID instance;

    // Мы храним один экземпляр игры
    static GameCanvas game = null;

    public CatMID()
    {
        instance = this;
    }

    public void startApp() {
        if(game == null) {
            game = new GameCanvas(this);
            game.start(game);
        }
    }

    static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    // Функция для завершения работы
    public static void quit()
    {
        game.stop();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
