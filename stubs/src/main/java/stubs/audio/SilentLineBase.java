// Stand-in for a sound device (see SilentMixerProvider): what its mixer and lines share, the open
// state and the listeners; they have no controls.
package stubs.audio;

import java.util.Vector;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/**
 * Keeps only the open flag and the listeners; unlike a sound card's line, which may offer volume
 * controls, it has none, so getControl throws for every type.
 */
class SilentLineBase implements Line {
    private final Line.Info info;
    private final Vector listeners = new Vector();
    private boolean open;

    SilentLineBase(Line.Info info) {
        this.info = info;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    public void open() throws LineUnavailableException {
        if (!open) {
            open = true;
            send(LineEvent.Type.OPEN);
        }
    }

    public void close() {
        if (open) {
            open = false;
            send(LineEvent.Type.CLOSE);
        }
    }

    public boolean isOpen() {
        return open;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls: " + control);
    }

    public void addLineListener(LineListener listener) {
        listeners.addElement(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.removeElement(listener);
    }

    void send(LineEvent.Type type) {
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            ((LineListener) all[i]).update(new LineEvent(this, type, AudioSystem.NOT_SPECIFIED));
        }
    }
}
