/*
 * Plays one audio track at a time through a single shared instance. play waits for any earlier
 * loading thread to finish, closes the current player, then loads the new track on a fresh thread
 * if volume is above zero. run picks MIDI or WAV by the track name, takes the player through
 * realize and prefetch, applies volume and loop count, starts it and clears playerThread. Volume 0
 * stops playback but keeps the track name, so a later nonzero volume restarts it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable {

	private static MusicPlayer instance;
	private Thread playerThread;
	private Player player;
	private VolumeControl volumeControl;
	private int volume = 100;
	public String trackName;
	private int loopCount;

	private MusicPlayer() {
	}

	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}

		return instance;
	}

	/**
	 * With a live VolumeControl only the level changes; with no player, coming back from 0 replays
	 * the remembered track.
	 */
	public final void setVolume(int newVolume) {
		if (newVolume != 0) {
			int wasMuted = this.volume == 0?1:0;
			this.volume = newVolume;
			if (this.volumeControl != null) {
				this.volumeControl.setLevel(newVolume);
			} else if (wasMuted != 0 && this.trackName != null) {
				this.play(this.trackName, this.loopCount);
			}
		} else {
			// stop clears trackName, so it is saved and restored here.
			String name = this.trackName;
			this.volume = 0;
			this.stop();
			this.trackName = name;
		}

	}

	public final void play(String name, int loops) {
		// Polls every 100 ms until run clears playerThread, so two loaders never share player.
		while(this.playerThread != null) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}

		if (this.player != null) {
			this.stop();
		}

		this.trackName = name;
		this.loopCount = loops;
		if (this.volume > 0) {
			this.playerThread = new Thread(this);
			this.playerThread.start();
		}

	}

	public final void run() {
		try {
			InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer("/audio/").append(this.trackName).toString());
			MusicPlayer target;
			InputStream stream;
			String mimeType;
			if (this.trackName.indexOf(".mid") >= 0) {
				target = this;
				stream = resourceAsStream;
				mimeType = "audio/midi";
			} else {
				target = this;
				stream = resourceAsStream;
				mimeType = "audio/x-wav";
			}

			target.player = Manager.createPlayer(stream, mimeType);
			// In the MMAPI Player, state 100 is UNREALIZED and 200 is REALIZED, so each step runs
			// only when needed.
			if (this.player.getState() == 100) {
				this.player.realize();
			}

			if (this.player.getState() == 200) {
				this.player.prefetch();
			}

			this.volumeControl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
			this.volumeControl.setLevel(this.volume);
			this.player.setLoopCount(this.loopCount);
			this.player.start();
		} catch (Exception e) {
		}

		// Cleared even on failure, so a waiting play call can go on.
		this.playerThread = null;
	}

	public final void stop() {
		try {
			if (this.player != null) {
				// Steps back from STARTED (400) and PREFETCHED (300) before closing, and any
				// exception is ignored.
				if (this.player.getState() == 400) {
					this.player.stop();
				}

				if (this.player.getState() == 300) {
					this.player.deallocate();
				}

				this.player.close();
				this.player = null;
				this.volumeControl = null;
			}
		} catch (Exception e) {
		}

		this.trackName = null;
	}
}
