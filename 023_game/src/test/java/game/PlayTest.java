package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Plane and battlefield choice, buy screens refused, a level played by touch and keys, back quits. */
public class PlayTest extends Harness {
    /** Confirms the buy screen and waits until the game is shown again. */
    static void confirmBuy() throws Exception {
        // The buy screen is a Form shown in place of the canvas.
        waitFor("buy screen", new Check() {
            public boolean ok() {
                return current() instanceof Form;
            }
        });
        Displayable form = (Displayable) current();
        Command buy = GameCanvas.progress.buyCommand;
        // Fires the Progress buy command as the device would.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(buy, form);
        waitFor("game again", new Check() {
            public boolean ok() {
                return current() == canvas;
            }
        });
    }

    @Test
    public void choosePlanesAndBattlefieldsThenPlay() throws Exception {
        boot();
        key(-5);
        waitState(5);
        assertEquals(0, GameCanvas.selected);
        // Key 4 spins to the next plane, a tap on the right edge back to the previous one.
        key('4', new Check() { // the loop starts the spin and keeps no flag
            public boolean ok() {
                return canvas.spinning;
            }
        });
        waitFor("plane 1", new Check() {
            public boolean ok() {
                return GameCanvas.selected == 1 && !canvas.spinning;
            }
        });
        // Plane 1 is locked: fire opens its buy screen, the SMS fails, it stays locked.
        int sent = org.microemu.cldc.sms.Connection.sent.size();
        key(-5);
        confirmBuy();
        // Exactly one send per confirmed buy.
        assertEquals(sent + 1, org.microemu.cldc.sms.Connection.sent.size());
        assertFalse(GameCanvas.progress.isUnlocked(1));
        assertEquals(5, canvas.state);
        // A tap on the right edge.
        tap(220, 100);
        waitFor("plane 0", new Check() {
            public boolean ok() {
                return GameCanvas.selected == 0 && !canvas.spinning;
            }
        });
        // Takes the free plane 0 and opens the battlefield list, state 6.
        tap(100, 180);
        waitState(6);

        // Battlefield 2 is locked and goes to its buy screen; up wraps to 5, down to 1.
        key(-2, new Check() { // the loop clears the flag before it moves the index
            public boolean ok() {
                return canvas.menuIndex == 1;
            }
        });
        // Row 1 is unlock slot 4, checked below.
        tap(100, 150);
        confirmBuy();
        assertFalse(GameCanvas.progress.isUnlocked(4));
        // The refused buy returns to the list without starting a level.
        assertFalse(canvas.playing);
        key(-1);
        // Up from row 0 wraps to the last row, 4.
        key(-1, new Check() {
            public boolean ok() {
                return canvas.menuIndex == 4;
            }
        });
        key(-2, new Check() {
            public boolean ok() {
                return canvas.menuIndex == 0;
            }
        });
        key(-5);
        waitFor("level", new Check() {
            public boolean ok() {
                return canvas.playing && canvas.levelScreen != null;
            }
        });
        final LevelScreen level = canvas.levelScreen;
        assertEquals(0, level.level);
        assertEquals(0, level.plane);

        // Touch steering: holding a tap up and left moves the plane there and stops near it.
        int x = level.playerX >> 6;
        canvas.pointerPressed(30, 150);
        waitFor("steered", new Check() {
            public boolean ok() {
                // Compares the tap with the point 12 px right of playerX and 10 px below playerY
                // minus playerOffsetY, allowing 5 px either way.
                return Math.abs((level.playerX >> 6) + 12 - 30) <= 5
                        && Math.abs((level.playerY >> 6) - level.playerOffsetY + 10 - 150) <= 5;
            }
        });
        canvas.pointerReleased(30, 150);
        assertTrue((level.playerX >> 6) < x);

        // The plane fires on its own and its shots destroy enemies for score and bomb charge.
        waitFor("score", new Check() {
            public boolean ok() {
                return level.score > 0 && level.bombCharge > 0;
            }
        });

        // A bottom-centre tap drops the bomb only with a charge of 5: it destroys what is on screen.
        for (int i = 0; i < LevelScreen.MAX_ENEMIES; i++)
            level.enemyHp[i] = 0;
        level.enemyX[0] = 150;
        level.enemyY[0] = 100;
        level.enemyHp[0] = 99;
        level.bombCharge = 4;
        tap(120, 310);
        // Gives the loop time to act on the tap, if it were going to.
        Thread.sleep(100);
        // With a charge below 5 the tap changes nothing.
        assertEquals(4, level.bombCharge);
        assertEquals(99, level.enemyHp[0]);
        level.bombCharge = 5;
        canvas.pointerPressed(120, 310); // sends key 5 while held
        waitFor("bomb", new Check() {
            public boolean ok() {
                return level.enemyHp[0] == 0;
            }
        });
        canvas.pointerReleased(120, 310);
        // The bomb used 5 charge; its kills may add some back, but the charge still ends below 5.
        assertTrue(level.bombCharge < 5);
        // Super fire on the left soft key.
        key(-6, new Check() {
            public boolean ok() {
                return level.superFrames > 0;
            }
        });

        // Leaving the screen pauses; fire resumes.
        canvas.hideNotify();
        assertTrue(level.paused);
        frames(3); // the round under way when it paused has ended
        final int frame = level.frame;
        frames(3);
        // While paused the frame counter does not advance.
        assertEquals(frame, level.frame);
        key(-5, new Check() {
            public boolean ok() {
                return !level.paused;
            }
        });

        // Back during play ends the program.
        canvas.keyPressed(-7);
        waitFor("exit", new Check() {
            public boolean ok() {
                return !canvas.running && !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
            }
        });
    }
}
