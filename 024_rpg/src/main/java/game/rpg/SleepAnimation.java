package game.rpg;

import javax.microedition.lcdui.Image;

public class SleepAnimation implements StatefulScreen {
    Image sleepImage;
    GameCanvas game;
    int timer;
    int frame;

    public SleepAnimation(GameCanvas game) {
        this.game = game;
        this.timer = 60;
        this.frame = 0;
        try {
            this.sleepImage = Image.createImage("/res/sleep.png");
        } catch (Exception e) {
        }
    }

    public void release() {
        this.sleepImage = null;
    }

    public void setActive(boolean active) {
    }

    /**
     * Runs one frame of a fixed countdown on a black screen. Returns 1 to stay on this screen and
     * 3 once 60 frames have run out, with currentHp first set to maxHp and the price paid.
     */
    public byte update() {
        this.game.graphics.setColor(0);
        this.game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        this.game.graphics.setColor(16777215);
        this.frame++;
        // Cycles 0..16, so frame / 6 picks sprite cells 0, 1 or 2 with the last cell shown for 5
        // frames instead of 6.
        this.frame %= 17;
        GfxUtil.drawImageClipped(this.game.graphics, this.sleepImage, (this.frame / 6) * 30, 0, (GameConfig.screenWidth / 2) - 15, GameConfig.screenHeight / 2, 30, 30);
        // The timer does not run while a transition is in progress, so the 60 frames count only
        // after it ends.
        if (this.game.transitionPhase > 0) {
            return (byte) 1;
        }
        this.timer--;
        if (this.timer == 0) {
            this.game.playerData.currentHp = this.game.playerData.maxHp;
            // The room's price, set by the story choice, is paid once the rest is over.
            this.game.playerData.chapter -= this.game.scoreCounter;
            return (byte) 3;
        }
        return (byte) 1;
    }
}
