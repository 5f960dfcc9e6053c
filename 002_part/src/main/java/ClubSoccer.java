/*
 * Starts the game as a MIDlet: the constructor builds a GameCanvas and stores itself in a static
 * field, and startApp passes that canvas to the static show, which makes any screen current on
 * this MIDlet's display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ClubSoccer extends MIDlet
{
	private static ClubSoccer instance;
	private Displayable screen;
	private GameCanvas league;
	
	
	public ClubSoccer() throws Exception
	{
		instance = this;
		league = new GameCanvas(this);
		screen = league;
	}


	public static ClubSoccer getInstance()
	{
		return instance;
	}
	

	public void startApp () throws MIDletStateChangeException
	{
		show(screen);
	}


	public void pauseApp ()
	{
	}


	public void destroyApp (boolean condition) throws MIDletStateChangeException
	{
	}
	

	public static void show(Displayable screen)
	{
		try
		{
		// Any exception here is printed and not rethrown.
		Display.getDisplay(ClubSoccer.getInstance()).setCurrent(screen);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	

}
