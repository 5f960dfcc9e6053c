import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The night ride's grade by distance, and a fall off the road. */
public class NightRideTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        Harness.waitView(7);
        // Opens the full-version check so that play reaches the stages.
        ResourceLoader.available = true;
    }

    static Actor ride() throws Exception {
        Harness.key(-5);
        Harness.waitView(9);
        Harness.key(-5);
        Harness.waitView(10);
        // Choosing the stage before the intro's OK makes the night ride load directly.
        GameLoop.state[5] = GameLoop.LEVEL_NIGHT_RIDE;
        Harness.key(-5);
        // state[16] goes to 10 before the start message and to 4 when play begins.
        Harness.waitFor(16, 10);
        Harness.key(-5);
        Harness.waitFor(16, 4);
        Actor p = GameLoop.player;
        Harness.until(() -> p.phase == 2);
        assertEquals(2, p.phase);
        return p;
    }

    @Test
    public void theGradeFollowsTheDistanceAndAFallEndsTheRide() throws Exception {
        // 180000 distance units is under the 200000 of grade 44 and over the 175000 of a failure
        Actor p = ride();
        String[] names = {"sideTrack", "mainTrack", "lowerTrack"};
        // Keeps hitting whichever lane has an item until at least one item has been scored.
        for (int i = 0; Track.total == 0; i = (i + 1) % 3) {
            if (((Track) Harness.field(GameLoop.class, names[i])).itemCount > 0) {
                Harness.hit(names[i]);
            }
        }
        // One distance unit is 256/40 position units: 180000 * 256 / 40 = 1152000 past the origin.
        p.position = p.origin + 180000 * 256 / 40;
        Harness.until(() -> GameLoop.state[29] >= 180000);
        // A clock at 1 runs out on the next tick and ends the stage.
        GameLoop.state[22] = 1;
        Harness.waitView(17);
        assertTrue(GameLoop.state[27] == 43 || GameLoop.state[27] == 49);
        assertTrue(GameLoop.state[29] >= 180000 && GameLoop.state[29] < 200000);
        // the stage score is 3/16 of the distance plus the bonus
        assertTrue(GameLoop.state[35] >= 3 * 180000 >> 4);
        assertEquals(Integer.toString(GameLoop.state[35]), GameLoop.messages[4]);
        Harness.key(-5);
        Harness.waitView(27);
        Harness.key(-5);
        Harness.waitView(7);

        // in the outer lane a missed item on the side track throws the rider off: message 26
        p = ride();
        p.lane = 0;
        Track side = (Track) Harness.field(GameLoop.class, "sideTrack");
        side.spawn(1, 0, 20);
        // Cells are in 8.8 fixed point; << binds after the subtraction, which puts the item at the
        // near end of the window.
        side.itemCells[side.itemCount - 1] = side.length - side.window << 8;
        Harness.waitMessage(26);
        // Phase 5 is the rider thrown off.
        assertEquals(5, p.phase);
        Harness.waitView(17);
    }
}
