import javax.microedition.lcdui.Canvas;

public class Repainter implements Runnable {

    Canvas canvas;
    boolean paused = false;
    int delay = 100;


    public Repainter(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * While paused the loop sleeps but does not repaint. An interrupt during sleep ends the thread.
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(delay);
            } catch (Exception ex) {
                break;
            }
            if (!paused) {
                canvas.repaint();
            }
        }
    }
}
