package com.cyrelor.midlet.util;

import javax.microedition.lcdui.Graphics;

/**
 * Something that holds regions: a RegionContainer, or a ContainerCanvas at the top of the chain.
 */
public interface Container {
    public void addRegion(Region r, int x, int y, int w, int h);

    public void addRegion(int index, Region r, int x, int y, int w, int h);

    public void addRegion(Region r);

    public void addRegion(int index, Region r);

    public void removeRegion(Region r);

    /**
     * The container holding this one, or null at the top.
     */
    public Container getContainer();

    public void setContainer(Container container);

    public void paint(Graphics g);

    public void repaint();
}
