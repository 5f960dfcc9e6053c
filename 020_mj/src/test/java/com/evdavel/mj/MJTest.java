package com.evdavel.mj;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** The mahjong MIDlet in MicroEmulator's headless mode, on the 240x240 device it is laid out for. */
public class MJTest {

    static MJ midlet;
    static MahjongCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--device",
                "devices/240x240/device.xml", MJ.class.getName() });
        // State 2 is the title screen.
        for (int i = 0; i < 1800 && (midlet == null || midlet.game == null || midlet.game.state != 2); i++) {
            Thread.sleep(50);
            midlet = (MJ) MIDletBridge.getCurrentMIDlet();
        }
        game = midlet.game;
        // paint sets state 2 before it adds the title's commands (start, then the sound command last)
        for (int i = 0; i < 1800 && !hasCommand(midlet.soundOffCommand); i++) {
            Thread.sleep(50);
        }
        assertEquals(2, game.state);
    }

    static boolean hasCommand(Object c) throws Exception {
        // getCommands is not public, so it is reached by reflection.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return ((Vector) m.invoke(game)).contains(c);
    }

    static void awaitState(int state) throws Exception {
        for (int i = 0; i < 1800 && game.state != state; i++) { // up to 90 s on a busy machine
            Thread.sleep(50);
        }
        assertEquals(state, game.state);
    }

    @Test
    public void titleToCharacterSelectDiceAndPlay() throws Exception {
        assertTrue(hasCommand(midlet.startCommand));
        assertTrue(hasCommand(midlet.soundOffCommand));
        midlet.commandAction(midlet.startCommand, game);
        awaitState(3);
        assertFalse(hasCommand(midlet.startCommand));
        // (177,107) lies in the third portrait of the first row and the last of the second: one deal
        game.pointerPressed(177, 107);
        assertEquals(2, game.seats[0].tileSlot);
        awaitState(4);
        for (int i = 0; i < 1800 && !hasCommand(midlet.newGameCommand); i++) {
            Thread.sleep(50);
        }
        midlet.commandAction(midlet.newGameCommand, game);
        // Play runs in state 5 or 6, and either one counts here.
        for (int i = 0; i < 1800 && game.state != 5 && game.state != 6; i++) {
            Thread.sleep(50);
        }
        assertTrue("play state " + game.state, game.state >= 5);
        assertTrue(hasCommand(midlet.pauseCommand));
        for (int i = 0; i < 4; i++) {
            assertEquals(1000, game.scores[i]);
            assertTrue(game.seats[i].handSize() >= 13);
        }

        // the human's turn: a tap on the first hand tile discards it and keeps the drawn tile
        for (int i = 0; i < 1800 && game.state != 6; i++) {
            Thread.sleep(50);
        }
        assertEquals(6, game.state);
        assertNotNull(game.drawnTile);
        // (5,190) lies on the first tile of the human's hand.
        game.pointerPressed(5, 190);
        assertTrue(game.state != 6);
        assertNull(game.drawnTile);
        assertEquals(13, game.seats[0].handSize());

        midlet.commandAction(midlet.pauseCommand, game);
        assertTrue(game.gameThread.paused);
        // taps are ignored while paused (the game's own state runs on in paint, so it isn't compared)
        int hand = game.seats[0].handSize();
        // Forcing state 6 means only the pause can stop the tap.
        game.nextState = game.state = 6;
        game.pointerPressed(5, 190);
        assertEquals(6, game.state);
        assertEquals(hand, game.seats[0].handSize());
        midlet.commandAction(midlet.resumeCommand, game);
        assertFalse(game.gameThread.paused);

        // a pause of the MIDlet keeps the game running on its canvas
        midlet.pauseApp();
        midlet.startApp();
        assertSame(game, midlet.game);

        midlet.commandAction(midlet.homeCommand, game);
        assertEquals(2, game.state);
        assertTrue(hasCommand(midlet.startCommand));
        assertFalse(hasCommand(midlet.pauseCommand));
    }

    @Test
    public void settlingAWinAndTheFinalRanking() throws Exception {
        Vector items = new Vector();
        items.addElement(Integer.valueOf(3));
        game.winLog = items;
        for (int i = 0; i < 4; i++) {
            game.scores[i] = 1000;
        }
        game.winnerSeat = 0;
        game.discardSeat = 2; // won on a discard: the discarder pays 2 * 2^han
        // Han is 3 here, so the discarder pays 2 * 2^3 = 16: 1016 and 984.
        assertEquals(0, game.settleWin());
        assertEquals(1016, game.scores[0]);
        assertEquals(984, game.scores[2]);
        game.discardSeat = 0; // self-drawn: every other seat pays 2^han
        // Seat 3 holds exactly the 8 it owes, so it lands on 0. The winner gets 1016 + 3 * 8 =
        // 1040, and seat 1 pays 1000 - 8 = 992.
        game.scores[3] = 8;
        assertEquals(1, game.settleWin());
        assertEquals(1040, game.scores[0]);
        assertEquals(992, game.scores[1]);
        assertEquals(0, game.scores[3]);

        game.sortScores();
        game.nextState = 15;
        game.state = 15;
        game.repaint();
        game.serviceRepaints(); // a frame already under way has ended (it may have set state back); later ones keep 15
        game.nextState = 15;
        game.state = 15;
        // A tap on the final ranking returns to the title.
        game.pointerPressed(100, 100);
        assertEquals(2, game.state);
        assertTrue(hasCommand(midlet.startCommand));
    }
}
