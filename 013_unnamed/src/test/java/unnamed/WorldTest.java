package unnamed;

import static org.junit.Assert.*;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In the world: walking by keys and its position sync, a trigger cell, talking, fighting, trade and team. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends Harness {
    /** Queues whole-cell moves the way held arrow keys do: a turn, then four 4-pixel steps a cell. */
    static void walk(int code, int cells) throws Exception {
        // The player is already facing code when frame equals code - 11, e.g. frame 1 for code 12.
        // With cells 0 only the turn is queued.
        final PlayerEntity p = GameScreen.player;
        if (p.frame != code - 11) {
            p.setState((byte) code);
        }
        for (int i = 0; i < 4 * cells; i++) {
            p.setState((byte) code);
        }
        // Waits until every queued step has been taken.
        waitFor("steps", new Check() {
            public boolean ok() {
                return !p.canAct();
            }
        });
    }

    static int code(int action) {
        return ((Canvas) current()).getKeyCode(action);
    }

    /**
     * The first unit with that name, or null when none is in actors.
     */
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
        // Bo is of the second camp, South, as Ann is: the client offers the team invite only in one's own camp
        enterWorld("2222222211112222", "Bo", true);
        final PlayerEntity p = GameScreen.player;
        // A new character starts on (8,7).
        assertEquals(8, p.row);
        assertEquals(7, p.column);
        // a held left key walks several cells; the wall column 0 stops an up walk at row 1
        hold(code(Canvas.LEFT), "a cell left", new Check() {
            public boolean ok() {
                return p.row < 8;
            }
        });
        // Three cells are asked from column 3, but only two are taken: the wall at column 0 stops
        // the walk at column 1.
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
        final PlayerEntity p = GameScreen.player;
        // held keys: up to the trigger cell's column, then left until (5,5) opens its dialogue
        while (p.column != 5) {
            // Up lowers column, so it is held while column is above 5.
            final boolean up = p.column > 5;
            hold(code(up ? Canvas.UP : Canvas.DOWN), "column 5", new Check() {
                public boolean ok() {
                    return up ? p.column <= 5 : p.column >= 5;
                }
            });
        }
        hold(code(Canvas.LEFT), "dialogue", new Check() {
            public boolean ok() {
                return MenuState.currentState == 83 && !MenuState.busy; // the dialogue text is set after the state
            }
        });
        assertEquals(5, p.row);
        assertTrue(MenuState.bodies[1].indexOf("The keeper waves you over.") >= 0);
        // confirming answers the server, whose reply puts the player before the keeper on (5,3)
        key(-5);
        waitFor("before the keeper", new Check() {
            public boolean ok() {
                return MenuState.currentState == 100 && p.row == 5 && p.column == 4;
            }
        });
        assertTrue(GameScreen.messageLines.size() > 0);
        // a step up faces the keeper: it becomes the target, and fire talks to it
        walk(11, 0);
        p.setState((byte) 11);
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
        state(81);
        assertTrue(MenuState.bodies[1].startsWith("Keeper: rest a while"));
        key(-7);
        // held keys walk on, right and down, and no dialogue stops them
        hold(code(Canvas.RIGHT), "two cells right", new Check() {
            public boolean ok() {
                return p.row == 7;
            }
        });
        // Down raises column: from 4 to 5.
        hold(code(Canvas.DOWN), "a cell down", new Check() {
            public boolean ok() {
                return p.column == 5;
            }
        });
        assertTrue(MenuState.currentState != 83);
    }

    /**
     * Stands the player beside the unit (left or right of it) until the server knows it stands
     * there, as a monster beside the player stays, and faces it: the unit becomes the target.
     */
    static GameCharacter face(String name) throws Exception {
        final PlayerEntity p = GameScreen.player;
        final GameCharacter u = unit(name);
        waitFor("beside " + name, new Check() {
            public boolean ok() {
                // Waits until both stand still, so neither a queued step nor a move by the unit
                // changes the cells compared below.
                if (u.canAct() || p.canAct()) {
                    return false;
                }
                if (p.column != u.column || Math.abs(p.row - u.row) != 1) {
                    // Takes the cell with the lower row when mapC shows it 0, else the higher one,
                    // and returns false so the next poll re-checks.
                    int x = GameBoard.mapC[u.column][u.row - 1] == 0 ? u.row - 1 : u.row + 1;
                    p.placeAt((short) x, u.column, (byte) (x < u.row ? 3 : 2));
                    GameScreen.centerCamera(p.row, p.column);
                    return false;
                }
                int[] at = server.playerAt();
                // Done only when the server reports the same cell, or the monster may not stay
                // beside the player.
                return at[0] == p.row && at[1] == p.column;
            }
        });
        // a turn and a short step toward it
        int code = p.row < u.row ? 14 : 13;
        walk(code, 0);
        p.setState((byte) code);
        waitFor("target " + name, new Check() {
            public boolean ok() {
                return GameScreen.leftFrame == u && MenuState.currentState == 103;
            }
        });
        return u;
    }

    @Test
    public void c_oneFireFightsUntilDefeated() throws Exception {
        final PlayerEntity p = GameScreen.player;
        face("Wolf");
        // one fire: the player acts, and after each act hits again while the wolf is beside it
        key(-5);
        waitFor("defeated", new Check() {
            public boolean ok() {
                return MenuTest.messages().indexOf("Wolf is defeated") >= 0;
            }
        });
        // a wolf has 30 life and a hit takes at most 10, so it took three hits or more; then the fight stops
        assertNull(unit("Wolf"));
        waitFor("fight over", new Check() {
            public boolean ok() {
                // The fight is over when the dialog is back at 100, the target is cleared and no
                // steps are queued.
                return MenuState.currentState == 100 && GameScreen.leftFrame == null && p.active && !p.visible
                        && !p.canAct();
            }
        });
        assertEquals(-1, MenuTest.messages().indexOf("You cannot attack that"));
    }

    @Test
    public void d_skillAndItemPads() throws Exception {
        final PlayerEntity p = GameScreen.player;
        // Waits for the last fight's action to end before moving to the boar.
        waitFor("ready", new Check() {
            public boolean ok() {
                return p.active && !p.visible && !GameScreen.actionBusy;
            }
        });
        final GameCharacter boar = face("Boar");
        // key 1 opens the skill pad, and its key 1 casts Slash (skill 1) on the target
        key('1');
        state(32);
        assertEquals("Slash", MenuState.slotLabels[1]);
        key('1');
        waitFor("cast", new Check() {
            public boolean ok() {
                return boar.experience > 0;
            }
        });
        // Casting resets selectedValue to 0.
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

    /**
     * Runs after d_skillAndItemPads: in name order "s" comes before "t".
     */
    @Test
    public void d_tapSidePanelKey() throws Exception {
        // a tap on the hand opens the side panel, and a tap on its key 1 opens the skill pad as key 1 does
        home();
        GameScreen screen = (GameScreen) current();
        int hand = ResourceLoader.getInstance().loadImage("hand.png", "/ingame.pkg").getWidth();
        int toolbar = ResourceLoader.getInstance().loadImage("toolbar.png", "/ingame.pkg").getWidth();
        // Taps the middle of the hand image at the right edge; y is measured from scrollOffset.
        screen.pointerPressed(GameScreen2.screenWidth - hand / 2, screen.scrollOffset + 5);
        screen.pointerReleased(GameScreen2.screenWidth - hand / 2, screen.scrollOffset + 5);
        // The toolbar sits just left of the hand; key 1 is tapped 45 px in from its left edge.
        int toggleX = GameScreen2.screenWidth - toolbar - hand;
        screen.pointerPressed(toggleX + 45, screen.scrollOffset + 10);
        screen.pointerReleased(toggleX + 45, screen.scrollOffset + 10);
        state(32);
        assertEquals("Slash", MenuState.slotLabels[1]);
        home();
        // below the key row the hand closes the panel again
        screen.pointerPressed(GameScreen2.screenWidth - hand / 2, screen.scrollOffset + 22);
        screen.pointerReleased(GameScreen2.screenWidth - hand / 2, screen.scrollOffset + 22);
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
        // Found by name, so the order of the listed players does not matter.
        int ann = java.util.Arrays.asList(rows).indexOf("Ann");
        pick(0, ann);
        state(80);
        pick(1, 2);
        waitFor("trade window", new Check() {
            public boolean ok() {
                return MenuState.currentState == 33 && !MenuState.stateFlags[2];
            }
        });
        assertEquals("Ann", GameScreen.mapName);
        assertEquals("Wolf fur", GameScreen.labelRows[0][0]);
        // our gold row offers ten more gold; the deal button asks, and Ann has not agreed
        arrow(Canvas.DOWN);
        arrow(Canvas.DOWN);
        assertEquals(2, GameScreen.actionType);
        key(-5);
        waitFor("gold", new Check() {
            public boolean ok() {
                // Our gold offer now stands at 10.
                return GameScreen.cellValues[1] == 10 && !MenuState.stateFlags[2];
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
                return MenuState.currentState == 33 && !MenuState.stateFlags[2] && "Potion".equals(GameScreen.labelRows[1][0])
                        && !MenuState.busy; // the deal mode the arrows need is set after the state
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
        // The first back closes the notice, the second the trade window, which drops labelRows.
        key(-7);
        key(-7);
        assertNull(GameScreen.labelRows);
    }

    @Test
    public void g_teamUp() throws Exception {
        home();
        final GameCharacter ann = unit("Ann");
        // the player stands on Ann's cell, so that she is in view
        GameScreen.player.placeAt(ann.row, ann.column, (byte) 0);
        GameScreen.centerCamera(ann.row, ann.column);
        // fire opens the look cursor; the arrows take it onto Ann (she may wander), and fire there lists her
        waitFor("Ann listed", new Check() {
            public boolean ok() throws Exception {
                // Across compares row with cursorCol, and down compares column with cursorRow. One
                // key is sent per poll, so a wandering Ann is followed.
                int across = ann.row - GameScreen.cursorCol, down = ann.column - GameScreen.cursorRow;
                if (MenuState.currentState == 100) {
                    key(-5);
                } else if (MenuState.currentState == 101 && across != 0) {
                    key(code(across < 0 ? Canvas.LEFT : Canvas.RIGHT));
                } else if (MenuState.currentState == 101 && down != 0) {
                    key(code(down < 0 ? Canvas.UP : Canvas.DOWN));
                } else if (MenuState.currentState == 101) {
                    key(-5);
                }
                return MenuState.currentState == 80;
            }
        });
        assertTrue(GameScreen.caption.startsWith("An\n"));
        // Ann is of our camp: fire makes her the target, fire again offers Message, Team up, Trade, Leave
        key(-5);
        state(102);
        assertSame(ann, GameScreen.leftFrame);
        key(-5);
        state(80);
        // Row 1 of the box is Team up.
        pick(1, 1);
        notice("Ann joins your team");
    }
}
