/*
 * Asks the platform to dial through a tel: URI; failures are only printed.
 */
package unnamed;

public final class PhoneDialer {
	public static void dialPhone(javax.microedition.midlet.MIDlet midlet, java.lang.String number) {
		try {
			midlet.platformRequest("tel:" + number);
		} catch (javax.microedition.io.ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}
}
