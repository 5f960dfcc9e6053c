/*
 * Timer task that moves the loading canvas on to its next frame each time it fires.
 */
import java.util.TimerTask;

public class FrameTask extends TimerTask
{
    private LoadingCanvas canvas;

    public FrameTask(LoadingCanvas canvas)
    {
        this.canvas = null;
        this.canvas = canvas;
    }

    public void run()
    {
        canvas.nextFrame();
    }
}
