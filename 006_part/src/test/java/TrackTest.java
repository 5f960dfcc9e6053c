import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Track.probe's timing: the right key at the marker hits, early or wrong keys and late items miss. */
public class TrackTest {
    Track t;

    @Before
    public void setUp() {
        new GameLoop();
        // the main lane: 219 px from x 10 to 229, a hit window of 10 px around the marker
        t = new Track(10, 10, 309, 229, 309, 14, 13, 18, 20, 27);
        t.reset();
        // Three items, 50 px apart.
        t.spawn(3, 0, 50);
        // No key is held until a test presses one.
        GameCanvas.heldKeys = 0;
    }

    int key() {
        // the digit key of the front item's label
        return GameCanvas.keyCodeToMask(t.itemSprites[0] & 0xff) & 0xffff;
    }

    void moveTo(int px) {
        // Moves the front item to x px. Cells are 8.8 fixed point, so 212 px is 54272.
        t.probe((px << 8) - t.itemCells[0], false);
    }

    @Test
    public void theRightKeyInTheWindowHitsAndTheItemMakesRoom() {
        moveTo(212);
        GameCanvas.heldKeys = key();
        // A hit returns 1 and counts towards both covered and total.
        assertEquals(1, t.probe(0, true));
        assertEquals(1, Track.covered);
        assertEquals(1, Track.total);
        // the lane keeps three items: one came in behind the last
        assertEquals(3, t.itemCount);
        // The remaining items have moved up, and the newcomer enters 50 px behind at -50.
        assertEquals(162, t.itemCells[0] >> 8);
        assertEquals(-50, t.itemCells[2] >> 8);
    }

    @Test
    public void earlyOrWrongKeysMissOnlyWhenProbedStrictly() {
        moveTo(150);
        GameCanvas.heldKeys = key();
        // With the right key held early, a loose probe returns 0 and a strict probe returns 2, a
        // miss.
        assertEquals(0, t.probe(0, false));
        assertEquals(2, t.probe(0, true));
        assertEquals(3, t.itemCount);
        moveTo(229);
        // a wrong digit at the marker
        GameCanvas.heldKeys = key() == 1024 ? 128 : 1024;
        assertEquals(2, t.probe(0, true));
        assertEquals(0, Track.covered);
        assertEquals(2, Track.total);
        // the joystick answers as the digit does
        int[] digits = {128, 512, 1024, 2048, 8192};
        int[] sticks = {1, 8, 16, 4, 2};
        int d = key();
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] == d) {
                GameCanvas.heldKeys = sticks[i];
            }
        }
        assertEquals(1, t.probe(0, false));
    }

    @Test
    public void anItemPastTheMarkerIsAMiss() {
        moveTo(229);
        assertEquals(0, t.probe(0, true));
        // An item moved 256, one pixel, past the marker at 229 is a miss.
        assertEquals(2, t.probe(256, false));
        assertEquals(3, t.itemCount);
        assertEquals(0, Track.covered);
        assertEquals(1, Track.total);
    }
}
