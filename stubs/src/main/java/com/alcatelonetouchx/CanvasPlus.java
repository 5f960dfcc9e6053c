// Stand-in for the handset vendor canvas com.alcatelonetouchx.CanvasPlus, which can't be had.
// A full-screen Canvas that hands key presses to an overridable keyPressee hook, with the key
// codes MicroEmulator reports passed on unchanged, and hands out MIDP fonts.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public abstract class CanvasPlus extends Canvas {

    protected CanvasPlus() {
        setFullScreenMode(true);
    }

    protected void keyPressed(int keyCode) {
        keyPressee(keyCode);
    }

    protected void keyPressee(int keyCode) {
    }

    protected Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }
}
