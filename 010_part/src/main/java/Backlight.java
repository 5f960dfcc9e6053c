/*
 * Turns the screen backlight on or off by switching on the shared JavaBook.deviceType code and
 * calling the matching device light API or MIDP Display.flashBacklight. Codes 0 and 1, and any
 * code without a case, do nothing, and both methods handle the same set of codes.
 */
import javax.microedition.lcdui.Display;

public final class Backlight
{
	//打开背光灯
	public final static void enableBacklight(Display d)
	{
		//运行时分发
		switch (JavaBook.deviceType)
		{
			case 0:
				return;

			case 1:
				return;

			case 2:
				// 三星系的背灯
				com.samsung.util.LCDLight.on(3600000);
				return;

			case 3:
				//Nokia
				com.nokia.mid.ui.DeviceControl.setLights(0,70);
				return;

			case 4:
				//Motorola
				com.motorola.multimedia.Lighting.backlightOn();
				return;

			case 5:
				//Siemens
				com.siemens.mp.game.Light.setLightOn();
				return;

			case 10:
				// flashBacklight takes a duration in milliseconds, so 3600000 keeps the light lit
				// for an hour, and disableBacklight passes 0 to stop it.
				d.flashBacklight(3600000);
				return;
		}
	}

	//关闭背光灯
	public final static void disableBacklight(Display d)
	{
		//运行时分发
		switch (JavaBook.deviceType)
		{
			case 0:
				return;

			case 1:
				return;

			case 2:
				// 三星系的背灯
				com.samsung.util.LCDLight.off();
				return;

			case 3:
				//Nokia
				com.nokia.mid.ui.DeviceControl.setLights(0,0);
				return;

			case 4:
				//Motorola
				com.motorola.multimedia.Lighting.backlightOff();
				return;

			case 5:
				//Siemens
				com.siemens.mp.game.Light.setLightOff();
				return;

			case 10:
				d.flashBacklight(0);
				return;
		}
	}
}
