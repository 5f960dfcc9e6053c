/*
 * A Region that holds an ordered list of child Regions and paints the visible ones in list order,
 * so later children draw over earlier ones. Each child is painted with the origin moved to its
 * corner and clipped to its bounds, and children outside the current clip are skipped.
 */
package com.cyrelor.midlet.util;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RegionContainer extends Region implements Container {
    /**
     * Stays null until the first addRegion; paint and removeRegion treat null as empty.
     */
    private Vector children = null;
    /**
     * Shared by all containers and set before each child paints, along with black, so every child
     * starts from the same state.
     */
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public RegionContainer() {
    }

    public void addRegion(Region r, int x, int y, int w, int h) {
        addRegion(children == null ? 0 : children.size(), r, x, y, w, h);
    }

    public void addRegion(int index, Region r, int x, int y, int w, int h) {
        r.reshape(x, y, w, h);
        addRegion(index, r);
    }

    public void addRegion(Region r) {
        addRegion(children == null ? 0 : children.size(), r);
    }

    public void addRegion(int index, Region r) {
        if (children == null) {
            synchronized (this) {
                children = new Vector();
            }
        }
        // An index past the end appends: with 3 children, index 10 becomes 3. A negative index
        // makes insertElementAt throw.
        index = Math.min(children.size(), index);
        children.insertElementAt(r, index);
        r.setContainer(this);
    }

    public void removeRegion(Region r) {
        // The container link is cleared only if the child was in the list.
        if (children != null && children.removeElement(r)) {
            r.setContainer(null);
        }
    }

    void repaintRegion(Region r) {
        // Example: a container at (10, 20) with a 30x15 child at (5, 5) asks its own parent to
        // repaint (15, 25, 30, 15).
        repaint(getX() + r.getX(), getY() + r.getY(), r.getWidth(), r.getHeight());
    }

    public void paint(Graphics g) {
        if (children == null) return;
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            Region r = (Region) e.nextElement();
            if (r.isVisible()) {
                paintRegion(g, r);
            }
        }
    }

    protected void paintRegion(Graphics g, Region r) {
        // Saved because clipRect below narrows the clip, and it must be restored afterwards.
        int origX = g.getClipX();
        int origY = g.getClipY();
        int origWidth = g.getClipWidth();
        int origHeight = g.getClipHeight();
        int regionX = r.getX();
        int regionY = r.getY();
        int width = r.getWidth();
        int height = r.getHeight();
        if (!MIDletUtils.rectangleIntersects(origX, origY, origWidth, origHeight, regionX, regionY, width, height)) {
            return;
        }
        g.setColor(0);
        g.setFont(font);
        g.translate(regionX, regionY);
        g.clipRect(0, 0, width, height);
        r.paint(g);
        // Undoing the translation and the clip keeps later siblings in this container's
        // coordinates.
        g.translate(-regionX, -regionY);
        g.setClip(origX, origY, origWidth, origHeight);
    }
}
