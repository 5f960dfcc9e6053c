/*
 * Plays numbered MIDI resources through one Player on a background worker. play stops the current
 * player, loads and realizes /<n>.mid, then sets playRequested and notifies; the worker waiting in
 * run clears the flag, applies volumeSetting and the loop count, prefetches and starts the player.
 * play and the run loop share player, loopCount and the flag under this object's monitor.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The constructor runs this object through a separate Thread held in worker; this instance serves
 * only as its Runnable.
 */
public final class e extends Thread implements PlayerListener {
    public Player player = null;

    private VolumeControl volumeControl = null;

    public int volume = 0;
    public int volumeSetting = 2;
    public boolean playRequested = false;
    public Thread worker = null;

    private int loopCount;

    public e() {
        startWorker();
    }

    public void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    public void run() {
        for(;;) {
            try {
                synchronized(this) {
                    // Loops on the flag, so a wake-up without a request waits again.
                    while(!playRequested) {
                        wait();
                    }
                }
            }
            catch(Exception e) {

            }

            try {
                synchronized(this) {
                    // Cleared before starting, so several play calls made before the worker wakes
                    // lead to one start.
                    playRequested = false;

                    if(player != null) {
                        setVolume(volumeSetting);

                        player.setLoopCount(loopCount);
                        player.prefetch();
                        player.start();
                    }
                }
            }
            catch(Exception anyE) {
                // continue even if there is an exception
            }
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {

    }

    public void loadTrack(int resource) {
        try {
            if(player != null) {
                player.close();
                player = null;
            }

            InputStream istream = null;
            String resName = null;

            // Example: resource 3 loads /3.mid relative to class e.
            resName = "/" + resource + ".mid";
            istream = Class.forName("e").getResourceAsStream(resName);

            player = Manager.createPlayer(istream, "audio/midi");
            player.realize();
        }
        catch(Exception anyE) {

        }
    }

    public synchronized void play(int resource, boolean repeat) {
        // Under MMAPI -1 loops without end and 1 plays once.
        loopCount = repeat ? -1 : 1;

        try {
            stopPlayback();
            loadTrack(resource);

            playRequested = true;
            notify();
        }
        catch(Exception anyE) {

        }
    }

    public void setVolume(int level) {
        try {
            volumeControl = (VolumeControl)player.getControl("VolumeControl");

            if(volumeControl != null) {
                volumeControl.setLevel(level);
                // Maps the setting to 0-99: 2 gives 66, 3 gives 99, and 4 gives 132, which wraps
                // to 0; the value kept is the level setLevel actually applied.
                volume = level * 33;

                if(volume > 99){
                    volume = 0;
                }

                volume = volumeControl.setLevel(volume);
            }

        }
        catch(Exception anyE) {
            // don't treat volume changes as a big deal
        }
    }

    public void stopPlayback() {
        try {
            if(player != null) {
                player.stop();
                player.deallocate();

                playRequested = false;
                System.out.println("Sound Stop");
            }
        }
        catch(Exception anyE) {
            // don't treat stop / deallocate as a big deal
        }
    }
}
