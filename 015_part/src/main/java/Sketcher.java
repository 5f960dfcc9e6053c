import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas j and shows it. j ends the application through destroyApp.
 */
public final class Sketcher extends MIDlet
{
  /**
   * startApp runs again when the MIDlet resumes after pauseApp, so the canvas made on the first
   * start is kept and shown again.
   */
  public j canvas;

  public void startApp()
  {
    ChecksumTable.display = Display.getDisplay( this );
    if( canvas == null )
      canvas = new j( this );
    ChecksumTable.display.setCurrent( canvas );
  }

  public void pauseApp()
  {
  }

  public void destroyApp( boolean unconditional )
  {
    if( canvas != null ) {
      canvas.running = false;
      canvas.stopSe();
    }
    notifyDestroyed();
  }
}
