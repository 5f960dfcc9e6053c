import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** The views the view script builds: splash, menu list, options, name entry, help, the gate, exit. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    static GameData view() throws Exception {
        return (GameData) Harness.field(TextScreen.class, "view");
    }

    @Test
    public void theMenusLeadToEveryPageAndExitEndsTheMidlet() throws Exception {
        // the timed splash gives way to the menu by itself
        assertEquals(0, Harness.view());
        // The timed splash is view 0; with no key pressed it gives way to the menu, view 7.
        Harness.waitView(7);
        assertEquals(1, view().selected);
        // Up from the first entry wraps to the last one, and the two downs that follow wrap back
        // round to entry 2.
        Harness.key(-1);
        assertEquals(4, view().selected);
        Harness.key(-2);
        Harness.key(-2);
        assertEquals(2, view().selected);

        // options: the sound cycler steps state[2] and its text
        Harness.key(-5);
        Harness.waitView(2);
        // Once on the options view, OK steps the sound cycler. The '5' key (53) steps it again,
        // back to 0.
        Harness.key(-5);
        assertEquals(1, GameLoop.state[SOUND]);
        assertEquals(1, view().slots[1].frame);
        Harness.key(53);
        assertEquals(0, GameLoop.state[SOUND]);

        // the name: the grid types into the entry, '<' deletes, '>' confirms it into the text table
        Harness.key(-2);
        Harness.key(-5);
        Harness.waitView(4);
        Harness.key(-4);
        Harness.key(-5);
        Harness.key(-3);
        Harness.key(-5);
        Harness.key(-1);
        Harness.key(-3);
        Harness.key(-3);
        Harness.key(-5);
        Harness.key(-3);
        Harness.key(-5);
        // While letters are still being typed, the name entry stays on view 4.
        assertEquals(4, Harness.view());
        Harness.key(-4);
        Harness.key(-4);
        Harness.key(-5);
        Harness.waitView(2);
        // The confirmed name is stored padded with spaces to eight characters.
        assertEquals("B.AYER  ", ResourceLoader.texts[16]);
        // The right soft key leaves the page for the menu.
        Harness.key(-7);
        Harness.waitView(7);

        // help: a page longer than the screen scrolls, the arrows follow
        Harness.key(-2);
        Harness.key(-2);
        Harness.key(-5);
        Harness.waitView(1);
        GameData v = view();
        assertTrue(TextScreen.lineCount > v.visibleRows);
        assertEquals(2, v.slots[2].layout);
        // Scrolling down one row changes which arrows the layout of slot 2 shows.
        Harness.key(-2);
        assertEquals(1, v.slots[2].layout);
        Harness.paint();
        Harness.key(-7);
        Harness.waitView(7);

        // play: the stages are behind the full-version check
        Harness.key(-5);
        // Without the full version, OK leads to view 30 and the game phase stays 0.
        Harness.waitView(9);
        Harness.key(-5);
        Harness.waitView(30);
        assertEquals(0, GameLoop.state[1]);
        Harness.key(-5);
        Harness.waitView(7);

        // exit
        Harness.key(-1);
        Harness.key(-5);
        // Passes on either of two outcomes: the MIDlet is gone, or the loop has recorded its exit
        // in state[0].
        Harness.until(() -> MIDletBridge.getCurrentMIDlet() == null || GameLoop.state[0] != 0);
        assertEquals(1, GameLoop.state[0]);
    }

    /**
     * The index of the sound setting in GameLoop.state.
     */
    static final int SOUND = ResourceLoader.SOUND;
}
