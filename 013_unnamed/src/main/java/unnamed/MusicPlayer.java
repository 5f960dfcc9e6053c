/*
 * Plays one looping MIDI track, /backMusic.mid, through a single static Player. play acts only for
 * code 1, and only when that track is not already current, so repeated calls leave a running track
 * alone. The constructor must run first, because the resource is looked up through the class of
 * the stored instance. When the audio device comes back, the listener restarts the track if the
 * stored level is 1. stop closes the player and clears the current track so the next play(1)
 * rebuilds it.
 */
package unnamed;

public final class MusicPlayer {
	private static MusicPlayer instance;
	private static byte currentMusic = -1;
	public static javax.microedition.media.Player player;
	private static java.io.InputStream midiStream;

	public MusicPlayer() {
		instance = this;
	}

	private static MusicPlayer getInstance() {
		return instance;
	}

	public static void play(byte music) {
		try {
			if (music == 0)
				return;
			if (music == 1) {
				if (currentMusic != music) {
					try {
						midiStream = getInstance().getClass()
								.getResourceAsStream("/backMusic.mid");
						// The old player is closed before a new one is created so that one player
						// at most holds the device.
						if (player != null) {
							player.close();
							player = null;
						}
						player = javax.microedition.media.Manager
								.createPlayer(midiStream, "audio/midi");
						player.addPlayerListener(new javax.microedition.media.PlayerListener() {
							// Restarts the music when the audio device becomes available again
							public final void playerUpdate(
									javax.microedition.media.Player player,
									java.lang.String event, java.lang.Object eventData) {
								if (event.equals("deviceUnavailable")) {
									return;
								} else if (event.equals("deviceAvailable")) {
									byte level = RecordStores.loadLevel();
									if (level == 1) {
										// Resetting to -1 makes the currentMusic check in play
										// pass, so the player is rebuilt rather than skipped.
										setCurrentMusic((byte) -1);
										play((byte) 1);
									}
								}
							}
						});
					} catch (java.io.IOException e) {
						e.printStackTrace();
					} catch (javax.microedition.media.MediaException e) {
						e.printStackTrace();
					}
					player.realize();
					player.prefetch();
					// A count of -1 loops forever, and it is set before start because a started
					// player rejects the call.
					player.setLoopCount(-1);
					player.start();
					currentMusic = music;
					RecordStores.loadLimit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stop() {
		if (player != null) {
			try {
				player.close();
				player = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			currentMusic = (byte) -1;
		}
	}

	public static byte setCurrentMusic(byte music) {
		currentMusic = music;
		return music;
	}
}
