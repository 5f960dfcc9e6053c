/*
 * Plays short full-screen transitions: a square iris window, vertical wipes, a black caption
 * screen with a jingle, letterbox bars and a colour fade. start picks the effect and its geometry
 * and raises the world's input and update lock counts; step advances it once per frame and clears
 * running once the effect's minimum frame count has passed and its end condition holds. render
 * draws the current frame and, on the first call after running turns false, resets the effect and
 * lowers both locks. position, target and extent mean different things for each effect type.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TransitionEffect {
  public GameCanvas host;
  public boolean running;
  private int effectType;
  private int frameCounter;
  public int savedRow;
  public int savedCol;
  private int[] frameLimits;
  private int position;
  private int target;
  private int extent;

  public TransitionEffect(GameCanvas host) {
    this.savedRow = -1;
    this.savedCol = -1;
    // Minimum step count per effect type; types 8 and above are refused by start.
    this.frameLimits = new int[]{10, 10, 13, 13, 28, 1, 1, 1};
    this.host = host;
    this.frameCounter = 0;
    this.extent = 0;
    this.effectType = -1;
  }

  public final void start(int type, int x, int y) {
    // Ignored while an effect runs, so the locks are raised only once per effect.
    if (!this.running) {
      if (type >= this.frameLimits.length) {
        return;
      }

      this.running = true;
      this.host.world.inputLockCount++;
      this.host.world.updateLockCount++;
      this.frameCounter = 0;
      this.effectType = type;
      switch(type) {
      case 0:
        this.position = x;
        this.target = y;
        // Type 0 closes a square window of half-size extent around (x, y), starting from 299; type
        // 1 opens it from 0.
        this.extent = 299;
        break;
      case 1:
        this.position = x;
        this.target = y;
        this.extent = 0;
        break;
      case 2:
        this.position = 0;
        this.target = 0;
        break;
      case 3:
        this.position = 0;
        this.target = 299;
        break;
      case 4:
        // Remembers what was playing and plays track 2 in mode 1; step restores the saved track
        // after 28 frames, and the saved values are left unchanged if nothing was playing.
        if (this.host.sound.isPlaying()) {
          this.savedRow = this.host.sound.currentTrack;
          this.savedCol = this.host.sound.loopMode;
        }

        this.host.sound.play(2, 1);
      case 6:
      default:
        break;
      case 5:
        this.position = x;
        // Bar height, e.g. with fontPadding 10: 299/10/2 - 1 = 13, raised to at least 2, halved to
        // 6, times 10 gives 60.
        this.target = 299 / GameUtils.fontPadding / 2 - 1;
        if (this.target <= 1) {
          this.target = 2;
        }

        this.target /= 2;
        this.target *= GameUtils.fontPadding;
        // position 1 grows the bars from 0; any other value starts them at full height with the
        // HUD hidden and shrinks them.
        if (this.position == 1) {
          this.extent = 0;
        } else {
          this.extent = this.target;
          this.host.battleState.hudVisible = false;
        }
        break;
      case 7:
        this.extent = y;
        // Already faded: counts down from keyCount by y per step toward x; otherwise counts up
        // from 0 by 3 toward x and stores x in keyCount as the start for the fade back.
        if (this.host.battleState.faded) {
          this.position = GameUtils.keyCount;
          this.target = x;
        } else {
          this.position = 0;
          this.target = x;
          GameUtils.keyCount = x;
        }
      }

    }
  }

  public final void step() {
    if (this.running) {
      switch(this.effectType) {
      case 0:
        this.extent -= 16;
        break;
      case 1:
        this.extent += 16;
        break;
      case 2:
        this.target += 24;
        break;
      case 3:
        this.position += 24;
        break;
      case 4:
      case 6:
      default:
        break;
      case 5:
        if (this.position == 1) {
          if (this.extent <= this.target) {
            this.extent += 4;
          }
        } else if (this.extent >= 0) {
          this.extent -= 4;
        }
        break;
      case 7:
        if (this.host.battleState.faded) {
          this.position -= this.extent;
        } else {
          this.position += 3;
        }
      }

      // Post-increment tests the limit before counting, so a limit of 10 first passes on the 11th
      // step; type 0 then also needs extent below 16, e.g. 299 - 16 * 18 = 11 after 18 steps.
      if (this.effectType != -1 && this.frameCounter++ >= this.frameLimits[this.effectType]) {
        switch(this.effectType) {
        case 0:
          if (this.extent >= 16) {
            return;
          }
          break;
        case 4:
          this.host.sound.play(this.savedRow, this.savedCol);
          break;
        case 5:
          // Growing bars finish only once extent reaches target, then show the HUD again;
          // shrinking bars with position 0 finish once extent is 0 or below.
          if (this.extent < this.target && this.position == 1) {
            return;
          }

          if (this.extent >= this.target && this.position == 1) {
            this.host.battleState.hudVisible = true;
          }

          if (this.extent > 0 && this.position == 0) {
            return;
          }
          break;
        case 7:
          // Direction 1 or 2 ends the fade and sets faded; 0 keeps it running.
          switch(this.getDirection()) {
          case 1:
            this.host.battleState.faded = false;
            break;
          case 2:
            this.host.battleState.faded = true;
            break;
          default:
            return;
          }
          break;
        case 1:
        case 2:
        case 3:
        case 6:
        default:
          break;
        }

        this.running = false;
      }
    }
  }

  public final void render(Graphics graphics) {
    if (this.effectType != -1) {
      graphics.setColor(0);
      switch(this.effectType) {
      case 0:
      case 1:
        // With hitCount 1 the iris becomes a full-screen dim driven by frameCounter, rising for
        // type 0 and falling for type 1.
        if (GameUtils.hitCount == 1) {
          if (this.effectType != 0) {
            GameUtils.drawDimmed(graphics, 0, 0, 240, 299, this.frameLimits[1] - this.frameCounter);
          } else {
            GameUtils.drawDimmed(graphics, 0, 0, 240, 299, this.frameCounter);
          }
        } else {
          // Four black rectangles left, right, above and below the square window centred at
          // (position, target).
          graphics.fillRect(0, 0, this.position - this.extent, 299);
          graphics.fillRect(this.position + this.extent, 0, 240 - this.position - this.extent, 299);
          graphics.fillRect(this.position - this.extent, 0, this.extent * 2, this.target - this.extent);
          graphics.fillRect(this.position - this.extent, this.target + this.extent, this.extent * 2, 299 - this.target - this.extent);
        }
        break;
      case 2:
      case 3:
        // Black band from position to target: type 2 grows it down from the top, type 3 moves its
        // top edge down.
        graphics.fillRect(0, this.position, 240, this.target - this.position);
        break;
      case 4:
        graphics.fillRect(0, 0, 240, 299);
        graphics.setColor(16777215);
        graphics.drawString(GameUtils.pendingLines[0], (240 - GameUtils.measureText(GameUtils.pendingLines[0])) / 2, 141, 0);
        break;
      case 5:
        graphics.fillRect(0, 0, 240, this.extent);
        graphics.fillRect(0, 299 - this.extent, 240, this.extent);
        break;
      case 6:
      default:
        break;
      case 7:
        graphics.setColor(GameUtils.statBuffer[0], GameUtils.statBuffer[1], GameUtils.statBuffer[2]);
        if (this.getDirection() == 0) {
          GameUtils.drawDimmed(graphics, 0, 0, 240, 299, this.position);
        }
      }

      // Reached only on the render after step cleared running, so the locks stay held one more
      // frame; render must run once after each finish or the locks never drop.
      if (!this.running) {
        this.effectType = -1;
        --this.host.world.inputLockCount;
        --this.host.world.updateLockCount;
      }

    }
  }

  /**
   * Returns 1 when a faded screen has counted down to target, 2 when an unfaded one has counted up
   * to it, otherwise 0.
   */
  private int getDirection() {
    if (this.target >= this.position && this.host.battleState.faded) {
      return 1;
    } else {
      return this.target <= this.position && !this.host.battleState.faded ? 2 : 0;
    }
  }
}
