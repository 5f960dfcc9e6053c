/*
 * Routes a request by mode: 2 submits params[0] and params[1], 3 opens params[0] as a link, 4
 * dials params[0], and any other mode does nothing. sendSms passes straight through to SmsSender.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class SmsDispatcher {
	public static byte MODE_SMS = 2;
	public static byte MODE_LINK = 3;
	public static byte MODE_PLATFORM = 4;

	public static void dispatch(MIDlet midlet, byte mode, String[] params) {
		if (mode == MODE_SMS) {
			HttpUtil.submitForm(params[0], params[1]);
		} else if (mode == MODE_LINK) {
			HttpUtil.openUrl(midlet, params[0]);
		} else if (mode == MODE_PLATFORM) {
			PhoneDialer.dialPhone(midlet, params[0]);
		}
	}

	public static void sendSms(String phoneNumber, String msgContent, byte msgType) {
		SmsSender.sendText(phoneNumber, msgContent, msgType);
	}
}
