// Stand-in for a sound device's output line (see SilentMixerProvider): a SourceDataLine and Clip
// that play nothing but take the data's playing time and send the START and STOP events.
package stubs.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays nothing: unlike a Java Sound device line, which hands its data to the sound hardware, this
 * line drops all data and only waits out its playing time, sending START and STOP events.
 */
class SilentLine extends SilentLineBase implements SourceDataLine, Clip {

    static DataLine.Info info(Class c) {
        AudioFormat any = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
        return new DataLine.Info(c, new AudioFormat[] { any }, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    }

    private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
    private int bufferSize = 4096;
    private long framesPlayed;
    private int clipFrames;
    private int loopsLeft;
    private boolean running;
    private Thread player;

    SilentLine(Line.Info info) {
        super(info);
    }

    // SourceDataLine

    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        this.format = format;
        if (bufferSize > 0) {
            this.bufferSize = bufferSize;
        }
        open();
    }

    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, 0);
    }

    /**
     * Unlike SourceDataLine.write, which returns once the bytes are in the buffer, this drops them
     * and blocks for their whole playing time; for example, 4096 bytes of 16-bit stereo at 44100
     * Hz is 1024 frames, about 23 ms.
     */
    public int write(byte[] b, int off, int len) {
        int frames = len / Math.max(1, format.getFrameSize());
        framesPlayed += frames;
        sleepFrames(frames);
        return len;
    }

    private void sleepFrames(long frames) {
        long ms = (long) (frames * 1000 / Math.max(1f, format.getFrameRate()));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Clip

    public void open(AudioFormat format, byte[] data, int offset, int bufferSize) throws LineUnavailableException {
        this.format = format;
        clipFrames = bufferSize / Math.max(1, format.getFrameSize());
        open();
    }

    public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) > 0;) {
            all.write(buf, 0, n);
        }
        open(stream.getFormat(), all.toByteArray(), 0, all.size());
    }

    public int getFrameLength() {
        return clipFrames;
    }

    public long getMicrosecondLength() {
        return (long) (clipFrames * 1000000L / Math.max(1f, format.getFrameRate()));
    }

    public void setFramePosition(int frames) {
        framesPlayed = frames;
    }

    public void setMicrosecondPosition(long microseconds) {
        framesPlayed = (long) (microseconds * format.getFrameRate() / 1000000L);
    }

    /**
     * Ignored, unlike Clip.setLoopPoints, so every loop covers the whole clip.
     */
    public void setLoopPoints(int start, int end) {
    }

    public void loop(int count) {
        loopsLeft = count;
        play();
    }

    private synchronized void play() {
        if (running) {
            return;
        }
        running = true;
        send(LineEvent.Type.START);
        if (clipFrames == 0 && getLineInfo().getLineClass() != Clip.class) {
            return; // a streaming line plays whatever is written
        }
        player = new Thread("silent clip") {
            public void run() {
                do {
                    sleepFrames(Math.max(0, clipFrames - framesPlayed));
                    if (player != this) {
                        return;
                    }
                    framesPlayed = 0;
                } while (loopsLeft == LOOP_CONTINUOUSLY || loopsLeft-- > 0);
                framesPlayed = clipFrames;
                SilentLine.this.stop();
            }
        };
        player.setDaemon(true);
        player.start();
    }

    // DataLine

    public void start() {
        loopsLeft = 0;
        play();
    }

    public synchronized void stop() {
        player = null;
        if (running) {
            running = false;
            send(LineEvent.Type.STOP);
        }
    }

    public void drain() {
    }

    public void flush() {
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int available() {
        return bufferSize;
    }

    public int getFramePosition() {
        return (int) framesPlayed;
    }

    public long getLongFramePosition() {
        return framesPlayed;
    }

    public long getMicrosecondPosition() {
        return (long) (framesPlayed * 1000000L / Math.max(1f, format.getFrameRate()));
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public void close() {
        stop();
        super.close();
    }
}
