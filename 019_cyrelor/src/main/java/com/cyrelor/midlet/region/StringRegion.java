/*
 * A Region that draws one string in a chosen font, placing it at the left, centre or right and at
 * the top or bottom of its own bounds according to its alignment flags.
 */
package com.cyrelor.midlet.region;

import com.cyrelor.midlet.util.Region;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class StringRegion extends Region {
    private String value = "";
    private int halign = Graphics.LEFT;
    private int valign = Graphics.TOP;
    /**
     * Kept as the OR of halign and valign for drawString; each alignment setter recomputes it.
     */
    private int anchor = halign | valign;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public StringRegion() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // null becomes the empty string, so paint never passes null to drawString.
        if (value == null) value = "";
        this.value = value;
    }

    public void setHorizontalAlignment(int align) {
        this.halign = align;
        anchor = this.halign | this.valign;
    }

    public void setVerticalAlignment(int align) {
        this.valign = align;
        anchor = this.halign | this.valign;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    /**
     * Example: a 100x20 region with HCENTER and BOTTOM draws at (50, 20). A vertical flag other
     * than TOP, BOTTOM or BASELINE leaves y at 0.
     */
    public void paint(Graphics g) {
        int x = 0;
        int y = 0;
        if ((halign & Graphics.LEFT) != 0) {
            x = 0;
        } else if ((halign & Graphics.HCENTER) != 0) {
            x = getWidth() / 2;
        } else if ((halign & Graphics.RIGHT) != 0) {
            x = getWidth();
        }

        if ((valign & Graphics.TOP) != 0) {
            y = 0;
        } else if ((valign & Graphics.BOTTOM) != 0) {
            y = getHeight();
        } else if ((valign & Graphics.BASELINE) != 0) {
            y = getHeight();
        }

        g.setFont(font);
        g.drawString(value, x, y, anchor);
    }
}
