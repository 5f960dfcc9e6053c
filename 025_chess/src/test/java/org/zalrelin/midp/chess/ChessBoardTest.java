/*
 * Exercises a 12x12 mailbox chess engine through its public calls: move generation counted by
 * perft, castling, en passant, promotion, mate and stalemate detection, and the computer's search.
 * Positions are either the start position or a board from empty(), with pieces written straight
 * into the board array at indexes from sq(). applyMove pairs with undoMove in perft and the
 * castling check, while playMove pairs with takeBack and is the call after which the tests read
 * status. The search and canvas tests build ChessCanvas and the MIDlet without their constructors
 * and fill in only the fields the move path uses.
 */
package org.zalrelin.midp.chess;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** The rules engine and the computer's search, called as ChessCanvas calls them. */
public class ChessBoardTest {

    // square of a file 'a'..'h' and rank 1..8 on the 12x12 mailbox
    static int sq(String s) {
        // Files and ranks both shift by 2 past the two-square border; e4 gives (4 + 2) + 12 * (3 +
        // 2) = 66.
        return (s.charAt(0) - 'a' + 2) + 12 * (s.charAt(1) - '1' + 2);
    }

    static long perft(ChessBoard b, int depth) {
        int[] moves = b.getLegalMoves();
        // moves[0] holds the count and moves[1..count] the moves, so at depth 1 the leaves are
        // counted without being played.
        if (depth == 1) {
            return moves[0];
        }
        long n = 0;
        for (int i = 1; i <= moves[0]; i++) {
            b.applyMove(moves[i]);
            n += perft(b, depth - 1);
            // Each move is undone after its subtree, so the board is as it was when the loop ends.
            b.undoMove();
        }
        return n;
    }

    static ChessBoard empty() {
        ChessBoard b = new ChessBoard();
        for (int f = 0; f < 8; f++) {
            for (int r = 0; r < 8; r++) {
                // Only the 64 inner squares are cleared; the border keeps its values, and the
                // pieces are then placed by hand.
                b.board[f + 2 + 12 * (r + 2)] = ChessBoard.NO_SQUARE;
            }
        }
        return b;
    }

    static int find(ChessBoard b, String from, String to, int kind) {
        int[] moves = b.getLegalMoves();
        // Returns 0 when no legal move matches the squares and kind, which the tests read as not
        // found; for a pawn reaching the last rank the kind is the promotion piece.
        return b.indexOfMoveKind(moves, sq(from), sq(to), kind) == -1 ? 0
                : moves[b.indexOfMoveKind(moves, sq(from), sq(to), kind)];
    }

    static void play(ChessBoard b, String from, String to) {
        int[] moves = b.getLegalMoves();
        int i = b.indexOfMove(moves, sq(from), sq(to));
        assertTrue(from + to, i != -1);
        b.playMove(moves[i]);
    }

    @Test
    public void perftFromTheInitialPosition() {
        ChessBoard b = new ChessBoard();
        // 20, 400, 8902 and 197281 are the well-known perft counts of the initial position at
        // depths 1 to 4.
        assertEquals(20, perft(b, 1));
        assertEquals(400, perft(b, 2));
        assertEquals(8902, perft(b, 3));
        assertEquals(197281, perft(b, 4));
    }

    @Test
    public void castlingBothWaysAndItsUndo() {
        ChessBoard b = new ChessBoard();
        for (String s : new String[] { "b1", "c1", "d1", "f1", "g1" }) {
            // Emptying every square between the king and both rooks opens both castles at once.
            b.board[sq(s)] = ChessBoard.NO_SQUARE;
        }
        int shortCastle = find(b, "e1", "g1", ChessBoard.CASTLE_KING_SIDE);
        assertTrue(find(b, "e1", "c1", ChessBoard.CASTLE_QUEEN_SIDE) != 0);
        b.applyMove(shortCastle);
        assertEquals(ChessBoard.KING, b.pieceType(sq("g1")));  // the king
        assertEquals(ChessBoard.ROOK, b.pieceType(sq("f1")));  // the rook
        b.undoMove();
        assertEquals(ChessBoard.KING, b.pieceType(sq("e1")));
        // After the undo the h1 rook still counts as unmoved, so undo restores castling rights,
        // not just pieces.
        assertTrue(b.isUnmoved(sq("h1")));

        // once the king has moved, no castling
        play(b, "e1", "f1");
        play(b, "a7", "a6");
        play(b, "f1", "e1");
        play(b, "a6", "a5");
        // King and rook stand on their home squares again, yet the earlier king move alone rules
        // out short castling.
        assertEquals(0, find(b, "e1", "g1", ChessBoard.CASTLE_KING_SIDE));
    }

    @Test
    public void enPassantAndPromotion() {
        ChessBoard b = new ChessBoard();
        play(b, "e2", "e4");
        // A black waiting move lets white push again before d7-d5 lands beside the e5 pawn.
        play(b, "a7", "a6");
        play(b, "e4", "e5");
        play(b, "d7", "d5");
        int ep = find(b, "e5", "d6", ChessBoard.EN_PASSANT);
        assertTrue(ep != 0);
        b.playMove(ep);
        // The captured pawn stood on d5, not on the target d6, so the capture has to clear that
        // square.
        assertEquals(ChessBoard.NO_SQUARE, b.board[sq("d5")]);
        b.takeBack();
        assertEquals(ChessBoard.PAWN + ChessBoard.BLACK, b.board[sq("d5")]);

        ChessBoard p = empty();
        p.board[sq("e1")] = ChessBoard.KING;
        p.board[sq("e8")] = ChessBoard.KING + ChessBoard.BLACK;
        p.board[sq("a7")] = ChessBoard.PAWN;
        int[] moves = p.getLegalMoves();
        int promotions = 0;
        for (int i = 1; i <= moves[0]; i++) {
            promotions += ChessBoard.moveTo(moves[i]) == sq("a8") ? 1 : 0;
        }
        // Four moves reach a8, one for each promotion piece.
        assertEquals(4, promotions);
        p.playMove(find(p, "a7", "a8", ChessBoard.QUEEN));
        assertEquals(ChessBoard.QUEEN, p.pieceType(sq("a8")));
        // The new queen on a8 checks the king on e8 along the empty eighth rank.
        assertEquals(ChessBoard.STATUS_CHECK, p.status);
    }

    @Test
    public void mateStalemateAndReset() {
        ChessBoard b = new ChessBoard();
        play(b, "f2", "f3");
        play(b, "e7", "e5");
        play(b, "g2", "g4");
        // The queen on h4 checks e1 along the diagonal that f3 and g4 opened, and nothing can
        // block or capture it.
        play(b, "d8", "h4");
        assertEquals(ChessBoard.STATUS_MATE, b.status);

        b.reset();
        assertEquals(0, b.ply);
        assertEquals(ChessBoard.STATUS_PLAYING, b.status);
        assertEquals(ChessBoard.QUEEN + ChessBoard.BLACK, b.board[sq("d8")]);
        assertEquals(ChessBoard.PAWN, b.board[sq("f2")]);
        assertEquals(20, perft(b, 1));

        ChessBoard s = empty();
        s.board[sq("a8")] = ChessBoard.KING + ChessBoard.BLACK;
        s.board[sq("b5")] = ChessBoard.QUEEN;
        s.board[sq("c1")] = ChessBoard.KING;
        play(s, "b5", "b6");
        // The queen on b6 covers a7, b7 and b8 without attacking a8, and black has no other piece,
        // so black has no move and is not in check.
        assertEquals(ChessBoard.STATUS_STALEMATE, s.status);
    }

    /** The canvas can't be built (its images have hidden names): a bare instance of it. */
    static Object bare(Class<?> c) throws Exception {
        // allocateInstance creates an object without running any constructor, so every field
        // starts as null, zero or false.
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        java.lang.reflect.Field f = unsafe.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return unsafe.getMethod("allocateInstance", Class.class).invoke(f.get(null), c);
    }

    /**
     * The search reports to a bare canvas; its redraw then fails on the missing board image, after
     * the move is played.
     */
    static void computerMoves(ChessBoard b) throws Exception {
        ChessCanvas canvas = (ChessCanvas) bare(ChessCanvas.class);
        canvas.game = b;
        canvas.gameState = ChessCanvas.STATE_THINKING;
        try {
            // findBestMove runs on the test thread rather than as a started thread, so the board
            // can be checked as soon as it returns.
            new SearchThread(b, canvas, 1).findBestMove();
        } catch (NullPointerException redraw) {
        }
    }

    @Test
    public void theComputerAnswersAtLevelOne() throws Exception {
        ChessBoard b = new ChessBoard();
        play(b, "e2", "e4");
        computerMoves(b);
        assertEquals(2, b.ply);
        // getMoveHistory(1) is the second ply, and its target square now holds a black piece, so
        // the reply was black's.
        assertEquals(ChessBoard.BLACK, b.pieceColor(ChessBoard.moveTo(b.getMoveHistory(1))));
    }

    @Test
    public void theComputerKeepsItsQueenFromBeingTaken() throws Exception {
        // the black queen on d5 is attacked by the pawn on c4, which the pawn on b3 guards
        ChessBoard b = empty();
        b.board[sq("g1")] = ChessBoard.KING;
        b.board[sq("f1")] = ChessBoard.ROOK;
        b.board[sq("g2")] = ChessBoard.PAWN;
        b.board[sq("h2")] = ChessBoard.PAWN;
        b.board[sq("b3")] = ChessBoard.PAWN;
        b.board[sq("c4")] = ChessBoard.PAWN;
        b.board[sq("h8")] = ChessBoard.KING + ChessBoard.BLACK;
        b.board[sq("g7")] = ChessBoard.PAWN + ChessBoard.BLACK;
        b.board[sq("h7")] = ChessBoard.PAWN + ChessBoard.BLACK;
        b.board[sq("d5")] = ChessBoard.QUEEN + ChessBoard.BLACK;
        // A white king move that leaves the queen's situation as it was and hands the turn to the
        // computer as black.
        play(b, "g1", "h1");
        computerMoves(b);
        assertEquals(2, b.ply);
        int queen = -1;
        for (int x = 0; x < 144; x++) {
            // The square value is compared modulo 100, so any part of 100 or more is ignored; the
            // last matching square is kept.
            if (b.board[x] % 100 == ChessBoard.QUEEN + ChessBoard.BLACK) {
                queen = x;
            }
        }
        assertTrue(queen != -1);
        assertFalse(b.isAttacked(queen, ChessBoard.WHITE));
    }

    @Test
    public void aMatingPromotionEndsTheGame() throws Exception {
        // the MIDlet fails at its images, but the emulator is up: the canvas gets images and a display
        Headless.main(new String[] { "--rms", "memory", SpruceChessMidlet.class.getName() });
        ChessCanvas canvas = (ChessCanvas) bare(ChessCanvas.class);
        for (java.lang.reflect.Field f : ChessCanvas.class.getDeclaredFields()) {
            if (f.getType() == Image.class) {
                // Each Image field gets an 8x8 blank image so drawing during the move finds one.
                f.set(canvas, Image.createImage(8, 8));
            }
        }
        // and the screen parts a built canvas has, so the emulator can show it while the move runs
        javax.microedition.lcdui.Canvas built = new javax.microedition.lcdui.Canvas() {
            protected void paint(javax.microedition.lcdui.Graphics g) {
            }
        };
        for (java.lang.reflect.Field f : javax.microedition.lcdui.Displayable.class.getDeclaredFields()) {
            f.setAccessible(true);
            // Copies every Displayable field, private ones included, from a normally built canvas
            // onto the bare one.
            f.set(canvas, f.get(built));
        }
        canvas.midlet = (SpruceChessMidlet) bare(SpruceChessMidlet.class);
        canvas.midlet.display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        canvas.font = Font.getDefaultFont();
        canvas.statusText = "";
        // a8=Q mates the black king on h8 behind its own pawns
        canvas.game = empty();
        canvas.game.board[sq("a1")] = ChessBoard.KING;
        canvas.game.board[sq("a7")] = ChessBoard.PAWN;
        canvas.game.board[sq("h8")] = ChessBoard.KING + ChessBoard.BLACK;
        canvas.game.board[sq("g7")] = ChessBoard.PAWN + ChessBoard.BLACK;
        canvas.game.board[sq("h7")] = ChessBoard.PAWN + ChessBoard.BLACK;
        canvas.legalMoves = canvas.game.getLegalMoves();
        // Selection and cursor count columns from file a and rows down from rank 8, so (0,1) is a7
        // and (0,0) is a8.
        canvas.selectedX = 0;   // a7
        canvas.selectedY = 1;
        canvas.cursorX = 0;     // a8
        canvas.cursorY = 0;
        canvas.gameState = ChessCanvas.STATE_MOVING;
        canvas.executeMove(ChessBoard.QUEEN);
        // The queen on a8 checks h8 along the empty eighth rank and covers g8, while g7 and h7
        // hold black's own pawns.
        assertEquals(ChessBoard.STATUS_MATE, canvas.game.status);
        assertEquals(ChessCanvas.STATE_OVER, canvas.gameState);
        // Once the game is over, no search thread is left running.
        assertNull(canvas.searchThread);
    }
}
