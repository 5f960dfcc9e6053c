// Stand-in for the outside handset-key library com.kimjunco.j2me.ConvKeyCanvas, which can't be had.
// A Canvas that hands key events and painting to overridable hooks. MicroEmulator already reports
// the handset codes these games use (-1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys,
// KEY_NUM0..9, KEY_STAR, KEY_POUND), so the codes are handed on unchanged.
package com.kimjunco.j2me;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ConvKeyCanvas extends Canvas {

    protected void keyPressed(int keyCode) {
        keyPress_m(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyReleas_m(keyCode);
    }

    protected void keyPress_m(int keyCode) {
    }

    protected void keyReleas_m(int keyCode) {
    }

    protected void paint(Graphics g) {
        pai_m(g);
    }

    protected void pai_m(Graphics g) {
    }

    public void repai_m() {
        repaint();
    }

    public void repai_m(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }
}
