package com.evdavel.mj;

import javax.microedition.lcdui.Canvas;

/**
 * Repaints the canvas every delay ms on its own thread; delay and paused are read on each pass of
 * the loop.
 */
public class RepaintTimer implements Runnable {
    Canvas canvas;
    boolean paused = false;
    int delay = 100;    // repaint delay time
    
    public RepaintTimer(Canvas canvas) {
        this.canvas = canvas;
    }
    
    public void run() {
        while (true) {
            // While paused the loop sleeps but does not repaint.
            try { Thread.sleep(delay); }
            catch (Exception ex) { }
            if (!paused) {
                canvas.repaint();
            }
        }
    }

}
