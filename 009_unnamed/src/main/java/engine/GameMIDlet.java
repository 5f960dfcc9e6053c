/*
 * Starts the game once: it builds the canvas, shows it and runs it on its own thread, and if setup
 * throws, the MIDlet ends itself.
 */
package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet {

	private GameCanvas gameView;

	public void startApp() {
		// Later startApp calls, such as after a pause, keep the existing canvas.
		if (this.gameView == null) {
			try {
				this.gameView = new GameCanvas(this);
				Display.getDisplay(this).setCurrent(this.gameView);
				new Thread(this.gameView).start();
			} catch (Exception e) {
				this.notifyDestroyed();
			}
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
