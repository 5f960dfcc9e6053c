/*
 * Application entry point that reads the Console and Channel properties, publishes itself through
 * the static instance and builds the splash canvas. The first startApp creates the settings store
 * and shows the splash, and later calls show the main canvas once it exists. showScreen is the
 * shared way to change the displayed screen, and showMessage builds a text form whose back command
 * returns to a given screen. exit stops the main canvas before destroying the MIDlet, and pauseApp
 * sends the main canvas back to its menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SleepyMIDlet extends MIDlet
{
  public static SleepyMIDlet instance = null;
    public SleepTimerCanvas mainScreen;
    public SleepyStore store;

    private Displayable screen;

    /**
     * Separates the first launch from resumes after a pause.
     */
    public boolean firstStart = true;
    public boolean running;
    public String console;
    public String channel;
    public SleepyMIDlet()
    {
        this.running = false;
        String str;
        
        this.console = "DEFAULT";
        this.channel = "0";
        if ((str = getAppProperty("Console")) != null) {
            this.console = str.trim();
        }
        if ((str = getAppProperty("Channel")) != null) {
            this.channel = str.trim();
        }
        
        // Must come before the splash is created, because its startMain reaches the main canvas
        // through this static field.
        this.instance = this;
        screen = new LoadingCanvas();
    }

    public void startApp()
        throws MIDletStateChangeException
    {
        if(firstStart)
        {
            // The store is opened here rather than in the constructor, and only on the first
            // start.
            store = new SleepyStore();
            Display.getDisplay(this).setCurrent(screen);
            firstStart = false;
        }
        else
        {
            // A pause during the splash leaves no main canvas yet: the splash stays.
            if(mainScreen != null)
            {
                screen = mainScreen;
            }
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    public void pauseApp()
    {
        if(mainScreen != null)
            mainScreen.resetToMenu(false);
    }

    public void destroyApp(boolean flag)
        throws MIDletStateChangeException
    {
    }

    public void showScreen(Displayable newscreen)
    {
        // Drops this field's reference to the old screen before requesting a collection.
        screen = null;
        System.gc();
        screen = newscreen;
        Display.getDisplay(SleepyMIDlet.instance).setCurrent(newscreen);
    }

    public void exit()
    {
        // Needs mainScreen to exist; the running flag is cleared and music stopped, then 110 ms
        // pass before notifyDestroyed.
        mainScreen.running = false;
        mainScreen.stopMusic();
        try
        {
            Thread.sleep(110L);
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
        notifyDestroyed();
        // After this line, any code that reaches the MIDlet through instance sees null.
        instance = null;
    }

    public void showHelp(Displayable displayable)
    {
        showMessage("\u5E2E\u52A9", "\u5E94\u7528\u7B80\u4ECB\uFF1A\n\u6F2B\u6F2B\u957F\u591C,\u4E0D\u80FD\u5165\u7720?\u50AC\u7720\u4F34\u4FA3\u6309\u7167\u5FC3\u7406\u5B66\u539F\u7406\u5229\u7528\u6697\u793A\u653E\u677E\u7684\u65B9\u6CD5,\u5B89\u5B81\u8EAB\u5FC3,\u81EA\u6211\u50AC\u7720,\u8BA9\u4F60\u5165\u68A6\u9999\u53C8\u751C\u3002\n\u4F7F\u7528\u8BF4\u660E\uFF1A\u6309\u624B\u673A\u5BFC\u822A\u952E\u7684\u4E0A\u4E0B\u952E\u5207\u6362\u8BBE\u7F6E\uFF0C\u5DE6\u53F3\u952E\u9009\u62E9\u8BBE\u7F6E\u6A21\u5F0F\uFF0C\u6309\u5F00\u59CB\u6309\u94AE\u8FDB\u5165\u50AC\u7720\u529F\u80FD\u754C\u9762\uFF0C\u7A0B\u5E8F\u4F1A\u5728\u8BBE\u5B9A\u65F6\u95F4\u540E\u81EA\u52A8\u5173\u95ED\uFF0C\u6240\u4EE5\u60A8\u53EF\u4EE5\u5B89\u5FC3\u5165\u7720\u4E0D\u5FC5\u62C5\u5FC3\u7535\u6C60\u6D88\u8017\u3002\n\u672C\u5E94\u7528\u7531\u793A\u4F8B\u79D1\u6280\u63D0\u4F9B\u3002\n\u7535\u5B50\u90AE\u7BB1:\nservice@sample.example\n\u5BA2\u670D\u7535\u8BDD:\n010-00000000", displayable);
    }

    public void showMessage(String s, final String help, final Displayable back)
    {
        Form form = new Form(s);
        form.append(help);
        // Type 2 is Command.BACK, with priority 1.
        form.addCommand(new Command("\u8FD4\u56DE", 2, 1));
        form.setCommandListener(new CommandListener(){

            // Returns to the screen passed in, which showScreen also records as the current
            // screen.
            public void commandAction(Command command, Displayable displayable)
            {
                System.gc();
                instance.showScreen(back);
            }

        }
);
        showScreen(form);
    }
}
