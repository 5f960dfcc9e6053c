import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The three stages of a tournament, played through GameMIDlet's own loop. */
public class StageTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        Harness.waitView(7);
        // The stages are behind the full-version check: only this test opens it.
        ResourceLoader.available = true;
        // Play, then the tournament's first stage intro, view 10.
        Harness.key(-5);
        Harness.waitView(9);
        Harness.key(-5);
        Harness.waitView(10);
    }

    @Test
    public void aTournamentPlaysThreeStagesToTheTotal() throws Exception {
        // stage 1: the intro's start loads the pack behind the loading bar
        assertEquals(GameLoop.LEVEL_RABBIT_RACE, GameLoop.state[5]);
        assertEquals("Stage 1: Rabbit race", texts(10));
        Harness.key(-5);
        Harness.waitFor(1, GameLoop.PHASE_GAME_UPDATE);
        Harness.waitFor(16, 10);
        // the loop sets state[16] = 10 a statement before it shows message 37
        Harness.waitMessage(37);
        // The left soft key moves on past message 37; messages 22, 23 and 24 then follow in that
        // order.
        Harness.key(-6);
        Harness.waitMessage(22);
        Harness.waitMessage(23);
        Harness.waitMessage(24);
        // the loop shows message 24 a statement before it starts play
        Harness.waitFor(16, 4);
        // three hits in a row: a combo and a launch with the power gauge
        Harness.hit("mainTrack");
        // The first hit sets state[23] to 10.
        assertEquals(10, GameLoop.state[23]);
        Harness.hit("mainTrack");
        Harness.hit("mainTrack");
        // Three hits in a row fill the power gauge, state[28], to 100. The runner launches (phase
        // 3) and moves forward.
        assertEquals(100, GameLoop.state[28]);
        assertEquals(3, GameLoop.player.phase);
        int x = GameLoop.player.position;
        assertTrue(Harness.until(() -> GameLoop.player.position > x));
        // the time gauge runs out: a grade, then the result view from the stage's own figures
        GameLoop.state[22] = 2;
        Harness.waitView(15);
        // The stage score is shown as message 4 and the power as message 2.
        assertEquals(Integer.toString(GameLoop.state[33]), GameLoop.messages[4]);
        assertEquals("100", GameLoop.messages[2]);
        Harness.key(-5);
        Harness.waitView(10);
        assertEquals(GameLoop.LEVEL_DRAG_STRIP, GameLoop.state[5]);
        assertEquals("Stage 2: Drag strip", texts(10));

        // stage 2: hits until the power gauge launches the runner, then the time runs out
        Harness.key(-5);
        Harness.waitFor(16, 10);
        Harness.key(53);
        Harness.waitFor(16, 4);
        // Up to 8 hits, 100 ms apart, stopping early once the runner reaches phase 7.
        for (int i = 0; i < 8 && GameLoop.player.phase != 7; i++) {
            Harness.hit("mainTrack");
            Thread.sleep(100);
        }
        assertEquals(7, GameLoop.player.phase);
        GameLoop.state[22] = 1;
        Harness.waitView(16);
        assertEquals(Integer.toString(GameLoop.state[30]), GameLoop.messages[1]);
        // The stage score is state[30] * 3500 plus the power; for example, 2 and 100 give 7100.
        assertEquals(Integer.toString(GameLoop.state[30] * 3500 + GameLoop.state[28]), GameLoop.messages[4]);
        Harness.key(-5);
        Harness.waitView(10);
        assertEquals("Stage 3: Night ride", texts(10));

        // stage 3: three lanes; a hit on any of them counts
        Harness.key(-5);
        Harness.waitFor(16, 10);
        Harness.key(53);
        Harness.waitFor(16, 4);
        // The lanes start empty, so wait for an item to appear before hitting.
        Harness.waitFor(23, 200);
        Track[] tracks = {(Track) Harness.field(GameLoop.class, "sideTrack"),
            (Track) Harness.field(GameLoop.class, "mainTrack"), (Track) Harness.field(GameLoop.class, "lowerTrack")};
        String[] names = {"sideTrack", "mainTrack", "lowerTrack"};
        // the loop sets state[23] = 200 before it spawns the first item on one of the lanes
        Harness.until(() -> tracks[0].itemCount + tracks[1].itemCount + tracks[2].itemCount > 0);
        // Exactly one hit, on the first lane that has an item, so covered and total are both 1.
        for (int i = 0; i < 3; i++) {
            if (tracks[i].itemCount > 0) {
                Harness.hit(names[i]);
                break;
            }
        }
        assertEquals(1, Track.covered);
        assertEquals(1, Track.total);
        assertTrue(GameLoop.state[23] > 0);
        GameLoop.state[22] = 1;
        Harness.waitView(17);
        // after the last stage the total adds up the three stage scores
        Harness.key(-5);
        Harness.waitView(27);
        // The tournament total, state[36], equals the stage scores in state[33..35].
        assertEquals(GameLoop.state[33] + GameLoop.state[34] + GameLoop.state[35], GameLoop.state[36]);
        assertEquals(Integer.toString(GameLoop.state[36]), GameLoop.messages[3]);
        Harness.key(-5);
        Harness.waitView(7);
    }

    /**
     * The text table entry named by slot 0 of the current view.
     */
    static String texts(int id) throws Exception {
        GameData d = (GameData) Harness.field(TextScreen.class, "view");
        return ResourceLoader.texts[d.slots[0].resId];
    }
}
