// Stand-in for the Nokia UI API's DeviceControl: no device here, setLights only keeps the level
// of each light.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static int[] lights = new int[2];

    public static void setLights(int num, int level)
    {
        if (num >= 0 && num < lights.length)
            lights[num] = level;
    }
}
