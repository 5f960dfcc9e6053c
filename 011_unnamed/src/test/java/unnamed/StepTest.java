package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Steps toward the field's fights count from 0 in each scene loaded; a loaded save brings back its own count. */
public class StepTest extends Harness {
    @Test
    public void roomStepsStayInTheRoom() throws Exception {
        newGame();
        run("msprite 0 17 5 1");
        enter(2, -4);
        // The count starts at 0 on entering the scene.
        assertEquals(0, num(canvas, "battleState.stepCount"));
        // 18 steps in the room, which sets no fights, are saved; two more are dropped by the load
        for (int i = 0; i < 3; ++i) {
            walk(-4, 3);
            walk(-3, 3);
        }
        assertTrue((Boolean) call(world, "saveGame", 1, true));
        // These two steps make 20; the load brings back the saved 18.
        walk(-4, 2);
        run("load");
        assertEquals(18, num(canvas, "battleState.stepCount"));
        // back on the field the count starts over: its first step sets no fight
        enter(1, -3);
        // Entering the field resets the count to 0. One step there makes 1, and no fight starts.
        assertEquals(0, num(canvas, "battleState.stepCount"));
        walk(-3, 1);
        settle();
        assertEquals("BattleState", stateName());
        assertEquals(1, num(canvas, "battleState.stepCount"));
    }
}
