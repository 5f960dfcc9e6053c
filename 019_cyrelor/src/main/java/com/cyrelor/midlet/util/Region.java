/*
 * Base class for rectangular drawable areas. It holds position, size, visibility and a parent
 * container, and passes repaint requests up to that parent. Subclasses supply paint, which
 * RegionContainer calls with the origin moved to the region's top-left corner.
 */
package com.cyrelor.midlet.util;

import javax.microedition.lcdui.Graphics;

public abstract class Region {
    protected Region() {
    }

    /**
     * Relative to the parent container's origin, because paintRegion translates by these values.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private Container container;
    private boolean visible = true;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int w, int h) {
        this.w = w;
        this.h = h;
    }

    public void reshape(int x, int y, int w, int h) {
        setLocation(x, y);
        setSize(w, h);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    /**
     * Repaints the whole parent; a detached region does nothing.
     */
    public void repaint() {
        Container container = getContainer();
        if (container != null) {
            container.repaint();
        }
    }

    public void repaintRegion() {
        repaint(x, y, w, h);
    }

    /**
     * A canvas parent repaints the given rectangle; a RegionContainer parent ignores the arguments
     * and repaints this region's bounds offset by its own position.
     */
    void repaint(int x, int y, int w, int h) {
        Container container = getContainer();
        if (container == null) return;
        if (container instanceof ContainerCanvas) {
            ((ContainerCanvas) container).repaint(x, y, w, h);
        } else if (container instanceof RegionContainer) {
            ((RegionContainer) container).repaintRegion(this);
        }
    }

    public abstract void paint(Graphics g);
}
