package com.garnera.j2me.midlets.ClickXYShow;

import javax.microedition.lcdui.Displayable;
import org.junit.Test;
import static org.junit.Assert.*;

public class SmokeTest {
    @Test
    public void starts() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--resizableDevice", "240", "320", ClickXYShowMIDlet.class.getName() });
        Thread.sleep(1500);
        Displayable d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        System.out.println("current " + d + " " + d.getWidth() + "x" + d.getHeight() + " loader " + d.getClass().getClassLoader() + " test loader " + getClass().getClassLoader());
        assertNotNull(d); ClickXYShowMIDlet m = (ClickXYShowMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet(); System.out.println("midlet " + m);
    }
}
