/*
 * A Canvas that serves as the top of a region tree: each addRegion and removeRegion call is
 * forwarded to an inner RegionContainer root, and paint fills a white background before painting
 * the root. It also holds a MIDletContext for code that needs the running MIDlet.
 */
package com.cyrelor.midlet.util;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ContainerCanvas extends Canvas implements Container {
    private MIDletContext ctx;
    /**
     * Given this canvas as its container at construction, so repaint requests from the root's
     * children end at the canvas.
     */
    private Container root = new RegionContainer();

    public ContainerCanvas() {
        root.setContainer(this);
    }

    public MIDletContext getMIDletContext() {
        return ctx;
    }

    public void setMIDletContext(MIDletContext ctx) {
        this.ctx = ctx;
    }

    /**
     * After destroy, any addRegion, removeRegion or paint call throws NullPointerException.
     */
    public void destroy() {
        ctx = null;
        root = null;
    }

    public void addRegion(Region r, int x, int y, int w, int h) {
        root.addRegion(r, x, y, w, h);
    }

    public void addRegion(int index, Region r, int x, int y, int w, int h) {
        root.addRegion(index, r, x, y, w, h);
    }

    public void addRegion(Region r) {
        root.addRegion(r);
    }

    public void addRegion(int index, Region r) {
        root.addRegion(index, r);
    }

    public void removeRegion(Region r) {
        root.removeRegion(r);
    }

    /**
     * The canvas is always the top of the tree, so it has no container and refuses one.
     */
    public Container getContainer() {
        return null;
    }

    public void setContainer(Container container) {
        throw new Error("Cannot set container for a ContainerCanvas");
    }

    public void paint(Graphics g) {
        paintBackground(g);
        root.paint(g);
    }

    protected void paintBackground(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth() + 1, getHeight() + 1);
    }
}
