/*
 * Builds the whole game in the constructor: ResourceLoader is set up first, then the canvas, loop
 * and text screen each receive references to the others before the canvas is shown and the loop
 * started. destroyApp closes the loader and clears the shared static state.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameCanvas gameCanvas;
    private TextScreen gameLogic;
    private GameLoop controller;

    public GameMIDlet() {
        ResourceLoader.midlet = this;
        ResourceLoader.init();
        this.gameCanvas = new GameCanvas();
        this.controller = new GameLoop();
        this.gameLogic = new TextScreen();
        this.controller.init(this, this.gameCanvas, this.gameLogic);
        this.gameCanvas.init(this, this.controller, this.gameLogic);
        this.gameLogic.setContext(this, this.gameCanvas, this.controller);
        ResourceLoader.gameLoop = this.controller;
        ResourceLoader.release();
        this.gameCanvas.show();
        TextScreen.reloadView(0);
        this.controller.start();
    }

    public void startApp() {
        GameCanvas.refreshDisplay();
    }

    public void pauseApp() {
        GameLoop.pausePending = true;
    }

    public void destroyApp(boolean unconditional) {
        ResourceLoader.close();
        if (this.gameCanvas != null) {
            GameCanvas.releaseResources();
        }
        this.gameCanvas = null;
        this.controller = null;
        if (this.gameLogic != null) {
            TextScreen.clearContext();
        }
        this.gameLogic = null;
        System.gc();
    }

    public void quit() {
        // Tears down before notifyDestroyed, because MIDP does not call destroyApp after a MIDlet
        // reports itself destroyed.
        destroyApp(true);
        notifyDestroyed();
    }
}
