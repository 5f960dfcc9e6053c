/*
 * Sends one text message through the wireless messaging API and is synchronized, so sends do not
 * overlap. It returns -99 when the address is empty or holds a non-digit, -98 when opening,
 * building or sending fails, and -100 otherwise.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {

	public static synchronized byte sendText(String destAddr, String content, byte msgType) {
		if (!isNumeric(destAddr)) {
			return -0x63;
		}
		TextMessage msg = null;
		MessageConnection conn = null;
		String type;
		switch (msgType) {
		case 0:
			type = MessageConnection.TEXT_MESSAGE;
			break;
		case 1:
			type = MessageConnection.BINARY_MESSAGE;
			break;
		default:
			type = MessageConnection.TEXT_MESSAGE;
		}
		int result = -0x64;
		try {
			conn = (MessageConnection) Connector.open(new StringBuffer().append("sms://+86").append(destAddr).toString());
			msg = (TextMessage) conn.newMessage(type);
			msg.setPayloadText(content);
			conn.send(msg);
			conn.close();
		} catch (Exception x) {
			x.printStackTrace();
			result = -0x62;
		}
		return (byte) result;
	}

	private static boolean isNumeric(String input) {
		char[] array = input.toCharArray();
		if (array.length == 0) {
			return false;
		}
		for (int i = 0; i < array.length; i++) {
			if (!Character.isDigit(array[i])) {
				return false;
			}
		}
		return true;
	}
}
