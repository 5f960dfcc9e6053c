import javax.microedition.lcdui.Canvas;

public class Repainter implements Runnable {

    Canvas canvas;
    boolean paused = false;
    int delay = 100;


    public Repainter(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Once paused, the loop spins without sleeping. An interrupt during sleep ends the thread.
     */
    public void run() {
        while (true) {
            if (!paused) {
                try {
                    Thread.sleep(delay);
                } catch (Exception ex) {
                    break;
                }
                canvas.repaint();
            }
        }
    }
}
