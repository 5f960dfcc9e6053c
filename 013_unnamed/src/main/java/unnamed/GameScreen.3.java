package unnamed;

import code.GameProc;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameScreen extends GameCanvas implements Runnable {
   public static boolean active;
   public static short screenId;
   public static Image frameImage;
   public static Image frameImage2;
   public static Image cardImage;
   public static Image bgImage;
   public static Image itemImage;
   public static Image dealOkImage;
   public static Image buttonImage;
   public static Image cursorImage2;
   public static Image arrowImage;
   public Image imageSlot;
   public Image backgroundImage;
   public static byte subState;
   public static boolean paused;
   public static boolean enabled = true;
   public static short tickCount;
   public static byte frameRate = 5;
   public static byte lineHeight = 30;
   public static String[] menuLabels = new String[4];
   public static byte[] levels = new byte[4];
   public static byte[] costs = new byte[4];
   public static short counter;
   public static Vector messageLines = new Vector(2, 2);
   public static int[] messageColors = new int[] { -1, -1, -1, -1, -1 };
   public static StringBuffer logBuffer = new StringBuffer();
   public static String[] chatLines = new String[10];
   public static PlayerEntity player = null;
   public static String currentText;
   public static short scrollPos;
   public static String hintText;
   public static String subtitleText;
   public static String statusText;
   public static String statusText2;
   public static short markerX;
   public static byte markerType;
   public static byte markerState;
   public static short markerY;
   public static short markerTimer;
   public static long frameStartMs;
   public static long elapsed;
   public static long lastUpdateMs;
   public static Hashtable actors = new Hashtable(3);
   public static Vector bubbleList = new Vector(8, 2);
   public static byte nearbyCount;
   public static int[] slotValues = new int[5];
   public static GameCharacter leftFrame;
   public static GameCharacter anchorUnit;
   public static boolean menuOpen;
   public static GameCharacter targetCharacter;
   public static byte flagBits;
   public static String pendingText;
   public static byte[] slotOrder = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
   public static boolean animating;
   public static byte cursorCol;
   public static byte cursorRow;
   public static byte cursorPage;
   public static long actionNowMs;
   public static boolean actionBusy;
   public static long deadline;
   public static byte hotkeyIndex;
   public static byte lastKey2 = -1;
   public static int extraId = -1;
   public static String[] descriptions;
   public static TiledLayer mapLayer;
   public static byte dialogType;
   public static byte defaultLevel = 1;
   public static boolean mapLoaded;
   public static boolean dealMode;
   public static byte pageState;
   public static String mapName;
   public static int[] cellValues;
   public static byte[][] tileData;
   public static byte actionType;
   public static byte actionIndex;
   public static short actionX;
   public static short actionY;
   public static boolean[][] blockedCells;
   public static String hintText2;
   public static short hintTimer;
   public static short mapOriginY;
   public static byte alignMode;
   private Image imageThumb;
   private Image handImage;
   private Image bonusLeftImage;
   private Image bonusRightImage;
   private boolean sidePanelOpen;
   private int sidePanelWidth;
   public short scrollOffset;
   public int blinkCounter2;
   public static int animTick2;

    /**
     * Draws the dialog layers on top of the game view: layer 1 (trade panel or list dialog), then
     * layer 2 (message, menu or keypad), then soft keys. Layer 2 is painted after layer 1, so it
     * always covers it where they overlap.
     */
    private void paintScreen(Graphics g) {
        short index;
        if (DialogManager.stateFlags[1]) {
            if (dealMode) {
                // trade panel images are loaded lazily on first draw
                if (bgImage == null) {
                    try {
                        bgImage = ResourceLoader.getInstance().loadImage("deal.png", "/ingame.pkg");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (itemImage == null) {
                    try {
                        itemImage = ResourceLoader.getInstance().loadImage("item.png", "/ingame.pkg");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (dealOkImage == null) {
                    try {
                        dealOkImage = ResourceLoader.getInstance().loadImage("dealok.png", "/ingame.pkg");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (buttonImage == null) {
                    try {
                        buttonImage = ResourceLoader.getInstance().loadImage("dealS.png", "/ingame.pkg");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                this.drawSprite(g, bgImage, GameScreen2.offsetX + 4, GameScreen2.offsetY, 20);
                g.setColor(65280);
                // The name is centred within the 168-pixel panel width. Example: a 60-pixel name
                // starts at offsetX + 4 + 54.
                g.drawString(mapName, GameScreen2.offsetX + 4 + (168 - GameScreen2.smallFont.stringWidth(mapName)) / 2, GameScreen2.offsetY + 16, 20);
                g.drawString(player.displayName, GameScreen2.offsetX + 4 + (168 - GameScreen2.smallFont.stringWidth(player.displayName)) / 2, GameScreen2.offsetY + 113, 20);
                g.setColor(16777215);
                g.drawString(String.valueOf(cellValues[0]), GameScreen2.offsetX + 4 + 40, GameScreen2.offsetY + 29, 20);
                g.drawString(String.valueOf(cellValues[1]), GameScreen2.offsetX + 4 + 40, GameScreen2.offsetY + 129, 20);
                g.setColor(16711680);

                short itemX;
                // Items are drawn left to right and stop at the first slot whose blockedCells flag
                // is false. A filled slot after a gap never shows, so filled slots must stay
                // packed from index 0.
                for(index = 0; index < 4 && blockedCells[0][index]; ++index) {
                    itemX = (short)(GameScreen2.offsetX + 4 + 40 + index * 28);
                    short itemY = (short)(GameScreen2.offsetY + 46);
                    this.drawSprite(g, itemImage, itemX, itemY, 20);
                    g.drawString(String.valueOf(tileData[0][index]), itemX + 2, itemY + 2, 20);
                }

                for(index = 0; index < 4 && blockedCells[1][index]; ++index) {
                    itemX = (short)(GameScreen2.offsetX + 4 + 40 + index * 28);
                    short itemY = (short)(GameScreen2.offsetY + 145);
                    this.drawSprite(g, itemImage, itemX, itemY, 20);
                    g.drawString(String.valueOf(tileData[1][index]), itemX + 2, itemY + 2, 20);
                }

                if (pageState == 1) {
                    actionX = (short)(GameScreen2.offsetX + 4 + 62);
                    actionY = (short)(GameScreen2.offsetY + 73);
                    this.drawSprite(g, dealOkImage, actionX, actionY, 20);
                }

                if (hintText2 != null) {
                    mapOriginY = (short)(GameScreen2.offsetY + 92);
                    g.setColor(16776960);
                    // The hint scrolls horizontally by hintTimer inside a 134×16 clip. The clip is
                    // reset to full screen right after, because later drawing assumes no clip.
                    g.setClip(GameScreen2.offsetX + 4 + 17, GameScreen2.offsetY + 92, 134, 16);
                    g.drawString(hintText2, hintTimer, mapOriginY, 20);
                    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                }

                // highlight of the currently focused element of the trade panel
                if (actionType == 0) {
                    actionX = (short)(GameScreen2.offsetX + 4 + 40);
                    actionY = (short)(GameScreen2.offsetY + 28);
                    short boxWidth = 106;
                    short boxHeight = (short)(GameScreen2.lineHeight + 1);
                    g.setColor(64767);
                    g.drawRect(actionX, actionY, boxWidth, boxHeight);
                } else if (actionType == 1) {
                    // The focused item slot is drawn 1 pixel left and up of the item itself (39
                    // against 40, 45 against 46) so the highlight frames it. actionIndex uses the
                    // same 28-pixel pitch.
                    actionX = (short)(GameScreen2.offsetX + 4 + 39 + actionIndex * 28);
                    actionY = (short)(GameScreen2.offsetY + 45);
                    this.drawSprite(g, buttonImage, actionX, actionY, 20);
                } else if (actionType == 2) {
                    actionX = (short)(GameScreen2.offsetX + 4 + 40);
                    actionY = (short)(GameScreen2.offsetY + 127);
                    short boxWidth = 106;
                    short boxHeight = (short)(GameScreen2.lineHeight + 1);
                    g.setColor(64767);
                    g.drawRect(actionX, actionY, boxWidth, boxHeight);
                } else if (actionType == 3) {
                    actionX = (short)(GameScreen2.offsetX + 4 + 39 + actionIndex * 28);
                    actionY = (short)(GameScreen2.offsetY + 144);
                    this.drawSprite(g, buttonImage, actionX, actionY, 20);
                } else if (actionType == 4) {
                    actionX = (short)(GameScreen2.offsetX + 4 + 62);
                    actionY = (short)(GameScreen2.offsetY + 179);
                    this.drawSprite(g, dealOkImage, actionX, actionY, 20);
                }
            } else if (DialogManager.stateValues[0] == 2) {
                this.drawPanel(g, (short)(DialogManager.dialogX[0] - 18), (short)(DialogManager.dialogY[0] - 11), (short)(DialogManager.dialogWidth[0] + 36), (short)(DialogManager.dialogHeight[0] + 20), (byte)1);
                g.setColor(0);
                if (DialogManager.titles[0] != null) {
                    g.setFont(GameScreen2.boldFont);
                    g.setColor(0);
                    // Both passes drop the title's last character, because the end argument is
                    // length - 1. An empty title would give a negative length here.
                    g.drawSubstring(DialogManager.titles[0], 0, DialogManager.titles[0].length() - 1, DialogManager.titleX[0], DialogManager.titleY[0], 20);
                    g.setColor(65280);
                    // This draws a shadow first and then the green title 1 pixel lower.
                    g.drawSubstring(DialogManager.titles[0], 0, DialogManager.titles[0].length() - 1, DialogManager.titleX[0], DialogManager.titleY[0] + 1, 20);
                }

                g.setFont(GameScreen2.smallFont);
                short line;
                short drawn;
                if (DialogManager.bodies[0] != null) {
                    drawn = 0;

                    for(line = DialogManager.scrollStart[0]; line < DialogManager.scrollEnd[0]; ++line) {
                        g.setColor(16777215);
                        // Each body line is drawn twice: white 1 pixel left, then red on top, for
                        // an outline effect. Line slots start counting from 0 at scrollStart, so
                        // scrolling never changes where the first visible line sits.
                        g.drawSubstring(DialogManager.bodies[0], DialogManager.titleLayout[line][0], DialogManager.titleLayout[line][1], DialogManager.textX[0] - 1, DialogManager.textY[0] + drawn * (DialogManager.lineHeight + DialogManager.linePadding), 20);
                        g.setColor(16711680);
                        g.drawSubstring(DialogManager.bodies[0], DialogManager.titleLayout[line][0], DialogManager.titleLayout[line][1], DialogManager.textX[0], DialogManager.textY[0] + drawn * (DialogManager.lineHeight + DialogManager.linePadding), 20);
                        ++drawn;
                    }
                }

                g.setColor(0);
                if (DialogManager.notes[0] != null) {
                    for(index = 0; index < DialogManager.noteRows[0]; ++index) {
                        g.drawSubstring(DialogManager.notes[0], DialogManager.noteLayout[index][0], DialogManager.noteLayout[index][1], DialogManager.textX[0], DialogManager.scrollEndY[0] + index * (DialogManager.lineHeight + DialogManager.linePadding), 20);
                    }

                    // A separator bar of height noteGap is drawn just above the notes, leaving a
                    // gap of linePadding.
                    g.fillRect(DialogManager.dialogX[0], DialogManager.scrollEndY[0] - DialogManager.linePadding - DialogManager.noteGap, DialogManager.dialogWidth[0], DialogManager.noteGap);
                }

                if (DialogManager.scrollable[0]) {
                    g.setClip(DialogManager.scrollbarX[0] + 2, GameScreen2.screenHeight / 2 - 18, 15, 36);
                    this.drawSprite(g, arrowImage, DialogManager.scrollbarX[0] + 2, GameScreen2.screenHeight / 2 - 18, 20);
                    // The scroll-arrow blink only shows while blinkCounter2 is not a multiple of
                    // 5. Each painted frame decrements it toward the next multiple.
                    if (this.blinkCounter2 % 5 != 0) {
                        // blinkCounter2 / 5 picks the upper or lower 18-pixel half of the 36-pixel
                        // arrow box. The image is shifted 15 pixels left to use its pressed
                        // column.
                        g.setClip(DialogManager.scrollbarX[0] + 2, GameScreen2.screenHeight / 2 - 18 + this.blinkCounter2 / 5 * 18, 15, 18);
                        this.drawSprite(g, arrowImage, DialogManager.scrollbarX[0] + 2 - 15, GameScreen2.screenHeight / 2 - 18, 20);
                        --this.blinkCounter2;
                    }

                    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    g.setColor(10066329);
                    g.fillRect(DialogManager.scrollbarX[0], DialogManager.scrollTrackTop[0], 4, DialogManager.scrollTrackHeight[0]);
                    g.setColor(16776960);
                    g.fillRect(DialogManager.scrollThumbX[0], DialogManager.scrollThumbY[0], 2, DialogManager.scrollThumbHeight[0]);
                }

                if (DialogManager.options[0] != null) {
                    if (!DialogManager.stateFlags[2]) {
                        g.setColor(255);
                        // The selection box height covers lineLengths[lineIndexCounter] lines,
                        // since one option can wrap over several rows. It is filled while layer 2
                        // is closed and only outlined while layer 2 is open on top.
                        g.fillRect(DialogManager.optionClipX[0], DialogManager.optionClipY[0], DialogManager.optionClipWidth[0], DialogManager.lineHeight * DialogManager.lineLengths[DialogManager.lineIndexCounter]);
                    } else {
                        g.setColor(255);
                        g.drawRect(DialogManager.optionClipX[0], DialogManager.optionClipY[0], DialogManager.optionClipWidth[0], DialogManager.lineHeight * DialogManager.lineLengths[DialogManager.lineIndexCounter]);
                    }

                    g.setColor(0);
                    drawn = 0;

                    for(line = (short)DialogManager.scrollFrom[0]; line < DialogManager.scrollTo[0]; ++line) {
                        // Every row from selectedIndex through selectedIndex + rows - 1 is drawn
                        // white, matching the box height above.
                        if (line >= DialogManager.selectedIndex[0] && line <= DialogManager.selectedIndex[0] + DialogManager.lineLengths[DialogManager.lineIndexCounter] - 1) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(0);
                        }

                        g.drawSubstring(DialogManager.options[0], DialogManager.optionLayout[line][0], DialogManager.optionLayout[line][1], DialogManager.textX[0], DialogManager.optionsY[0] + drawn * (DialogManager.lineHeight + DialogManager.linePadding), 20);
                        ++drawn;
                    }
                }
            }
        }

        if (DialogManager.stateFlags[2]) {
            if (DialogManager.stateValues[1] == 5) {
                // The message dialog panel is 60 pixels taller, to leave room for the animated
                // icon below the text.
                this.drawPanel(g, (short)(DialogManager.dialogX[1] - 18), (short)(DialogManager.dialogY[1] - 11), (short)(DialogManager.dialogWidth[1] + 36), (short)(DialogManager.dialogHeight[1] + 20 + 60), (byte)0);
                g.setColor(0);
                // Anchor 17 centres the title horizontally on screen. It is drawn with a black
                // shadow offset 1 pixel right and down.
                g.drawString(DialogManager.titles[1], GameScreen2.screenWidth / 2 + 1, DialogManager.dialogY[1] + 1, 17);
                g.setColor(0, 255, 0);
                g.drawString(DialogManager.titles[1], GameScreen2.screenWidth / 2, DialogManager.dialogY[1], 17);
                if (DialogManager.bodies[1] != null) {
                    g.setColor(0);
                    short drawn = 0;

                    for(short line = DialogManager.scrollStart[1]; line < DialogManager.scrollEnd[1]; ++line) {
                        // The body is shifted down by one font line plus 2 pixels to clear the
                        // title row. The scrollbar below is shifted by the same lineHeight.
                        g.drawSubstring(DialogManager.bodies[1], DialogManager.bodyLayout[line][0], DialogManager.bodyLayout[line][1], DialogManager.textX[1], DialogManager.textY[1] + drawn * (DialogManager.lineHeight + DialogManager.linePadding) + GameScreen2.lineHeight + 2, 20);
                        ++drawn;
                    }
                }

                if (DialogManager.scrollable[1]) {
                    g.setClip(DialogManager.scrollbarX[1] + 2, GameScreen2.screenHeight / 2 - 18, 15, 36);
                    this.drawSprite(g, arrowImage, DialogManager.scrollbarX[1] + 2, GameScreen2.screenHeight / 2 - 18, 20);
                    if (this.blinkCounter2 % 5 != 0) {
                        g.setClip(DialogManager.scrollbarX[1] + 2, GameScreen2.screenHeight / 2 - 18 + this.blinkCounter2 / 5 * 18, 15, 18);
                        this.drawSprite(g, arrowImage, DialogManager.scrollbarX[1] + 2 - 15, GameScreen2.screenHeight / 2 - 18, 20);
                        --this.blinkCounter2;
                    }

                    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    g.setColor(10066329);
                    g.fillRect(DialogManager.scrollbarX[1], DialogManager.scrollTrackTop[1] + GameScreen2.lineHeight, 4, DialogManager.scrollTrackHeight[1]);
                    g.setColor(16711680);
                    g.fillRect(DialogManager.scrollThumbX[1], DialogManager.scrollThumbY[1] + GameScreen2.lineHeight, 2, DialogManager.scrollThumbHeight[1]);
                }

                if (DialogManager.dialogImage != null) {
                    // animated icon: frames 0,1,2,1 of a horizontal strip, two ticks each
                    byte frameSize = DialogManager.dialogMode;
                    int frame = 0;
                    // animTick2 % 8 gives the 8-tick cycle 0,0,1,1,2,2,1,1. That is a ping-pong
                    // through three frames with no jump back from 2 to 0.
                    if (animTick2 % 8 < 2) {
                        frame = 0;
                    } else if (animTick2 % 8 < 4) {
                        frame = 1;
                    } else if (animTick2 % 8 < 6) {
                        frame = 2;
                    } else if (animTick2 % 8 < 8) {
                        frame = 1;
                    }

                    ++animTick2;
                    // The clip shows one frame. The image is drawn at frame * frameSize to the
                    // left so the chosen frame lands in the clip. (40 - frameSize) / 2 centres it
                    // vertically in a 40-pixel band.
                    g.setClip(GameScreen2.screenWidth / 2 - frameSize / 2, DialogManager.dialogY[1] - 11 + DialogManager.dialogHeight[1] + GameScreen2.lineHeight + 2 + 5 + (40 - frameSize) / 2, frameSize, frameSize);
                    g.drawImage(DialogManager.dialogImage, GameScreen2.screenWidth / 2 - frameSize / 2 - frame * frameSize, DialogManager.dialogY[1] - 11 + DialogManager.dialogHeight[1] + GameScreen2.lineHeight + 5 + 2 + (40 - frameSize) / 2, 20);
                }
            } else if (DialogManager.stateValues[1] == 2) {
                this.drawPanel(g, (short)(DialogManager.dialogX[1] - 18), (short)(DialogManager.dialogY[1] - 11), (short)(DialogManager.dialogWidth[1] + 36), (short)(DialogManager.dialogHeight[1] + 20), (byte)0);
                short line;
                short drawn;
                if (DialogManager.bodies[1] != null) {
                    g.setColor(0);
                    drawn = 0;

                    for(line = DialogManager.scrollStart[1]; line < DialogManager.scrollEnd[1]; ++line) {
                        g.drawSubstring(DialogManager.bodies[1], DialogManager.bodyLayout[line][0], DialogManager.bodyLayout[line][1], DialogManager.textX[1], DialogManager.textY[1] + drawn * (DialogManager.lineHeight + DialogManager.linePadding), 20);
                        ++drawn;
                    }
                }

                if (DialogManager.options[1] != null) {
                    g.setColor(255);
                    g.fillRect(DialogManager.optionClipX[1], DialogManager.optionClipY[1], DialogManager.optionClipWidth[1], DialogManager.lineHeight);
                    drawn = 0;
                    // Options are indented so that a block two label widths wide sits centred in
                    // the dialog.
                    byte optionIndent = (byte)((DialogManager.dialogWidth[1] - 2 * GameScreen2.labelWidth) / 2 - 1);

                    for(line = (short)DialogManager.scrollFrom[1]; line < DialogManager.scrollTo[1]; ++line) {
                        if (line == DialogManager.selectedIndex[1]) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(0);
                        }

                        g.drawSubstring(DialogManager.options[1], DialogManager.optionOnlyLayout[line][0], DialogManager.optionOnlyLayout[line][1], DialogManager.dialogX[1] + optionIndent, DialogManager.optionsY[1] + drawn * (DialogManager.lineHeight + DialogManager.linePadding), 20);
                        ++drawn;
                    }

                    // State 19 marks the option row given by alignMode with a small dot left of
                    // the options.
                    if (DialogManager.currentState == 19) {
                        g.setColor(10040166);
                        g.fillArc(DialogManager.dialogX[1] + optionIndent - 8, DialogManager.optionsY[1] + alignMode * (DialogManager.lineHeight + DialogManager.linePadding) + 5, 5, 5, 0, 360);
                    }
                }

                if (DialogManager.footerVisible[1]) {
                    g.setColor(65280);
                    // The footer's outline height is footerRows times the line pitch. Footer text
                    // is drawn without resetting colour, so it stays green.
                    g.drawRect(DialogManager.bodyClipX[1], DialogManager.bodyClipY[1], DialogManager.bodyClipWidth[1], DialogManager.footerRows[1] * (DialogManager.lineHeight + DialogManager.linePadding));
                    drawn = 0;

                    for(line = DialogManager.footerScrollStart[1]; line < DialogManager.footerScrollEnd[1]; ++line) {
                        g.drawSubstring(DialogManager.footers[1], DialogManager.footerLayout[line][0], DialogManager.footerLayout[line][1], DialogManager.bodyClipX[1], DialogManager.bodyBottomY[1] + drawn * (DialogManager.lineHeight + DialogManager.linePadding), 20);
                        ++drawn;
                    }
                }

                if (DialogManager.scrollable[1]) {
                    g.setClip(DialogManager.scrollbarX[1] + 2, GameScreen2.screenHeight / 2 - 18, 15, 36);
                    this.drawSprite(g, arrowImage, DialogManager.scrollbarX[1] + 2, GameScreen2.screenHeight / 2 - 18, 20);
                    if (this.blinkCounter2 % 5 != 0) {
                        g.setClip(DialogManager.scrollbarX[1] + 2, GameScreen2.screenHeight / 2 - 18 + this.blinkCounter2 / 5 * 18, 15, 18);
                        this.drawSprite(g, arrowImage, DialogManager.scrollbarX[1] + 2 - 15, GameScreen2.screenHeight / 2 - 18, 20);
                        --this.blinkCounter2;
                    }

                    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    g.setColor(10066329);
                    g.fillRect(DialogManager.scrollbarX[1], DialogManager.scrollTrackTop[1], 4, DialogManager.scrollTrackHeight[1]);
                    g.setColor(16711680);
                    g.fillRect(DialogManager.scrollThumbX[1], DialogManager.scrollThumbY[1], 2, DialogManager.scrollThumbHeight[1]);
                }
            } else if (DialogManager.stateValues[1] == 3) {
                // 12-key keypad: digits 1-9, '*', '0', '#'
                byte padX = (byte)((DialogManager.slotWidth - 32) / 2);
                byte padY = (byte)((DialogManager.slotHeight - 28) / 2);

                for(short key = 0; key < 12; ++key) {
                    g.setColor(16777215);
                    g.setClip(DialogManager.slotX[key] + padX, DialogManager.slotY[key] + padY, 32, 28);
                    // The icon comes from a sprite sheet: the clip selects the region at offset
                    // (33, 42).
                    this.drawSprite(g, GameScreen2.uiImage, DialogManager.slotX[key] + padX - 33, DialogManager.slotY[key] + padY - 42, 20);
                    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    g.fillRect(DialogManager.slotX[key], DialogManager.slotY[key], padX, DialogManager.slotHeight - padY);
                    g.fillRect(DialogManager.slotX[key] + padX, DialogManager.slotY[key], DialogManager.slotWidth - padX, padY);
                    g.fillRect(DialogManager.slotX[key] + padX + 32, DialogManager.slotY[key] + padY, padX, DialogManager.slotHeight - padY);
                    g.fillRect(DialogManager.slotX[key], DialogManager.slotY[key] + padY + 28, DialogManager.slotWidth - padX, padY);
                    g.setColor(0);
                    if (key != 10) {
                        if (key == 9) {
                            g.drawString("*", DialogManager.slotX[key] + (DialogManager.slotWidth - GameScreen2.smallFont.stringWidth("2")) / 2, DialogManager.slotY[key] + 2, 20);
                        } else if (key == 11) {
                            g.drawString("#", DialogManager.slotX[key] + (DialogManager.slotWidth - GameScreen2.smallFont.stringWidth("2")) / 2, DialogManager.slotY[key] + 2, 20);
                        } else {
                            g.drawString(String.valueOf(key + 1), DialogManager.slotX[key] + (DialogManager.slotWidth - GameScreen2.smallFont.stringWidth("2")) / 2, DialogManager.slotY[key] + 2, 20);
                        }

                        // While an action is busy the key labels turn red.
                        if (actionBusy) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(0);
                        }

                        if (key == 11) {
                            g.drawString(DialogManager.slotLabels[key], DialogManager.slotX[key] + (DialogManager.slotWidth - GameScreen2.smallFont.stringWidth(DialogManager.slotLabels[key])) / 2, DialogManager.slotY[key] + DialogManager.slotHeight - GameScreen2.smallFont.getHeight(), 20);
                        } else {
                            // Labels are indexed by the key digit. Digit keys 1-9 and '*' use
                            // slotLabels[key + 1], '#' uses slotLabels[11], and '0' uses
                            // slotLabels[0]. So '*' and '#' both read index 11, and slotLabels
                            // must hold at least 12 entries.
                            g.drawString(DialogManager.slotLabels[key + 1], DialogManager.slotX[key] + (DialogManager.slotWidth - GameScreen2.smallFont.stringWidth(DialogManager.slotLabels[key + 1])) / 2, DialogManager.slotY[key] + DialogManager.slotHeight - GameScreen2.smallFont.getHeight(), 20);
                        }
                    } else if (key == 10) {
                        g.drawString("0", DialogManager.slotX[key] + (DialogManager.slotWidth - GameScreen2.smallFont.stringWidth("2")) / 2, DialogManager.slotY[key] + 2, 20);
                        if (actionBusy) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(0);
                        }

                        g.drawString(DialogManager.slotLabels[0], DialogManager.slotX[key] + (DialogManager.slotWidth - GameScreen2.smallFont.stringWidth(DialogManager.slotLabels[0])) / 2, DialogManager.slotY[key] + DialogManager.slotHeight - GameScreen2.smallFont.getHeight(), 20);
                    }
                }
            }
        }

        // soft keys of the topmost active dialog layer
        for(index = 2; index >= 0; --index) {
            // The side thumbnail is drawn on every pass of the loop until a layer is found, so the
            // slide moves by 6 more pixels each extra pass. With no layer active it moves 18
            // pixels per paint instead of 6.
            if (GameProc.clientMode == 1 && (DialogManager.currentState < 199 || DialogManager.currentState >= 204)) {
                if (this.sidePanelOpen) {
                    if (this.sidePanelWidth > 0) {
                        // Opening shrinks the offset toward 0, which slides the thumbnail fully
                        // into view. The clamp below keeps a step of 6 from going negative.
                        this.sidePanelWidth -= 6;
                    }

                    if (this.sidePanelWidth < 0) {
                        this.sidePanelWidth = 0;
                    }
                } else if (this.sidePanelWidth <= this.imageThumb.getWidth() + 30) {
                    this.sidePanelWidth += 6;
                }

                // The clip is fixed at the thumbnail's resting slot, so a positive sidePanelWidth
                // slides the image right and out of the visible area instead of drawing over the
                // hand image.
                g.setClip(GameScreen2.screenWidth - this.imageThumb.getWidth() - this.handImage.getWidth(), this.scrollOffset, this.imageThumb.getWidth(), this.imageThumb.getHeight());
                this.drawSprite(g, this.imageThumb, this.sidePanelWidth + GameScreen2.screenWidth - this.imageThumb.getWidth() - this.handImage.getWidth(), this.scrollOffset, 20);
            }

            if (DialogManager.stateFlags[index]) {
                if (DialogManager.leftSoftKeyCode[index] != 0) {
                    GameScreen2.drawNameBar(g, DialogManager.originX, DialogManager.bottomY, DialogManager.leftSoftKeyText[index], DialogManager.inputLocked);
                }

                if (DialogManager.rightSoftKeyCode[index] != 0) {
                    GameScreen2.drawNameBar(g, DialogManager.rightX, DialogManager.menuY, DialogManager.rightSoftKeyText[index], DialogManager.redrawPending);
                    if (GameProc.clientMode == 1 && (DialogManager.currentState < 199 || DialogManager.currentState >= 204)) {
                        this.drawSprite(g, this.handImage, GameScreen2.screenWidth - this.handImage.getWidth(), this.scrollOffset, 20);
                        // The bonus side images need leftFrame to be non-null. They are also
                        // hidden while an action is busy.
                        if (leftFrame != null && leftFrame.kind != 0 && !actionBusy) {
                            this.drawSprite(g, this.bonusLeftImage, 0, 50, 20);
                            this.drawSprite(g, this.bonusRightImage, GameScreen2.screenWidth - this.bonusRightImage.getWidth(), 50, 20);
                        }
                    }
                }
                // Only the highest-numbered active layer gets soft keys: the loop counts down from
                // 2 and returns at the first active one. With no layer active it falls through and
                // nothing is drawn.
                return;
            }
        }

    }
}
