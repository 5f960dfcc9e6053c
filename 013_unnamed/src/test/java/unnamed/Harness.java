package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SESoftButton;

import code.GameProc;
import stubs.rpg.GameServer;

/** Starts the stand-in server and the MIDlet headless, and drives keys and waits. */
public abstract class Harness {
    /**
     * Set once: a later test class in the same JVM finds it non-null and skips the start loop.
     */
    static GameServer server;

    /**
     * Polled by waitFor; an exception from ok() ends the wait and fails the test.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        // another build's 013 tests may hold the port that /pro.properties names: wait until it is free
        for (long end = System.currentTimeMillis() + 600000; server == null; Thread.sleep(200)) {
            try {
                server = GameServer.start(18113);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
        // With "--rms memory" the record stores start empty each run, which LandTest's refused
        // quick login relies on.
        Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", GameProc.class.getName()});
        waitFor("main menu", new Check() {
            public boolean ok() {
                // Ready means screen 0, no dialog flag up, and the blink at frame 4, the same
                // frame menuEntry waits for before fire.
                return GameProc.menu != null && GameProc.menu.screenState == 0 && !MenuState.stateFlags[2]
                        && GameProc.menu.blinkFrame == 4;
            }
        }, 60000);
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void waitFor(String what, Check check) throws Exception {
        waitFor(what, check, 60000);
    }

    /**
     * ms bounds the wait, and polling is every 50 ms. The failure names the screen, the dialog
     * state and the displayable shown.
     */
    static void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen "
                        + (GameProc.menu == null ? "-" : "" + GameProc.menu.screenState) + ", state "
                        + MenuState.currentState + ", " + current() + ")");
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key on the current canvas. */
    static void key(int code) throws Exception {
        // The handlers run on the test thread, not through the event queue. The current
        // displayable must be a Canvas, or the cast fails.
        Canvas canvas = (Canvas) current();
        if (canvas instanceof GameScreen2) {
            ((GameScreen2) canvas).keyPressed(code);
            ((GameScreen2) canvas).keyReleased(code);
        } else {
            ((GameScreen) canvas).keyPressed(code);
            ((GameScreen) canvas).keyReleased(code);
        }
        // Gives the game's threads time to act on the key before the next one.
        Thread.sleep(60);
    }

    static int right() {
        return ((Canvas) current()).getKeyCode(Canvas.RIGHT);
    }

    /** Picks main-menu entry n: the fire key starts a countdown that runs the entry. */
    static void menuEntry(int n) throws Exception {
        // Five Lefts first, so that the n Rights count from entry 0 wherever the cursor stood.
        int left = ((Canvas) current()).getKeyCode(Canvas.LEFT);
        for (int i = 0; i < 5; i++) {
            key(left);
        }
        for (int i = 0; i < n; i++) {
            key(right());
        }
        waitFor("blink", new Check() {
            public boolean ok() {
                return GameProc.menu.blinkFrame == 4;
            }
        });
        key(-5);
    }

    /** Types digits into the input grid, one cell each, row after row. */
    static void grid(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            key(text.charAt(i));
            // Right moves to the next cell after each digit.
            key(right());
        }
    }

    static void nickForm() throws Exception {
        waitFor("nick form", new Check() {
            public boolean ok() {
                return current() == GameProc.startScreen;
            }
        });
    }

    /** From the nick form: names the character and takes the first sex, class and camp. */
    static void createCharacter(String nick) throws Exception {
        createCharacter(nick, false);
    }

    /** As above; south takes the second camp, South, with Right on the camp screen. */
    static void createCharacter(String nick, boolean south) throws Exception {
        nickForm();
        SettingsForm.nickField.setString(nick);
        // the soft key's release reaches the sex screen, which must stay
        softKey(SettingsForm.okCommand);
        waitFor("sex choice", new Check() {
            public boolean ok() {
                return current() == GameProc.menu && GameProc.menu.screenState == 4;
            }
        });
        // Fire three times: first sex, first class, then the camp, where Right first picks the
        // second camp.
        key(-5);
        key(-5);
        if (south) {
            key(right());
        }
        key(-5);
        waitFor("created", new Check() {
            public boolean ok() {
                return GameProc.menu.owned[0] && !MenuState.stateFlags[2] && MenuState.currentState == 2;
            }
        });
    }

    /** Registers an account, makes a character on the first slot and enters the world. */
    static void enterWorld(String account, String nick) throws Exception {
        enterWorld(account, nick, false);
    }

    static void enterWorld(String account, String nick, boolean south) throws Exception {
        // Entry 2 is register.
        menuEntry(2);
        waitFor("register grid", new Check() {
            public boolean ok() {
                return GameProc.menu.screenState == 3;
            }
        });
        grid(account);
        key(-5);
        waitFor("server list", new Check() {
            public boolean ok() {
                return GameProc.menu.screenState == 7;
            }
        });
        // Fire takes the first server, the open one.
        key(-5);
        waitFor("slots", new Check() {
            public boolean ok() {
                return GameProc.menu.screenState == 2;
            }
        });
        // Fire on slot 0, which must still be empty, opens the nick form.
        key(-5);
        createCharacter(nick, south);
        // The first fire takes the owned slot to the play screen (-3), and the second enters the
        // world.
        key(-5);
        key(-5);
        waitFor("world", new Check() {
            public boolean ok() {
                return GameScreen.gameState == 10 && GameScreen.subState == 1 && current() instanceof GameScreen;
            }
        });
    }

    /** An arrow on a game-screen list: menus move on the held key, checked each frame. */
    static void arrow(int action) throws Exception {
        GameScreen screen = (GameScreen) current();
        int code = screen.getKeyCode(action);
        // the press clears deadline; the frame that takes the held key sets it again and then counts offsetX on
        // (read before the press too: a frame may take the key before the first check sees deadline 0)
        final short[] frame = {GameScreen.offsetX};
        screen.keyPressed(code);
        waitFor("held key taken", new Check() {
            public boolean ok() {
                if (GameScreen.deadline == 0) {
                    frame[0] = GameScreen.offsetX;
                }
                return GameScreen.deadline != 0 && GameScreen.offsetX != frame[0];
            }
        });
        screen.keyReleased(code);
    }

    /** Picks entry n of the list on the given dialog layer with the down arrow and fire. */
    static void pick(final int layer, final int n) throws Exception {
        for (int i = 0; i < n; i++) {
            arrow(Canvas.DOWN);
        }
        // Fire only once the cursor stands on row n, so it cannot land on a row still moving.
        waitFor("list row " + n, new Check() {
            public boolean ok() {
                return MenuState.selectedIndex[layer] == n;
            }
        });
        key(-5);
    }

    /** Backs out with the right soft key until the plain map view (state 100) shows. */
    static void home() throws Exception {
        // At most six right soft presses, 150 ms apart. If state 100 is still not shown, state()
        // fails after 60 s.
        for (int i = 0; i < 6 && MenuState.currentState != 100; i++) {
            key(-7);
            Thread.sleep(150);
        }
        state(100);
    }

    /** Waits for the notice box (state 81) whose text starts with start, then closes it. */
    static void notice(final String start) throws Exception {
        waitFor(start, new Check() {
            public boolean ok() {
                return MenuState.currentState == 81 && MenuState.bodies[1].startsWith(start);
            }
        });
        key(-7);
    }

    static void state(final int state) throws Exception {
        waitFor("state " + state, new Check() {
            public boolean ok() {
                // a server reply sets currentState first and then builds the dialog (rows, texts,
                // cursor); busy is cleared last
                return MenuState.currentState == state && !MenuState.busy;
            }
        });
    }

    /** Holds a key on the game screen until the check holds, then lets the player finish its queued steps. */
    static void hold(int code, String what, Check until) throws Exception {
        GameScreen screen = (GameScreen) current();
        screen.keyPressed(code);
        waitFor(what, until);
        // Released only after the check holds, so the walk may run on past the cell the check
        // looked for.
        screen.keyReleased(code);
        // Waits until the player has no queued steps left, so the next step starts from a settled
        // cell.
        waitFor("still", new Check() {
            public boolean ok() {
                return !GameScreen.player.canAct();
            }
        });
    }

    /**
     * Presses and lets go of the soft button that holds the command, through the emulator's input
     * method as its window does: the command runs on the press, and the release, handed on 50 ms
     * later by the input method's timer, goes to whatever is shown by then.
     */
    static void softKey(javax.microedition.lcdui.Command command) throws Exception {
        final J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object each : DeviceFactory.getDevice().getSoftButtons()) {
            J2SESoftButton button = (J2SESoftButton) each;
            if (button.getCommand() == command) {
                // Press and release back to back, as a click in the emulator window sends them.
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                // the timer clears eventAlreadyConsumed once it has queued the release; a marker queued
                // after it runs once the release was handled
                final java.lang.reflect.Field consumed = J2SEInputMethod.class.getDeclaredField("eventAlreadyConsumed");
                consumed.setAccessible(true);
                waitFor("release queued", new Check() {
                    public boolean ok() throws Exception {
                        return !consumed.getBoolean(input);
                    }
                });
                // A one-element array lets the anonymous Runnable set the flag.
                final boolean[] handled = new boolean[1];
                Display.getDisplay(GameProc.getInstance()).callSerially(new Runnable() {
                    public void run() {
                        handled[0] = true;
                    }
                });
                waitFor("release handled", new Check() {
                    public boolean ok() {
                        return handled[0];
                    }
                });
                return;
            }
        }
        // Reached only when no soft button carries the command.
        throw new AssertionError("no soft button holds " + command.getLabel());
    }

    static void formCommand(javax.microedition.lcdui.Command command) throws Exception {
        // Runs the command directly on the test thread, so no soft-button release reaches the next
        // screen.
        GameProc.startScreen.commandAction(command, GameProc.startScreen);
        Thread.sleep(60);
    }
}
