// Stand-in for the handset's WMA (JSR 120) SMS API, which MicroEmulator lacks.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/**
 * JSR 120's MessageConnection also declares receive, setMessageListener, numberOfSegments and
 * newMessage(type, address). This stub has none of them.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
