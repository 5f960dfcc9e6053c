/*
 * Runs pooled pickups stored in Gameplay.pickups. spawn pops a slot from the free list headed by
 * laneHead and appends it to the active list, which runs from pickupHead to the tail laneFree;
 * unlink reverses that. Each tick update moves the pickup and bounces tossed kinds off the edges.
 * It drops the pickup once it is past the margins, pays its reward when it touches the plane, and
 * then draws it.
 */
package selmerio;

public class Food {

  // per kind: source x, source y, width, height, frame count
  static final byte kindTable[] = new byte[] { 0, 8, 20, 13, 5,
      0, 21, 23, 12, 5,
      0, 0, 14, 8, 8 };

  byte kind; // my slot in Gameplay.pickups
  byte kindIndex; // table index
  short y;
  short x;
  short velocityY; // bounces
  short velocityX;
  /**
   * Links in either the active list or, through nextIndex alone, the free list; -1 ends a list.
   */
  byte nextIndex;
  byte prevIndex;
  byte bounces;

  public Food(byte index) {
    kind = index;
  }

  /**
   * Edges are tested left, right, top, bottom in turn, so only the first match is reported: x 50
   * with y 2400 gives 1, not 4.
   */
  static int edgeCode(Food b) {
    if (b.x < 100)
      return 1;
    if (b.x > 3100)
      return 2;
    if (b.y < 100)
      return 3;
    if (b.y > 2300)
      return 4;
    return 0;
  }

  /**
   * Every position past these margins also has a nonzero edgeCode, which is the only case in which
   * update asks.
   */
  static boolean isOutOfBounds(Food b) {
    return b.y < -100 || b.y > 2500 || b.x < -100 || b.x > 3300;
  }

  /**
   * Unlinks b, moving pickupHead or laneFree when b was first or last, then pushes its slot onto
   * the front of the free list; b's prevIndex is left as is because spawn rewrites it.
   */
  static void unlink(Gameplay g, Food b) {
    if (b.prevIndex == -1) {
      g.pickupHead = b.nextIndex;
    } else {
      g.pickups[b.prevIndex].nextIndex = b.nextIndex;
    }
    if (b.nextIndex != -1)
      g.pickups[b.nextIndex].prevIndex = b.prevIndex;
    else
      g.laneFree = b.prevIndex;
    // return myself to the free list
    b.nextIndex = g.laneHead;
    g.laneHead = b.kind;
  }

  static void spawn(Gameplay g, byte type, short posY, short posX, byte param) {
    if (g.laneHead == -1) {
      return;
    }
    if (type < 0 || type > 2) {
      System.out.println("Food kind error: " + type);
      return;
    }
    Food b;
    {
      // Supply is put into the back of the list so it is added last
      b = g.pickups[g.laneHead];
      // Appending at the tail keeps update order equal to spawn order.
      g.laneHead = b.nextIndex;
      if (g.laneFree != -1)
        g.pickups[g.laneFree].nextIndex = b.kind;
      else
        g.pickupHead = b.kind;
      b.prevIndex = g.laneFree;
      b.nextIndex = -1;
      g.laneFree = b.kind;
    }
    b.kindIndex = type;
    b.y = posY;
    b.x = posX;
    // toss from plane
    if (type < 2) {
      b.velocityY = (short) ((-15 * MathUtil.cos(param)) / 1000);
      b.velocityX = (short) ((15 * MathUtil.sin(param)) / 1000);
      b.bounces = 10;
    }
  }

  static void update(Gameplay g, Food b) {

    if (b.kindIndex < 2) {
      b.y += b.velocityY;
      b.x += b.velocityX;
    } else {
      b.x += g.game.scrollSpeed;
    }

    {
      int bounceFlag = edgeCode(b);

      // abs keeps the component pointing inward even if the pickup is still in the edge band next
      // tick; once its 10 bounces are spent it drifts out and is unlinked past the margins.
      if (bounceFlag > 0) {
        if (b.kindIndex < 2 && b.bounces > 0) {

          if (bounceFlag == 1) {
            b.velocityX = (short) MathUtil.abs(b.velocityX);
          } else if (bounceFlag == 2) {
            b.velocityX = (short) -MathUtil.abs(b.velocityX);
          } else if (bounceFlag == 3) {
            b.velocityY = (short) MathUtil.abs(b.velocityY);
          } else if (bounceFlag == 4) {
            b.velocityY = (short) -MathUtil.abs(b.velocityY);
          }
          b.bounces--;
        }

        if (isOutOfBounds(b)) {
          unlink(g, b);
          return;
        }

      }
    }

    // Collection is skipped while cycleTimer is 1 through 23; Unit.update sets it to 1 when the
    // plane is hit.
    if ((g.cycleTimer <= 0) || (g.cycleTimer >= 24)) {
      if (MathUtil.overlaps(b.y, b.x, kindTable[(short) (2 + b.kindIndex * 5)] * 5,
          kindTable[(short) (3 + b.kindIndex * 5)] * 5, g.planeX, g.planeY, 95,
          150)) {

        // eat me
        if (g.game.midlet.menuScene.vibrateEnabled == 1) {
          GameCanvas.playSound(0);
        }
        {

          if (b.kindIndex == 1) {
            g.bombs++;
          } else if (b.kindIndex == 0) {
            g.flashTimer = 30;

            g.flashX = (short) (b.y / 10);
            g.flashY = (short) (b.x / 10);
            if (g.bossLevel < 5) {
              g.frameIndex = 1;
              g.bossLevel++;
              g.maxCharge += 2;
              g.score += 200;
              g.checkExtraLife();
            } else {
              g.frameIndex = 0;
              g.score += 4000;
              g.checkExtraLife();
            }
          } else {

            // frameIndex 2, 3 and 4 score 200, 500 and 1000; any other value scores 2000.
            g.frameIndex = (byte) (2 + (MathUtil.random(g.game.frame, 4)));

            g.flashTimer = 30;
            g.flashX = (short) (b.y / 10);
            g.flashY = (short) (b.x / 10);

            g.score += (g.frameIndex == 2) ? 200 :
                              (g.frameIndex == 3) ? 500 :
                              (g.frameIndex == 4) ? 1000 :
                              2000;
            g.checkExtraLife();
          }

        }
        unlink(g, b);
      }
    }

    draw(g, b);
  }

  /**
   * Frames advance every 4 game frames and the sprite is centred on its position; for kind 2 at
   * game frame 40, (10 % 8) * 14 gives source x 28.
   */
  static void draw(Gameplay g, Food b) {

    SpriteDrawer.drawRegion(g.game.backGraphics, g.foodImage,

        ((g.game.frame >> 2) % kindTable[(short) (4 + b.kindIndex * 5)]) * kindTable[(short) (2 + b.kindIndex * 5)] +
        kindTable[(short) (0 + b.kindIndex * 5)],
        kindTable[(short) (1 + b.kindIndex * 5)],
        (b.y / 10 - kindTable[(short) (2 + b.kindIndex * 5)] / 2),
        (b.x / 10 - kindTable[(short) (3 + b.kindIndex * 5)] / 2),
        kindTable[(short) (2 + b.kindIndex * 5)],
        kindTable[(short) (3 + b.kindIndex * 5)]);
  }

}
