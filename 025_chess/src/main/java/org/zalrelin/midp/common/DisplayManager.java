package org.zalrelin.midp.common;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Puts the given screen on the display. The static flag is toggled by the MIDlet when it swaps
 * colours.
 */
public class DisplayManager {

    public static boolean flag = false;

    /**
     * The constructor only sets the current screen; the instance keeps nothing.
     */
    public DisplayManager(Display display, Displayable screen) {
        display.setCurrent(screen);
    }
}
