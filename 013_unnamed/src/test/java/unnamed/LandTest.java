package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import code.GameProc;

/** The land screens: about and help, register, log in, quick login, servers, slots, creation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LandTest extends Harness {
    /**
     * Waits on the land menu's screenState, not on the dialog state.
     */
    static void screen(final int screen) throws Exception {
        waitFor("screen " + screen, new Check() {
            public boolean ok() {
                return GameProc.menu.screenState == screen;
            }
        });
    }

    /** Back to the main menu from the server list or the slots: the quit packet resets the menu. */
    static void backToMenu() throws Exception {
        key(-7);
        screen(0);
        waitFor("blink", new Check() {
            public boolean ok() {
                return !MenuState.stateFlags[2] && GameProc.menu.blinkFrame == 4;
            }
        });
    }

    @Test
    public void a_aboutAndHelp() throws Exception {
        // Entry 3 shows screen -4 and entry 4 shows screen -2; fire returns to 0 from either.
        menuEntry(3);
        screen(-4);
        key(-5);
        screen(0);
        menuEntry(4);
        screen(-2);
        key(-5);
        screen(0);
        // quick login with nothing stored is refused with a notice
        menuEntry(0);
        waitFor("notice", new Check() {
            public boolean ok() {
                return MenuState.stateFlags[2] && MenuState.currentState == 90;
            }
        });
        key(-7);
    }

    @Test
    public void b_registerCreateDelete() throws Exception {
        // register account 12345678 with password 43214321
        menuEntry(2);
        screen(3);
        grid("1234567843214321");
        key(-5);
        screen(7);
        assertEquals("Dawn", GameProc.menu.serverNames[0]);
        // Registering stores the account as the first saved string, which c_ logs in with.
        assertEquals("12345678", RecordStores.loadStrings()[0]);
        // the closed server refuses; the open one lists the slots
        key(GameProc.menu.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        key(-5);
        // The refusal leaves screen 7 unchanged, so there is no state to wait for: sleep, then
        // check nothing moved.
        Thread.sleep(300);
        assertEquals(7, GameProc.menu.screenState);
        key(GameProc.menu.getKeyCode(javax.microedition.lcdui.Canvas.UP));
        key(-5);
        screen(2);
        assertFalse(GameProc.menu.owned[0]);
        // Back on the nick form by the soft key: its release must not open the form again
        key(-5);
        nickForm();
        softKey(SettingsForm.backCommand);
        // Checked at once: softKey returns only after the release was handled.
        assertSame(GameProc.menu, current());
        assertEquals(2, GameProc.menu.screenState);
        // new character: nick on the form, then sex, class and camp
        key(-5);
        createCharacter("Kai");
        assertEquals("Kai", GameProc.menu.names[0]);
        // '0' on an owned slot asks, and the left soft key deletes it
        key('0');
        waitFor("ask", new Check() {
            public boolean ok() {
                return MenuState.currentState == 93;
            }
        });
        // The left soft key (-6) confirms the delete.
        key(-6);
        waitFor("deleted", new Check() {
            public boolean ok() {
                return !GameProc.menu.owned[0] && !MenuState.stateFlags[2];
            }
        });
    }

    @Test
    public void c_logInAndQuickLogin() throws Exception {
        // Starts on the slots screen left by b_.
        backToMenu();
        // the login grid comes filled from the stored profile
        menuEntry(1);
        screen(1);
        key(-5);
        screen(7);
        backToMenu();
        // Quick login now finds the stored profile and goes straight to the server list.
        menuEntry(0);
        screen(7);
    }

    @Test
    public void d_enterWorld() throws Exception {
        // Starts on the server list left by c_'s quick login; fire takes the first server.
        key(-5);
        screen(2);
        key(-5);
        createCharacter("Kai");
        // the owned slot leads to the play screen, and fire there enters the world
        key(-5);
        screen(-3);
        key(-5);
        waitFor("world", new Check() {
            public boolean ok() {
                // the units in sight are read after the world, while the game loop may already leave loading
                return GameScreen.gameState == 10 && GameScreen.subState == 1 && current() instanceof GameScreen
                        && GameScreen.actors.size() == 6;
            }
        });
        assertEquals("Kai", GameScreen.player.name);
        assertEquals(6, GameScreen.actors.size());
        // The world map is 20 columns wide.
        assertEquals(20, GameBoard.mapCols);
    }
}
