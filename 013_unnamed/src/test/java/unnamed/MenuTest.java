/*
 * Walks the in-game menu and checks what each option stores or starts, with the tests run in name
 * order on one session. The first test enters the world, and each later test goes back home and
 * reopens the menu from there. Settings are checked by reading back the record stores. The paid
 * service is checked through the emulator's list of sent text messages. The quit test runs last
 * because it pauses the game and stops the network client.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.TextMessage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import code.GameProc;

/** The in-game menu: options and their stores, flags, help, paid services, home point, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Harness {
    /**
     * Reaches any option row by the same path: home, the menu in state 8, its row 6 to the options
     * list in state 12, then the row asked for.
     */
    static void options(int row) throws Exception {
        home();
        key(-7);
        state(8);
        pick(1, 6);
        state(12);
        pick(1, row);
    }

    /**
     * Both must hold: the start screen alone does not tell which settings form is up, and the
     * form's state alone does not show it is displayed.
     */
    static void waitForm(final int screen) throws Exception {
        waitFor("form " + screen, new Check() {
            public boolean ok() {
                return current() == GameProc.startScreen && SettingsForm.screenState == screen;
            }
        });
    }

    /**
     * Lines are joined with no separator, so a search can match across the end of one line and the
     * start of the next.
     */
    static String messages() {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < GameScreen.messageLines.size(); i++) {
            all.append(GameScreen.messageLines.elementAt(i));
        }
        return all.toString();
    }

    @Test
    public void a_bannerAndSpeedStored() throws Exception {
        enterWorld("4444444411112222", "Di");
        options(0);
        waitForm(14);
        SettingsForm.modeChoice.setSelectedIndex(1, true);
        formCommand(SettingsForm.okCommand);
        // Selecting mode 1 is read back at once as a maxLevel of 4.
        assertEquals(4, GameScreen.maxLevel);
        options(1);
        waitForm(12);
        SettingsForm.levelChoice.setSelectedIndex(3, true);
        formCommand(SettingsForm.okCommand);
        // both values come back from DigiDB5
        GameScreen.maxLevel = 0;
        GameScreen.lineHeight = 0;
        RecordStores.loadSettings();
        assertEquals(4, GameScreen.maxLevel);
        assertEquals(20, GameScreen.lineHeight);
    }

    @Test
    public void b_soundStored() throws Exception {
        options(2);
        state(19);
        pick(1, 1);
        // Sound row 1 saves level 0, and the DigiDB2 store then holds a single record; row 0 below
        // saves level 1.
        assertEquals(0, RecordStores.loadLevel());
        assertEquals(1, RecordStore.openRecordStore("DigiDB2", false).getNumRecords());
        home();
        options(2);
        state(19);
        pick(1, 0);
        assertEquals(1, RecordStores.loadLevel());
    }

    @Test
    public void c_flags() throws Exception {
        options(3);
        waitForm(9);
        SettingsForm.flagChoice1.setSelectedIndex(1, true);
        SettingsForm.flagChoice3.setSelectedIndex(1, true);
        formCommand(SettingsForm.okCommand);
        // The result comes back as a message line, so the check polls. Index 1 on the first and
        // third choices gives PK 1 and trade 1, while team stays 0.
        waitFor("flags", new Check() {
            public boolean ok() {
                return messages().indexOf("Flags now PK 1, team 0, trade 1") >= 0;
            }
        });
    }

    @Test
    public void d_help() throws Exception {
        home();
        key(-7);
        state(8);
        pick(1, 7);
        state(13);
        pick(1, 1);
        state(15);
        assertEquals("Walking\n", MenuState.titles[0]);
        assertTrue(MenuState.bodies[0].startsWith("Help text "));
        // Leaving the help text returns to the topic list in state 13, not to the game.
        key(-7);
        state(13);
    }

    @Test
    public void e_paidServiceRefused() throws Exception {
        home();
        key(-7);
        state(8);
        pick(1, 2);
        state(9);
        pick(1, 8);
        state(77);
        assertEquals("Gold pack", ServiceList.entries[0].name);
        key(-5);
        state(80);
        pick(1, 0);
        // The service sends a text message, which the emulator's connection records instead of
        // delivering, so the test polls its sent list.
        waitFor("message tried", new Check() {
            public boolean ok() {
                return org.microemu.cldc.sms.Connection.sent.size() == 1;
            }
        });
        TextMessage sms = (TextMessage) org.microemu.cldc.sms.Connection.sent.elementAt(0);
        assertEquals("Gold", sms.getPayloadText());
        assertEquals("sms://+8610661234", sms.getAddress());
    }

    @Test
    public void f_returnHome() throws Exception {
        home();
        // Moving the player to (3,3) first makes the return home visible: the player lands back on
        // row 8, column 7.
        GameScreen.player.placeAt((short) 3, (short) 3, (byte) 0);
        options(4);
        state(100);
        assertEquals(8, GameScreen.player.row);
        assertEquals(7, GameScreen.player.column);
    }

    @Test
    public void g_quit() throws Exception {
        options(5);
        // The pause is set at once, but the network client stops later, so only its shutdown is
        // polled.
        assertTrue(GameScreen.paused);
        waitFor("shut down", new Check() {
            public boolean ok() {
                return !NetClient.running;
            }
        });
    }
}
