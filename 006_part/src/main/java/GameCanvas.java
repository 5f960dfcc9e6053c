/*
 * Draws the game onto a fixed 240x320 area, turns key events into bit masks, and loads images into
 * a 37-slot table on demand. All its state is static, so the one canvas that GameMIDlet creates is
 * shared by every drawing call. init must run before paint or any draw helper, because it builds
 * the image tables and custom fonts, plus an off-screen buffer when the platform does not
 * double-buffer. paint points screenGraphics at that buffer or at the real Graphics, lets the game
 * loop and text screen draw through the static helpers, then copies the buffer out. Most helpers
 * go through setClipRect, which caches the last clip bounds.
 */
import com.kimjunco.j2me.ConvKeyCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends ConvKeyCanvas {
    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    public static Image backImage;
    public static Font font;
    private static int fontStyle;
    private static int fontYOffset;
    public static boolean doubleBuffered;
    private static GameMIDlet midlet;
    private static GameLoop gameLoop;
    private static TextScreen gameLogic;
    private static GameCanvas instance;
    private static boolean painting;
    /**
     * Each press ORs in a mask from keyCodeToMask, and every such mask carries the sign bit, so
     * any recorded press makes this value nonzero.
     */
    public static int pressedKeys = 0;
    public static int lastPress = 0;
    public static int lastTick = 0;
    public static int heldKeys = 0;
    public static int downKeys = 0;
    public static int releasedKeys = 0;
    public static int repaintCount = 0;
    public static int lastReleasedKeys = 0;
    private static CustomFont[] customFonts;
    private static int customFontIndex;
    /**
     * Slot contents; a null entry is skipped by drawImage, drawPackedSprite and tileImage rather
     * than drawn.
     */
    private static Image[] images;
    /**
     * Per-slot source code: bits 8-15 give the chunk group and bits 0-7 the chunk's position
     * inside that group, while 0 means the slot is loaded by name from ResourceLoader.texts.
     */
    private static int[] imageSources;
    /**
     * 0 marks a slot queued for loadNextImage, and -1 marks it idle, whether or not an image is
     * loaded.
     */
    private static int[] imageStates;
    /**
     * Shared scratch space for drawChar, drawChars and the time formatters; the formatters copy it
     * into a new String, so later reuse does not change their results.
     */
    public static char[] charBuffer = new char[128];
    /**
     * Bounds of the clip last passed to setClipRect, with right and bottom exclusive; setClipRect
     * compares new requests against them.
     */
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    static int lastKeyCode = 0;
    /**
     * Group whose chunk stream is open in ResourceLoader, or -1 when none is open; loadingFrame is
     * the position of the next chunk to read in it.
     */
    static int loadingGroup;
    static int loadingFrame;
    static int loadedCount;
    /**
     * truncateText reserves the width of this sample text on screen, so a truncated name leaves
     * room beside it.
     */
    public static String measureSample = "10. 888888";

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        doubleBuffered = isDoubleBuffered();
        screenGraphics = null;
        backGraphics = null;
        backImage = null;
        images = null;
        // -1 matches no style code, so the first setFontStyle call always builds a font.
        fontStyle = -1;
        fontYOffset = 0;
    }

    public static void releaseResources() {
        midlet = null;
        gameLoop = null;
        gameLogic = null;
        font = null;
        instance = null;
        screenGraphics = null;
        backGraphics = null;
        backImage = null;
        images = null;
    }

    public void init(GameMIDlet gameMidlet, GameLoop controller, TextScreen logic) {
        midlet = gameMidlet;
        gameLoop = controller;
        gameLogic = logic;
        // When the platform double-buffers, backImage stays null and paint draws straight to the
        // Graphics it is handed.
        if (!doubleBuffered) {
            backImage = Image.createImage(240, 320);
            backGraphics = backImage.getGraphics();
        }
        images = new Image[37];
        imageSources = new int[37];
        imageStates = new int[37];
        for (int i = 0; i < 37; i++) {
            images[i] = null;
            imageStates[i] = -1;
        }
        // The zeroed source array made above is replaced by metrics index 0 of a resource loaded
        // through ResourceLoader.loadFont.
        imageSources = ResourceLoader.loadFont(ResourceLoader.texts[7], 6).getMetrics(0);
        CustomFont.setCanvas(this);
        customFonts = new CustomFont[2];
        customFonts[0] = CustomFont.load(4);
        customFonts[1] = CustomFont.load(5);
        // Any exception from this first load attempt is swallowed so that init still completes.
        try {
            loadNextImage();
        } catch (Exception e) {
        }
        customFontIndex = -1;
        // With fontStyle at -1 this always builds a font; code 72 (0x40|0x08) gives MIDP face 64
        // (proportional), plain, size 8 (small).
        setFontStyle(72);
        painting = false;
    }

    public void show() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public static void refreshDisplay() {
        Displayable cur = Display.getDisplay(midlet).getCurrent();
        if (cur != null) {
            Display.getDisplay(midlet).setCurrent(cur);
        }
    }

    public void paint(Graphics g) {
        // Stops a nested paint call from drawing over a frame that is still being built.
        if (painting) {
            return;
        }
        painting = true;
        screenGraphics = backImage == null ? g : backGraphics;
        // checkDuplicate false forces a full-screen clip and resets the cached bounds, so clip
        // state left from the last frame cannot carry over.
        setClipRect(0, 0, 240, 320, false);
        if (gameLoop.busy) {
            gameLoop.render();
        }
        if (gameLogic.drawing) {
            gameLogic.paint();
        }
        if (backImage != null) {
            // Anchor 20 is TOP|LEFT, so the buffer covers the screen from the origin.
            g.drawImage(backImage, 0, 0, 20);
        }
        painting = false;
    }

    public static void flushScreen() {
        // serviceRepaints blocks until the queued paint has run, so the frame is on screen when
        // this returns.
        instance.repaint();
        instance.serviceRepaints();
    }

    public void hideNotify() {
        if (gameLoop != null) {
            // Only sets the flag; the game loop reacts to it on its own schedule.
            gameLoop.pausePending = true;
        }
    }

    public static void translateOrigin(int x, int y) {
        screenGraphics.translate(x, y);
    }

    public static int getTranslateY() {
        return screenGraphics.getTranslateY();
    }

    /**
     * The font is rebuilt only when the style code changes, but it is set on screenGraphics on
     * every call. Bits 0x40 and 0x20 pick the face, bits 1, 2 and 4 the style, and bit 8 the size.
     */
    public static void setFontStyle(int style) {
        if (fontStyle != style) {
            int face = 0;
            int fontStyleBits = 0;
            int fontSize = 0;
            if ((style & 0x40) == 64) {
                face = 64;
            } else if ((style & 0x20) == 32) {
                face = 32;
            } else if ((style & 0) == 0) {
                face = 0;
            }
            if ((style & 2) == 0) {
                fontStyleBits = fontStyleBits | 0;
            }
            if ((style & 2) == 2) {
                fontStyleBits |= 2;
            }
            if ((style & 1) == 1) {
                fontStyleBits |= 1;
            }
            if ((style & 4) == 4) {
                fontStyleBits |= 4;
            }
            if ((style & 8) == 8) {
                fontSize = 8;
            } else if ((style & 0) == 0) {
                fontSize = 0;
            } else if ((style & 0x10) == 16) {
                fontSize = 16;
            }
            customFontIndex = -1;
            // A custom bitmap font whose getStyle equals the code replaces the system font for
            // measuring and drawing; if several match, the highest index wins.
            for (int i = 0; i < customFonts.length; i++) {
                if (!(customFonts[i] == null || customFonts[i].getStyle() != style)) {
                    customFontIndex = i;
                }
            }
            font = Font.getFont(face, fontStyleBits, fontSize);
            // Negated half height, which the text draws add to y for vertically centred anchors; a
            // 16-pixel font shifts text up 8.
            fontYOffset = -(getFontHeight() >> 1);
            fontStyle = style;
        }
        if (screenGraphics != null) {
            screenGraphics.setFont(font);
        }
    }

    /**
     * Must agree with the drawing path, so it uses the custom font whenever setFontStyle selected
     * one.
     */
    public static int getTextWidth(String s) {
        if (customFontIndex != -1) {
            return customFonts[customFontIndex].measure(s);
        }
        return font.stringWidth(s);
    }

    /**
     * A null or empty string draws nothing; the custom-font path ignores color.
     */
    public static void drawText(String str, int x, int y, int anchor, int color) {
        if (str == null) {
            return;
        }
        if (str.length() >= 1) {
            if (customFontIndex != -1) {
                customFonts[customFontIndex].drawString(str, x, y, anchor);
                // Resets the clip to full screen after the custom font draws, so the next draw
                // starts from known bounds.
                setClipRect(0, 0, 240, 320, false);
                return;
            }
            setColor(color);
            setClipRect(0, 0, 240, 320, false);
            // MIDP drawString rejects VCENTER (2), so it becomes TOP (16) with y moved up half a
            // line: anchor 6 at y=100 with a 16-pixel font becomes anchor 20 at y=92.
            if ((anchor & 2) == 2) {
                anchor = (anchor & -3) | 16;
                y += fontYOffset;
            }
            screenGraphics.drawString(str, x, y, anchor);
        }
    }

    public static void drawChar(char ch, int x, int y, int anchor, int color) {
        // Overwrites charBuffer[0], which drawChars then reads.
        charBuffer[0] = ch;
        drawChars(0, 1, x, y, anchor, color);
    }

    /**
     * Draws from charBuffer, so offset+length must stay within its 128 characters; anchors are
     * handled as in drawText.
     */
    public static void drawChars(int offset, int length, int x, int y, int anchor, int color) {
        if (customFontIndex != -1) {
            customFonts[customFontIndex].drawGlyphs(offset, length, x, y, anchor);
            setClipRect(0, 0, 240, 320, false);
            return;
        }
        setColor(color);
        setClipRect(0, 0, 240, 320, false);
        if ((anchor & 2) == 2) {
            anchor = (anchor & -3) | 16;
            y += fontYOffset;
        }
        screenGraphics.drawChars(charBuffer, offset, length, x, y, anchor);
    }

    public static byte getFontHeight() {
        return (byte) font.getHeight();
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int color) {
        int left = x1;
        int top = y1;
        int right = x2;
        int bottom = y2;
        if (right < left) {
            int swapA = x1;
            int swapB = x2;
        }
        if (bottom < top) {
            int swapA = y1;
            int swapB = y2;
        }
        // Sets the clip to the full screen, changing it only when the cached bounds do not already
        // cover the screen.
        if (setClipRect(0, 0, 240, 320, true)) {
            setColor(color);
            screenGraphics.drawLine(x1, y1, x2, y2);
        }
    }

    public static void drawImage(int index, int x, int y, int anchor) {
        // Unloaded slots are skipped silently, so a draw may run before loadNextImage has filled
        // the slot.
        if (images[index] != null) {
            screenGraphics.drawImage(images[index], x, y, anchor);
        }
    }

    /**
     * Flags use the MIDP anchor bits: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM, and centring wins
     * when both bits of an axis are set. The clip is limited to the width x height box and the
     * image is shifted left by anchorPoint, so only a strip of it shows. For example, x=120,
     * width=40, flags=1 gives realX=100, and anchorPoint 80 places the image at 20, showing its
     * columns 80-119.
     */
    public static void drawAligned(int index, int x, int y, int width, int height, int anchorPoint, int flags) {
        int realX = x;
        if ((flags & 8) == 8) {
            realX = x - width;
        }
        if ((flags & 1) == 1) {
            realX = x - (width >> 1);
        }
        int realY = y;
        if ((flags & 32) == 32) {
            realY = y - height;
        }
        if ((flags & 2) == 2) {
            realY = y - (height >> 1);
        }
        if (setClipRect(realX, realY, width, height, false)) {
            drawImage(index, realX - anchorPoint, realY, 20);
        }
    }

    public static void drawSprite(long descriptor, int x, int y, int flags) {
        // MAX_VALUE limits are clamped to the descriptor's own size, so the whole frame is drawn.
        drawPackedSprite(descriptor, x, y, Integer.MAX_VALUE, Integer.MAX_VALUE, flags);
    }

    // The descriptor packs one byte per field; type 255 is a filled rect, 253 a line, 254 a text entry,
    // anything else an index into the image table.
    public static void drawPackedSprite(long descriptor, int x, int y, int maxWidth, int maxHeight, int flags) {
        // Byte 0 is the type, bytes 1-2 the size, bytes 3-4 a source offset and bytes 5-6 a pivot;
        // types 253-255 instead read bits 40-63 as a 24-bit RGB colour.
        int type = (int) (255 & descriptor);
        int clipWidth = (int) ((descriptor >> 8) & 255);
        int clipHeight = (int) ((descriptor >> 16) & 255);
        int srcX = (int) ((descriptor >> 24) & 255);
        int srcY = (int) ((descriptor >> 32) & 255);
        int atlasPage = (int) ((descriptor >> 40) & 255);
        int atlasIndex = (int) ((descriptor >> 48) & 255);
        int drawX = 0;
        int drawY = 0;
        // Same anchor bits as drawAligned; right or bottom overrides centre here because it is
        // tested later.
        if ((flags & 1) == 1) {
            drawX = clipWidth >> 1;
        }
        if ((flags & 8) == 8) {
            drawX = clipWidth;
        }
        if ((flags & 2) == 2) {
            drawY = clipHeight >> 1;
        }
        if ((flags & 32) == 32) {
            drawY = clipHeight;
        }
        // A sprite is never drawn larger than its own frame, whatever limits the caller passes.
        if (maxWidth > clipWidth) {
            maxWidth = clipWidth;
        }
        if (maxHeight > clipHeight) {
            maxHeight = clipHeight;
        }
        if (type == 255) {
            fillRect(x - srcX - drawX, y - srcY - drawY, maxWidth, maxHeight, (int) ((descriptor >> 40) & 16777215));
        } else if (type == 253) {
            // Each endpoint byte is sign-extended with <<24>>24, so offsets can be negative: byte
            // 0xFE reads as -2 and puts that end at x+2.
            drawLine(x - ((((int) srcX) << 24) >> 24) - drawX, y - ((((int) srcY) << 24) >> 24) - drawY, x - ((((int) clipWidth) << 24) >> 24) - drawX, y - ((((int) clipHeight) << 24) >> 24) - drawY, (int) ((descriptor >> 40) & 16777215));
        } else if (type == 254) {
            // In text entries byte 1 is the font style code, byte 2 the anchor and byte 3 the
            // index into ResourceLoader.texts.
            setFontStyle((int) ((descriptor >> 8) & 255));
            drawText(ResourceLoader.texts[(int) srcX], x - drawX, y - drawY, (int) ((descriptor >> 16) & 255), (int) ((descriptor >> 40) & 16777215));
        } else if (images[type] != null && maxWidth > 0 && maxHeight > 0) {
            // The clip shows only a maxWidth x maxHeight window, and the image is shifted by
            // srcX,srcY so that frame lines up in it. For example, a 16x16 frame at srcX 32 on a
            // 64-wide image clips 16 pixels at drawnX and places the image at drawnX-32.
            int drawnX = x - (atlasPage + drawX);
            int drawnY = y - (atlasIndex + drawY);
            int imgWidth = images[type].getWidth();
            int imgHeight = images[type].getHeight();
            // The clip may be left wider only when the image is exactly the uncropped frame,
            // because nothing outside the frame can then be drawn.
            if (setClipRect(drawnX, drawnY, maxWidth, maxHeight, imgWidth == clipWidth && imgHeight == clipHeight && maxWidth == clipWidth && maxHeight == clipHeight)) {
                screenGraphics.drawImage(images[type], drawnX - srcX, drawnY - srcY, 20);
            }
        }
    }

    /**
     * Repeats the image right and down from (x,y) until past the screen edge; no tiles are placed
     * left of x or above y.
     */
    public static void tileImage(int index, int x, int y, int anchor) {
        if (images[index] != null) {
            setClipRect(0, 0, 240, 320, true);
            int width = images[index].getWidth();
            int height = images[index].getHeight();
            int tileXStart = x;
            while (tileXStart < 240) {
                int tileYStart = y;
                while (tileYStart < 320) {
                    screenGraphics.drawImage(images[index], tileXStart, tileYStart, anchor);
                    tileYStart += height;
                }
                tileXStart += width;
            }
        }
    }

    public static void fillRect(int x, int y, int width, int height, int color) {
        // Nothing is drawn when the rectangle lies fully off screen.
        if (setClipRect(x, y, width, height, true)) {
            setColor(color);
            screenGraphics.fillRect(x, y, width, height);
        }
    }

    public static void setColor(int argb) {
        screenGraphics.setColor(argb);
    }

    /**
     * Clamps the rectangle to the screen and returns false when nothing of it is visible; a zero
     * width or height means a full screen dimension. For example, x=-10, width=30 becomes x=0,
     * width=20, and x=230, width=30 becomes width=10.
     */
    public static boolean setClipRect(int x, int y, int width, int height, boolean checkDuplicate) {
        if (x >= 240 || y >= 320) {
            return false;
        }
        if (width == 0) {
            width = 240;
        }
        if (height == 0) {
            height = 320;
        }
        if (x < 0) {
            width += x;
            if (width <= 0) {
                return false;
            }
            x = 0;
        }
        if (y < 0) {
            height += y;
            if (height <= 0) {
                return false;
            }
            y = 0;
        }
        if (x + width > 240) {
            width = 240 - x;
        }
        if (y + height > 320) {
            height = 320 - y;
        }
        // With checkDuplicate true the clip changes only when the new rectangle reaches outside
        // the cached one, so a larger clip may stay in force. With false it is always set.
        if (x < clipLeft || x + width > clipRight || y < clipTop || y + height > clipBottom || !checkDuplicate) {
            screenGraphics.setClip(x, y, width, height);
            clipLeft = x;
            clipTop = y;
            clipRight = x + width;
            clipBottom = y + height;
        }
        return true;
    }

    public static void clearScreen(int color) {
        fillRect(0, 0, 240, 320, color);
    }

    /**
     * Maps MIDP key codes to one bit each, with each aliased negative code mapped like its
     * partner. Code -5 sets bit 0x10 and also the 0x40000 bit used by -6. Key '5' (53) gives 1024.
     */
    public static int keyCodeToMask(int keyCode) {
        int bitField = 0;
        switch (keyCode) {
            case ConvKeyCanvas.KEY_STAR:
                bitField = 32768;
                break;
            case ConvKeyCanvas.KEY_POUND:
                bitField = 65536;
                break;
            case -7:
            case -799:
                bitField = 131072;
                break;
            case -6:
            case -699:
                bitField = 262144;
                break;
            case -5:
            case -599:
                bitField = 0x10 | 0x40000;
                break;
            case -4:
            case -499:
                bitField = 4;
                break;
            case -3:
            case -399:
                bitField = 8;
                break;
            case -2:
            case -299:
                bitField = 2;
                break;
            case -1:
            case -199:
                bitField = 1;
                break;
            case 48:
                bitField = 32;
                break;
            case 49:
                bitField = 64;
                break;
            case 50:
                bitField = 128;
                break;
            case 51:
                bitField = 256;
                break;
            case 52:
                bitField = 512;
                break;
            case 53:
                bitField = 1024;
                break;
            case 54:
                bitField = 2048;
                break;
            case 55:
                bitField = 4096;
                break;
            case 56:
                bitField = 8192;
                break;
            case 57:
                bitField = 16384;
                break;
        }
        // The sign bit is always added, so even an unmapped key yields a nonzero mask.
        return -2147483648 | bitField;
    }

    protected void keyPress_m(int keyCode) {
        // The raw code is kept as well as the mask, for keys that have no bit of their own.
        lastKeyCode = keyCode;
        pressedKeys |= keyCodeToMask(keyCode);
    }

    protected void keyReleas_m(int keyCode) {
        releasedKeys |= keyCodeToMask(keyCode);
    }

    public static boolean isKeyHeld(int mask) {
        // True when any bit of mask is held, not all of them.
        return (heldKeys & mask) != 0;
    }

    protected void sizeChanged(int w, int h) {
    }

    public static void unloadImage(int index) {
        images[index] = null;
        imageStates[index] = -1;
    }

    public static void queueImage(int index) {
        // Resetting loadingGroup to -1 makes the next loadNextImage rescan from the first queued
        // slot, and loadedCount restarts counting from this queue call.
        imageStates[index] = 0;
        loadingGroup = -1;
        loadedCount = 0;
    }

    // Loads at most one queued image per call; returns -1 once nothing is left to load.
    public static int loadNextImage() throws Exception {
        int imgGroupSplit;
        byte[] buf;
        int imgIndexInGroup;
        // Opens the chunk group of the first queued slot that has a packed source; group codes
        // above 40 open the secondary set, so 45 opens chunk "5" with secondary true.
        if (loadingGroup == -1) {
            for (int i = 0; i < imageStates.length && loadingGroup == -1; i++) {
                if (imageStates[i] == 0 && imageSources[i] > 0) {
                    loadingGroup = (imageSources[i] >> 8) & 255;
                    boolean secondary = false;
                    imgGroupSplit = loadingGroup;
                    if (imgGroupSplit > 40) {
                        imgGroupSplit -= 40;
                        secondary = true;
                    }
                    try {
                        ResourceLoader.beginChunk(Integer.toString(imgGroupSplit), secondary);
                    } catch (Exception e) {
                        // Leaves no group marked open before rethrowing, so the next call starts a
                        // fresh scan.
                        loadingGroup = -1;
                        throw e;
                    }
                    loadingFrame = 0;
                }
            }
        }
        if (loadingGroup != -1) {
            // Chunks are read in order, and loadingFrame tracks the position of the chunk about to
            // be read. A chunk wanted by a queued slot is decoded and the method returns, while
            // the stream stays positioned for the next call. Other chunks are skipped.
            while (true) {
                imgGroupSplit = ResourceLoader.nextChunkSize();
                if (imgGroupSplit == -1) {
                    break;
                }
                for (int i2 = 0; i2 < imageStates.length; i2++) {
                    if (imageStates[i2] == 0 && imageSources[i2] > 0) {
                        int imgGroup = (imageSources[i2] >> 8) & 255;
                        imgIndexInGroup = imageSources[i2] & 255;
                        if (imgGroup == loadingGroup && imgIndexInGroup == loadingFrame) {
                            buf = new byte[imgGroupSplit];
                            ResourceLoader.readChunk(buf, 0, imgGroupSplit);
                            try {
                                // A chunk that fails to decode leaves the slot null but still
                                // counts as done.
                                images[i2] = Image.createImage(buf, 0, imgGroupSplit);
                            } catch (Exception e2) {
                            }
                            buf = null;
                            imageStates[i2] = -1;
                            loadedCount++;
                            loadingFrame++;
                            return 0;
                        }
                    }
                }
                ResourceLoader.skipChunk(imgGroupSplit);
                loadingFrame++;
            }
            // Once the group runs out of chunks it is closed and 0 is returned, so the next call
            // scans for another group.
            loadingGroup = -1;
            ResourceLoader.endChunk();
            return 0;
        }
        int j = 0;
        while (j < imageStates.length) {
            if (imageStates[j] == 0 && imageSources[j] == 0 && images[j] == null) {
                try {
                    // Named images use the slot index itself as the index into
                    // ResourceLoader.texts.
                    images[j] = Image.createImage(ResourceLoader.texts[j]);
                } catch (Exception e3) {
                }
                imageStates[j] = -1;
                loadedCount++;
                return 0;
            }
            j++;
        }
        return -1;
    }

    public static String formatTime(long timeMs) {
        // Produces mm:ss:cc. For 83456 ms: hundredths 45, seconds 83, giving minutes 1 and seconds
        // 23, so "01:23:45"; minutes above 99 keep only their last two digits.
        int msPart = ((int) (timeMs / 10)) % 100;
        int secondsTotal = (int) (timeMs / 1000);
        int seconds = secondsTotal % 60;
        writeDigits(secondsTotal / 60, 0, 2);
        charBuffer[2] = ':';
        writeDigits(seconds, 3, 2);
        charBuffer[5] = ':';
        writeDigits(msPart, 6, 2);
        return new String(charBuffer, 0, 8);
    }

    public static String formatShortTime(long timeMs) {
        // Produces sss:cc, so 83456 ms gives "083:45".
        int msPart = ((int) (timeMs / 10)) % 100;
        writeDigits((int) (timeMs / 1000), 0, 3);
        charBuffer[3] = ':';
        writeDigits(msPart, 4, 2);
        return new String(charBuffer, 0, 6);
    }

    /**
     * Writes exactly the given number of digits, zero-padded, from the right; 7 with two digits
     * becomes "07", and higher digits are dropped.
     */
    public static void writeDigits(int value, int position, int digits) {
        int remaining = value;
        for (int i = digits - 1; i >= 0; i--) {
            charBuffer[position + i] = (char) ((remaining % 10) + 48);
            remaining /= 10;
        }
    }

    public static String truncateText(String text) {
        if (text == null) {
            return null;
        }
        // Sets style 72 as a side effect, so the current font changes for later draws.
        setFontStyle(72);
        int maxWidth = 240 - getTextWidth(measureSample);
        if (getTextWidth(text) <= maxWidth) {
            return text;
        }
        int originalLength = text.length();
        // Keeps the first n/2 and last n/2+(n&1) characters around "..", shrinking n until the
        // result fits; the text comes back unchanged if nothing fits.
        for (int n = originalLength; n > 0; n--) {
            String truncated = new StringBuffer().append(text.substring(0, n >> 1)).append("..").append(text.substring(originalLength - (n >> 1) - (n & 1), originalLength)).toString();
            if (getTextWidth(truncated) <= maxWidth) {
                return truncated;
            }
        }
        return text;
    }
}
