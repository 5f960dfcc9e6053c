package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Field exploration and the script engine: conditions, walking, triggers, scenes, a cutscene. */
public class FieldTest extends Harness {
    @Test
    public void scriptsWalkingTriggersAndCutscene() throws Exception {
        newGame();
        // conditions: money 150 takes the first branch only; a false "if" skips nested blocks
        run("money 50;if m>=150;item 30 1;end;if m<150;item 30 2;end");
        assertEquals(150, num(world, "money"));
        assertEquals(1, num(item(30), "count"));
        // The inner "end" closes only the inner "if", so both money commands inside are skipped:
        // 150 + 3 = 153.
        run("if m>999;if m>0;money 1;end;money 2;end;money 3");
        assertEquals(153, num(world, "money"));
        // an "if" whose "end" never comes drops the rest without breaking the queue
        run("if i30==0;money 7");
        // With item 30 at 1 this condition holds, and the money drops back to 150.
        run("if i30==1&p1;money -3;end");
        assertEquals(150, num(world, "money"));
        // choose: the second choice lands in the outcome register
        call(world, "runCommands", call("unnamed.GameUtils", "splitFields", "choose 0 x a/b;", ';', ' '), false);
        waitFor("choice", new Check() {
            public boolean ok() throws Exception {
                return messageOpen();
            }
        });
        // Down moves to the second choice; the outcome is read from mapY.
        key(-2);
        key(-5);
        assertEquals(1, num(world, "mapY"));
        // walking: one cell right, a wall stops the player, a trigger cell changes the scene
        Object field = get(canvas, "battleState");
        final Object player = call(field, "getSprite", 0);
        // The player starts at tileX 4.
        key(-4);
        waitFor("step", new Check() {
            public boolean ok() throws Exception {
                return num(player, "tileX") == 5 && !(Boolean) get(player, "moving");
            }
        });
        run("msprite 0 1 5 3");
        // The left step is refused, so tileX stays 1.
        key(-3);
        assertEquals(1, num(player, "tileX"));
        run("msprite 0 17 5 1");
        enter(2, -4);
        assertEquals(2, num(player, "tileX"));
        // saving is refused in scene 2
        assertFalse((Boolean) call(world, "saveGame", 1, false));
        // the room's trigger (once only): a second member joins, learns, equips, and the game is saved
        run("msprite 0 5 3 0");
        key(-1);
        settle();
        java.util.Vector party = (java.util.Vector) get(world, "actors");
        assertEquals(2, party.size());
        assertEquals(0, ((java.util.Vector) get(world, "hiddenActors")).size());
        assertEquals(21, ((short[]) get(party.elementAt(1), "skills"))[1]);
        assertEquals(12, ((short[]) get(party.elementAt(1), "equipment"))[2]);
        // The trigger runs only once: a second visit leaves the party at 2.
        run("msprite 0 5 3 0");
        key(-1);
        settle();
        assertEquals(2, party.size());
        // the load spot restores that save, here after the party has shrunk again
        run("dplayer 2;trigger 11");
        assertEquals(2, ((java.util.Vector) get(world, "actors")).size());
        assertEquals(2, num(canvas, "battleState.sceneId"));
        // the cutscene: path walking, camera, shake, fade, letterbox, free text, then all undone
        run("scene 1 9 13 2");
        run("trigger 7");
        assertNull(call(field, "getSprite", 3));
        assertEquals(0, num(world, "inputLockCount"));
        assertFalse((Boolean) get(world, "inputLocked"));
        assertEquals(0x203060, ((int[]) get("unnamed.GameUtils", "borderColors"))[1]);
        assertSame(player, get(field, "centerTarget"));
        // a path that ends next to the player does not run the walker's talk (the post's, event 6); fire does
        byte[] ran = (byte[]) get("unnamed.Assets", "flags");
        run("msprite 0 12 5 0;cserial 5 2,1/;sserial 2 5");
        final Object post = call(field, "getSprite", 2);
        waitFor("path's end", new Check() {
            public boolean ok() throws Exception {
                // Both the walk and the stop it asked for are done.
                return get(post, "path") == null && !(Boolean) get(post, "stopRequested");
            }
        });
        settle();
        assertEquals(4, num(post, "tileY"));
        assertEquals(0, ran[6]);
        key(-5);
        settle();
        assertEquals(1, ran[6]);
    }
}
