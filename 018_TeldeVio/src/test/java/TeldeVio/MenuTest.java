/*
 * Runs in name order against one canvas started once, so each test begins where the last one left
 * the screen. a leaves the menu open, b returns from help, d opens and closes the ranking, and e
 * exits. Private fields are read by name through Play.get, and state 21 is the one the menu shows
 * in.
 */
package TeldeVio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Splash, the popup menu, help, the ranking and exit, through CatMID. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameCanvas c;

    @BeforeClass
    public static void setUp() throws Exception {
        c = Play.start();
    }

    @Test
    public void a_splashCountsDownAndATapSkipsToTheMenu() throws Exception {
        // 23 while the splash shows.
        assertEquals(23, Play.get(c, "state"));
        int count = (Integer) Play.get(c, "splashCountdown");
        // Waits for the countdown to drop below its first reading, proving it counts down by
        // itself.
        Play.until(() -> (Integer) Play.get(c, "splashCountdown") < count);
        // Paints into an off-screen 240x240 image to run the splash drawing path.
        c.paint(Image.createImage(240, 240).getGraphics());
        Play.toMenu();
        assertEquals(0, Play.get(c, "splashCountdown"));
        assertNotNull(Play.get(c, "logoImage"));
        c.paint(Image.createImage(240, 240).getGraphics());
    }

    @Test
    public void b_aTapSelectsAnItemAndTheMenuIconConfirmsIt_helpForm() throws Exception {
        // menuY + 1 + one item height + 5 lands inside item 1. The first tap only selects it and
        // the menu stays open.
        int y = (Integer) Play.get(c, "menuY") + 1 + (Integer) Play.get(c, "menuItemHeight") + 5;
        Play.tap((Integer) Play.get(c, "menuX") + 20, y);
        assertEquals(1, Play.get(c, "selectedMenuItem"));
        assertTrue((Boolean) Play.get(c, "menuOpen"));
        // The tap at the bottom-left corner confirms the selected item.
        Play.tap(5, 230);
        Play.until(() -> Play.current() instanceof Form);
        Form f = (Form) Play.current();
        assertEquals("帮助", f.getTitle());
        // Fires the form's first command the way the display would; control returns to the canvas
        // in state 21.
        Command ok = (Command) Play.commands(f).get(0);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(ok, f);
        Play.until(() -> Play.current() == c);
        assertEquals(21, Play.get(c, "state"));
    }

    @Test
    public void d_rankingShowsTheTableAndCloses() throws Exception {
        // Waits until the menu has reopened after the help form.
        Play.until(() -> (Boolean) Play.get(c, "menuOpen"));
        Play.menu(2);
        // State 3 while the ranking table shows.
        assertEquals(3, Play.get(c, "state"));
        c.paint(Image.createImage(240, 240).getGraphics());
        // the close button in the bottom-right corner
        Play.tap(235, 235);
        assertEquals(21, Play.get(c, "state"));
    }

    @Test
    public void e_exitSavesTheRecords() throws Exception {
        // Set before exit so the saved record has a known name to check.
        GameWorld.nickname = "abc";
        Play.until(() -> (Boolean) Play.get(c, "menuOpen"));
        Play.menu(3);
        // Exit sets CatMID.instance to null.
        Play.until(() -> CatMID.instance == null);
        RecordStore rs = RecordStore.openRecordStore("stb", false);
        java.io.DataInputStream in = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(rs.getRecord(1)));
        // Record 1 begins with a boolean, skipped here, followed by the nickname in UTF form.
        in.readBoolean();
        assertEquals("abc", in.readUTF());
    }
}
