// Stand-in for the handset's SMS transport: MicroEmulator's Connector opens "sms://..." through
// org.microemu.cldc.<scheme>.Connection, so this class is what Connector.open("sms://...") hands back.
// send() prints the message and then fails as a phone without a network does: no purchase or unlock
// by SMS ever goes through. Only a test's own call to setDelivering(true) makes sends succeed.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private static boolean delivering;

    /** Every message handed to send(), delivered or not. */
    public static final Vector sent = new Vector();

    private String address;

    private boolean closed;

    public static void setDelivering(boolean on) {
        delivering = on;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        SmsMessage m;
        if (BINARY_MESSAGE.equals(type)) {
            m = new BinarySms();
        } else if (TEXT_MESSAGE.equals(type)) {
            m = new TextSms();
        } else {
            throw new IllegalArgumentException("message type " + type);
        }
        m.address = address;
        return m;
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        SmsMessage m = (SmsMessage) msg;
        System.out.println("SMS to " + m.address + ": " + m);
        sent.addElement(msg);
        if (!delivering) {
            throw new IOException("no network: SMS not sent");
        }
    }

    public void close() throws IOException {
        closed = true;
    }

    static class SmsMessage implements Message {
        String address;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    static class TextSms extends SmsMessage implements TextMessage {
        /**
         * Starts as "", where WMA's getPayloadText gives null until a payload is set.
         */
        String text = "";

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String toString() {
            return text;
        }
    }

    static class BinarySms extends SmsMessage implements BinaryMessage {
        /**
         * Starts empty, where WMA's getPayloadData gives null until a payload is set.
         */
        byte[] data = new byte[0];

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }

        public String toString() {
            return data.length + " bytes";
        }
    }
}
