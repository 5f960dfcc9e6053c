/*
 * Launches the game: the constructor stores itself in instance, shows a splash screen and starts a
 * thread whose run builds the GameCanvas, releases the splash and makes the canvas current.
 * GameCanvas uses the static instance for its menu and for exitGame.
 */
package cytalor;

import app.core.SplashCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
  * 将游戏运行的midlet
 */
public class cytalorMIDlet extends MIDlet implements Runnable {

  private GameCanvas gameCanvas;
  private volatile Thread loadThread = null;
  public SplashCanvas loadingScreen;
  public static cytalorMIDlet instance;

  public cytalorMIDlet(){

    // Set first, because the GameCanvas built on the load thread passes it to its menu.
    instance = this;

    //初始化加载画面
    loadingScreen = new SplashCanvas( 100, 1, 10, 0, 0, "游戏装载中...");
    loadThread = new Thread( this );
    Display.getDisplay(this).setCurrent(loadingScreen);
    loadingScreen.start();
    loadThread.start();
    }

  //MIDLET相关
  public void startApp() {
  }

  public void run(){

    gameCanvas = new GameCanvas(Display.getDisplay(this));

    loadingScreen.release();
    loadThread = null;
    //显示初始画面
    Display.getDisplay(this).setCurrent(gameCanvas);
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {}

  public static void exitGame() {

      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;

    }

}
