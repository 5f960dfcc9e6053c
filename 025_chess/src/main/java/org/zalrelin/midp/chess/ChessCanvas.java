/*
 * A MIDP canvas that plays chess against a computer opponent. The player moves a cursor with keys
 * or the pointer and picks two squares to make a move on a ChessBoard. After the player's move, a
 * SearchThread is started, and it hands its move back through onSearchResult. All drawing goes
 * into the off-screen boardImage in redrawBoard, and paint only copies that image, so state
 * changes are followed by redrawBoard and repaint. gameState drives the flow: IDLE becomes
 * SELECTING once an own piece is picked, then the move is played or a promotion list puts it in
 * MOVING, and THINKING lasts while the search runs before it ends in IDLE or OVER. saveGame and
 * loadGame store a version long, the board, gameState and difficultyLevel in one record, in that
 * order.
 */
package org.zalrelin.midp.chess;

import com.alcatelonetouchx.CanvasPlus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

class ChessCanvas extends CanvasPlus implements CommandListener {

    /**
     * Shares the value 3 with STATE_THINKING, so a comparison with either constant matches the
     * same state.
     */
    static final int STATE_SEARCHING = 3;
    static final int SIDE_WHITE = 1;
    static final String EMPTY_TEXT = "";

    /**
     * Colours are 0xRRGGBB; the constructor replaces both with black and white on displays
     * reporting fewer than four colours.
     */
    static final int DARK_COLOR_DEFAULT = 0x915A0A;
    static final int LIGHT_COLOR_DEFAULT = 0xFADCAD;
    static final int COLOR_BLACK = 0x000000;
    static final int COLOR_WHITE = 0xFFFFFF;

    private int darkSquareColor = DARK_COLOR_DEFAULT;
    private int lightSquareColor = LIGHT_COLOR_DEFAULT;

    /**
     * Sprite codes returned by pieceSpriteIndex and dispatched in drawPiece; 0 means an empty
     * square and draws nothing.
     */
    static final int PIECE_SPRITE_1 = 1;
    static final int PIECE_SPRITE_2 = 2;
    static final int PIECE_SPRITE_3 = 3;
    static final int PIECE_SPRITE_4 = 4;
    static final int PIECE_SPRITE_5 = 5;
    static final int PIECE_SPRITE_6 = 6;
    static final int PIECE_SPRITE_7 = 7;
    static final int PIECE_SPRITE_8 = 8;
    static final int PIECE_SPRITE_9 = 9;
    static final int PIECE_SPRITE_10 = 10;
    static final int PIECE_SPRITE_11 = 11;
    static final int PIECE_SPRITE_12 = 12;

    /**
     * Each piece image comes as an A/B pair, and drawPiece picks one by the colour of the square
     * underneath. The constructor loads the pairs from a folder that depends on sizeClass.
     */
    Image imgMarkLight = null;
    Image imgMarkDark = null;
    Image imgHighlightA = null;
    Image imgHighlightB = null;
    Image imgBishopA = null;
    Image imgBishopB = null;
    Image imgKnightA = null;
    Image imgKnightB = null;
    Image imgRookA = null;
    Image imgRookB = null;
    Image imgQueenA = null;
    Image imgQueenB = null;
    Image imgKingA = null;
    Image imgKingB = null;
    Image imgPawnA = null;
    Image imgPawnB = null;
    Image imgSelectA = null;
    Image imgSelectB = null;
    Image imgCursorA = null;
    Image imgCursorB = null;
    Image imgCursorSelA = null;
    Image imgCursorSelB = null;
    Image imgMarkerA = null;
    Image imgMarkerB = null;

    SpruceChessMidlet midlet = null;
    /**
     * Screen-sized off-screen buffer that redrawBoard fills and paint copies.
     */
    Image boardImage = null;
    Font font = null;
    /**
     * Measured from imgMarkerA after loading; drawPiece centres every sprite in its cell using
     * these two values.
     */
    private int markerWidth = 0;
    private int markerHeight = 0;
    /**
     * Drawn centred just below the board by redrawBoard.
     */
    public String statusText = EMPTY_TEXT;

    /**
     * Pixel size of one board square, fixed by the constructor from screen and font size.
     */
    int cellWidth;
    int cellHeight;
    int screenWidth;
    int screenHeight;
    /**
     * Pixel position of the board's top-left square; the frame is drawn one pixel outside it.
     */
    private int boardLeft;
    private int boardTop;

    /**
     * sizeClass selects the image folder in loadImage and the cursor style in drawCursor.
     */
    private static final int SIZE_SMALL = 0;
    private static final int SIZE_MEDIUM = 1;
    private static final int SIZE_LARGE = 2;
    private int sizeClass = SIZE_MEDIUM;
    /**
     * Minimum cell sizes per size class, indexed by sizeClass; the constructor uses whichever is
     * larger, this or the space the screen allows.
     */
    private static final int[] CELL_WIDTHS = {6, 9, 14};
    private static final int[] CELL_HEIGHTS = {5, 9, 14};

    static final int BOARD_COLS = 8;
    static final int BOARD_ROWS = 8;
    /**
     * Board index of the leftmost square of each screen row, 12 apart. Screen row 0 maps to the
     * highest rank and row 7 to index 26, which toRank turns into rank 0.
     */
    static final int[] SQUARE_OFFSETS = {110, 98, 86, 74, 62, 50, 38, 26};

    /**
     * Current cursor square as column (X) and row (Y), both kept in 0..7 by the key handlers'
     * wrap-around.
     */
    int cursorY = 5;
    int cursorX = 5;
    boolean hasSelection = false;
    /**
     * Square picked first in a two-step move; it is drawn only while hasSelection is true and set
     * by handleSelection before use.
     */
    int selectedY = 5;
    int selectedX = 55555;

    ChessBoard game;
    int gameState;
    /**
     * Index chosen in the level menu; the search depth passed to SearchThread is this plus one.
     */
    int difficultyLevel = 0;

    static final int STATE_IDLE = 0;
    static final int STATE_SELECTING = 1;
    static final int STATE_MOVING = 2;
    static final int STATE_THINKING = 3;
    static final int STATE_PROMOTING = 4;
    static final int STATE_OVER = 5;

    /**
     * Cached legal moves for the current position, filled on demand by handleSelection; null means
     * the list must be regenerated. Every move played sets it back to null.
     */
    int[] legalMoves = null;
    /**
     * Non-null while a search is running; startSearch throws if one is already set, so
     * cancelSearch or onSearchResult must clear it first.
     */
    SearchThread searchThread = null;

    /**
     * Shared by the level and colour menus; commandAction tells the two apart by the Displayable
     * it receives.
     */
    private Command okCommand = new Command(
            xorString(""),
            Command.OK, 0);
    private Command backCommand = new Command(
            xorString(""),
            Command.CANCEL, 0);

    /**
     * Lists kept only while shown; commandAction drops all three after any command.
     */
    private List mainMenu = null;
    private List levelMenu = null;
    private List colorMenu = null;

    /**
     * Chooses the layout from the screen size, loads the image set that fits, then starts a fresh
     * game through reset.
     */
    ChessCanvas(SpruceChessMidlet midlet) {
        this.midlet = midlet;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();

        font = getFont(0, 0, 8);

        // choose the image set by how many pixel rows a board square can get
        int rowHeight = (screenHeight - font.getHeight() - 1) / BOARD_ROWS;
        // Example: a 128x160 screen with a 15-pixel font gives (160-15-1)/8 = 18 pixels per row,
        // which is the large set.
        if (rowHeight < 9) {
            sizeClass = SIZE_SMALL;
        } else if (rowHeight < 14) {
            sizeClass = SIZE_MEDIUM;
        } else {
            sizeClass = SIZE_LARGE;
        }

        // Continuing the example, cellWidth = max(14, 127/8=15) = 15 and cellHeight = max(14, 18)
        // = 18.
        cellWidth = Math.max(CELL_WIDTHS[sizeClass], (screenWidth - 1) / BOARD_COLS);
        cellHeight = Math.max(CELL_HEIGHTS[sizeClass], (screenHeight - font.getHeight() - 1) / BOARD_ROWS);

        // Limits width to height plus two so squares stay close to square; a 21x14 cell would
        // become 16x14.
        if (cellWidth - cellHeight > 2) {
            cellWidth = cellHeight + 2;
        }

        // Centres the board and keeps at least one pixel for the frame. In the example, boardLeft
        // = ((128-120)>>1)-1 = 3, while boardTop computes to -1 and is raised to 1.
        boardLeft = Math.max(1, ((screenWidth - (cellWidth * BOARD_COLS)) >> 1) - 1);
        boardTop = Math.max(1, ((screenHeight - font.getHeight() - (cellHeight * BOARD_ROWS)) >> 1) - 1);

        if (midlet.display.numColors() < 4) {
            darkSquareColor = COLOR_BLACK;
            lightSquareColor = COLOR_WHITE;
        }

        // Loading stops at the first image that fails; the message is printed and the remaining
        // fields keep null.
        try {
            boardImage = Image.createImage(screenWidth, screenHeight);
            imgMarkLight = loadImage(xorString(""));
            imgMarkDark = loadImage(xorString(""));
            imgHighlightA = loadImage(xorString(""));
            imgHighlightB = loadImage(xorString(""));
            imgKnightA = loadImage(xorString(""));
            imgKnightB = loadImage(xorString(""));
            imgBishopA = loadImage(xorString(""));
            imgBishopB = loadImage(xorString(""));
            imgQueenA = loadImage(xorString(""));
            imgQueenB = loadImage(xorString(""));
            imgRookA = loadImage(xorString(""));
            imgRookB = loadImage(xorString(""));
            imgPawnA = loadImage(xorString(""));
            imgPawnB = loadImage(xorString(""));
            imgKingA = loadImage(xorString(""));
            imgKingB = loadImage(xorString(""));
            imgCursorA = loadImage(xorString(""));
            imgCursorB = loadImage(xorString(""));
            imgSelectA = loadImage(xorString(""));
            imgSelectB = loadImage(xorString(""));
            imgMarkerA = loadImage(xorString(""));
            imgMarkerB = loadImage(xorString(""));
            imgCursorSelA = loadImage(xorString(""));
            imgCursorSelB = loadImage(xorString(""));
        } catch (Exception ex) {
            System.out.println(xorString("") + ex.getMessage());
        }

        markerWidth = imgMarkerA.getWidth();
        markerHeight = imgMarkerA.getHeight();

        // The board must exist before reset, which calls game.reset and redraws from it.
        game = new ChessBoard();

        reset();
    }

    /**
     * Stops any running search before clearing the board. Setting IDLE here also makes
     * onSearchResult ignore a move that arrives late.
     */
    void reset() {
        cancelSearch();
        game.reset();
        legalMoves = null;
        gameState = STATE_IDLE;
        statusText = xorString("");
        hasSelection = false;
        redrawBoard();
        System.gc();
        repaint();
    }

    /**
     * Reads the single saved record back in the order saveGame wrote it. game is replaced only
     * after the board has been read in full, and updateState then resumes play in the restored
     * state.
     */
    void loadGame() {
        cancelSearch();

        RecordStore store = null;
        DataInputStream input = null;

        try {
            // Opened with create set to false, so a missing store throws and ends up in the catch
            // block.
            store = RecordStore.openRecordStore(xorString(""), false);

            // An empty store loads nothing, and the current game continues through updateState.
            if (store.getNumRecords() != 0) {
                byte[] data = store.getRecord(1);
                input = new DataInputStream(new ByteArrayInputStream(data));

                // Records not starting with version 3 are rejected, and the catch block then
                // deletes the whole store.
                if (input.readLong() != 3) {
                    throw new Exception(xorString(""));
                }

                ChessBoard chessBoard = new ChessBoard();
                chessBoard.load(input);
                this.gameState = input.readInt();
                this.difficultyLevel = input.readInt();

                input.close();
                input = null;
                store.closeRecordStore();
                store = null;

                game = chessBoard;
            }
        } catch (Exception ex) {
            try {
                if (input != null) {
                    input.close();
                }

                if (store != null) {
                    store.closeRecordStore();
                }

                RecordStore.deleteRecordStore(xorString(""));
            } catch (Exception fatal) {
            }
        }

        updateState();
    }

    /**
     * Writes the version, board, gameState and difficultyLevel into one record, the same order
     * loadGame reads. Any running search is stopped first and restarted at the end if the computer
     * was to move.
     */
    void saveGame() {
        cancelSearch();

        RecordStore store = null;
        DataOutputStream output = null;

        try {
            store = RecordStore.openRecordStore(xorString(""), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream(512);
            output = new DataOutputStream(out);
            output.writeLong(3);
            game.save(output);
            output.writeInt(this.gameState);
            output.writeInt(this.difficultyLevel);

            // The first save adds the record, which gets ID 1 in a new store; later saves
            // overwrite record 1, the one loadGame reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(out.toByteArray(), 0, out.size());
            } else {
                store.setRecord(1, out.toByteArray(), 0, out.size());
            }
        } catch (Exception ex) {

        } finally {
            try {
                if (output != null) {
                    output.close();
                    output = null;
                }

                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (Exception fatal) {
            }
        }

        if (this.gameState == STATE_THINKING) {
            startSearch();
        }
    }

    /**
     * Settles the canvas after a load or a menu. THINKING restarts the search, and OVER keeps its
     * state with a new status text. Every other state, such as SELECTING or MOVING from a saved
     * game, is reset to IDLE with no selection.
     */
    void updateState() {
        legalMoves = null; // the position or the side to move may have changed
        if (this.gameState == STATE_THINKING) {
            startSearch();
        } else if (this.gameState == STATE_OVER) {
            statusText = xorString("");
            redrawBoard();
            repaint();
        } else {
            this.gameState = STATE_IDLE;
            statusText = xorString("");
            hasSelection = false;
            redrawBoard();
            repaint();
        }
    }

    /**
     * Draws the text label for a sprite code at cell (file, boardIndex) in black on light squares
     * and white on dark ones. Positions are cell offsets only, without boardLeft or boardTop.
     */
    public void paintCell(Graphics g, int rank, int file, int boardIndex) {

        g.setColor(isLightSquare(file, boardIndex)
                ? COLOR_BLACK : COLOR_WHITE);

        String label = "";

        switch (rank) {
            case PIECE_SPRITE_1:
                label = "";
                break;
            case PIECE_SPRITE_2:
                label = "";
                break;
            case PIECE_SPRITE_3:
                label = "";
                break;
            case PIECE_SPRITE_4:
                label = "";
                break;
            case PIECE_SPRITE_5:
                label = "";
                break;
            case PIECE_SPRITE_6:
                label = "";
                break;
            case PIECE_SPRITE_7:
                label = "";
                break;
            case PIECE_SPRITE_8:
                label = "";
                break;
            case PIECE_SPRITE_9:
                label = "";
                break;
            case PIECE_SPRITE_10:
                label = "";
                break;
            case PIECE_SPRITE_11:
                label = "";
                break;
            case PIECE_SPRITE_12:
                label = "";
                break;
            default:
                break;
        }

        g.drawString(label,
                file * cellWidth + 2, boardIndex * cellHeight,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Only copies the buffer, so a repaint without a preceding redrawBoard shows the previous
     * frame.
     */
    public void paint(Graphics g) {
        g.drawImage(
                boardImage,
                0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rebuilds the whole frame: background, 64 squares column by column with their pieces, the
     * cursor, the selection frame, the border and the status line.
     */
    private void redrawBoard() {

        Graphics g = boardImage.getGraphics();
        g.setColor(COLOR_WHITE);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(COLOR_BLACK);
        g.setFont(font);
        int piece = 0;
        for (int x = 0; x < BOARD_COLS; x++) {
            for (int y = 0; y < BOARD_ROWS; y++) {

                // Squares where column plus row is even are light, so the top-left square is
                // light.
                g.setColor((isLightSquare(x, y))
                        ? lightSquareColor : darkSquareColor);

                g.fillRect(boardLeft + x * cellWidth, boardTop
                        + y * cellHeight, cellWidth, cellHeight);

                if ((piece = pieceSpriteIndex(x, y)) != 0) {
                    drawPiece(g, piece, x, y);
                }
            }
        }

        // Drawn after all squares so the cursor frame sits on top of pieces; the selection frame
        // follows the same rule.
        drawCursor(g, cursorX, cursorY, isLightSquare(cursorX, cursorY));

        if (hasSelection) {
            drawCursor(g, selectedX, selectedY, isLightSquare(selectedX, selectedY));
        }

        g.setColor(COLOR_BLACK);
        // Frame one pixel outside the squares on every side, which is why boardLeft and boardTop
        // are at least 1.
        g.drawRect(boardLeft - 1, boardTop - 1, BOARD_COLS * cellWidth + 1, BOARD_ROWS * cellHeight + 1);
        g.drawString(statusText, screenWidth >> 1, boardTop + BOARD_ROWS * cellHeight,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws two nested rectangles in opposite colours so the frame shows on both light and dark
     * squares. For medium and large cells both frames lie inside the square. Small cells instead
     * place the outer frame one pixel outside the square and the inner one on its edge.
     */
    private void drawCursor(Graphics g, int x, int y, boolean lightSquare) {

        if (this.sizeClass != SIZE_SMALL) {
            g.setColor(lightSquare ? COLOR_WHITE : COLOR_BLACK);

            g.drawRect(boardLeft + x * cellWidth, boardTop + y * cellHeight, cellWidth - 1, cellHeight - 1);

            g.setColor(lightSquare ? COLOR_BLACK : COLOR_WHITE);

            g.drawRect(boardLeft + x * cellWidth + 1, boardTop + y * cellHeight + 1, cellWidth - 3, cellHeight - 3);
            return;
        }

        // small squares: draw the frame around the square instead of inside it
        int inner = !lightSquare ? COLOR_BLACK : COLOR_WHITE;
        int outer = lightSquare ? 0 : COLOR_WHITE;

        g.setColor(inner);
        g.drawRect(boardLeft + x * cellWidth - 1, boardTop + y * cellHeight - 1, cellWidth + 1, cellHeight + 1);
        g.setColor(outer);
        g.drawRect(boardLeft + x * cellWidth, boardTop + y * cellHeight, cellWidth - 1, cellHeight - 1);
    }

    /**
     * rank is the column and file the row, as redrawBoard passes them. Sprites are centred using
     * the marker size: a 15-pixel cell with a 13-pixel sprite gives an offset of 1.
     */
    public void drawPiece(Graphics g, int piece, int rank, int file) {
        // Negation of isLightSquare, so the A images are drawn on dark squares, where column plus
        // row is odd.
        boolean whiteSquare = !isLightSquare(rank, file);

        int xpos = boardLeft + Math.max(0, (cellWidth - markerWidth) / 2);
        int ypos = boardTop + Math.max(0, (cellHeight - markerHeight) / 2);

        // Each sprite code selects one image pair; the codes come from pieceSpriteIndex.
        switch (piece) {
            case PIECE_SPRITE_1:
                if (whiteSquare) {
                    g.drawImage(imgCursorSelA, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgCursorSelB, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case PIECE_SPRITE_2:
                if (whiteSquare) {
                    g.drawImage(imgSelectA, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgSelectB, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case PIECE_SPRITE_3:
                if (whiteSquare) {
                    g.drawImage(imgBishopA, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgBishopB, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case PIECE_SPRITE_4:
                if (whiteSquare) {
                    g.drawImage(imgRookA, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgRookB, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case PIECE_SPRITE_5:
                if (whiteSquare) {
                    g.drawImage(imgKingA, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgKingB, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case PIECE_SPRITE_6:
                if (whiteSquare) {
                    g.drawImage(imgHighlightA, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgHighlightB, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case PIECE_SPRITE_7:
                if (whiteSquare) {
                    g.drawImage(imgMarkerA, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgMarkerB, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case PIECE_SPRITE_8:
                if (whiteSquare) {
                    g.drawImage(imgCursorA, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgCursorB, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case PIECE_SPRITE_9:
                if (whiteSquare) {
                    g.drawImage(imgKnightA, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgKnightB, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case PIECE_SPRITE_10:
                if (whiteSquare) {
                    g.drawImage(imgQueenA, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgQueenB, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case PIECE_SPRITE_11:
                if (whiteSquare) {
                    g.drawImage(imgPawnA, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgPawnB, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case PIECE_SPRITE_12:
                if (whiteSquare) {
                    g.drawImage(imgMarkLight, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(imgMarkDark, rank * cellWidth + xpos, file * cellHeight + ypos, Graphics.TOP | Graphics.LEFT);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by drawing and cursor code so square colour, sprite choice and cursor contrast agree.
     */
    boolean isLightSquare(int rank, int file) {
        return ((rank + file) % 2 == 0);
    }

    /**
     * Input is ignored while the computer is thinking. The check holds the same lock as
     * onSearchResult, so it sees the state that method sets. Number keys and game actions do the
     * same thing.
     */
    public void keyPressee(int keyCode) {
        synchronized (this) {
            if (gameState == STATE_THINKING) {
                return;
            }
        }

        int actionCode = this.getGameAction(keyCode);

        if (keyCode == Canvas.KEY_NUM5 || actionCode == Canvas.FIRE) {
            handleSelection();
            return;
        }

        // The cursor wraps at the edges: moving down from row 7 goes to row 0, and the other
        // directions wrap the same way.
        if (keyCode == Canvas.KEY_NUM8 || actionCode == Canvas.DOWN) {
            ++cursorY;
            if (cursorY > BOARD_ROWS - 1) {
                cursorY = 0;
            }

            redrawBoard();
            repaint();
            return;
        }

        if (keyCode == Canvas.KEY_NUM2 || actionCode == Canvas.UP) {
            --cursorY;
            if (cursorY < 0) {
                cursorY = BOARD_ROWS - 1;
            }

            redrawBoard();
            repaint();
            return;
        }

        if (keyCode == Canvas.KEY_NUM4 || actionCode == Canvas.LEFT) {
            --cursorX;
            if (cursorX < 0) {
                cursorX = BOARD_COLS - 1;
            }

            redrawBoard();
            repaint();
            return;
        }

        if (keyCode == Canvas.KEY_NUM6 || actionCode == Canvas.RIGHT) {
            ++cursorX;
            if (cursorX > BOARD_COLS - 1) {
                cursorX = 0;
            }

            redrawBoard();
            repaint();
            return;
        }

        // Any other key only repaints the existing frame.
        repaint();
    }

    /**
     * Moves the cursor to the touched square and treats the touch like the fire key. Ignored while
     * thinking, as in keyPressee.
     */
    protected void pointerPressed(int x, int y) {
        synchronized (this) {
            if (gameState == STATE_THINKING) {
                return;
            }
        }

        // Pixels become cells by integer division; with boardLeft 3 and cellWidth 15, x = 50 gives
        // column (50-3)/15 = 3.
        x = (x - boardLeft) / cellWidth;
        y = (y - boardTop) / cellHeight;

        if (x < 0 || y < 0 || x >= BOARD_COLS || y >= BOARD_ROWS) {
            return;
        }

        cursorX = x;
        cursorY = y;

        redrawBoard();
        handleSelection();

        repaint();
    }

    /**
     * First press in IDLE picks an own piece and moves to SELECTING. The second press looks up a
     * legal move from the selection to the cursor and plays it or opens the promotion list.
     * Returns true when something was selected or played.
     */
    boolean handleSelection() {
        int index = cellIndex(cursorX, cursorY);

        switch (gameState) {
            case STATE_IDLE: {
                // A colour of -1 marks an empty square; the press is ignored.
                if (game.pieceColor(index) == -1) {
                    repaint();
                    return false;
                }
                // A piece of the side not to move is refused with a message, and the state stays
                // IDLE.
                if (game.pieceColor(index) != game.sideToMove()) {

                    statusText = xorString("");
                    redrawBoard();
                    repaint();
                    return false;
                }
                gameState = STATE_SELECTING;

                statusText = cellName(index, true);
                selectedY = cursorY;
                selectedX = cursorX;
                hasSelection = true;
                redrawBoard();
                repaint();
                return true;
            }
            case STATE_SELECTING:
                break;
            // A press in STATE_PROMOTING throws an Error; MOVING, THINKING and OVER return false
            // without action.
            case STATE_PROMOTING:
                throw new Error(xorString(""));
            default:
                return false;
        }

        int fromIndex = cellIndex(selectedX, selectedY);
        int move = 0;
        int moveIndex = 0;

        // Generated only once per position and reused until a move is played.
        if (null == legalMoves) {
            legalMoves = game.getLegalMoves();
        }

        // A destination with no legal move cancels the selection and returns to IDLE.
        if ((moveIndex = game.indexOfMove(legalMoves, fromIndex, index)) == -1) {

            statusText = xorString("");
            gameState = STATE_IDLE;
            hasSelection = false;
            redrawBoard();
            repaint();
            return false;
        }

        statusText = cellName(legalMoves[moveIndex], false);
        redrawBoard();
        repaint();
        // Forces the status line with the move onto the screen before the move is played and a
        // search may start.
        serviceRepaints();

        move = ChessBoard.moveKind(legalMoves[moveIndex]);

        // Kinds 12, 6, 8 and 10 are the same values commandAction maps the four list entries to.
        // They open the choice list, and every other kind is played at once.
        if (move != 12 && move != 6 && move != 8 && move != 10) {
            game.playMove(legalMoves[moveIndex]);

            legalMoves = null;
            hasSelection = false;
            gameState = STATE_IDLE;
            redrawBoard();
            repaint();

            // Status values other than 0 and 2 continue the game with the computer to move. 0 and
            // 2 end it, each with its own message.
            if (game.status != 0 && game.status != 2) {
                startSearch();
                return true;
            }

            statusText = game.status == 0
                    ? xorString("") : xorString("");
            gameState = STATE_OVER;

            redrawBoard();
            repaint();
            return true;
        }

        // promotion: let the player choose the new piece
        statusText = xorString("");
        redrawBoard();
        repaint();
        gameState = STATE_MOVING;

        String[] choices = new String[2];
        choices[0] = xorString("");
        choices[1] = xorString("");

        // Entry order matters: commandAction maps index 0 to kind 12, 1 to 8, 2 to 10 and 3 to 6.
        // Each entry's image depends on whether sideToMove is 0.
        mainMenu = new List(xorString(""), Choice.IMPLICIT);

        mainMenu.append(xorString(""), game.sideToMove() == 0 ? imgSelectB : imgCursorB);
        mainMenu.append(xorString(""), game.sideToMove() == 0 ? imgBishopB : imgKnightB);
        mainMenu.append(xorString(""), game.sideToMove() == 0 ? imgKingB : imgPawnB);
        mainMenu.append(xorString(""), game.sideToMove() == 0 ? imgRookB : imgQueenB);

        mainMenu.setCommandListener(this);
        // The board is shown again by executeMove once an entry is chosen.
        midlet.display.setCurrent(mainMenu);

        return true;
    }

    /**
     * Plays the promotion move with the chosen kind from the stored selection to the cursor
     * square, then starts the search or ends the game as handleSelection does. If no legal move
     * matches, nothing is played and gameState keeps its value.
     */
    public void executeMove(int moveType) {
        midlet.display.setCurrent(this);
        int moveIndex = cellIndex(selectedX, selectedY);
        int dstIndex = cellIndex(cursorX, cursorY);

        int move = game.indexOfMoveKind(legalMoves, moveIndex, dstIndex, moveType);

        if (move != -1) {
            game.playMove(legalMoves[move]);
            hasSelection = false;
            legalMoves = null;

            redrawBoard();
            repaint();
            serviceRepaints();

            if (game.status != 0 && game.status != 2) {
                startSearch();
                return;
            }

            statusText = game.status == 0
                    ? xorString("") : xorString("");
            gameState = STATE_OVER;

            redrawBoard();
            repaint();
        }
    }

    /**
     * Handles the three lists. The level OK stores the index, and the colour OK may swap which
     * side the computer plays. A selection in the promotion list plays the move. Back and OK both
     * fall through to drop the lists and, except after a promotion, show the board and call
     * updateState.
     */
    public void commandAction(Command com, Displayable dis) {
        int moveType = 0;
        boolean displayBoard = true;

        if (dis == levelMenu && com == okCommand) {
            difficultyLevel = levelMenu.getSelectedIndex();
        } else if (dis == colorMenu && com == okCommand) {
            // List entry 0 stands for side value 1, matching the selection showColorMenu makes.
            int newColor = colorMenu.getSelectedIndex() == 0 ? 1 : 0;

            // Toggling between THINKING and IDLE hands the side to move to the other party;
            // updateState below then starts the search if it is now THINKING.
            if (newColor != getPlayerColor()) {

                if (gameState == STATE_THINKING) {
                    gameState = STATE_IDLE;
                } else {
                    gameState = STATE_THINKING;
                }
            }
        } else if (dis == mainMenu && com == List.SELECT_COMMAND) {
            // executeMove has already shown the board and may have started a search, so
            // updateState must not run again.
            displayBoard = false;

            switch (mainMenu.getSelectedIndex()) {
                case 0:
                    moveType = 12;
                    break;
                case 1:
                    moveType = 8;
                    break;
                case 2:
                    moveType = 10;
                    break;
                case 3:
                    moveType = 6;
                    break;
            }

            executeMove(moveType);
        }
        mainMenu = null;
        levelMenu = null;
        colorMenu = null;

        if (displayBoard) {
            midlet.display.setCurrent(this);
            updateState();
        }
        System.gc();
    }

    /**
     * Stops the search before showing the list. commandAction's updateState restarts it, even
     * after Back, if the state is still THINKING.
     */
    public void showColorMenu() {
        cancelSearch();
        String[] colors = null;
        colors = new String[2];
        colors[0] = xorString("");
        colors[1] = xorString("");

        colorMenu = new List(xorString(""), Choice.EXCLUSIVE, colors, null);
        colorMenu.addCommand(okCommand);
        colorMenu.addCommand(backCommand);
        colorMenu.setSelectedIndex(getPlayerColor() == 1 ? 0 : 1, true);
        colorMenu.setCommandListener(this);
        midlet.display.setCurrent(colorMenu);
    }

    /**
     * Returns the sideToMove value of the player's side. While the computer thinks, the player is
     * the side not to move; otherwise it is the side to move. Example: sideToMove 0 with THINKING
     * returns 1.
     */
    public int getPlayerColor() {
        boolean isWhite = game.sideToMove() == 0 && gameState == STATE_THINKING
                || game.sideToMove() == 1 && gameState != STATE_THINKING;
        return isWhite ? 1 : 0;
    }

    /**
     * Six entries; the chosen index becomes difficultyLevel, giving search depths 1 to 6.
     */
    public void showDifficultyMenu() {

        cancelSearch();
        String colors[] = null;

        colors = new String[6];
        colors[0] = "";
        colors[1] = "";
        colors[2] = "";
        colors[3] = "";
        colors[4] = "";
        colors[5] = "";

        levelMenu = new List(
                xorString(""),
                Choice.EXCLUSIVE, colors, null);

        levelMenu.addCommand(okCommand);
        levelMenu.addCommand(backCommand);
        levelMenu.setSelectedIndex(difficultyLevel, true);
        levelMenu.setCommandListener(this);
        midlet.display.setCurrent(levelMenu);
    }

    /**
     * THINKING is set before the thread starts, so input is blocked and onSearchResult accepts the
     * result. Calling this while searchThread is set throws an Error.
     */
    void startSearch() {
        if (searchThread != null) {
            throw new Error(xorString(""));
        }

        gameState = STATE_THINKING;

        statusText = xorString("");
        redrawBoard();
        repaint();

        searchThread
                = new SearchThread(game, this, difficultyLevel + 1);
        searchThread.start();

    }

    /**
     * Asks the thread to stop and drops it. gameState is left unchanged, so callers set or restore
     * it themselves.
     */
    void cancelSearch() {
        if (searchThread == null) {
            return;
        }

        searchThread.requestStop();
        searchThread = null;
    }

    /**
     * Callback for SearchThread's chosen move. The move is applied only if gameState is still
     * THINKING; otherwise the board is left unchanged. Status 0 or 2 ends the game, and any other
     * status returns control to the player with the move shown.
     */
    public void onSearchResult(int move) {
        synchronized (this) {
            if (gameState == STATE_THINKING) {

                game.playMove(move);

                String moveName = cellName(move, false);

                if (game.status == 0 || game.status == 2) {
                    statusText = game.status == 0
                            ? xorString("") : xorString("");
                    gameState = STATE_OVER;
                } else {
                    gameState = STATE_IDLE;
                    statusText = moveName + xorString("");
                }
            }
        }

        // Cleared in every case so a later startSearch does not throw.
        searchThread = null;
        redrawBoard();
        repaint();
    }

    /**
     * Builds coordinates from board indexes: file letter from toFile, rank digit from toRank.
     * Index 113 gives 'd' and '8'. With selectionOnly, only the from square is written.
     */
    String cellName(int move, boolean selectionOnly) {
        StringBuffer str = new StringBuffer(8);

        int index = ChessBoard.moveFrom(move);
        int index2 = ChessBoard.moveTo(move);

        str.append((char) ('a' + toFile(index)));
        str.append((char) ('1' + toRank(index)));

        if (!selectionOnly) {
            str.append((char) ('a' + toFile(index2)));
            str.append((char) ('1' + toRank(index2)));
            str.append(EMPTY_TEXT);
        }

        return str.toString();
    }

    /**
     * Medium images use the name as given, and the other two size classes add their own prefix.
     */
    private Image loadImage(String fileName) throws IOException {
        if (this.sizeClass == SIZE_MEDIUM) {
            return Image.createImage(fileName);
        }

        if (this.sizeClass == SIZE_LARGE) {
            return Image.createImage(xorString("") + fileName);
        }

        return Image.createImage(xorString("") + fileName);
    }

    /**
     * Column rank and row file give SQUARE_OFFSETS[file] + rank; (3, 0) is 113 and (0, 7) is 26.
     */
    int cellIndex(int rank, int file) {
        return SQUARE_OFFSETS[file] + rank;
    }

    /**
     * Inverse of cellIndex for ranks: (113 - 26) / 12 = 7, and toFile gives (113 - 26) % 12 = 3.
     */
    int toRank(int rank) {
        return (rank - 26) / 12;
    }

    int toFile(int file) {
        return (file - 26) % 12;
    }

    /**
     * Maps the piece on a screen square to a sprite code, or 0 when pieceColor is -1. Types 6 and
     * 106 share sprites, as do 14 and 114. Any other type throws an Error.
     */
    int pieceSpriteIndex(int rank, int file) {
        final int index = cellIndex(rank, file);
        final int color = game.pieceColor(index);
        final int type = game.pieceType(index);

        if (color == -1) {
            return 0;
        }

        switch (type) {
            case 2: {
                return color == 0 ? PIECE_SPRITE_6 : PIECE_SPRITE_12;
            }
            case 6:
            case 106: {
                return color == 0 ? PIECE_SPRITE_4 : PIECE_SPRITE_10;
            }
            case 8: {
                return color == 0 ? PIECE_SPRITE_3 : PIECE_SPRITE_9;
            }
            case 10: {
                return color == 0 ? PIECE_SPRITE_5 : PIECE_SPRITE_11;
            }
            case 12: {
                return color == 0 ? PIECE_SPRITE_2 : PIECE_SPRITE_8;
            }
            case 14:
            case 114: {
                return color == 0 ? PIECE_SPRITE_1 : PIECE_SPRITE_7;
            }
        }

        throw new Error(xorString(""));
    }

    // decodes a string stored XOR-ed with a repeating five-value key
    private static String xorString(String str) {
        char[] chars = str.toCharArray();

        // XOR is its own inverse, so running the result through again restores the input.
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars);
    }
}
