/*
 * Plays the game's MIDI music through the Mobile Media API, with one Player slot per track number
 * 0 to 8, each loaded on demand from /res/<number+1>.mid. playTrack is the entry point: it does
 * nothing while owner.playerData.enabled is false, and for a track other than currentTrack it
 * closes every player through stopAll before loading, realizing and prefetching the new one.
 * setVolume acts on loopPlayer, the player playTrack last started. stopAll closes and discards the
 * players; releaseAll only deallocates them.
 */
package game.rpg;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
    public static final byte TRACK_END = 8;
    public static final byte TRACK_BOSS = 7;
    public static final byte TRACK_VICTORY = 6;
    public static final byte TRACK_MENU = 5;
    public static final byte TRACK_FIELD = 4;
    public static final byte TRACK_BATTLE = 3;
    public static final byte TRACK_SHOP = 2;
    public static final byte TRACK_TOWN = 1;
    public static final byte TRACK_TITLE = 0;

    GameCanvas owner;
    Player[] players;

    Player loopPlayer;
    Player introPlayer;
    public byte currentTrack;

    /**
     * 构造函数：初始化 9 个位置的音频播放器
     */
    public MusicPlayer(GameCanvas midlet) {
        this.owner = midlet;
        // Indexed directly by the TRACK_ constants; a slot stays null until loadTrack fills it.
        this.players = new Player[TRACK_END + 1];

        // -1 matches no track, so the next playTrack call with any valid index takes the loading
        // path.
        this.currentTrack = -1;
    }

    /**
     * 动态调节音量
     */
    public void setVolume(byte level) {
        if(this.loopPlayer != null) {
            try {
                // Errors, such as a player that cannot supply the control, are swallowed, so the
                // call may have no effect.
                VolumeControl vc = (VolumeControl) this.loopPlayer
                        .getControl("VolumeControl");
                if(vc != null) {
                    vc.setLevel(level);
                }
            } catch(Exception e) {
                // ignore
            }
        }
    }

    /**
     * 检查指定索引的音乐是否已实例化并正在播放（状态为400）
     */
    public boolean isReady(byte index) {
        // 400 is Player.STARTED; a player paused by releaseAll or removed by stopTrack reports
        // false.
        if(this.players[index] != null && this.players[index].getState() == 400) {
            return true;
        }
        return false;
    }

    /**
     * 停止并释放所有音乐资源
     */
    public void stopAll() {
        for(byte i = 0; i < this.players.length; i++) {
            stopTrack(i);
        }
        this.currentTrack = -1;
    }

    /**
     * 停止并关闭指定的音轨
     */
    public void stopTrack(byte index) {
        try {
            if(this.players[index] != null) {
                // If any of these calls throws, the slot keeps its player object; otherwise the
                // null slot makes the next play reload from the resource.
                this.players[index].stop();
                this.players[index].deallocate();
                this.players[index].close();
                this.players[index] = null;
            }
        } catch(Exception e) {
            // ignore
        }
    }

    /**
     * 加载指定的音轨
     */
    public void loadTrack(byte index) {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/res/" + (index + 1) + ".mid");
            // Track 0 reads /res/1.mid and TRACK_END reads /res/9.mid; if creation fails the error
            // is printed, the slot stays null and the setLoopCount call below throws to the
            // caller.
            this.players[index] = Manager.createPlayer(is, "audio/midi");
        } catch(Exception e) {
            System.out.println(new StringBuffer().append("DDGAudio Constructor: ").append(e)
                    .toString());
        }
        // setLoopCount(1) 通常代表该音频播放一次
        // setLoopCount(-1) 通常代表该音频无限（永久）循环播放

        // 循环逻辑：
        // TRACK_TITLE (0), TRACK_TOWN (1), TRACK_VICTORY (6), TRACK_BOSS (7) -> 设置为永久循环 (-1)
        // 其他轨道 -> 设置为播放一次 (1)
        if(index == TRACK_TITLE || index == TRACK_TOWN || index == TRACK_VICTORY
                || index == TRACK_BOSS) {
            this.players[index].setLoopCount(-1);
        } else {
            this.players[index].setLoopCount(1);
        }
    }

    /**
     * 切换并播放指定的音乐
     */
    public void playTrack(byte index) {
        if(this.owner.playerData.enabled) {  // 仅在开启声音时播放
            // 如果索引有效且与当前音轨不同，执行切换逻辑
            if(index >= 0 && this.currentTrack != index) {
                // Closes every slot, including the requested one if it was loaded earlier, so that
                // track is read again from its resource.
                stopAll();
                try {
                    if(this.players[index] == null) {
                        loadTrack(index);
                    }
                    this.players[index].realize();
                    this.players[index].prefetch();
                } catch(Exception e1) {
                    // ignore
                }
            }

            // 如果索引有效，确保音乐处于播放状态
            if(index >= 0) {
                try {
                    // When index already equals currentTrack, only this stop and start pair runs,
                    // and a player started after stop continues from where it stopped.
                    this.players[index].stop();
                    this.players[index].start();
                    this.currentTrack = index;
                    this.loopPlayer = this.players[index];
                } catch(Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * 停止所有音轨并释放其已获取的资源
     */
    public void releaseAll() {
        // Players stay in their slots, but currentTrack becomes -1, so the next playTrack still
        // runs stopAll and closes them.
        for(byte i = 0; i < this.players.length; i++) {
            pauseTrack(i);
        }
        this.currentTrack = -1;
    }

    /**
     * 停止指定的音轨
     */
    public void pauseTrack(byte index) {
        try {
            if(this.players[index] != null) {
                this.players[index].stop();
                this.players[index].deallocate();
            }
        } catch(Exception e) {
            // ignore
        }
    }

}
