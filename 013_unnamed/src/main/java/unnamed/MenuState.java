/*
 * Builds the menu and dialog screens of the game UI and lays them out, keeping all of its state in
 * static fields. The show methods take a numeric state and choose a layer, soft keys and texts for
 * it. showScreen activates that layer and stores its mode and status message; buildSlot then wraps
 * the texts with layoutText and computes the box, the text origins and the scroll window in that
 * layer's slot. Layer 1 dialogs use index 0 and layer 2 dialogs index 1 of the two-element
 * per-slot arrays. resumeState closes layer 2 and, when no dialog layer is left, picks the in-game
 * state again. A MenuState must be constructed first, because its constructor creates the soft-key
 * arrays and measures the font.
 */
package unnamed;

import code.GameProc;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;

public final class MenuState {

    /**
     * Resource path of the UI text table, which is read into gameUiStrings when the class is
     * initialized; every index into gameUiStrings in this class assumes that the file supplies
     * that entry.
     */
    private static String gameUiPropsPath = "/itnal_gameui.properties";
    private static String[] gameUiStrings = PropertyLoader.readPropertyArray(gameUiPropsPath);

    /**
     * Active flag for each of layers 0 to 2. activateLayer sets one flag and clears the flags
     * above it; getActiveSlot reads layers 2 and 1 to choose the dialog slot.
     */
    public static boolean[] stateFlags = new boolean[3];
    /**
     * Mode value that showScreen stores for layer 1 (index 0) and layer 2 (index 1); layer 0
     * stores none.
     */
    public static short[] stateValues = new short[2];
    /**
     * currentState is the state on screen and pendingState is the one that resumeState returns to.
     * showState sets both. The message, image and selection dialogs set only currentState, so
     * resuming from them returns to the state shown before them.
     */
    public static short currentState;
    public static short pendingState;
    public static String statusMessage;
    /**
     * True while a show method is building its screen; it is reset to false when the method
     * finishes.
     */
    public static boolean busy;
    public static boolean pendingRefresh;
    /**
     * Pixel padding between rows and around the text inside a box; buildSlot and initScrollbar add
     * these values into every height and text position.
     */
    public static byte linePadding = 1;
    public static byte marginLeft = 6;
    public static byte marginRight = 6;
    public static byte marginTop = 2;
    public static byte marginBottom = 1;
    /**
     * titleWidth is the small-font width of gameUiStrings[0] and sets the width of option-only
     * (kind 6) boxes; lineHeight is the small-font height. Both are measured in initLayout.
     */
    public static short titleWidth;
    public static short lineHeight;
    /**
     * Each array of two is indexed by dialog slot: 0 for layer 1 and 1 for layer 2.
     */
    public static Image[] dialogImages = new Image[2];
    public static String[] titles = new String[2];
    public static String[] bodies = new String[2];
    public static String[] options = new String[2];
    public static String[] footers = new String[2];
    public static String[] notes = new String[2];
    /**
     * Row tables from layoutText, where each row holds a start index and a length in its text.
     * There is only one table of each kind, so each holds the layout of whichever slot was built
     * last. In kind 5, titleLayout receives the body text.
     */
    public static short[][] titleLayout;
    public static short[][] bodyLayout;
    public static short[][] optionLayout;
    public static short[][] optionOnlyLayout;
    public static short[][] footerLayout;
    public static short[][] noteLayout;
    /**
     * Row count from the latest layoutText call; buildSlot reads it right after each call. As a
     * byte it holds at most 127.
     */
    private static byte lineCount;
    private static byte[] bodyRows = new byte[2];
    public static byte[] optionRows = new byte[2];
    public static byte[] footerRows = new byte[2];
    public static byte[] noteRows = new byte[2];
    /**
     * For a scrolling slot, the total number of rows in its scrolling part; for a non-scrolling
     * option list, the last row index (rows minus one).
     */
    public static byte[] visibleRowCount = new byte[2];
    /**
     * Number of whole rows that fit in the scroll track, computed by initScrollbar.
     */
    public static byte[] visibleLines = new byte[2];
    public static short noteGap = 1;
    public static short[] dialogX = new short[2];
    public static short[] dialogY = new short[2];
    public static short[] dialogWidth = new short[2];
    public static short[] dialogHeight = new short[2];
    public static short[] titleX = new short[2];
    public static short[] titleY = new short[2];
    public static short[] textX = new short[2];
    public static short[] textY = new short[2];
    public static short[] optionsY = new short[2];
    public static short[] bodyBottomY = new short[2];
    public static short[] scrollEndY = new short[2];
    public static short[] optionClipX = new short[2];
    public static short[] optionClipY = new short[2];
    public static short[] bodyClipX = new short[2];
    public static short[] bodyClipY = new short[2];
    public static short[] optionClipWidth = new short[2];
    public static short[] bodyClipWidth = new short[2];
    public static byte[] selectedIndex = new byte[2];
    public static boolean[] scrollableBody = new boolean[2];
    public static boolean[] scrollableOptions = new boolean[2];
    public static boolean[] scrollable = new boolean[2];
    public static short[] scrollbarX = new short[2];
    public static short[] scrollTrackTop = new short[2];
    public static short[] scrollTrackHeight = new short[2];
    public static short[] scrollThumbX = new short[2];
    public static short[] scrollThumbY = new short[2];
    public static short[] scrollThumbHeight = new short[2];
    /**
     * scrollStart and scrollEnd are the visible window of body rows; scrollFrom and scrollTo hold
     * the same kind of window for option rows.
     */
    public static short[] scrollStart = new short[2];
    public static short[] scrollEnd = new short[2];
    public static byte[] scrollFrom = new byte[2];
    public static byte[] scrollTo = new byte[2];
    public static short[] footerScrollStart = new short[2];
    public static short[] footerScrollEnd = new short[2];
    /**
     * True only for kind 8 boxes.
     */
    public static boolean[] centered = new boolean[2];
    /**
     * Filled only by mode-1 layouts, which are option lists. newlineCount is the number of line
     * breaks in the text, and lineLengths holds how many rows each of those lines wrapped into;
     * findLineAt and getLineStart walk these counts.
     */
    public static byte newlineCount;
    public static byte lineIndexCounter;
    public static byte[] lineLengths;
    /**
     * Top-left corners of a 3-by-4 grid of slots, filled row by row in initLayout.
     */
    public static short[] slotX = new short[12];
    public static short[] slotY = new short[12];
    public static short slotWidth;
    public static short slotHeight;

    /**
     * A value of 0 makes setSelectionMode show slotNames as the slot labels; any other value shows
     * slotDescriptions.
     */
    public static byte selectionMode;
    public static String[] slotLabels = new String[12];
    /**
     * Per-slot grid data. initLayout marks every slot empty, with -1 for the ids and the level and
     * empty strings for the texts.
     */
    public static int[] slotItemIds = new int[12];
    public static String[] slotNames = new String[12];
    public static byte[] slotLevels = new byte[12];
    public static byte[] slotStates = new byte[12];
    public static byte[] slotFlags = new byte[12];
    public static int[] slotTargetIds = new int[12];
    public static String[] slotDescriptions = new String[12];
    /**
     * Soft-key code and label for each of layers 0 to 2, set together by setSoftKeys. These arrays
     * are created in initLayout, so a MenuState must be constructed before any show method runs.
     */
    public static short[] leftSoftKeyCode;
    public static short[] rightSoftKeyCode;
    public static String[] leftSoftKeyText;
    public static String[] rightSoftKeyText;
    /**
     * Offsets from the bottom and right screen edges used for bottomY and rightX; bottomMargin
     * also reduces the height that getAvailableHeight allows for boxes.
     */
    public static short bottomMargin = 29;
    public static short rightMargin = 53;
    public static short originX;
    public static short bottomY;
    public static short rightX;
    public static short menuY;
    public static boolean inputLocked;
    public static boolean redrawPending;
    public static short softKeyMargin = 11;
    /**
     * Carry text into showState for states 14 and 18; state 15 also uses pendingBody as scratch
     * space.
     */
    public static String pendingBody;
    public static String pendingHeader;
    public static String pendingFooter;

    public static byte dialogKind;

    public static byte defaultKind = 1;
    public static String lastMessage;
    public static Image dialogImage;

    public static byte dialogMode;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean ignoreNextTap;

    /**
     * Instances hold no state of their own; constructing one runs initLayout, which every static
     * show method depends on.
     */
    public MenuState() {
        initLayout();
    }

    /**
     * Initialize display layout geometry for slots and soft key areas.
     */
    private static void initLayout() {
        titleWidth = (short) GameScreen2.smallFont.stringWidth(gameUiStrings[0]);
        lineHeight = (short) GameScreen2.smallFont.getHeight();

        // Each slot is 50 by 36 pixels, and the slots are separated by 8-pixel gaps.
        slotWidth = 50;
        slotHeight = 36;

        // slot column/row positions from screen dimensions and slot dimensions
        slotX[0] = (short) ((GameScreen2.screenWidth - 3 * slotWidth - 16) / 2);
        // Each column starts slotWidth plus an 8-pixel gap to the right of the previous one. With
        // a screen width of 240, slotX[0] is (240-150-16)/2 = 37, so the columns are at 37, 95 and
        // 153.
        slotX[1] = (short) (slotX[0] + slotWidth + 8);
        slotX[2] = (short) (slotX[1] + slotWidth + 8);
        // Slot i sits in column i % 3 and row i / 3, so each later row repeats the first row's x
        // values.
        slotX[3] = slotX[0];
        slotX[4] = slotX[1];
        slotX[5] = slotX[2];
        slotX[6] = slotX[0];
        slotX[7] = slotX[1];
        slotX[8] = slotX[2];
        slotX[9] = slotX[0];
        slotX[10] = slotX[1];
        slotX[11] = slotX[2];

        // Four rows of 36 pixels plus three 8-pixel gaps take 168 pixels. On a 320-pixel-high
        // screen the rows start at 76, 120, 164 and 208.
        slotY[0] = (short) ((GameScreen2.screenHeight - 4 * slotHeight - 24) / 2);
        slotY[1] = slotY[0];
        slotY[2] = slotY[0];
        slotY[3] = (short) (slotY[0] + slotHeight + 8);
        slotY[4] = slotY[3];
        slotY[5] = slotY[3];
        slotY[6] = (short) (slotY[3] + slotHeight + 8);
        slotY[7] = slotY[6];
        slotY[8] = slotY[6];
        slotY[9] = (short) (slotY[6] + slotHeight + 8);
        slotY[10] = slotY[9];
        slotY[11] = slotY[9];

        for (byte i = 0; i < 12; i++) {
            slotLabels[i] = "";
            slotLevels[i] = -1;
            slotItemIds[i] = -1;
            slotNames[i] = "";
            slotTargetIds[i] = -1;
            slotDescriptions[i] = "";
        }

        // One entry per layer 0 to 2, indexed by the layer passed to setSoftKeys.
        leftSoftKeyCode = new short[3];
        rightSoftKeyCode = new short[3];
        leftSoftKeyText = new String[3];
        rightSoftKeyText = new String[3];
        originX = 0;
        // bottomY and rightX lie 29 and 53 pixels in from the bottom and right edges; menuY starts
        // equal to bottomY.
        bottomY = (short) (GameScreen2.screenHeight - bottomMargin);
        rightX = (short) (GameScreen2.screenWidth - rightMargin);
        menuY = bottomY;
    }

    /**
     * Switches to a numbered screen state. It records the state as both current and pending, then
     * calls showScreen with the layer, mode and soft-key codes for that state; for text screens it
     * also calls buildSlot. A state without a case changes only the state fields and flags.
     * dealMode is cleared first, so only state 33 leaves it set.
     */
    public static void showState(short state) {
        GameScreen.dealMode = false;
        busy = true;
        currentState = pendingState = state;
        String str1 = null;
        if (state == 199) {
            showScreen((short) 0, (short) 0, null, (short) 1, (short) 4);
        } else if (state == -1) {
            // States -1 and 0 also set the menu's screenState before using layer 0, which clears
            // both dialog layers.
            GameProc.menu.screenState = -1;
            showScreen((short) 0, (short) 0, null, (short) 3, (short) 0);
        } else if (state == 0) {
            GameProc.menu.screenState = 0;
            showScreen((short) 0, (short) 0, null, (short) 0, (short) 0);
        } else if (state == 1 || state == 3 || state == 17 || state == 7 || state == -3) {
            // These states, and 2, 4, 5, 6 and 101 below, all use layer 0 with left key 3 and
            // right key 4, and show no dialog text.
            showScreen((short) 0, (short) 0, null, (short) 3, (short) 4);
        } else if (state == 2) {
            showScreen((short) 0, (short) 0, null, (short) 3, (short) 4);
        } else if (state == 4) {
            showScreen((short) 0, (short) 0, null, (short) 3, (short) 4);
        } else if (state == 5) {
            showScreen((short) 0, (short) 0, null, (short) 3, (short) 4);
        } else if (state == 6) {
            showScreen((short) 0, (short) 0, null, (short) 3, (short) 4);
        } else if (state == 102) {
            // When cards are shown anchored on the left frame's target, state 103 is shown
            // instead. The nested call has already finished and reset busy, so this call returns
            // at once.
            if (GameScreen.cardsShown && GameScreen.anchorUnit != null && GameScreen.leftFrame != null
                    && GameScreen.anchorUnit.targetId == GameScreen.leftFrame.targetId) {
                showState((short) 103);
                return;
            }
            showScreen((short) 0, (short) 0, null, (short) 8, (short) 4);
        } else if (state == 200) {
            // Clearing layer 1 before opening this layer-2 list means that no dialog layer remains
            // when resumeState later closes layer 2, so resumeState chooses the in-game state
            // again.
            stateFlags[1] = false;
            // Each entry ends in a newline because layoutText closes a row only at a break or a
            // wrap; the kind-6 list gets one row per entry unless an entry is wider than the box.
            String text = gameUiStrings[1] + "\n" + gameUiStrings[2] + "\n" + gameUiStrings[3] + "\n";
            // Activating layer 2 makes getActiveSlot return 1, so buildSlot must run after
            // showScreen.
            showScreen((short) 2, (short) 2, null, (short) 8, (short) 4);
            buildSlot((byte) 6, null, null, null, text, null, null);
        } else if (state == 103) {
            showScreen((short) 0, (short) 0, null, (short) 9, (short) 4);
        } else if (state == 104) {
            showScreen((short) 0, (short) 0, null, (short) 0, (short) 4);
        } else if (state == 101) {
            showScreen((short) 0, (short) 0, null, (short) 3, (short) 4);
        } else if (state == 100) {
            // The selection is released unless the left frame exists and its name equals
            // gameUiStrings[4].
            if (GameScreen.leftFrame == null || !GameScreen.leftFrame.name.equals(gameUiStrings[4])) {
                GameScreen.releaseSelection();
            }
            showScreen((short) 0, (short) 0, null, (short) 2, (short) 1);
        } else if (state == 8) {
            // Follows the same pattern as state 200: layer 1 is cleared and the list opens in slot
            // 1 as kind 6.
            stateFlags[1] = false;
            String text = gameUiStrings[87] + "\n"
                    + gameUiStrings[1] + "\n" + gameUiStrings[5] + "\n"
                    + gameUiStrings[6] + "\n" + gameUiStrings[7] + "\n" + gameUiStrings[8] + "\n"
                    + gameUiStrings[9] + "\n" + gameUiStrings[10] + "\n";

            showScreen((short) 2, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 6, null, null, null, text, null, null);

        } else if (state == 60) {
            stateFlags[1] = false;
            String text = gameUiStrings[19] + "\n" + gameUiStrings[90] + "\n" + gameUiStrings[93] + "\n"
                    + gameUiStrings[91] + "\n";

            showScreen((short) 2, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 6, null, null, null, text, null, null);

        } else if (state == 26) {
            stateFlags[1] = false;
            String text = gameUiStrings[11] + "\n" + gameUiStrings[12] + "\n" + gameUiStrings[13] + "\n";

            showScreen((short) 2, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 6, null, null, null, text, null, null);

        } else if (state == 9) {
            stateFlags[1] = false;
            String text = gameUiStrings[14] + "\n" + gameUiStrings[15] + "\n" + gameUiStrings[16] +
                    "\n" + gameUiStrings[17] + "\n" + gameUiStrings[18] + "\n" + gameUiStrings[19] + "\n" + gameUiStrings[20] +
                    "\n" + gameUiStrings[21] + "\n" + gameUiStrings[22] + "\n";

            showScreen((short) 2, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 6, null, null, null, text, null, null);

        } else if (state == 10) {
            stateFlags[1] = false;
            String text = gameUiStrings[23] + "\n" + gameUiStrings[24] + "\n" + gameUiStrings[25] + "\n" +
                    gameUiStrings[26] + "\n" + gameUiStrings[27] + "\n";

            showScreen((short) 2, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 6, null, null, null, text, null, null);

        } else if (state == 23) {
            // itemCount only records whether a name has been added yet: the first kind-1 actor
            // starts the list and later ones are appended. If there are actors but none of kind 1,
            // the list stays null and the box has no option rows; if there is no actor table, the
            // list is a single empty line.
            short itemCount = 0;

            String header = gameUiStrings[28] + "\n";
            String list = null;

            if (GameScreen.actors != null) {
                Enumeration enumeration = GameScreen.actors.elements();
                while (enumeration.hasMoreElements()) {
                    GameCharacter gameCharacter = (GameCharacter) enumeration.nextElement();
                    if (gameCharacter.kind == 1) {
                        if (itemCount != 0) {
                            list = list + gameCharacter.name;
                            list = list + "\n";
                        } else {
                            list = gameCharacter.name + "\n";
                            itemCount = 1;
                        }
                    }
                }
            } else {
                list = "\n";
            }
            // Opens layer 1 with a kind-5 box that uses the header as its title and the actor
            // names as its option list.
            showScreen((short) 1, (short) 2, null, (short) 8, (short) 4);
            buildSlot((byte) 5, null, header, null, list, null, null);

        } else if (state == 12) {
            stateFlags[1] = false;
            String text = gameUiStrings[29] + "\n" + gameUiStrings[30] + "\n" +
                    gameUiStrings[31] + "\n" + gameUiStrings[32] + "\n" + gameUiStrings[33] + "\n" +
                    gameUiStrings[34] + "\n";

            showScreen((short) 2, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 6, null, null, null, text, null, null);

        } else if (state == 19) {
            stateFlags[1] = false;
            String text = gameUiStrings[35] + "\n" + gameUiStrings[36] + "\n";

            showScreen((short) 2, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 6, null, null, null, text, null, null);

        } else if (state == 20) {
            stateFlags[1] = false;
            // State 20 opens layer 2 with mode 4 but builds no slot, so slot 1 keeps its earlier
            // contents.
            showScreen((short) 2, (short) 4, null, (short) 3, (short) 4);

        } else if (state == 13) {
            stateFlags[1] = false;
            String text = gameUiStrings[1] + "\n" + gameUiStrings[37] + "\n" + gameUiStrings[38] +
                    "\n" + gameUiStrings[39] + "\n" + gameUiStrings[40] + "\n" + gameUiStrings[8] + "\n" + gameUiStrings[19] + "\n" +
                    gameUiStrings[16] + "\n" + gameUiStrings[41] + "\n" + gameUiStrings[42] + "\n";

            showScreen((short) 2, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 6, null, null, null, text, null, null);

        } else if (state == 15) {
            // The heading and text depend on the row selected in the layer-2 list
            // (selectedIndex[1]) and on the client mode. pendingBody serves only as scratch space
            // here and is cleared before the box is built.
            if (GameProc.clientMode == 1) {
                byte b4 = selectedIndex[1];
                if (b4 == 0) {
                    str1 = gameUiStrings[1] + "\n";
                    pendingBody = gameUiStrings[43] + gameUiStrings[44] + "\n" +
                            gameUiStrings[45];

                } else if (b4 == 1) {
                    str1 = gameUiStrings[37] + "\n";
                    pendingBody = gameUiStrings[46] + "\n" + gameUiStrings[47];

                } else if (b4 == 2) {
                    // In client mode 1 the third entry uses heading gameUiStrings[48], while the
                    // other mode uses [38].
                    str1 = gameUiStrings[48] + "\n";
                    pendingBody = gameUiStrings[49] + gameUiStrings[50];

                } else if (b4 == 3) {
                    str1 = gameUiStrings[39] + "\n";
                    pendingBody = gameUiStrings[51] + "\n" + gameUiStrings[52];

                } else if (b4 == 4) {
                    str1 = gameUiStrings[40] + "\n";
                    pendingBody = gameUiStrings[53];

                } else if (b4 == 5) {
                    str1 = gameUiStrings[8] + "\n";
                    pendingBody = gameUiStrings[54];
                } else if (b4 == 6) {
                    str1 = gameUiStrings[19] + "\n";
                    pendingBody = gameUiStrings[55] + gameUiStrings[56];
                } else if (b4 == 7) {
                    str1 = gameUiStrings[16] + "\n";
                    pendingBody = gameUiStrings[57] + gameUiStrings[58];

                } else if (b4 == 8) {
                    str1 = gameUiStrings[41] + "\n";
                    pendingBody = gameUiStrings[59];

                } else if (b4 == 9) {
                    str1 = gameUiStrings[42] + "\n";
                    pendingBody = gameUiStrings[60];
                }
            } else {
                byte b4 = selectedIndex[1];
                if (b4 == 0) {
                    str1 = gameUiStrings[1] + "\n";
                    pendingBody = gameUiStrings[61];

                } else if (b4 == 1) {
                    str1 = gameUiStrings[37] + "\n";
                    pendingBody = gameUiStrings[62] + "\n" + gameUiStrings[63];

                } else if (b4 == 2) {
                    str1 = gameUiStrings[38] + "\n";
                    pendingBody = gameUiStrings[64];

                } else if (b4 == 3) {
                    str1 = gameUiStrings[39] + "\n";
                    pendingBody = gameUiStrings[65];

                } else if (b4 == 4) {
                    str1 = gameUiStrings[40] + "\n";
                    pendingBody = gameUiStrings[66];

                } else if (b4 == 5) {
                    str1 = gameUiStrings[8] + "\n";
                    pendingBody = gameUiStrings[67];
                } else if (b4 == 6) {
                    str1 = gameUiStrings[19] + "\n";
                    pendingBody = gameUiStrings[68];
                } else if (b4 == 7) {
                    str1 = gameUiStrings[16] + "\n";
                    pendingBody = gameUiStrings[69];

                } else if (b4 == 8) {
                    str1 = gameUiStrings[41] + "\n";
                    pendingBody = gameUiStrings[70];

                } else if (b4 == 9) {
                    str1 = gameUiStrings[42] + "\n";
                    pendingBody = gameUiStrings[71];
                }
            }
            // The text goes in as the box body, not as its option list, so it gets no selectable
            // rows.
            String str2 = pendingBody + "\n";
            pendingBody = null;
            showScreen((short) 1, (short) 2, null, (short) 0, (short) 4);
            buildSlot((byte) 5, null, str1, str2, null, null, null);

        } else if (state == 14) {

            String header = gameUiStrings[72] + "\n";
            // The body comes from pendingBody, which a caller sets before requesting state 14; it
            // is read once and then cleared.
            String body = pendingBody;
            pendingBody = null;
            showScreen((short) 1, (short) 2, null, (short) 0, (short) 4);
            buildSlot((byte) 5, null, header, body, null, null, null);

        } else if (state == 16) {

            String header = gameUiStrings[73] + "\n";
            String list = "";
            // Every slot of the screen-sized history is read; empty or null lines are skipped and
            // the list runs newest first.
            if (GameScreen.chatLines[0] == null || GameScreen.chatLines[0].equals("")) {
                list = list + "\n";
            } else {
                // newest line first
                for (byte b4 = (byte) (GameScreen.chatLines.length - 1); b4 >= 0; b4--) {
                    if (GameScreen.chatLines[b4] != null && !GameScreen.chatLines[b4].equals("")) {
                        list = list + GameScreen.chatLines[b4];
                        list = list + "\n";
                    }
                }
            }
            showScreen((short) 1, (short) 2, null, (short) 8, (short) 4);
            buildSlot((byte) 5, null, header, null, list, null, null);

        } else if (state == 18) {
            // Header and list come from pendingHeader and pendingFooter; only pendingFooter is
            // cleared after use.
            String header = pendingHeader;
            String list = pendingFooter;
            pendingFooter = null;
            showScreen((short) 1, (short) 2, null, (short) 8, (short) 4);
            buildSlot((byte) 5, null, header, null, list, null, null);

        } else if (state == 25) {

            // States 25, 28 and 29 share the text gameUiStrings[75]. States 25 and 29 show it as a
            // body with left key 0; state 28 shows it as an option list with left key 3.
            String header = gameUiStrings[74] + "\n";
            String body = gameUiStrings[75] + "\n";
            showScreen((short) 1, (short) 2, null, (short) 0, (short) 4);
            buildSlot((byte) 5, null, header, body, null, null, null);

        } else if (state == 28) {

            String header = gameUiStrings[76] + "\n";
            String list = gameUiStrings[75] + "\n";
            showScreen((short) 1, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 5, null, header, null, list, null, null);
        } else if (state == 29) {

            String header = gameUiStrings[77] + "\n";
            String body = gameUiStrings[75] + "\n";
            showScreen((short) 1, (short) 2, null, (short) 0, (short) 4);
            buildSlot((byte) 5, null, header, body, null, null, null);

        } else if (state == 33) {

            // Each deal image is loaded from /ingame.pkg only while its field is null. A failed
            // load is printed and leaves the field null, so the next entry into state 33 tries
            // again.
            if (GameScreen.bgImage == null) {
                try {
                    GameScreen.bgImage = ResourceLoader.getInstance().loadImage("deal.png", "/ingame.pkg");

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            if (GameScreen.itemImage == null) {
                try {
                    GameScreen.itemImage = ResourceLoader.getInstance().loadImage("item.png", "/ingame.pkg");

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            if (GameScreen.dealOkImage == null) {
                try {
                    GameScreen.dealOkImage = ResourceLoader.getInstance().loadImage("dealok.png", "/ingame.pkg");

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            if (GameScreen.buttonImage == null) {
                try {
                    GameScreen.buttonImage = ResourceLoader.getInstance().loadImage("dealS.png", "/ingame.pkg");

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // dealMode is set here, after showState cleared it at the top; this layer-1 screen
            // builds no dialog slot.
            GameScreen.dealMode = true;
            showScreen((short) 1, (short) 0, null, (short) 8, (short) 4);

        }
        busy = false;
    }

    /**
     * Only state 74 builds a screen. The image goes into dialogImage, which kind 9 reads to
     * reserve space above the text, and the title and body fill the layer-2 slot. pendingState is
     * left untouched, so resumeState returns to the earlier state.
     */
    public static void showImageDialog(short state, String title, String body, Image image) {
        GameScreen.dealMode = false;
        busy = true;
        currentState = state;
        String bodyText = null;
        String titleText = null;
        if (state == 74) {
            bodyText = body;
            titleText = title;
            dialogImage = image;
            showScreen((short) 2, (short) 5, null, (short) 0, (short) 4);
            buildSlot((byte) 9, null, titleText, bodyText, null, null, null);
        }

        busy = false;
    }

    /**
     * Shows a message in layer 2. State 80 shows it as an option list; 81, 83, 27 and 84 show it
     * as a body that scrolls when too tall, each with different soft keys; 90 and 93 to 95 show it
     * only as the status message. States 91 and 92 decide by which of the menu and the game canvas
     * exist. Any other state changes only currentState and the flags.
     */
    public static void showMessageState(short state, String message) {
        GameScreen.dealMode = false;
        busy = true;
        currentState = state;
        String text = null;
        if (state == 80) {
            text = message;
            showScreen((short) 2, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 6, null, null, null, text, null, null);

        } else if (state == 81) {
            text = message;
            showScreen((short) 2, (short) 2, null, (short) 0, (short) 4);
            buildSlot((byte) 7, null, null, text, null, null, null);
        } else if (state == 83) {
            text = message;
            showScreen((short) 2, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 7, null, null, text, null, null, null);

        } else if (state == 27) {
            text = message;
            showScreen((short) 2, (short) 2, null, (short) 10, (short) 4);
            buildSlot((byte) 7, null, null, text, null, null, null);

        } else if (state == 84) {
            text = message;
            showScreen((short) 2, (short) 2, null, (short) 7, (short) 4);
            buildSlot((byte) 7, null, null, text, null, null, null);
        } else if (state == 90) {
            showScreen((short) 2, (short) 2, message, (short) 0, (short) 4);
        } else if (state == 91) {
            // Points NetClient.index at the last queued element, or at -1 when the queue is empty.
            NetClient.index = (byte) (NetClient.queue.size() - 1);

            // When both the menu and the game canvas exist, both branches run: the second
            // showScreen replaces the status message with null and adds the text as a body.
            if (GameProc.menu != null) {

                showScreen((short) 2, (short) 2, message, (short) 0, (short) 4);
            }

            if (GameProc.gameCanvas != null) {

                text = message;
                showScreen((short) 2, (short) 2, null, (short) 0, (short) 4);
                buildSlot((byte) 7, null, null, text, null, null, null);
            }

        } else if (state == 92) {

            if (GameProc.menu != null) {

                showScreen((short) 2, (short) 2, message, (short) 0, (short) 0);
            }

            if (GameProc.gameCanvas != null) {

                text = message;
                showScreen((short) 2, (short) 2, null, (short) 0, (short) 0);
                buildSlot((byte) 7, null, null, text, null, null, null);
            }

        } else if (state == 95) {

            if (GameProc.menu != null) {

                showScreen((short) 2, (short) 2, message, (short) 0, (short) 0);
            }
        } else if (state == 93) {
            showScreen((short) 2, (short) 2, message, (short) 3, (short) 4);
        } else if (state == 94) {
            showScreen((short) 2, (short) 2, message, (short) 3, (short) 4);
        }
        busy = false;
    }

    /**
     * For state 32 only, opens the layer-2 slot grid with mode 3 and no left-key label. It then
     * fills slotLabels from the names when mode is 0, and from the descriptions otherwise.
     */
    public static void setSelectionMode(final short state, final byte mode) {
        GameScreen.dealMode = false;
        busy = true;
        currentState = state;
        if (state == 32) {
            showScreen((short) 2, (short) 3, null, (short) 0, (short) 4);
            selectionMode = mode;
            if (selectionMode == 0) {
                for (byte b = 0; b < 12; b++)
                    slotLabels[b] = slotNames[b];
            } else {
                for (byte b = 0; b < 12; b++) {
                    slotLabels[b] = slotDescriptions[b];
                }
            }
        }
        busy = false;
    }

    /**
     * For states 70, 71, 72 and 77, opens a layer-1 kind-5 box with a fixed title, the given body
     * and an option list. It also sets pendingState, so resumeState comes back to this box. States
     * 70 and 72 use left key 3, 71 and 77 use left key 8, and 77 takes its title from
     * gameUiStrings[92].
     */
    public static void showTitledDialog(short state, String body, String optionText) {
        GameScreen.dealMode = false;
        busy = true;
        currentState = state;
        String bodyText = null;
        String listText = null;
        if (state == 70) {
            pendingState = state;
            String str1 = gameUiStrings[78] + "\n";
            bodyText = body;
            listText = optionText;
            showScreen((short) 1, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 5, null, str1, bodyText, listText, null, null);

        } else if (state == 71) {
            pendingState = state;
            String str1 = gameUiStrings[78] + "\n";
            bodyText = body;
            listText = optionText;
            showScreen((short) 1, (short) 2, null, (short) 8, (short) 4);
            buildSlot((byte) 5, null, str1, bodyText, listText, null, null);
        } else if (state == 72) {
            pendingState = state;
            String str1 = gameUiStrings[78] + "\n";
            bodyText = body;
            listText = optionText;
            showScreen((short) 1, (short) 2, null, (short) 3, (short) 4);
            buildSlot((byte) 5, null, str1, bodyText, listText, null, null);

        } else if (state == 77) {
            pendingState = state;
            String str1 = gameUiStrings[92] + "\n";
            bodyText = body;
            listText = optionText;
            showScreen((short) 1, (short) 2, null, (short) 8, (short) 4);
            buildSlot((byte) 5, null, str1, bodyText, listText, null, null);
        }

        busy = false;
    }

    /**
     * Closes layer 2 and sets currentState back to pendingState; when a menu exists, nothing more
     * happens. Otherwise, if layer 1 is also inactive, it picks the in-game screen: 100 without a
     * left frame, 104 if that is pending, and 102 when cards are not shown anchored on the left or
     * center frame's target and the left frame's kind is not 2; otherwise 103.
     */
    public static void resumeState() {
        stateFlags[2] = false;
        currentState = pendingState;

        if (GameProc.menu != null) {
            return;
        }
        if (!stateFlags[1] && !stateFlags[2]) {
            if (GameScreen.leftFrame == null) {
                showState((short) 100);
                return;
            }
            if (pendingState == 104) {
                showState((short) 104);
                return;
            }
            if ((!GameScreen.cardsShown || GameScreen.anchorUnit == null || GameScreen.anchorUnit.targetId != GameScreen.leftFrame.targetId)
                    && (GameScreen.leftFrame.kind != 2 || GameScreen.leftFrame.kind == 1 && GameScreen.leftFrame.description.equals(GameScreen.player.description))
                    && (!GameScreen.cardsShown || GameScreen.anchorUnit == null || GameScreen.anchorUnit.targetId != GameScreen.centerPanel.targetId)) {
                showState((short) 102);
                return;
            }
            showState((short) 103);
        }
    }

    /**
     * Activates the layer and stores its soft keys. For layers 1 and 2 it also stores the mode in
     * stateValues[layer - 1] and the message as statusMessage; layer 0 keeps the old
     * statusMessage. A RuntimeException, such as one from a layer above 2 indexing the three-entry
     * soft-key arrays, is printed and swallowed, so callers continue.
     */
    private static void showScreen(short layer, short mode, String message, short leftKey, short rightKey) {
        try {
            activateLayer(layer);
            setSoftKeys(layer, leftKey, rightKey);
            if (layer != 0) {
                stateValues[layer - 1] = mode;
            }
            if (layer == 1) {
                setMessageStatus(mode, message);
                return;
            }
            if (layer == 2) {
                setStatus(message);
            }
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Fills the slot of the active dialog layer as given by getActiveSlot, so showScreen must have
     * activated layer 1 or 2 first. Kind 5 is a titled box with body, options and note; 6 is an
     * option-only list; 7 is a scrolling body; 8 is a body with a footer; 9 is a body below an
     * image. Each kind resets the scroll flags and selection, lays out its texts and derives the
     * box size, position, text origins and clip areas; any other kind does nothing.
     */
    private static void buildSlot(byte kind, Image image, String title, String body, String optionText, String footer, String note) {
        if (kind == 8) {
            byte slot = getActiveSlot();
            scrollableBody[slot] = false;
            scrollableOptions[slot] = false;
            scrollable[slot] = false;
            selectedIndex[slot] = 0;
            dialogImages[slot] = null;
            titles[slot] = null;
            bodies[slot] = body;
            options[slot] = null;
            footers[slot] = footer;
            notes[slot] = null;
            centered[slot] = true;
            dialogWidth[slot] = getDialogWidth();
            dialogX[slot] = (short) ((GameScreen2.screenWidth - dialogWidth[slot]) / 2);
            // At most four body rows are kept, and the box grows with the body and footer rows.
            // With lineHeight 12 and padding 1, three body rows and two footer rows give 5*13 + 2
            // + 1 = 68 pixels.
            bodyLayout = layoutText(bodies[slot], dialogWidth[slot], (byte) 0);
            bodyRows[slot] = lineCount;
            if (bodyRows[slot] > 4) {
                bodyRows[slot] = 4;
            }
            scrollStart[slot] = 0;
            scrollEnd[slot] = (short) bodyRows[slot];
            // For slot 0 the footer is laid out only to get its row count; only slot 1 keeps the
            // table, in footerLayout.
            if (slot == 0) {
                layoutText(footers[slot], dialogWidth[slot], (byte) 0);
            } else if (slot == 1) {
                footerLayout = layoutText(footers[slot], dialogWidth[slot], (byte) 0);
            }
            footerRows[slot] = lineCount;
            footerScrollStart[slot] = 0;
            footerScrollEnd[slot] = (short) footerRows[slot];
            dialogHeight[slot] = (short) ((bodyRows[slot] + footerRows[slot]) * (lineHeight + linePadding) + marginTop + marginBottom);
            dialogY[slot] = (short) ((GameScreen2.screenHeight - dialogHeight[slot]) / 2);
            textX[slot] = (short) (dialogX[slot] + marginLeft);
            textY[slot] = (short) (dialogY[slot] + linePadding + marginTop);
            // The body clip area starts at the bottom of the body rows, one pixel left of the text
            // column, and is one pixel wider than the text column.
            bodyBottomY[slot] = (short) (textY[slot] + bodyRows[slot] * (lineHeight + linePadding));
            bodyClipX[slot] = (short) (textX[slot] - 1);
            bodyClipY[slot] = bodyBottomY[slot];
            bodyClipWidth[slot] = (short) (dialogWidth[slot] - marginLeft - marginRight + 1);
            return;
        }
        if (kind == 9) {
            byte slot = getActiveSlot();
            scrollableBody[slot] = false;
            scrollableOptions[slot] = false;
            scrollable[slot] = false;
            selectedIndex[slot] = 0;
            dialogImages[slot] = null;
            titles[slot] = title;
            bodies[slot] = body;
            options[slot] = null;
            notes[slot] = null;
            centered[slot] = false;
            dialogWidth[slot] = getDialogWidth();
            dialogX[slot] = (short) ((GameScreen2.screenWidth - dialogWidth[slot]) / 2);
            bodyLayout = layoutText(bodies[slot], dialogWidth[slot], (byte) 0);
            bodyRows[slot] = lineCount;
            // space reserved for the image above the text
            int imageArea = 40 + dialogImage.getHeight() + 2;
            // The box height always ends up as the maximum: the available height less the image
            // area and another 40 pixels. The needed height only decides whether the body scrolls.
            // dialogImage must already be set, as showImageDialog does.
            dialogHeight[slot] = (short) (bodyRows[slot] * (lineHeight + linePadding) + marginTop + marginBottom);
            short neededHeight = dialogHeight[slot];
            short maxHeight = (short) (getAvailableHeight() - imageArea - 40);
            dialogHeight[slot] = maxHeight;
            if (maxHeight < neededHeight) {
                dialogHeight[slot] = maxHeight;
                scrollable[slot] = true;
                visibleRowCount[slot] = bodyRows[slot];
                scrollableBody[slot] = true;
            } else {
                scrollStart[slot] = 0;
                scrollEnd[slot] = (short) bodyRows[slot];
            }
            // The box and the image area above it are centered vertically together.
            dialogY[slot] = (short) ((GameScreen2.screenHeight - dialogHeight[slot] - imageArea) / 2);
            textX[slot] = (short) (dialogX[slot] + marginLeft);
            textY[slot] = (short) (dialogY[slot] + linePadding + marginTop);
            if (scrollable[slot]) {
                scrollEndY[slot] = (short) (dialogY[slot] + maxHeight);
                initScrollbar(slot);
            }
            return;
        }
        if (kind == 7) {
            byte slot = getActiveSlot();
            scrollableBody[slot] = false;
            scrollableOptions[slot] = false;
            scrollable[slot] = false;
            selectedIndex[slot] = 0;
            dialogImages[slot] = null;
            titles[slot] = null;
            bodies[slot] = body;
            options[slot] = null;
            notes[slot] = null;
            centered[slot] = false;
            dialogWidth[slot] = getDialogWidth();
            dialogX[slot] = (short) ((GameScreen2.screenWidth - dialogWidth[slot]) / 2);
            bodyLayout = layoutText(bodies[slot], dialogWidth[slot], (byte) 0);
            bodyRows[slot] = lineCount;
            dialogHeight[slot] = (short) (bodyRows[slot] * (lineHeight + linePadding) + marginTop + marginBottom);
            short neededHeight = dialogHeight[slot];
            // As in kind 9, the box takes the maximum height, 40 pixels below getAvailableHeight,
            // and the body scrolls when its rows need more. On a 320-pixel screen that maximum is
            // 256 - 40 = 216 pixels.
            short maxHeight = (short) (getAvailableHeight() - 40);
            dialogHeight[slot] = maxHeight;
            if (maxHeight < neededHeight) {
                dialogHeight[slot] = maxHeight;
                scrollable[slot] = true;
                visibleRowCount[slot] = bodyRows[slot];
                scrollableBody[slot] = true;
            } else {
                scrollStart[slot] = 0;
                scrollEnd[slot] = (short) bodyRows[slot];
            }
            dialogY[slot] = (short) ((GameScreen2.screenHeight - dialogHeight[slot]) / 2);
            textX[slot] = (short) (dialogX[slot] + marginLeft);
            textY[slot] = (short) (dialogY[slot] + linePadding + marginTop);
            if (scrollable[slot]) {
                scrollEndY[slot] = (short) (dialogY[slot] + maxHeight);
                initScrollbar(slot);
            }
            return;
        }
        if (kind == 6) {
            byte slot = getActiveSlot();
            scrollableBody[slot] = false;
            scrollableOptions[slot] = false;
            scrollable[slot] = false;
            selectedIndex[slot] = 0;
            dialogImages[slot] = null;
            titles[slot] = null;
            bodies[slot] = null;
            options[slot] = optionText;
            notes[slot] = null;
            centered[slot] = false;
            // The width comes from the font, not the screen: four times titleWidth plus 10.
            dialogWidth[slot] = (short) (4 * titleWidth + 10);
            dialogX[slot] = (short) ((GameScreen2.screenWidth - dialogWidth[slot]) / 2);
            optionOnlyLayout = layoutText(options[slot], dialogWidth[slot], (byte) 0);
            optionRows[slot] = lineCount;
            scrollFrom[slot] = 0;
            scrollTo[slot] = optionRows[slot];
            dialogHeight[slot] = (short) (optionRows[slot] * (lineHeight + linePadding) + marginTop + marginBottom);
            short maxHeight;
            // Unlike kinds 7 and 9, the box keeps its needed height. It is cut to 20 pixels below
            // the available height only when it is taller than that, and then the options scroll.
            if ((maxHeight = (short) (getAvailableHeight() - 20)) < dialogHeight[slot]) {
                dialogHeight[slot] = maxHeight;
                scrollable[slot] = true;
                visibleRowCount[slot] = optionRows[slot];
                scrollableOptions[slot] = true;
            } else {
                // Without scrolling, visibleRowCount holds the last selectable row index.
                visibleRowCount[slot] = (byte) (optionRows[slot] - 1);
            }
            dialogY[slot] = (short) ((GameScreen2.screenHeight - dialogHeight[slot]) / 2);
            textX[slot] = (short) (dialogX[slot] + marginLeft);
            optionsY[slot] = (short) (dialogY[slot] + linePadding + marginTop);
            optionClipX[slot] = (short) (textX[slot] - 1);
            optionClipY[slot] = optionsY[slot];
            optionClipWidth[slot] = (short) (dialogWidth[slot] - marginLeft - marginRight + 1);
            // A non-scrolling list shows every option row; a scrolling one gets its window from
            // initScrollbar.
            if (!scrollable[slot]) {
                scrollFrom[slot] = 0;
                scrollTo[slot] = optionRows[slot];
                return;
            }
            scrollEndY[slot] = (short) (dialogY[slot] + maxHeight);
            initScrollbar(slot);
        } else if (kind == 5) {
            byte slot = getActiveSlot();
            scrollableBody[slot] = false;
            scrollableOptions[slot] = false;
            scrollable[slot] = false;
            selectedIndex[slot] = 0;
            dialogImages[slot] = image;
            titles[slot] = title;
            bodies[slot] = body;
            options[slot] = optionText;
            notes[slot] = note;
            // The height starts with the top and bottom margins and grows with each part below.
            dialogHeight[slot] = (short) (marginTop + marginBottom);
            centered[slot] = false;
            dialogWidth[slot] = getDialogWidth();
            dialogX[slot] = (short) ((GameScreen2.screenWidth - dialogWidth[slot]) / 2);
            // The box is placed at the top spacing (20, 30 or 40 pixels, depending on screen
            // height) rather than centered.
            dialogY[slot] = getSpacing();
            if (bodies[slot] != null) {
                // With an option list below it, at most three body rows are kept.
                titleLayout = layoutText(bodies[slot], dialogWidth[slot], (byte) 0);
                bodyRows[slot] = lineCount;
                if (options[slot] != null && bodyRows[slot] > 3) {
                    bodyRows[slot] = 3;
                }
                scrollStart[slot] = 0;
                scrollEnd[slot] = (short) bodyRows[slot];
            } else {
                bodyRows[slot] = 0;
            }
            if (options[slot] != null) {
                // Mode 1 also records, for each option line, how many rows it wrapped into;
                // findLineAt and getLineStart use these counts.
                optionLayout = layoutText(options[slot], dialogWidth[slot], (byte) 1);
                optionRows[slot] = lineCount;
            } else {
                optionRows[slot] = 0;
            }
            if (notes[slot] != null) {
                noteLayout = layoutText(notes[slot], dialogWidth[slot], (byte) 0);
                noteRows[slot] = lineCount;
                // Notes keep at most two rows and add a gap above them.
                if (noteRows[slot] > 2) {
                    noteRows[slot] = 2;
                }
                dialogHeight[slot] += linePadding + noteGap;
            } else {
                noteRows[slot] = 0;
            }
            int titleRows = 0;
            if (titles[slot] != null) {
                titleRows = 1;
            }
            short rows = (short) (titleRows + (bodyRows[slot] + optionRows[slot] + noteRows[slot]));
            // Each row adds lineHeight, plus one padding per row and one extra. With lineHeight
            // 12, padding 1, a title, two body rows, three option rows and no note, the height is
            // 3 + 6*12 + 7*1 = 82.
            dialogHeight[slot] += rows * lineHeight + (rows + 1) * linePadding;
            short neededHeight = dialogHeight[slot];
            // The box always takes the full available height. Scrolling turns on only when the
            // needed height exceeds it, and then it applies to the option list if there is one,
            // otherwise to the body.
            dialogHeight[slot] = getAvailableHeight();
            short maxHeight;
            if ((maxHeight = getAvailableHeight()) < neededHeight) {
                dialogHeight[slot] = maxHeight;
                scrollable[slot] = true;
                if (options[slot] != null) {
                    visibleRowCount[slot] = optionRows[slot];
                    scrollableOptions[slot] = true;
                } else {
                    visibleRowCount[slot] = bodyRows[slot];
                    scrollableBody[slot] = true;
                }
            } else if (options[slot] != null) {
                visibleRowCount[slot] = (byte) (optionRows[slot] - 1);
            }
            textX[slot] = (short) (dialogX[slot] + marginLeft);
            // The title is centered in the box. The text starts one row plus 2 pixels below the
            // title, or at the title position when there is no title.
            titleX[slot] = (short) (dialogX[slot] + (dialogWidth[slot] - GameScreen2.smallFont.stringWidth(titles[slot])) / 2);
            titleY[slot] = (short) (dialogY[slot] + linePadding + 2);
            if (titles[slot] != null) {
                textY[slot] = (short) (titleY[slot] + lineHeight + linePadding + 2);
            } else {
                textY[slot] = titleY[slot];
            }
            short bodyHeight;
            // Options start below the body rows; with no body they start below the title, and with
            // neither they start at the top.
            if ((bodyHeight = (short) (bodyRows[slot] * (lineHeight + linePadding))) != 0) {
                optionsY[slot] = (short) (textY[slot] + bodyHeight);
            } else if (titles[slot] != null) {
                optionsY[slot] = (short) (titleY[slot] + lineHeight + linePadding + 2);
            } else {
                optionsY[slot] = titleY[slot];
            }
            optionClipX[slot] = (short) (textX[slot] - 1);
            optionClipY[slot] = optionsY[slot];
            optionClipWidth[slot] = (short) (dialogWidth[slot] - marginLeft - marginRight - 1);
            short optionHeight = (short) (optionRows[slot] * (lineHeight + linePadding));
            if (scrollable[slot]) {
                // When scrolling, the scroll area ends at the box bottom less the note rows, which
                // leaves the notes below it.
                scrollEndY[slot] = (short) (dialogY[slot] + maxHeight - noteRows[slot] * (lineHeight + linePadding));
                initScrollbar(slot);
                return;
            }
            // Without scrolling, the area ends after the last option row plus padding and the note
            // gap, and the window covers every option row.
            scrollEndY[slot] = (short) (optionsY[slot] + optionHeight + linePadding + noteGap);
            scrollFrom[slot] = 0;
            scrollTo[slot] = optionRows[slot];
        }
    }

    /**
     * Places a scrollbar 6 pixels in from the box's right edge, over the part that scrolls
     * (options or body). It rounds the track down to whole rows, sizes the thumb by the visible
     * share of the rows and resets the window to the first visibleLines rows. Example: a 100-pixel
     * span with 13-pixel rows gives 7 visible lines and a 91-pixel track; with 14 rows in total
     * the thumb is 91*7/14 = 45 pixels.
     */
    private static void initScrollbar(byte slot) {
        scrollbarX[slot] = (short) (dialogX[slot] + dialogWidth[slot] - 6);
        short trackHeight = 0;
        if (scrollableOptions[slot]) {
            scrollTrackTop[slot] = optionsY[slot];
            trackHeight = (short) (scrollEndY[slot] - optionsY[slot] - 2 * linePadding - noteGap);
        } else if (scrollableBody[slot]) {
            scrollTrackTop[slot] = textY[slot];
            trackHeight = (short) (scrollEndY[slot] - textY[slot] - 2 * linePadding - noteGap);
        }
        scrollThumbX[slot] = (short) (scrollbarX[slot] + 1);
        scrollThumbY[slot] = (short) (scrollTrackTop[slot] + 1);
        visibleLines[slot] = (byte) (trackHeight / (lineHeight + linePadding));
        scrollTrackHeight[slot] = (short) (visibleLines[slot] * (lineHeight + linePadding));
        scrollThumbHeight[slot] = (short) (scrollTrackHeight[slot] * visibleLines[slot] / visibleRowCount[slot]);
        if (scrollableOptions[slot]) {
            scrollFrom[slot] = 0;
            scrollTo[slot] = visibleLines[slot];
            return;
        }
        if (scrollableBody[slot]) {
            scrollStart[slot] = 0;
            scrollEnd[slot] = (short) visibleLines[slot];
        }
    }

    /**
     * Moves the thumb in proportion to the position. For options it uses selectedIndex over the
     * last row index; for the body it uses scrollStart over the largest start (rows minus
     * visibleLines). The offset is then clamped to the track. With a 91-pixel track, a 45-pixel
     * thumb and 14 option rows, row 13 gives 44*13/13 = 44. The divisor must not be zero, so
     * options need more than one row and the body more rows than visibleLines.
     */
    public static void updateScrollThumb(byte slot) {
        short offset = 0;
        if (scrollableOptions[slot]) {
            offset = (short) ((scrollTrackHeight[slot] - 2 - scrollThumbHeight[slot]) * selectedIndex[slot] / (visibleRowCount[slot] - 1));
        } else if (scrollableBody[slot]) {
            offset = (short) ((scrollTrackHeight[slot] - 2 - scrollThumbHeight[slot]) * scrollStart[slot] / (visibleRowCount[slot] - visibleLines[slot]));
        }
        if (offset + scrollThumbHeight[slot] > scrollTrackHeight[slot] - 2) {
            offset = (short) (scrollTrackHeight[slot] - 2 - scrollThumbHeight[slot]);
        }
        scrollThumbY[slot] = (short) (scrollTrackTop[slot] + 1 + offset);
    }

    /**
     * Returns slot 1 when layer 2 is active and slot 0 when only layer 1 is; otherwise it returns
     * -1, which is outside every slot array.
     */
    private static byte getActiveSlot() {
        if (stateFlags[2]) {
            return 1;
        }
        if (stateFlags[1]) {
            return 0;
        }
        return -1;
    }

    /**
     * 20 pixels below a screen height of 300, 30 from 300 to 399, and 40 from 400 up. It is the
     * top of kind-5 boxes and is subtracted in getAvailableHeight.
     */
    private static short getSpacing() {
        return (short) (GameScreen2.screenHeight < 300 ? 20 : (GameScreen2.screenHeight >= 300 && GameScreen2.screenHeight < 400 ? 30 : 40));
    }

    /**
     * For a 320-pixel screen this is 320 - 29 - 30 - 5 = 256.
     */
    private static short getAvailableHeight() {
        return (short) (GameScreen2.screenHeight - bottomMargin - getSpacing() - 5);
    }

    /**
     * The screen width less 38 pixels below a width of 200, otherwise less 48: a width of 176
     * gives 138 and 240 gives 192.
     */
    private static short getDialogWidth() {
        if (GameScreen2.screenWidth < 200) {
            return (short) (GameScreen2.screenWidth - 2 - 36);
        }
        return (short) (GameScreen2.screenWidth - 12 - 36);
    }

    /**
     * Wraps text into rows of at most the given pixel width, breaking at '\n' and at the
     * two-character sequence backslash-n. Sets lineCount to the number of breaks found.
     *
     * @param mode 0 reserves extra room on the right; 1 also records rows per paragraph in lineLengths
     * @return per row its start index and length in the text
     */
    private static short[][] layoutText(String text, short maxWidth, byte mode) {
        DebugLog.log(text);
        lineCount = 0;
        short lineWidth = 0;
        int skipNextBreak = 0;
        short wrapWidth;
        // Mode 0 leaves 12 extra pixels free. For a 192-pixel box the wrap width is 168 in mode 0
        // and 180 in mode 1.
        if (mode == 0) {
            wrapWidth = (short) (maxWidth - marginLeft - marginRight - 12);
        } else {
            wrapWidth = (short) (maxWidth - marginLeft - marginRight);
        }
        byte breakCount = 0;
        // first pass: count rows
        for (short pos = 0; pos < text.length(); pos++) {
            char character;
            // A row ends when the running width reaches the wrap width, at a newline character, or
            // at a backslash followed by 'n'; breakCount counts both kinds of line break.
            if ((character = text.charAt(pos)) != '\n' && (character != '\\' || text.charAt(pos + 1) != 'n')) {
                if ((lineWidth += GameScreen2.smallFont.charWidth(character)) >= wrapWidth) {
                    if (pos + 1 < text.length()
                            && (text.charAt(pos + 1) != '\n' || text.charAt(pos + 1) != '\\' || text.charAt(pos + 2) != 'n')) {
                        lineCount++;
                    } else if (pos + 1 == text.length()) {
                        lineCount++;
                    } else {
                        lineCount++;
                        skipNextBreak = 1;
                    }
                    lineWidth = 0;
                }
            } else {
                breakCount++;
                if (skipNextBreak == 1) {
                    skipNextBreak = 0;
                } else {
                    lineCount++;
                }
                lineWidth = 0;
            }
        }
        DebugLog.log("T:" + lineCount);
        // Holds one entry more than the counted rows. A row is written only when a wrap or a break
        // closes it, so text after the last break gets no row, which is why most texts built in
        // this class end with a newline.
        short[][] rows = new short[lineCount + 1][2];
        short row = 0;
        int skipBreak = 0;
        byte rowsInParagraph = 0;
        byte paragraph = -1;
        if (mode == 1) {
            // Mode 1 keeps the break count and allocates one lineLengths entry per break.
            newlineCount = breakCount;
            lineLengths = new byte[breakCount];
            lineIndexCounter = 0;
        }
        short rowLength = 0;
        // second pass: record start and length of each row
        for (short pos = 0; pos < text.length(); pos++) {
            char character;
            if ((character = text.charAt(pos)) != '\n' && (character != '\\' || text.charAt(pos + 1) != 'n')) {
                lineWidth += GameScreen2.smallFont.charWidth(character);
                rowLength++;
                if (lineWidth >= wrapWidth) {
                    rowsInParagraph++;
                    // The character that reaches the width stays in the row it closes; the row
                    // starts rowLength - 1 characters before it.
                    rows[row][0] = (short) (pos - rowLength + 1);
                    rows[row][1] = rowLength;
                    if (pos + 1 < text.length()
                            && (text.charAt(pos + 1) != '\n' || text.charAt(pos + 1) != '\\' || text.charAt(pos + 2) != 'n')) {
                        row++;
                    } else if (pos + 1 == text.length()) {
                        row++;
                    } else {
                        row++;
                        skipBreak = 1;
                    }
                    lineWidth = 0;
                    rowLength = 0;
                }
            } else {
                int end = pos;
                // For the two-character break, end steps back one so the row starts at the
                // character the previous break skipped; rows[row][0] is clamped at 0 for a break
                // at the very start.
                if (character != '\n' && end != 0) {
                    end--;
                }
                paragraph++;
                if (skipBreak == 1) {
                    skipBreak = 0;
                } else {
                    rowsInParagraph++;
                    // For a newline character, the row ends just before the break: the text
                    // "ab\ncd\n" gives rows (0,2) and (3,2).
                    rows[row][0] = (short) (end - rowLength);
                    if (rows[row][0] < 0) {
                        rows[row][0] = 0;
                    }
                    DebugLog.log("pos:" + rows[row][0]);
                    if (character != '\n' && row != 0 && rowLength != 0) {
                        rowLength++;
                    }
                    rows[row][1] = rowLength;
                    DebugLog.log("poslen:" + rows[row][1]);
                    row++;
                }
                lineWidth = 0;
                if (mode == 1) {
                    // Stores how many rows this line took, counting the wrapped rows plus the
                    // closing one; a line that wrapped once stores 2.
                    lineLengths[paragraph] = rowsInParagraph;
                    rowsInParagraph = 0;
                }
                rowLength = 0;
                if (character != '\n') {
                    // Together with the loop increment this skips the backslash-n pair and the
                    // next row's first character; the next break's end-- and rowLength++ put that
                    // character back into its row.
                    pos += 2;
                }
            }
        }
        return rows;
    }

    /**
     * Returns the text of the selected row of the layer-1 option list by cutting options[0] at the
     * start and length stored in optionLayout; for a wrapped line this is only that row.
     * optionLayout is shared, so it matches options[0] only while the latest kind-5 list was built
     * for slot 0. Returns null when slot 0 has no options.
     */
    public static String getSelectedOption() {
        String option = null;
        if (options[0] != null) {
            option = options[0].substring(optionLayout[selectedIndex[0]][0],
                    optionLayout[selectedIndex[0]][0] + optionLayout[selectedIndex[0]][1]);
        }

        return option;
    }

    public static byte findLineAt(final short index) {
        if (options[0] == null) {
            return -1;
        }
        byte lcp = 0;
        short appLen = 0;
        while (lcp < newlineCount) {
            if (index >= appLen && index < appLen + lineLengths[lcp]) {
                return lcp;
            }
            appLen += lineLengths[lcp];
            lcp++;
        }
        return -1;
    }

    public static short getLineStart(final byte lineIndex) {
        if (options[0] == null) {
            return -1;
        }
        short appLen = 0;
        short lcp = 0;
        while (appLen < optionRows[0]) {
            if (lineIndex == lcp) {
                return appLen;
            }
            appLen += lineLengths[lcp];
            lcp++;
        }

        return -1;
    }

    /**
     * Layers 3 and above are ignored. Activating layer 0 also resets GameScreen.selectedIndex to
     * -1, and activating layer 1 closes an open layer 2.
     */
    private static void activateLayer(short layer) {
        if (layer >= 3) {
            return;
        }
        if (layer == 0) {
            GameScreen.selectedIndex = -1;
        }
        stateFlags[layer] = true;
        // deactivate every layer above this one
        for (short i = (short) (layer + 1); i < 3; i++) {
            stateFlags[i] = false;
        }
    }

    /**
     * Stores both codes for the layer and looks up their labels in the same step, so the label
     * texts always match the codes.
     */
    private static void setSoftKeys(short layer, short leftKey, short rightKey) {
        leftSoftKeyCode[layer] = leftKey;
        rightSoftKeyCode[layer] = rightKey;
        leftSoftKeyText[layer] = getSoftKeyLabel(leftSoftKeyCode[layer]);
        rightSoftKeyText[layer] = getSoftKeyLabel(rightSoftKeyCode[layer]);
    }

    /**
     * Code 0 gives an empty label, and codes 1 to 5 and 7 to 10 map to UI strings; any other code,
     * including 6, gives null.
     */
    private static String getSoftKeyLabel(short key) {
        if (key == 0) {
            return "";
        }
        if (key == 3) {
            return gameUiStrings[79];
        }
        if (key == 4) {
            return gameUiStrings[80];
        }
        if (key == 1) {
            return gameUiStrings[81];
        }
        if (key == 2) {
            return gameUiStrings[38];
        }
        if (key == 5) {
            return gameUiStrings[82];
        }
        if (key == 7) {
            return gameUiStrings[83];
        }
        if (key == 8) {
            return gameUiStrings[84];
        }
        if (key == 9) {
            return gameUiStrings[85];
        }
        if (key == 10) {
            return gameUiStrings[86];
        }
        return null;
    }

    /**
     * The mode is accepted but only the message is stored; layers 1 and 2 share the single
     * statusMessage field.
     */
    private static void setMessageStatus(short mode, String message) {
        statusMessage = message;
    }

    private static void setStatus(final String message) {
        statusMessage = message;
    }
}
