package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Midlet extends MIDlet
{	
	public static Midlet instance; // a static reference to the Midlet instance
	public static GameCanvas canvas; // the GameCanvas object

	// constructor of the midlet
	public Midlet()
	{		
		instance = this;
	}

	public void startApp()
	{
		// something is already displayed -> the game has been paused and is
		// now resumed
		if(Display.getDisplay(this).getCurrent() != null) {
			if(canvas!=null) canvas.showNotify();
			return;
		}
			
		
		// nothing is displayed yet, so it is the first time that the
		// midlet has started
		canvas = null;
		// create the GameCanvas
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		// start the game
		canvas.start();
	}

	public void pauseApp()
	{
		if (canvas != null)
			canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional)
	{
		shutdown();
	}

	// shutdown utility function
	public static final void shutdown()
	{
		
		if (canvas != null)
		{
			canvas.stop();
			canvas = null;
		}
		if (instance != null)
		{
			instance.notifyDestroyed();
			instance = null;
		}
	}
}
