// Stand-in for the handset vendor canvas com.alcatelonetouchx.CanvasPlus, which can't be had.
// A full-screen Canvas that hands key presses to an overridable keyPressee hook, with the key
// codes MicroEmulator reports passed on unchanged.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {

    protected CanvasPlus() {
        setFullScreenMode(true);
    }

    protected void keyPressed(int keyCode) {
        keyPressee(keyCode);
    }

    protected void keyPressee(int keyCode) {
    }
}
