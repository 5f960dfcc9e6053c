/*
 * Runs one enemy in a battle: it picks the enemy's sprite set and stat level, steps through timed
 * frame sequences, and plays out one enemy attack on the player. The owning BattleScreen calls
 * tick to advance the frames and updateAi to react to the current frame. updateAi moves the enemy
 * through approach, strike, retreat and return, and then hands the turn back with
 * advanceEnemyTurn. Damage taken goes through applyDamage, which starts a floating number popup.
 * When hp has hit zero, tick starts the die sequence once the popup ends and marks the actor dead
 * when that sequence finishes. draw and drawShadow render the sprite, the popup and a bobbing
 * marker, using positions anchored at the actor's feet.
 */
package game.rpg;

import javax.microedition.lcdui.Image;

public class BattleActor {
    static final byte STATE_IDLE = 0;
    static final byte STATE_MOVE = 1;
    static final byte STATE_ATTACK = 2;
    static final byte STATE_HURT = 3;
    static final byte STATE_CAST = 4;
    static final byte STATE_DEFEND = 5;
    static final byte STATE_DIE = 6;
    /**
     * Indexed as [sprite type][action][step], where the action index follows the STATE constants
     * and each entry is a frame number in the sprite strip. An entry of -1 marks the end of a
     * sequence, and updateAi and tick test for it. Rows 0 and 1 are identical; row 2 has its own
     * frame order.
     */
    static final byte[][][] frameTable = new byte[][][]{
            {new byte[]{0, (byte) 10, (byte) 11, (byte) 12, (byte) -1}, new byte[]{(byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 0}, new byte[0], new byte[]{(byte) 0, (byte) 10, (byte) 11, (byte) 12, (byte) -1}, new byte[]{(byte) -1, (byte) 12, (byte) 11, (byte) 10, (byte) 0}, new byte[]{(byte) 7}, new byte[]{(byte) 7, (byte) 8, (byte) 9, (byte) -1}},
            {new byte[]{0, (byte) 10, (byte) 11, (byte) 12, (byte) -1}, new byte[]{(byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 0}, new byte[0], new byte[]{(byte) 0, (byte) 10, (byte) 11, (byte) 12, (byte) -1}, new byte[]{(byte) -1, (byte) 12, (byte) 11, (byte) 10, (byte) 0}, new byte[]{(byte) 7}, new byte[]{(byte) 7, (byte) 8, (byte) 9, (byte) -1}},
            new byte[][]{new byte[]{0, (byte) 3, (byte) 2, (byte) 1, (byte) -1}, new byte[]{(byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 0}, new byte[0], new byte[]{(byte) 3, (byte) 2, (byte) 1, (byte) -1}, new byte[]{(byte) -1, (byte) 1, (byte) 2, (byte) 3, (byte) 0}, new byte[]{(byte) 10}, new byte[]{(byte) 10, (byte) 11, (byte) 12, (byte) -1}}
    };
    /**
     * Width and height of one frame for each sprite type. The width is also the horizontal stride
     * between frames in a strip.
     */
    static final byte[][] frameSizes = new byte[][]{new byte[]{39, 43}, new byte[]{39, 43}, new byte[]{44, 46}};
    byte action;
    BattleScreen owner;
    int level;
    int type;
    int posX;
    int posY;
    int hp;
    byte frameIndex;
    int frame;
    byte frameTimer;
    int pendingCommand;
    Image act1Image;
    Image act2Image;
    Image dieImage;
    boolean dead = false;
    int lastDelta;
    byte popupTimer;
    int homeX;
    int homeY;

    public BattleActor(BattleScreen battleScreen, int type, int x, int y) {
        this.owner = battleScreen;
        this.type = type;
        // Level bands from the player's level: levels 1-3 give 0, levels 4-6 give 1, and so on.
        int i = (this.owner.game.playerData.level - 1) / 3;
        // Spawn types 2, 3 and 6 reuse a sprite set and get a higher stat level
        if (this.type == 0 || this.type == 1) {
            this.level = i;
            if (this.level > 11) {
                this.level = 11;
            }
        } else if (this.type == 2) {
            this.type = 1;
            this.level = i + 1;
            if (this.level > 11) {
                this.level = 11;
            }
        } else if (this.type == 3) {
            this.type = 0;
            this.level = i + 2;
            if (this.level > 11) {
                this.level = 11;
            }
        } else if (this.type == 6) {
            this.type = 2;
            this.level = i + 3;
            if (this.level > 11) {
                this.level = 11;
            }
            if (this.level < 9) {
                this.level = 9;
            }
        }
        // Column 2 of the stats row is the starting hp and also the ceiling that applyDamage
        // clamps to.
        this.hp = GameConfig.enemyStats[this.level][2];
        this.posX = x;
        this.homeX = x;
        this.posY = y;
        this.homeY = y;
        try {
            // Sprite type 2 loads three strips for each actor. Other types share one strip cached
            // in owner.effectSprites, which only the first actor of that type loads.
            if (this.type == 2) {
                this.act1Image = Image.createImage("/res/langAct1.png");
                this.act2Image = Image.createImage("/res/langAct2.png");
                this.dieImage = Image.createImage("/res/langDie.png");
            } else if (this.owner.effectSprites[this.type] == null) {
                this.owner.effectSprites[this.type] = Image.createImage("/res/enemy_battle" + (this.type + 1) + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAction(byte action) {
        this.action = action;
        // A timer of 3 makes the next tick read step 0 of the new sequence, so the old frame stays
        // visible until then.
        this.frameTimer = (byte) 3;
        this.frameIndex = (byte) 0;
    }

    public void applyDamage(int delta) {
        // A negative delta harms and a positive one heals, and the result is kept within 0..max
        // hp. For example, hp 5 with delta -8 becomes 0.
        this.hp += delta;
        if (this.hp <= 0) {
            this.hp = 0;
        } else if (this.hp > GameConfig.enemyStats[this.level][2]) {
            this.hp = GameConfig.enemyStats[this.level][2];
        }
        this.popupTimer = (byte) 1;
        // The unclamped delta is kept for the popup, so a -8 hit on 5 hp still shows "-8".
        this.lastDelta = delta;
    }

    public void setCommand(byte command) {
        if (command == 5) {
            setAction((byte) 0);
        } else if (command == 7) {
            // Commands 7 and 0 set the frame directly, without starting a sequence. The stored
            // pendingCommand changes how draw renders this actor.
            this.frame = 7;
            this.owner.effectTimer = 1;
            this.owner.effectX = (this.posX + 2) - 18;
            this.owner.effectY = (this.posY - 9) - 25;
        } else if (command == 0) {
            this.frame = 0;
        }
        this.pendingCommand = command;
    }

    /**
     * Only the per-actor strips used by sprite type 2 are dropped; the shared strips in
     * owner.effectSprites stay loaded.
     */
    public void releaseImages() {
        this.dieImage = null;
        this.act2Image = null;
        this.act1Image = null;
        System.gc();
    }

    public void updateAi() {
        if (this.type == 0 || this.type == 1) {
            // The approach sequence has reached its -1 terminator.
            if (this.action == 0 && this.frame == -1) {
                // The actor jumps next to the player's drawn position and starts the attack
                // sequence.
                this.posX = this.owner.drawX + (frameSizes[this.type][0] / 2) + -8;
                this.posY = this.owner.drawY + -7;
                setAction((byte) 1);
            } else if (this.action == 1) {
                // Frames 3..6 are the strike frames for types 0 and 1. Outside that range, only
                // frame 0, the last entry of the attack sequence, does anything.
                if (this.frame < 3 || this.frame > 6) {
                    if (this.frame == 0) {
                        // Damage is attack (column 0) minus defense / 5, with a bonus of 10
                        // defense while the player defends, and never less than 1. For example, attack
                        // 7 with 12 defense deals 7 - 2 = 5.
                        this.owner.changePlayerHp(-Math.max(1, GameConfig.enemyStats[this.level][0] - ((this.owner.game.playerData.defense + (this.owner.defending ? 10 : 0)) / 5)));
                        // The player returns to state 0 only if still alive after the hit. The
                        // actor retreats either way, and switching the action keeps the damage
                        // from being applied again on the next call.
                        if (this.owner.game.playerData.currentHp > 0) {
                            this.owner.enterState((byte) 0);
                        }
                        setAction((byte) 3);
                        return;
                    }
                    return;
                }
                // While the player defends, state 6 is entered instead of the hit effect.
                if (this.owner.defending) {
                    this.owner.enterState((byte) 6);
                    return;
                }
                // The effectTimer == 0 check starts the hit effect and the 300 vibration only once
                // per strike, while state 7 is re-entered on every strike frame.
                if (this.frame == 3 && this.owner.effectTimer == 0) {
                    this.owner.effectTimer = 1;
                    this.owner.game.vibrate2(300);
                    this.owner.effectX = (this.owner.drawX + -4) - 18;
                    this.owner.effectY = (-9 + this.owner.drawY) - 25;
                }
                this.owner.enterState((byte) 7);
            } else if (this.action == 3) {
                // The retreat sequence has finished, so the actor snaps back to the spawn point
                // saved in the constructor and plays the return sequence.
                if (this.frame == -1) {
                    this.posX = this.homeX;
                    this.posY = this.homeY;
                    setAction((byte) 4);
                }
            } else if (this.action == 4 && this.frame == 0) {
                this.owner.advanceEnemyTurn();
            }
        } else if (this.type == 2) {
            if (this.action == 0 && this.frame == -1) {
                this.posX = this.owner.drawX + (frameSizes[this.type][0] / 2) + -8;
                this.posY = this.owner.drawY + -7;
                setAction((byte) 1);
            } else if (this.action == 1) {
                // Same flow as for types 0 and 1, but this strip's strike frames are 6..8.
                if (this.frame < 6 || this.frame > 8) {
                    if (this.frame == 0) {
                        this.owner.changePlayerHp(-Math.max(1, GameConfig.enemyStats[this.level][0] - ((this.owner.game.playerData.defense + (this.owner.defending ? 10 : 0)) / 5)));
                        if (this.owner.game.playerData.currentHp > 0) {
                            this.owner.enterState((byte) 0);
                        }
                        setAction((byte) 3);
                        return;
                    }
                    return;
                }
                if (this.owner.defending) {
                    this.owner.enterState((byte) 6);
                    return;
                }
                if (this.frame == 6 && this.owner.effectTimer == 0) {
                    this.owner.effectTimer = 1;
                    this.owner.game.vibrate2(300);
                    this.owner.effectX = (this.owner.drawX + -4) - 18;
                    this.owner.effectY = (-9 + this.owner.drawY) - 25;
                }
                this.owner.enterState((byte) 7);
            } else if (this.action == 3) {
                if (this.frame == -1) {
                    this.posX = this.homeX;
                    this.posY = this.homeY;
                    setAction((byte) 4);
                }
            } else if (this.action == 4 && this.frame == 0) {
                this.owner.advanceEnemyTurn();
            }
        }
    }

    public void tick() {
        if (this.popupTimer > 0) {
            // The popup counts from 1 up to 8, so it stays visible for seven ticks. A defeated
            // actor starts its die sequence only after the popup ends.
            this.popupTimer = (byte) (this.popupTimer + 1);
            if (this.popupTimer == 8) {
                this.popupTimer = (byte) 0;
                if (this.hp <= 0) {
                    setAction((byte) 6);
                }
            }
        }
        if (this.frameTimer > 0) {
            // A new frame is read only when the timer is 3, so each step stays on screen for three
            // ticks.
            if (this.frameTimer == 3) {
                this.frame = frameTable[this.type][this.action][this.frameIndex];
            }
            this.frameTimer = (byte) (this.frameTimer - 1);
            // At the last step the timer stays at 0 and the final frame is held. The -1 or 0 that
            // ends each sequence stays readable by updateAi.
            if (this.frameTimer == 0 && this.frameIndex < frameTable[this.type][this.action].length - 1) {
                this.frameIndex = (byte) (this.frameIndex + 1);
                this.frameTimer = (byte) 3;
            } else if (this.frameTimer == 0) {
            }
        }
        // The die sequences end in -1, so dead is set once the last die frame has shown.
        if (this.action == 6 && this.frame == -1) {
            this.dead = true;
        }
    }

    public void draw() {
        if (this.type == 0 || this.type == 1) {
            int x = this.posX;
            int y = this.posY;
            if (this.pendingCommand == 7) {
                // During command 7 the sprite bobs down by 1 pixel, toggling every 4 frameTicks.
                y += (int) (Math.abs(this.owner.game.frameTicks / 4) % 2);
            }
            // The source x is frame times width; for example, frame 3 of type 0 starts at 3 * 39 =
            // 117. The destination is placed so that (posX, posY) is the bottom centre of the
            // frame.
            GfxUtil.drawImageClipped(this.owner.game.graphics, this.owner.effectSprites[this.type], this.frame * frameSizes[this.type][0], 0, x - (frameSizes[this.type][0] / 2), y - frameSizes[this.type][1], frameSizes[this.type][0], frameSizes[this.type][1]);
        } else if (this.type == 2) {
            int x = this.posX;
            int y = this.posY;
            // During command 7, sprite type 2 shows the first die frame, shaking sideways by 1
            // pixel.
            if (this.pendingCommand == 7) {
                x += 1 * ((int) (Math.abs(this.owner.game.frameTicks / 4) % 2));
                GfxUtil.drawImageClipped(this.owner.game.graphics, this.dieImage, 0, 0, x - (frameSizes[this.type][0] / 2), y - frameSizes[this.type][1], frameSizes[this.type][0], frameSizes[this.type][1]);
            } else if (this.frame <= 3) {
                GfxUtil.drawImageClipped(this.owner.game.graphics, this.act1Image, this.frame * frameSizes[this.type][0], 0, x - (frameSizes[this.type][0] / 2), y - frameSizes[this.type][1], frameSizes[this.type][0], frameSizes[this.type][1]);
            } else if (this.frame <= 9) {
                GfxUtil.drawImageClipped(this.owner.game.graphics, this.act2Image, (this.frame - 4) * frameSizes[this.type][0], 0, x - (frameSizes[this.type][0] / 2), y - frameSizes[this.type][1], frameSizes[this.type][0], frameSizes[this.type][1]);
            } else if (this.frame <= 12) {
                GfxUtil.drawImageClipped(this.owner.game.graphics, this.dieImage, (this.frame - 10) * frameSizes[this.type][0], 0, x - (frameSizes[this.type][0] / 2), y - frameSizes[this.type][1], frameSizes[this.type][0], frameSizes[this.type][1]);
            }
        }
        if (this.popupTimer > 0) {
            String str = "";
            byte b = 0;
            // The popup colour row is 0 for a zero change, 1 for damage and 2 for healing.
            if (this.lastDelta == 0) {
                str = "0";
            } else if (this.lastDelta > 0) {
                str = "+" + this.lastDelta;
                b = 2;
            } else {
                str = "-" + Math.abs(this.lastDelta);
                b = 1;
            }
            // The number starts 5 pixels above the sprite's top and rises one pixel for every two
            // popup ticks. Anchor 20 is TOP|LEFT.
            GfxUtil.drawOutlinedString(this.owner.game.graphics, GameConfig.popupColors[b][0], GameConfig.popupColors[b][1], str, this.posX + 1, (this.posY - frameSizes[this.type][1]) + -5 + (-(this.popupTimer / 2)), 20);
        }
    }

    public void drawShadow() {
        // The selectArrow image is drawn with anchor 33 (HCENTER|BOTTOM) at the sprite's top edge.
        // It bobs up 2 pixels, toggling every 4 frameTicks.
        this.owner.game.graphics.drawImage(this.owner.selectArrow, this.posX + 3, (this.posY - frameSizes[this.type][1]) - (2 * ((int) (Math.abs(this.owner.game.frameTicks / 4) % 2))), 33);
    }
}
