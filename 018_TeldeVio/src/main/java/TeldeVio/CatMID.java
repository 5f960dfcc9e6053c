/*
 * A MIDlet entry point. startApp creates the GameCanvas only on the first start, so a resume keeps
 * the running game.
 */
package TeldeVio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet
{
   public CatMID()
   {
      instance = this;
   }
   public void startApp()
   {
      if(game == null)
      {
         game = new GameCanvas(this);
         game.showDisplay(game);
      }
   }
   static Display getDisplay()
   {
      return Display.getDisplay(instance);
   }
   public void pauseApp()
   {
   }
   public void destroyApp(boolean unconditional)
   {
   }
   /**
    * Stops the game thread before destroying, using the instance recorded by the constructor.
    */
   public static void exit()
   {
      game.stopThread();
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   static CatMID instance;
   static GameCanvas game = null;
}
