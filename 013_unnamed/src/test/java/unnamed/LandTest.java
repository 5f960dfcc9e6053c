package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import code.GameProc;

/** From the main menu to the world: register, log in, servers, character slots, creation. */
public class LandTest extends Harness {
    @Test
    public void registerCreateEnter() throws Exception {
        // quick login with nothing stored is refused with a notice
        menuEntry(0);
        waitFor("notice", new Check() {
            public boolean ok() {
                return MenuState.stateFlags[2] && MenuState.currentState == 90;
            }
        });
        key(-7);
        // register account 12345678 with password 43214321
        menuEntry(2);
        waitFor("register grid", new Check() {
            public boolean ok() {
                return GameProc.menu.screenState == 3;
            }
        });
        grid("1234567843214321");
        key(-5);
        waitFor("server list", new Check() {
            public boolean ok() {
                return GameProc.menu.screenState == 7;
            }
        });
        assertEquals("Dawn", GameProc.menu.serverNames[0]);
        assertEquals("12345678", RecordStores.loadStrings()[0]);
        key(-5);
        waitFor("slots", new Check() {
            public boolean ok() {
                return GameProc.menu.screenState == 2;
            }
        });
        assertFalse(GameProc.menu.owned[0]);
        // new character: nick on the form, then sex, class and camp
        key(-5);
        waitFor("nick form", new Check() {
            public boolean ok() {
                return current() == GameProc.startScreen;
            }
        });
        SettingsForm.nickField.setString("Kai");
        formCommand(SettingsForm.okCommand);
        waitFor("sex choice", new Check() {
            public boolean ok() {
                return current() == GameProc.menu && GameProc.menu.screenState == 4;
            }
        });
        key(-5);
        key(-5);
        key(-5);
        waitFor("created", new Check() {
            public boolean ok() {
                return GameProc.menu.owned[0];
            }
        });
        assertEquals("Kai", GameProc.menu.names[0]);
        // the owned slot leads to the login screen, and fire there enters the world
        key(-5);
        assertEquals(-3, GameProc.menu.screenState);
        key(-5);
        waitFor("world", new Check() {
            public boolean ok() {
                return GameScreen.gameState == 10 && GameScreen.subState == 1 && current() instanceof GameScreen;
            }
        });
        assertEquals("Kai", GameScreen.player.name);
        assertEquals(6, GameScreen.actors.size());
        assertEquals(20, GameBoard.mapCols);
    }
}
