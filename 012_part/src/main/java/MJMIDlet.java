import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the game: shows MJGame, which deals each hand through Host.
public final class MJMIDlet extends MIDlet
{
	private MJGame game;

	protected void startApp()
	{
		// startApp runs again on a resume; the game is made only once, so a resume keeps the hand.
		if (game == null) {
			game = new MJGame(this);
		}
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
