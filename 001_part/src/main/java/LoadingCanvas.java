/*
 * Splash screen that steps through frames on a one-second timer and then hands off to the main
 * canvas. showNotify starts a timer whose task calls nextFrame, which bumps frame, clears an image
 * slot and repaints synchronously. Frame 0 draws loading text, frame 1 draws the centred logo or
 * the same text, and any later frame calls startMain from paint. A key press while waiting jumps
 * to startMain at once, and the waiting flag lets only the first of these two paths switch
 * screens.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingCanvas extends Canvas
{
    private Timer timer;
    private Image images[];
    private int frame;
    private String hint;
    private boolean waiting;
    public LoadingCanvas()
    {
        timer = null;
        images = null;
        frame = 0;
        hint = "\u6309\u4EFB\u610F\u952E\u8FDB\u5165";
        waiting = false;
        setFullScreenMode(true);
        try
        {
            // Only slot 1 is filled; if the logo fails to load it stays null and frame 1 falls
            // back to text.
            images = new Image[2];
            images[1] = Image.createImage("/res/logwe.png");
        }
        catch(IOException ioexception) { }
    }

    public void showNotify()
    {
        timer = new Timer();
        // The first tick comes after 1 s and then every 1 s, so frame 2 and the screen switch
        // arrive about 2 s after showing.
        timer.schedule(new FrameTask(this), 1000L, 1000L);
        waiting = true;
    }

    public void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(Fonts.font);
        g.setColor(0);
        switch(frame)
        {
        case 0:
            g.drawString("\u52A0\u8F7D\u4E2D", getWidth() / 2, getHeight() - 15, 33);
            break;

        case 1:
            if(images[1] != null)
            {
                // Anchor 17 is horizontal centre plus top, and the top is set to (height -
                // imageHeight) / 2: a 320-pixel screen with a 100-pixel logo puts the top at 110.
                g.drawImage(images[1], getWidth() / 2, (getHeight() - images[1].getHeight()) / 2, 17);
            }
            else
            {
                g.drawString("\u52A0\u8F7D\u4E2D", getWidth() / 2, getHeight() - 15, 33);
            }
            break;

        default:
            // Reaching frame 2 switches screens from inside paint, once.
            if(waiting)
            {
                startMain();
                waiting = false;
            }
            break;
        }
        g.setColor(0);
    }

    public void startMain()
    {
        // The timer is cancelled first so that no further ticks call nextFrame after the switch.
        timer.cancel();
        timer = null;
        for(int i = 0; i < images.length; i++)
        {
            images[i] = null;
        }

        System.gc();
        if(SleepyMIDlet.instance.mainScreen == null)
        {
            SleepyMIDlet.instance.mainScreen = new SleepTimerCanvas();
        }
        SleepyMIDlet.instance.showScreen(SleepyMIDlet.instance.mainScreen);
    }

    public void keyPressed(int keyCode)
    {
        if(waiting)
        {
            startMain();
            waiting = false;
        }
    }

    public void nextFrame()
    {
        frame++;
        // Frame 1 clears the empty slot 0, and frame 2 clears the logo, which paint no longer
        // draws from then on.
        images[frame - 1] = null;
        repaint();
        // Blocks until the pending paint has run, so reaching frame 2 switches screens during this
        // tick.
        serviceRepaints();
    }
}
