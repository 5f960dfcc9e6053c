package unnamed;

import static org.junit.Assert.*;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In the world: walking by keys and its position sync, a trigger cell, talking and fighting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends Harness {
    /** Queues whole-cell moves the way held arrow keys do: a turn, then four 4-pixel steps a cell. */
    static void walk(int code, int cells) throws Exception {
        final PlayerEntity p = GameScreen.player;
        if (p.frame != code - 11) {
            p.setState((byte) code);
        }
        for (int i = 0; i < 4 * cells; i++) {
            p.setState((byte) code);
        }
        waitFor("steps", new Check() {
            public boolean ok() {
                return !p.canAct();
            }
        });
    }

    static GameCharacter unit(String name) {
        for (Enumeration e = GameScreen.actors.elements(); e.hasMoreElements();) {
            GameCharacter c = (GameCharacter) e.nextElement();
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void a_walkByKeysAndSync() throws Exception {
        enterWorld("2222222211112222", "Bo");
        final PlayerEntity p = GameScreen.player;
        assertEquals(8, p.row);
        assertEquals(7, p.column);
        // a held left key walks several cells; the wall column 0 stops an up walk at row 1
        int left = ((Canvas) current()).getKeyCode(Canvas.LEFT);
        hold(left, 500);
        waitFor("still", new Check() {
            public boolean ok() {
                return !p.canAct();
            }
        });
        assertTrue(p.row < 8);
        p.placeAt((short) 8, (short) 3, (byte) 0);
        walk(11, 3);
        assertEquals(1, p.column);
        assertEquals(0, GameBoard.cameraY);
        // the position packet tells the server where the player stands
        walk(12, 6);
        waitFor("sync", new Check() {
            public boolean ok() throws Exception {
                return server.playerAt()[1] == 7;
            }
        });
        assertEquals(8, server.playerAt()[0]);
    }

    @Test
    public void b_triggerCellAndTalk() throws Exception {
        // (5,5) is a trigger cell: its dialogue opens, and confirming it answers the server
        walk(13, 3);
        walk(11, 2);
        assertEquals(83, MenuState.currentState);
        assertTrue(MenuState.bodies[1].indexOf("The keeper waves you over.") >= 0);
        key(-5);
        waitFor("confirmed", new Check() {
            public boolean ok() {
                return MenuState.currentState == 100;
            }
        });
        assertTrue(GameScreen.messageLines.size() > 0);
        // a cell up, the keeper on (5,3) is faced: it becomes the target, and fire talks to it
        walk(11, 1);
        waitFor("target", new Check() {
            public boolean ok() {
                return GameScreen.leftFrame != null && MenuState.currentState == 102;
            }
        });
        assertEquals("Keeper", GameScreen.leftFrame.name);
        key(-5);
        // the keeper's choices; "Rest" is answered
        state(70);
        pick(0, 1);
        waitFor("answer", new Check() {
            public boolean ok() {
                return MenuState.currentState == 81;
            }
        });
        assertTrue(MenuState.bodies[1].startsWith("Keeper: rest a while"));
        key(-7);
    }

    @Test
    public void c_attackAdjacentMonster() throws Exception {
        GameCharacter wolf = unit("Wolf");
        PlayerEntity p = GameScreen.player;
        wolf.row = (byte) (p.row + 1);
        wolf.column = p.column;
        walk(14, 0);
        p.setState((byte) 14);
        waitFor("monster target", new Check() {
            public boolean ok() {
                return MenuState.currentState == 103;
            }
        });
        assertSame(wolf, GameScreen.leftFrame);
        key(-5);
        waitFor("hit", new Check() {
            public boolean ok() {
                return unit("Wolf") == null || unit("Wolf").alive;
            }
        });
        assertTrue(wolf.experience >= 5);
    }

    @Test
    public void d_skillAndItemPads() throws Exception {
        final PlayerEntity p = GameScreen.player;
        waitFor("ready", new Check() {
            public boolean ok() {
                return p.active && !p.visible && !GameScreen.actionBusy;
            }
        });
        final GameCharacter wolf = unit("Wolf");
        wolf.experience = 0;
        // key 1 opens the skill pad, and its key 1 casts Slash (skill 1) on the target
        key('1');
        state(32);
        assertEquals("Slash", MenuState.slotLabels[1]);
        key('1');
        waitFor("cast", new Check() {
            public boolean ok() {
                return wolf.experience > 0;
            }
        });
        assertEquals(0, GameScreen.selectedValue);
        // key 3 opens the item pad, and its key 1 uses the potion
        home();
        key('3');
        state(32);
        assertEquals("Potion", MenuState.slotLabels[1]);
        key('1');
        waitFor("potion", new Check() {
            public boolean ok() {
                StringBuffer all = new StringBuffer();
                for (int i = 0; i < GameScreen.messageLines.size(); i++) {
                    all.append(GameScreen.messageLines.elementAt(i));
                }
                return all.toString().indexOf("You drink a potion") >= 0;
            }
        });
    }

    @Test
    public void e_nearbyPlayers() throws Exception {
        home();
        // key 0 lists the players in sight, the player among them
        key('0');
        state(23);
        assertTrue(MenuState.options[0].indexOf("Ann\n") >= 0);
        assertTrue(MenuState.options[0].indexOf("Bo\n") >= 0);
        assertEquals(-1, MenuState.options[0].indexOf("Wolf"));
    }

    @Test
    public void f_trade() throws Exception {
        home();
        key('0');
        state(23);
        String[] rows = MenuState.options[0].split("\n");
        int ann = java.util.Arrays.asList(rows).indexOf("Ann");
        pick(0, ann);
        state(80);
        pick(1, 2);
        state(33);
        assertEquals("Ann", GameScreen.mapName);
        assertEquals("Wolf fur", GameScreen.labelRows[0][0]);
        // our gold row offers ten more gold; the deal button asks, and Ann has not agreed
        arrow(Canvas.DOWN);
        arrow(Canvas.DOWN);
        assertEquals(2, GameScreen.actionType);
        key(-5);
        waitFor("gold", new Check() {
            public boolean ok() {
                return GameScreen.cellValues[1] == 10;
            }
        });
        arrow(Canvas.DOWN);
        arrow(Canvas.DOWN);
        key(-5);
        waitFor("answer", new Check() {
            public boolean ok() {
                return MenuTest.messages().indexOf("Ann has not agreed") >= 0;
            }
        });
        // our first item slot offers a potion from the bag; then Ann agrees and the deal is done
        arrow(Canvas.UP);
        key(-5);
        state(71);
        key(-5);
        waitFor("offered", new Check() {
            public boolean ok() {
                return MenuState.currentState == 33 && "Potion".equals(GameScreen.labelRows[1][0]);
            }
        });
        assertEquals(1, GameScreen.pageState);
        arrow(Canvas.DOWN);
        key(-5);
        waitFor("done", new Check() {
            public boolean ok() {
                return MenuState.currentState == 81 && MenuState.bodies[1].startsWith("Trade done: 10 gold and 1");
            }
        });
        key(-7);
        key(-7);
        assertNull(GameScreen.labelRows);
    }
}
