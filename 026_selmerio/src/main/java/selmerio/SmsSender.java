/*
 * Sends a score as a binary SMS whose payload is a pipe-separated text line, and reports the
 * outcome as an int code. 0 means sent, and -1 means a field was empty or the text exceeded 70
 * characters. -2 to -4 report an I/O, security or null error while opening the connection, and -5
 * to -7 the same three while sending.
 */
package selmerio;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

class SmsSender{
	public
	SmsSender() {
	}

	public static
	int sendScore (int paumScore){		
		String appName="Dragon Force";
		String vendor="Sample Vendor";
		String score  = new String("")+paumScore;
		String crudeMessage = new String("");
		
		//Build the SMS
		crudeMessage = new String("|MotoGame|1.0|");    

		if (appName == null || vendor == null || score == null || 
				appName.length() < 1 || vendor.length() < 1 || score.length() < 1) {
			    return -1;
		    }
		
		// The fixed parts take 43 characters plus the score's digits, giving 47 for a score of
		// 1234.
		crudeMessage = crudeMessage + appName + new String ("|");
		crudeMessage = crudeMessage + score + new String ("|");
		crudeMessage = crudeMessage + vendor + new String ("||");
		
		//if message too long, error
		if(crudeMessage.length() > 70){        
			return -1;
		}							

		int numException = 0;
		
		/* create the connection */
		MessageConnection c = null;
		try {
			c = (MessageConnection)Connector.open ("sms://" + "101066002");
		}
		catch (IOException e) {
			return -2;			
		} catch (SecurityException e) {
			return -3;
		} catch (NullPointerException e) {
			return -4;
		}

		try {
			/* create a binary message */
			BinaryMessage message = (BinaryMessage) c.newMessage ("binary");

			/* Set the payload data of the message */
			message.setPayloadData (crudeMessage.getBytes ());
			message.setAddress ("sms://" + "101066002");

			/* Send the message */
			c.send (message);
			c.close ();
		}
		catch (IOException e) {
			numException = -5;
		} catch (SecurityException e) {
			numException = -6;
		} catch (NullPointerException e) {
			numException = -7;
		} finally {
			/* close the connection */
			try {
				c.close ();
			}
			catch (IOException e) {
			}
		}
		return numException;
	}	
}
