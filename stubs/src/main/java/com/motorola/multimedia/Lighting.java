// Stand-in for the Motorola handset lighting API (com.motorola.multimedia.Lighting): no device
// here, the calls only keep the backlight state.
package com.motorola.multimedia;

public class Lighting
{
    public static boolean backlight;

    public static void backlightOn()
    {
        backlight = true;
    }

    public static void backlightOff()
    {
        backlight = false;
    }
}
