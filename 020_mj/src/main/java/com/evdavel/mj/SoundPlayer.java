/*
 * Plays one media resource at a time through a single Player. play closes the previous player,
 * then creates, realizes and prefetches a new one from a classpath resource before starting it.
 * soundEnabled is static, so every instance shares it.
 */
package com.evdavel.mj;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundPlayer {
    private Player player; 
    static boolean soundEnabled = true;

    public void load(String fileName, String type) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(fileName), type);
            player.realize();
            player.prefetch();
        }
        catch(Exception e) {System.out.println(e);}
    }

    public void play(String fileName, String type) {
        try {
            if (soundEnabled) {
                close();
                load(fileName, type);              
                player.start();
            }
        }
        catch(Exception e) {;}
    }

    public void close() {
        // Before any load, player is null and the resulting exception is caught, so close does
        // nothing.
        try { player.close(); }
        catch(Exception e) {;}
    }
}
