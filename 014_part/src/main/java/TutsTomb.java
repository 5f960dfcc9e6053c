/*
 * MIDlet entry point that runs the whole game on one background thread started by the constructor.
 * run loads settings, writing and saving defaults when no store loads, then loads sprites and
 * shows the splash. It then loops forever: the menu until a new game is chosen, the game loop, and
 * a name prompt when the score beats the stored high score. MenuScreen and the other screens reach
 * this object through GameData.midlet, which is set before the thread starts.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * 
 * 程序从这里开始
 *
 *
 */
public class TutsTomb extends MIDlet implements CommandListener,Runnable {
    public static boolean initialized = false;
    /**
     * commandAction sets it on the UI thread and run polls it; volatile so the spinning loop sees
     * the write.
     */
    private volatile boolean  flag = false;
        
    //--------------------------------------------------------------------------
    // MIDP应用相关变量
    //--------------------------------------------------------------------------
    public SplashScreen splash = null;
    public GameCanvas game = null;
    public MenuScreen menu = null;
    
    private Command OK, c5;
    
    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        //notifyDestroyed is a MIDlet's method
        notifyDestroyed(); 
    }
    
    //--------------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------------
    public  TutsTomb() {
        initialized = true;
        GameData.midlet = this;
        // Because the thread starts here, run may proceed before startApp is called.
        new Thread(this).start();
    }
    
    //--------------------------------------------------------------------------
    // methods inherited from MIDlet
    //--------------------------------------------------------------------------
    public void pauseApp() {
        // Lifecycle events are forwarded only once run has created the game.
        if (game != null) game.handleLifecycle();
        notifyPaused();
    }
    
    public void startApp() {
        if (game != null) game.handleLifecycle();
    }
    
    public void commandAction(Command c, Displayable dsplbl)
    {
        // Any command on the name form, from either of its two commands, ends the wait in run.
        flag = true;
    }
    
    /**
     * 应用的入口
     */
    public void run() {        
        splash = new SplashScreen();
        
        boolean loaded = RecordStorage.loadAll();
        // When no store loads, defaults are put and saved (sound on, a name and a zero score) so
        // the reads below find all three keys.
        if (loaded == false) {
            RecordStorage.putInt("rock.setup.sound",1);
            RecordStorage.putString("rock.highscore.name", "tuts");
            RecordStorage.putInt("rock.highscore.value", 0);
            RecordStorage.saveAll();
        }
        
        GameData.playerName = RecordStorage.getString("rock.highscore.name");
        GameData.highScore = RecordStorage.getInt("rock.highscore.value");
        
        // Sprite set 0 loads before the splash is shown, so the splash timing starts only after
        // loading ends.
        GameData.loadSprites(0);
    	    	
        Display.getDisplay(this).setCurrent(splash);
        splash.runSplash();
        splash.releaseImages();
        splash = null;
        
        game = new GameCanvas();
        game.loadSprites();
        
        menu = new MenuScreen();
        
        while (true) {
            // ----------------------------------------------------------------
            //显示排行
            // ----------------------------------------------------------------
        	System.gc(); //GC
            // Rebuilt on each pass so the ranking form shows any new high score.
            menu.showRanking();
        	Display.getDisplay(this).setCurrent(menu);
            menu.waitForChoice();
            System.gc();         
            
            // ----------------------------------------------------------------
            // 游戏开始
            // ----------------------------------------------------------------
            game.startGame();
            Display.getDisplay(this).setCurrent(game);           
            game.runGameLoop();
            
            // ----------------------------------------------------------------
            // 检查是否新记录
            // ----------------------------------------------------------------
            if (GameData.highScore < game.score) {
                Form form2; 
                TextField text1;

                form2 = new Form("高分");
                // The name is limited to 8 characters.
                text1 = new TextField("请输入名字:", "", 8, TextField.ANY);
                form2.append("恭喜!你得了高分!");
                form2.append(text1);
                Display.getDisplay(this).setCurrent(form2);
                form2.setCommandListener(this);
            
                OK = new Command("保存", Command.OK, 0);
                c5 = new Command("", Command.OK, 0);
                form2.addCommand(OK);
                form2.addCommand(c5);
                
                flag = false;
                // Spins until commandAction sets the (volatile) flag.
                while (flag==false) {
                
                }
                form2.append("请稍候......");
                
                Display.getDisplay(this).setCurrent(form2);
                GameData.playerName = text1.getString();
                GameData.highScore = game.score;
                
                // Saved through RecordStorage straight away, so the new record is there on the
                // next start.
                RecordStorage.putString("rock.highscore.name", GameData.playerName);
                RecordStorage.putInt("rock.highscore.value", GameData.highScore);
                RecordStorage.saveAll();
                
                form2 = null; 
                OK = null;
                
                System.gc();
            }
        } 
    }
}
