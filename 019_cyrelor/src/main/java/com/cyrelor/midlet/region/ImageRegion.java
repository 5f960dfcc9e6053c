package com.cyrelor.midlet.region;

import com.cyrelor.midlet.imageloader.ImageLoader;
import com.cyrelor.midlet.util.Region;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints one image at the region's top-left corner; nothing while it has none.
 */
public class ImageRegion extends Region {
    private Image image;

    public ImageRegion(Image image) {
        this.image = image;
    }

    /**
     * Takes the image from ImageLoader by name or resource path; one that can't be loaded leaves
     * the region empty.
     */
    public void setImageLocator(String locator) {
        try {
            image = ImageLoader.getInstance().getImage(locator);
        } catch (IOException e) {
            // A failed load also drops any earlier image, so the region then paints nothing.
            image = null;
        }
    }

    public void paint(Graphics g) {
        if (image != null) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
