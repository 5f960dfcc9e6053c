// Stand-in for the handset's WMA (JSR 120) SMS API, which MicroEmulator lacks.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}
