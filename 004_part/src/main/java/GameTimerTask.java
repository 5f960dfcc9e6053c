import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

// 计时器任务
class GameTimerTask extends TimerTask {
	GameScreen screen;
	boolean isTick;

	GameTimerTask(GameScreen screen, boolean isTick) {
    	this.screen = screen;
    	this.isTick = isTick;
	}

	/**
	 * One class serves two timers: tick tasks advance game logic and the others only request a
	 * repaint.
	 */
	public void run() {
    	if (isTick) {
        	// Reads lastKeyCode at each run, so a new key takes effect on the next tick.
        	screen.acceptKey(screen.lastKeyCode);
    	} else {
        	screen.mapDirty = true;
	    	((Canvas)screen).repaint();
		}
	}
}
