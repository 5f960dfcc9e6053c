// Stand-in for the handset's WMA (JSR 120) SMS API, which MicroEmulator lacks.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
