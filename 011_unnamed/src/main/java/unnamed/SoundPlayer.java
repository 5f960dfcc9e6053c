/*
 * Plays one MIDI track at a time. play() releases the previous player first. stop() only halts
 * playback, while release() also closes and drops the player. playMode is 1 after a successful
 * start and 0 after stop, which is what isPlaying reads.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays /sound/N.mid. loop -1 repeats for ever. Nothing plays while muted; a device without sound
 * leaves the player null.
 */
public final class SoundPlayer {
    private Player player;
    public boolean muted;
    public int currentTrack = -1;
    public int loopMode;
    public int volume = 50;
    public int playMode;

    public final void play(int track, int loop) {
        this.release();
        // The track and loop are stored before the mute check, so a muted call still records what
        // was asked for.
        this.currentTrack = track;
        this.loopMode = loop;
        if (this.muted || track < 0) {
            return;
        }
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + track + ".mid"), "audio/midi");
            this.player.realize();
            // A loop of 0 is played once; other values go to setLoopCount as given.
            this.player.setLoopCount(loop == 0 ? 1 : loop);
            this.setVolume(this.volume);
            this.player.start();
            this.playMode = 1;
        } catch (Throwable e) {
            this.player = null;
        }
    }

    public final void stop() {
        this.playMode = 0;
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Throwable e) {
            }
        }
    }

    public final boolean isPlaying() {
        return this.playMode == 1;
    }

    public final void release() {
        this.stop();
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    public final void setVolume(int level) {
        // The level is kept even without a player; the resulting failure is swallowed.
        this.volume = level;
        try {
            ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(level);
        } catch (Throwable e) {
        }
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** The "setting" store passes true when it holds sound off (level 0). */
    public final void setEnabled(boolean silent) {
        this.muted = silent;
    }
}
