/*
 * Plays one sound at a time from a bundled resource through MMAPI: play closes the previous
 * Player, builds and prefetches a new one from the resource stream, then starts it. The static
 * enabled flag mutes play for every instance.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundPlayer {

    private Player player;

    static boolean enabled = true;

    public void load(String fname, String type) {
        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream(fname), type);
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public void play(String fname, String type) {
        try {
            if (enabled) {
                release();
                load(fname, type);
                player.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Before any load the player is null; the resulting exception is caught silently.
     */
    public void release() {
        try {
            player.close();
        } catch (Exception e) {
        }
    }
}
