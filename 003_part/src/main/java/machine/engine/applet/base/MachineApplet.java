package machine.engine.applet.base;

import game.engine.ui.core.GameCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet of a machine game: a start menu (resume, new game, continue a saved game, exit) built
 * from the canvas's texts, a loading form with a gauge while the canvas starts or loads a game, and
 * the saved game, kept in a RecordStore named after the MIDlet class, for continuing later.
 */
public abstract class MachineApplet extends MIDlet implements CommandListener {

    /**
     * Indices into canvas.texts for the menu entries and the loading label; texts[0] is the title
     * of the menu and of the loading form.
     */
    private static final int RESUME = 40, NEW_GAME = 41, CONTINUE = 42, EXIT = 43, LOADING = 44;

    /** The colour of the menu's title line. */
    public int accentColor;

    protected GameCanvas canvas;

    protected Display display;

    private List menu;

    /**
     * Named after the runtime class, so each subclass keeps its own saved game; a MIDlet class in
     * the default package gets its bare class name.
     */
    private final String storeName = getClass().getName();

    /**
     * colours: the text colour, then the background.
     */
    public MachineApplet(GameCanvas canvas, boolean sound, boolean vibration, int[] colours) {
        this.canvas = canvas;
        canvas.soundOn = sound;
        canvas.vibrationOn = vibration;
        canvas.style.valueColor = colours[0];
        canvas.backgroundColor = colours[1];
        accentColor = colours[0];
        canvas.commandListener = this;
    }

    protected void startApp() {
        // startApp runs again after every pause. Only the first call sets up the display; later
        // calls show the menu only if nothing is on screen.
        if (display == null) {
            display = Display.getDisplay(this);
            canvas.display = display;
            showMenu();
        } else if (display.getCurrent() == null) {
            showMenu();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Leaving by any route saves a game still in play, so Continue can offer it next time.
        saveGame();
    }

    /** The start menu: resume while a game runs, continue when one is saved. */
    public void showMenu() {
        menu = new List(canvas.texts[0], List.IMPLICIT);
        if (canvas.screenMode == GameCanvas.SCREEN_GAME) {
            menu.append(canvas.texts[RESUME], null);
        }
        menu.append(canvas.texts[NEW_GAME], null);
        // Opens the record store, so every menu build does storage I/O.
        if (savedGame() != null) {
            menu.append(canvas.texts[CONTINUE], null);
        }
        menu.append(canvas.texts[EXIT], null);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == canvas.gameOverCommand) {
            if (canvas.screenMode == GameCanvas.SCREEN_GAME) {
                canvas.screenMode = GameCanvas.SCREEN_TITLE;
                // The saved game is dropped so a finished game is not offered to Continue. The
                // screenMode check makes repeated game-over commands act only once.
                deleteSavedGame();
                showMenu();
            }
        } else if (c == canvas.menuCommand) {
            showMenu();
        } else if (d == menu) {
            // Entries are matched by text, not index, because Resume and Continue may be missing.
            // The texts must therefore differ from one another.
            String choice = menu.getString(menu.getSelectedIndex());
            if (choice.equals(canvas.texts[RESUME])) {
                display.setCurrent(canvas);
            } else if (choice.equals(canvas.texts[NEW_GAME])) {
                load(null);
            } else if (choice.equals(canvas.texts[CONTINUE])) {
                load(savedGame());
            } else if (choice.equals(canvas.texts[EXIT])) {
                destroyApp(true);
                notifyDestroyed();
            }
        }
    }

    /** Starts a new game (data null) or loads a saved one behind the loading gauge. */
    private void load(final byte[] data) {
        final Gauge gauge = new Gauge(canvas.texts[LOADING], false, 100, 0);
        Form form = new Form(canvas.texts[0]);
        form.append(gauge);
        display.setCurrent(form);
        // Loading runs off the event thread so the form and gauge can paint. The canvas is shown
        // only after the level is ready.
        new Thread() {
            public void run() {
                canvas.onLoadTick(gauge);
                if (data == null) {
                    canvas.startNewGame(1, gauge);
                } else {
                    canvas.loadLevel(data, gauge);
                }
                canvas.screenMode = GameCanvas.SCREEN_GAME;
                canvas.paused = false;
                display.setCurrent(canvas);
            }
        }.start();
    }

    /** Keeps a game in play that is between moves; a finished one leaves nothing to continue. */
    private void saveGame() {
        // Only a running game that is between moves is saved; otherwise the store is left as it
        // is.
        if (canvas.screenMode != GameCanvas.SCREEN_GAME || !canvas.isIdle()) {
            return;
        }
        Gauge gauge = new Gauge(canvas.texts[LOADING], false, 100, 0);
        canvas.onSaveProgress(gauge);
        byte[] data = canvas.saveLevel(gauge);
        if (data == null) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // The store holds one game at most, as record 1. In a newly created store the first
            // addRecord gets id 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed save is only logged and the earlier record, if any, stays.
            System.out.println("can't save: " + e);
        }
    }

    private byte[] savedGame() {
        try {
            // Opening with create true means checking for a save also creates an empty store.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // Any storage error reads as "no saved game", so Continue is simply not offered.
            return null;
        }
    }

    private void deleteSavedGame() {
        try {
            // Deleting the whole store restarts record ids, so the next save lands on id 1 again.
            // A store that does not exist is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }
}
