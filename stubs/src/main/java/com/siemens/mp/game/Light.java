// Stand-in for the Siemens game API's Light (com.siemens.mp.game.Light): no device here, the
// calls only keep the light state.
package com.siemens.mp.game;

public class Light
{
    public static boolean on;

    public static void setLightOn()
    {
        on = true;
    }

    public static void setLightOff()
    {
        on = false;
    }
}
