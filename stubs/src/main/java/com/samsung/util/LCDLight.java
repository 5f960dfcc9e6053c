// Stand-in for the Samsung handset backlight API (com.samsung.util.LCDLight): no device here,
// the calls only keep the backlight state.
package com.samsung.util;

public class LCDLight
{
    public static boolean lit;
    public static int duration;

    public static void on(int time)
    {
        lit = true;
        duration = time;
    }

    public static void off()
    {
        lit = false;
        duration = 0;
    }
}
