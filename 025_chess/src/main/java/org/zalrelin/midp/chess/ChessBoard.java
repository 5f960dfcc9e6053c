/*
 * Keeps a chess position in a 12x12 int array and provides move generation, legality filtering,
 * making and unmaking of moves, and game status. Squares are indexed column + 12*row, with the
 * playing area at columns and rows 2 to 9. Pieces are even type codes plus a colour bit of 0 or 1,
 * plus 100 while a king or rook has not moved. applyMove and undoMove share the ply counter and
 * two ring buffers of history, so undoMove reverses exactly the latest applyMove; getLegalMoves
 * depends on that pairing to test each pseudo-legal move from generateMoves. playMove and takeBack
 * wrap these calls and refresh status, which generateMoves reads to decide whether to produce any
 * moves at all.
 */
package org.zalrelin.midp.chess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The board is a 12x12 array; the two-square border around the 8x8 playing area holds EMPTY_SQUARE.
class ChessBoard {


    /**
     * Marks border squares. isOccupied treats only this value (or an index outside 0..143) as off
     * the board, so sliding and offset scans stop on it.
     */
    static final int EMPTY_SQUARE = 8888;
    /**
     * Stored on empty playing squares and returned as "no square" by findKing. Because -1 % 2 is
     * -1 in Java, pieceColor of an empty square yields NO_SQUARE, which is how the code tests for
     * emptiness.
     */
    static final int NO_SQUARE = -1;

    /**
     * Piece types are even so that a colour bit can be added: a black bishop is stored as 11 and a
     * white one as 10.
     */
    static final int PAWN = 2;
    static final int ROOK = 6;
    static final int KNIGHT = 8;
    static final int BISHOP = 10;
    static final int QUEEN = 12;

    static final int KING = 14;
    /**
     * Unmoved codes are the base type plus 100; pieceType strips the 100, so 114 and 115 both read
     * as KING.
     */
    static final int UNMOVED_KING = 114;
    static final int UNMOVED_ROOK = 106;


    /**
     * Holds 144 squares, indexed column + 12*row. Row 2 is White's back rank and row 9 is Black's,
     * so white pawns advance by +12.
     */
    int[] board;

    static final int NO_FLAG = 0;
    /**
     * Move kinds are odd and piece types are even, so one kind slot can hold either a special flag
     * or a promotion piece without ambiguity.
     */
    static final int EN_PASSANT = 3;
    static final int CASTLE_KING_SIDE = 5;
    static final int CASTLE_QUEEN_SIDE = 7;

    static final int WHITE = 0;
    static final int BLACK = 1;

    static final int STATUS_MATE = 0;
    static final int STATUS_CHECK = 1;
    static final int STATUS_STALEMATE = 2;
    static final int STATUS_PLAYING = 3;

    /**
     * Each offset is a column change plus 12 times a row change; for example 25 is two rows up and
     * one column right. The two-square border keeps every knight jump from an edge square inside
     * the array and on a border cell.
     */
    static final int[] KNIGHT_OFFSETS = {
        10, 14, 23, 25, -10, -14, -23, -25
    };
    static final int[] KING_OFFSETS = {
        1, 11, 12, 13, -1, -11, -12, -13
    };
    static final int[] DIAGONAL_OFFSETS = {
        11, 13, -11, -13
    };
    static final int[] ORTHOGONAL_OFFSETS = {
        1, 12, -1, -12
    };

    /**
     * Counts half-moves made. Its parity selects the side to move, and its value modulo
     * HISTORY_SIZE indexes both history buffers.
     */
    int ply;
    /**
     * Holds one of the STATUS_ values; playMove, takeBack and reset write it, and generateMoves
     * reads it.
     */
    int status;
    /**
     * Ring buffers of HISTORY_SIZE entries indexed by ply modulo that size, so only the latest 64
     * plies are held. capturedHistory stores what stood on the target square, plus EMPTY_SQUARE
     * when the moving piece was unmoved.
     */
    int[] moveHistory, capturedHistory;
    static int HISTORY_SIZE = 64;
    static int STACK_SIZE = 128;


    ChessBoard() {
        board = new int[144];
        for (int x = 0; x < 144; x++) {
            board[x] = EMPTY_SQUARE;
        }
        setupInitialPosition();
        moveHistory = new int[HISTORY_SIZE];
        capturedHistory = new int[HISTORY_SIZE];
    }

    /**
     * Copies the board and both history buffers element by element, so later moves on the copy
     * leave the source board untouched.
     */
    ChessBoard(ChessBoard b) {
        board = new int[144];
        for (int x = 0; x < 144; x++) {
            board[x] = b.board[x];
        }
        moveHistory = new int[HISTORY_SIZE];
        capturedHistory = new int[HISTORY_SIZE];
        for (int i = 0; i < HISTORY_SIZE; i++) {
            moveHistory[i] = b.moveHistory[i];
            capturedHistory[i] = b.capturedHistory[i];
        }
        ply = b.ply;
        status = b.status;
    }

    void setupInitialPosition() {
        // rooks and king start as unmoved pieces (+100): that marks them as still able to castle
        int[] pieces = {UNMOVED_ROOK, KNIGHT, BISHOP, QUEEN, UNMOVED_KING, BISHOP, KNIGHT, UNMOVED_ROOK};
        // Fills rows 4 to 7 with empty squares and places the pieces on rows 2, 3, 8 and 9 for
        // columns 2 to 9. For example, column 2 gives the white rook at 26 and the black rook at
        // 110.
        for (int x = 2; x < 10; x++) {
            for (int y = 4; y < 8; y++) {
                board[x + 12 * y] = NO_SQUARE;
            }
            board[x + 24] = pieces[x - 2] + WHITE;
            board[x + 108] = pieces[x - 2] + BLACK;
            board[x + 36] = PAWN;
            board[x + 96] = PAWN + BLACK;
        }
        ply = 0;
        status = STATUS_PLAYING;
    }

    /**
     * Unlike the constructor, this also recomputes status from whether the side to move is in
     * check.
     */
    void reset() {
        setupInitialPosition();
        status = ((isKingAttacked(sideToMove()))? STATUS_CHECK : STATUS_PLAYING);
    }

    /**
     * Writes 144 board ints, then 64 pairs of move and captured entries, then ply and status: 274
     * ints in all. load reads them back in the same order, so the two methods must change
     * together.
     */
    void save(DataOutputStream dos)  throws IOException {
        for (int i = 0; i < 144; i++) {
            dos.writeInt(board[i]);
        }
        for (int i = 0; i < HISTORY_SIZE; i++) {
            dos.writeInt(moveHistory[i]);
            dos.writeInt(capturedHistory[i]);
        }
        dos.writeInt(ply);
        dos.writeInt(status);
    }

    void load(DataInputStream dis)  throws IOException {
        for (int i = 0; i < 144; i++) {
            board[i] = dis.readInt();
        }
        for (int i = 0; i < HISTORY_SIZE; i++) {
            moveHistory[i] = dis.readInt();
            capturedHistory[i] = dis.readInt();
        }
        ply = dis.readInt();
        status = dis.readInt();
    }

    /**
     * White moves on even plies and Black on odd plies.
     */
    int sideToMove() {
        return (ply % 2);
    }


    /**
     * Scans all 144 squares and returns the first one holding the given colour's king, moved or
     * unmoved, or NO_SQUARE when there is none.
     */
    int findKing(int color) {
        for (int x = 0; x < 144; x++) {
            if (board[x] == KING + color || board[x] == UNMOVED_KING + color) {
                return x;
            }
        }
        return NO_SQUARE;
    }

    /**
     * Reports whether any piece of the given colour attacks sq. It checks knight and king offsets,
     * then walks each orthogonal and diagonal ray up to seven squares: border cells end the ray,
     * empty cells are skipped, and the first piece ends the ray. That first piece counts only if
     * it belongs to the attacking colour and slides in that direction.
     */
    boolean isAttacked(int sq, int color) {
        for (int i = 0; i < 8; i++) {
            int adj = sq + KNIGHT_OFFSETS[i];
            if (isOccupied(adj)) {
                int pt = pieceType(adj);
                if (pt == KNIGHT) {
                    if (pieceColor(adj) == color) {
                        return true;
                    }
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            int adj = sq + KING_OFFSETS[i];
            if (isOccupied(adj)) {
                int pt = pieceType(adj);
                if (pt == KING) {
                    if (pieceColor(adj) == color) {
                        return true;
                    }
                }
            }
        }
        for (int dir = 0; dir < 4; dir++) {
            int target, offset, step;
            target = sq;
            step = 1;
            while (step < 8) {
                target += ORTHOGONAL_OFFSETS[dir];
                step++;
                if (!isOccupied(target)) {
                    break;
                }
                // An empty square (colour -1) lets the ray go on; the step counter still grows, so
                // the ray stays within seven squares.
                if (pieceColor(target) == NO_SQUARE) {
                    continue;
                }
                offset = pieceType(target);
                if (pieceColor(target) != color) {
                    break;
                }
                if (offset == ROOK) {
                    return true;
                }
                if (offset == QUEEN) {
                    return true;
                }
                break;
            }
            target = sq;
            step = 1;
            while (step < 8) {
                target += DIAGONAL_OFFSETS[dir];
                step++;
                if (!isOccupied(target)) {
                    break;
                }
                if (pieceColor(target) == NO_SQUARE) {
                    continue;
                }
                offset = pieceType(target);
                if (pieceColor(target) != color) {
                    break;
                }
                if (offset == BISHOP) {
                    return true;
                }
                if (offset == QUEEN) {
                    return true;
                }
                break;
            }
        }
        // pawns of the attacking side sit one row behind the square, one column to either side
        final int EDGE_OFFSET = 2;
        // For White the squares checked are sq-11 and sq-13, one row lower and one column to
        // either side. For Black they are sq+11 and sq+13.
        int offsetDirection = (color == WHITE) ? (-1) : (1);
        int targetSquare = sq + offsetDirection * 11;
        // Runs exactly twice: the first pass tests the +/-11 square, then targetSquare is moved to
        // the +/-13 square.
        for (int i = EDGE_OFFSET; i != 0; i--) {
            boolean occupied = isOccupied(targetSquare);
            if (occupied) {
                int pt = pieceType(targetSquare);
                if (pt == PAWN && pieceColor(targetSquare) == color) {
                    return true;
                }
            }
            targetSquare = sq + offsetDirection * 13;
        }

        return false;
    }

    /**
     * Packs a move as from + 144*to. For example, from 27 to 51 gives 7371; moveFrom returns 7371
     * % 144 = 27, and moveTo returns 7371 / 144 % 144 = 51.
     */
    static int packMove(int from, int to) {
        return from + 144 * to;
    }

    /**
     * Adds the kind times 144*144 (20736), so a kind of QUEEN adds 248832; moveKind recovers it by
     * integer division.
     */
    static int packMoveKind(int from, int to, int kind) {
        return from + 144 * (to + (144 * kind));
    }

    static int moveFrom(int mv) {
        return mv % 144;
    }

    static int moveTo(int mv) {
        return mv / 144 % 144;
    }

    static int moveKind(int mv) {
        return mv / (144 * 144);
    }

    /**
     * Means "on the board" rather than "holds a piece": empty playing squares return true, while
     * border cells and out-of-range indexes return false.
     */
    boolean isOccupied(int sq) {
        if (sq >= 0 && sq < 144) {
            return board[sq] != EMPTY_SQUARE;
        }
        return false;
    }

    /**
     * Returns 0 or 1 for pieces, -1 for empty playing squares, and 0 for border cells.
     */
    int pieceColor(int sq) {
        if (isOccupied(sq)) {
            return board[sq] % 2;
        }
        return 0;
    }

    /**
     * Removes the unmoved bonus and the colour bit. For example, 115 gives 15 - 1 = 14 (KING), and
     * an empty square gives -1 - (-1) = 0.
     */
    int pieceType(int sq) {
        return board[sq] % 100 - board[sq] % 2;
    }

    boolean isUnmoved(int sq) {
        return (board[sq] > 100);
    }


    /**
     * Makes the move, then lists the reply moves for the side now to move. No replies means mate
     * if that side is in check and stalemate otherwise; with replies, status becomes check or
     * playing.
     */
    void playMove(int move) {
        applyMove(move);
        int[] response = getLegalMoves();
        if (listSize(response) <= 0) {
            if (isKingAttacked(sideToMove())) {
                status = STATUS_MATE;
                return;
            }
            status = STATUS_STALEMATE;
            return;
        }
        if (isKingAttacked(sideToMove())) {
            status = STATUS_CHECK;
            return;
        }
        status = STATUS_PLAYING;
    }

    /**
     * Always leaves status as check or playing, so move generation works again after a mate or
     * stalemate has been taken back.
     */
    void takeBack() {
        undoMove();
        if (isKingAttacked(sideToMove())) {
            status = STATUS_CHECK;
            return;
        }
        status = STATUS_PLAYING;
    }

    /**
     * Stores the move and the previous content of the target square under the current ply. When e
     * is set, EMPTY_SQUARE is added to the stored value; since stored pieces range from -1 to 115,
     * marked values exceed 8000 and unmarked ones stay below it.
     */
    void recordHistory(int m, int p, boolean e) {
        moveHistory[ply % HISTORY_SIZE] = m;
        if (e) {
            capturedHistory[ply % HISTORY_SIZE] = p + EMPTY_SQUARE;
        } else {
            capturedHistory[ply % HISTORY_SIZE] = p;
        }
    }

    int getMoveHistory(int nplies) {
        return moveHistory[nplies % HISTORY_SIZE];
    }

    /**
     * Reads the entry at the current ply, so it must be called after undoMove has decremented ply.
     * Marked values have EMPTY_SQUARE subtracted back.
     */
    int getCapturedPiece() {
        int m = capturedHistory[ply % HISTORY_SIZE];
        if (m < 8000) {
            return m;
        } else {
            return m - EMPTY_SQUARE;
        }
    }

    /**
     * True when the entry carries the EMPTY_SQUARE mark, meaning the moved piece was unmoved
     * before this move.
     */
    boolean wasCapture() {
        return (capturedHistory[ply % HISTORY_SIZE] > 8000);
    }

    /**
     * A move value of 0 is a pass: only history and ply change. In all other cases the history
     * entry is written before ply is incremented, so it shares the index that undoMove later
     * reads.
     */
    void applyMove(int move) {
        if (move == 0) {
            recordHistory(move, NO_SQUARE, false);
            ply++;
            return;
        }

        int from = moveFrom(move);
        int to = moveTo(move);
        int flg = moveKind(move);
        boolean wc = false;
        int p = board[from];
        // An unmoved piece loses its 100 bonus here; subtracting UNMOVED_KING - KING works for
        // rooks too, since 106 - 100 gives ROOK.
        if (p > 100) {
            wc = true;
            board[from] = board[from] - UNMOVED_KING + KING;
        }
        p = board[to];
        board[to] = board[from];
        board[from] = NO_SQUARE;
        if (flg == EN_PASSANT) {
            // The pawn taken en passant stands in the target's column on the mover's starting row.
            // For example, a move from 64 to 75 clears square 63.
            board[to % 12 + 12 * (from / 12)] = NO_SQUARE;
            recordHistory(move, p, wc);
            ply++;
            return;
        }
        if (flg == CASTLE_KING_SIDE) {
            // from - from % 12 is the first index of the king's row, so +9 and +7 are the rook's
            // start and end squares. sideToMove still names the mover because ply has not been
            // incremented yet.
            board[from - from % 12 + 9] = NO_SQUARE;
            board[from - from % 12 + 7] = ROOK + sideToMove();
            recordHistory(move, p, wc);
            ply++;
            return;
        }
        if (flg == CASTLE_QUEEN_SIDE) {
            board[from - from % 12 + 2] = NO_SQUARE;
            board[from - from % 12 + 5] = ROOK + sideToMove();
            recordHistory(move, p, wc);
            ply++;
            return;
        }
        // Any remaining nonzero kind is a promotion piece type, so the pawn that just arrived is
        // replaced by that piece in the mover's colour.
        if (flg != NO_FLAG) {
            board[to] = flg + sideToMove();
        }

        recordHistory(move, p, wc);
        ply++;
    }

    /**
     * Decrements ply first, so sideToMove names the side that made the move being undone. It does
     * nothing at ply 0, and after a pass it only steps ply back.
     */
    void undoMove() {
        if (ply == 0) {
            return;
        }
        --ply;

        int move = getMoveHistory(ply);
        if (move == 0) {
            return;
        }
        int from = moveFrom(move);
        int to = moveTo(move);
        int flg = moveKind(move);
        board[from] = board[to];
        board[to] = getCapturedPiece();
        boolean wc = wasCapture();
        // Restores the 100 bonus for a piece that was unmoved before the move, which brings
        // castling rights back.
        if (wc) {
            board[from] += UNMOVED_KING - KING;
        }
        if (flg == EN_PASSANT) {
            // Puts back the opponent's pawn beside the target square, on the mover's starting row.
            board[to % 12 + 12 * (from / 12)] = PAWN + (1 - sideToMove());
            return;
        }
        if (flg == CASTLE_KING_SIDE) {
            board[from - from % 12 + 7] = NO_SQUARE;
            // Puts the rook back as unmoved; a castling move is only generated while that rook was
            // unmoved.
            board[from - from % 12 + 9] = UNMOVED_ROOK + sideToMove();
            return;
        }
        if (flg == CASTLE_QUEEN_SIDE) {
            board[from - from % 12 + 5] = NO_SQUARE;
            board[from - from % 12 + 2] = UNMOVED_ROOK + sideToMove();
            return;
        }
        if (flg != NO_FLAG) {
            // Turns a promoted piece back into a pawn of the mover's colour.
            board[from] = PAWN + sideToMove();
        }
    }

    // element 0 holds the number of moves in the list
    static int[] newMoveList() {
        int[] ret = new int[STACK_SIZE + 1];
        ret[0] = 0;
        return ret;
    }

    static int listSize(int[] arr) {
        return arr[0];
    }

    static void addMove(int[] arr, int move) {
        if (arr[0] >= STACK_SIZE) {
            System.out.println(decryptString(""));
        }
        arr[0]++;
        arr[arr[0]] = move;
    }

    /**
     * Overwrites slot i with the last move and shrinks the count, so order is not kept.
     */
    static void removeMove(int[] arr, int i) {
        arr[i] = arr[arr[0]];
        arr[0]--;
    }

    /**
     * Adds four moves with the same from and to, one per promotion piece; indexOfMoveKind tells
     * them apart.
     */
    static void addPromotionMoves(int[] arr, int from, int to) {
        int[] promotions = {QUEEN, KNIGHT, BISHOP, ROOK};
        for (int i = 0; i < 4; i++) {
            addMove(arr, packMoveKind(from, to, promotions[i]));
        }
    }

    /**
     * Produces pawn pushes and diagonal captures for one side. A pawn on lastRow promotes on its
     * next step; a pawn on its home row may also push two squares when both squares ahead are
     * empty. Captures need an on-board square holding an opposing piece.
     */
    void addPawnMoves(int[] arr, int side, int from) {
        int offset, home, lastRow;
        if (side == WHITE) {
            offset = 12;
            home = 3;
            lastRow = 8;
        } else {
            offset = -12;
            home = 8;
            lastRow = 3;
        }
        // a pawn on lastRow promotes with its next move
        if (from / 12 == lastRow) {
            if (pieceColor(from + offset) == NO_SQUARE) {
                addPromotionMoves(arr, from, from + offset);
            }
            if (isOccupied(from + offset + 1)) {
                if (pieceColor(from + offset + 1) == (1 - side)) {
                    addPromotionMoves(arr, from, from + offset + 1);
                }
            }
            // Returns early when the left diagonal is off the board; no pawn moves remain to add
            // after this point.
            if (isOccupied(from + offset - 1) == false) {
                return;
            }
            if (pieceColor(from + offset - 1) == (1 - side)) {
                addPromotionMoves(arr, from, from + offset - 1);
            }
        } else {
            if (pieceColor(from + offset) == NO_SQUARE) {
                addMove(arr, packMove(from, from + offset));
                if (from / 12 == home) {
                    if (pieceColor(from + 2 * offset) == NO_SQUARE) {
                        addMove(arr, packMove(from, from + 2 * offset));
                    }
                }
            }
            if (isOccupied(from + offset + 1)) {
                if (pieceColor(from + offset + 1) == (1 - side)) {
                    addMove(arr, packMove(from, from + offset + 1));
                }
            }
            if (isOccupied(from + offset - 1) == false) {
                return;
            }
            if (pieceColor(from + offset - 1) == (1 - side)) {
                addMove(arr, packMove(from, from + offset - 1));
            }
        }
    }

    /**
     * Tries all eight offsets once each. Targets must be on the board and must not hold the
     * mover's colour; empty squares (colour -1) and enemy pieces both pass.
     */
    void addOffsetMoves(int[] arr, int side, int from, int[] offsets) {
        for (int i = 0; i < 8; i++) {
            if (isOccupied(from + offsets[i])) {
                if (pieceColor(from + offsets[i]) != side) {
                    addMove(arr, packMove(from, from + offsets[i]));
                }
            }
        }
    }

    /**
     * Walks one direction for at most seven squares, adding each empty or enemy square. The walk
     * stops at the border or an own piece without adding it, and stops right after adding an enemy
     * square.
     */
    void addSlidingMoves(int[] arr, int side, int from, int direction) {
        int offset;
        int temp = direction;
        int piece = from;
        for (int j = 0; j < 7; j++) {
            piece += temp;
            if (isOccupied(piece) == false) {
                break;
            }
            if (pieceColor(piece) == side) {
                break;
            }

            addMove(arr, packMove(from, piece));
            offset = pieceColor(piece);
            if (offset == 1 - side) {
                break;
            }

        }

    }

    /**
     * Returns false when the side has no king on the board.
     */
    boolean isKingAttacked(int side) {
        int kingSquare = findKing(side);
        if (kingSquare == NO_SQUARE) {
            return false;
        }
        return isAttacked(kingSquare, 1 - side);
    }

    /**
     * After applyMove has advanced ply, this checks the king of the side that just moved.
     */
    boolean isOpponentKingAttacked() {
        return isKingAttacked(1 - sideToMove());
    }

    /**
     * Filters the pseudo-legal moves from generateMoves by applying each move and undoing it. A
     * move is dropped when it leaves the mover's own king attacked. The board ends as it started,
     * though the history slot of the current ply is overwritten.
     */
    int[] getLegalMoves() {
        int[] allMoves = generateMoves();
        int i = 1;
        while (i <= allMoves[0]) {
            applyMove(allMoves[i]);
            boolean illegalMove = isOpponentKingAttacked();
            undoMove();
            if (illegalMove) {
                // the last move now sits at index i, so it is checked next
                removeMove(allMoves, i);
            } else {
                i++;
            }
        }
        return allMoves;
    }

    /**
     * Produces nothing unless status is playing or check. Otherwise it adds piece moves for the
     * side to move, then castling moves, then en passant captures; legality against check is left
     * to getLegalMoves.
     */
    int[] generateMoves() {
        int[] arr = newMoveList();

        int side;
        if (status == STATUS_PLAYING || status == STATUS_CHECK) {
            side = sideToMove();
        } else {
            return arr;
        }
        for (int from = 0; from < 144; from++) {
            if (isOccupied(from) && pieceColor(from) == sideToMove()) {
                // pieceType drops the unmoved bonus, so unmoved kings and rooks fall into the KING
                // and ROOK cases.
                switch (pieceType(from)) {
                    case PAWN:
                        addPawnMoves(arr, side, from);
                        break;
                    case BISHOP:
                        for (int j = 0; j < 4; j++) {
                            addSlidingMoves(arr, side, from, DIAGONAL_OFFSETS[j]);
                        }
                        break;
                    case KING:
                        addOffsetMoves(arr, side, from, KING_OFFSETS);
                        break;
                    case QUEEN:
                        for (int j = 0; j < 4; j++) {
                            addSlidingMoves(arr, side, from, ORTHOGONAL_OFFSETS[j]);
                            addSlidingMoves(arr, side, from, DIAGONAL_OFFSETS[j]);
                        }
                        break;
                    case ROOK:
                        for (int j = 0; j < 4; j++) {
                            addSlidingMoves(arr, side, from, ORTHOGONAL_OFFSETS[j]);
                        }
                        break;
                    case KNIGHT:
                        addOffsetMoves(arr, side, from, KNIGHT_OFFSETS);
                        break;
                }
            }
        }

        // King starts on home+6; queen-side castling needs unmoved pieces on home+6 and home+2,
        // empty home+3 to home+5, and home+4 to home+6 free of attack. The king then lands on
        // home+4.
        int home = (side == WHITE) ? 24 : 108;
        if (isUnmoved(home + 6)) {
            if (isUnmoved(home + 2)) {
                if (pieceColor(home + 3) == NO_SQUARE) {
                    if (pieceColor(home + 4) == NO_SQUARE) {
                        if (pieceColor(home + 5) == NO_SQUARE) {
                            if (!isAttacked(home + 4, 1 - side)
                                    && !isAttacked(home + 5, 1 - side)
                                    && !isAttacked(home + 6, 1 - side)) {
                                addMove(arr, packMoveKind(home + 6, home + 4, CASTLE_QUEEN_SIDE));
                            }
                        }
                    }
                }
            }
            // King-side castling needs an unmoved piece on home+9, empty home+7 and home+8, and
            // home+6 to home+8 free of attack. The king then lands on home+8.
            if (isUnmoved(home + 9)) {
                if (pieceColor(home + 7) == NO_SQUARE) {
                    if (pieceColor(home + 8) == NO_SQUARE) {
                        if (!isAttacked(home + 6, 1 - side)
                                && !isAttacked(home + 7, 1 - side)
                                && !isAttacked(home + 8, 1 - side)) {
                            addMove(arr, packMoveKind(home + 6, home + 8, CASTLE_KING_SIDE));
                        }
                    }
                }
            }
        }
        if (ply == 0) {
            return arr;
        }
        // en passant is possible only right after an opposing pawn moved two squares
        int direction = (side == WHITE) ? (12) : (-12);
        // A pass is stored as 0, so from and to are 0; square 0 is border with pieceType 88, which
        // fails the pawn test.
        int lastMove = getMoveHistory(ply - 1);
        int to = moveTo(lastMove);
        int from = moveFrom(lastMove);
        // Requires a pawn that just moved two rows toward this side. For example, with White to
        // move, a black pawn from 100 to 76 gives 24 = 2*12, and a white pawn on 77 may capture
        // onto 88.
        if (pieceType(to) != PAWN || from - to != 2 * direction) {
            return arr;
        }
        if (isOccupied(to + 1) && pieceColor(to + 1) == side && pieceType(to + 1) == PAWN &&
                pieceColor(to + direction) == NO_SQUARE) {
            addMove(arr, packMoveKind(to + 1, to + direction, EN_PASSANT));
        }
        if (isOccupied(to - 1) && pieceColor(to - 1) == side && pieceType(to - 1) == PAWN &&
                pieceColor(to + direction) == NO_SQUARE) {
            addMove(arr, packMoveKind(to - 1, to + direction, EN_PASSANT));
        }

        return arr;
    }

    /**
     * Scans from the end of the list and returns the highest index whose from and to match,
     * ignoring the kind. It returns -1 when there is no match.
     */
    int indexOfMove(int[] arr, int from, int to) {
        for (int i = arr[0]; i > 0; i--) {
            if (moveFrom(arr[i]) == from) {
                if (moveTo(arr[i]) == to) {
                    {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    int indexOfMoveKind(int[] arr, int from, int to, int kind) {
        for (int i = arr[0]; i > 0; i--) {
            if (moveFrom(arr[i]) == from) {
                if (moveTo(arr[i]) == to) {
                    if (moveKind(arr[i]) == kind) {
                        {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * XORs each character with one of five fixed values chosen by its position modulo 5, writing
     * the result back into the char array before building the returned string.
     */
    private static String decryptString(String param) {
        char[] str = param.toCharArray();
        int len = str.length;

        char[] str1 = str;
        for (int l = 0; l < len; l++) {
            int m;
            char c = str1[l];
            switch (l % 5) {
                case 0:
                    m = 44;
                    break;
                case 1:
                    m = 59;
                    break;
                case 2:
                    m = 36;
                    break;
                case 3:
                    m = 61;
                    break;
                default:
                    m = 59;
                    break;
            }
            str1[l] = ((char) (c ^ m));
        }


        return new String(str1);


    }


}
