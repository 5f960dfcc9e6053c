// Stand-in for the handset's WMA (JSR 120) SMS API, which MicroEmulator lacks.
package javax.wireless.messaging;

/**
 * JSR 120's Message also has getTimestamp, which this stub lacks.
 */
public interface Message {
    String getAddress();

    void setAddress(String address);
}
