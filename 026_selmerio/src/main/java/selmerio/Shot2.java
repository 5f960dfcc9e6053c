/*
 * Manages a fixed pool of shots in gp.shots, linked by byte indices into two lists: a free list
 * headed by gp.spawnFree and threaded through next, and a doubly linked active list from
 * gp.shotHead to the tail held in gp.shotFree. spawn moves a pooled shot to the active tail. Each
 * frame, step moves it upward and runs checkHits against units in two lanes. unlink returns it to
 * the pool when it leaves the screen or is used up.
 */
package selmerio;

public class Shot2 {
  byte index, kind, power;
  short x, y;
  byte next, prev;
  final static byte[] waveOffsets = new byte[] {0, 7, 12, 7, 5, 3};
  final static byte[] lengths     = new byte[] {10, 7, 4};

  public Shot2( byte index) {
    this.index = index;
  }

  /**
   * Patches the neighbours, or the head and tail, around b, then pushes b onto the free list;
   * b.prev is left stale, but spawn overwrites it.
   */
  static void unlink( Gameplay gp, Shot2 b) {
    if( b.prev == -1) gp.shotHead = b.next;
    else gp.shots[b.prev].next = b.next;
    if( b.next != -1) gp.shots[b.next].prev = b.prev;
    else gp.shotFree = b.prev;
    b.next = gp.spawnFree;
    gp.spawnFree = b.index;
  }

  static void spawn( Gameplay gp, byte lane, short x, short y) {
    Shot2 b;
    if( gp.spawnFree == -1) return;
    b = gp.shots[ gp.spawnFree];
    gp.spawnFree = b.next;
    if( gp.shotFree != -1) gp.shots[ gp.shotFree].next = b.index;
    else gp.shotHead = b.index;
    b.prev = gp.shotFree;
    b.next = -1;
    gp.shotFree = b.index;

    b.kind = lane;
    // Kinds 0 to 2 take power from lengths (10, 7 or 4); any other kind gets 60.
    if( lane <= 2) b.power = lengths[lane];
    else b.power = 60;
    b.x = (short)(gp.planeX + x);
    b.y = (short)(gp.planeY + y);
  }

  static void step( Gameplay gp, Shot2 b) {
    if( b.kind <= 2) b.y -= 60;
    else {
      // Kinds above 2 move twice as fast and advance a counter that wraps from 16 back to 10,
      // which picks the sprite column in draw.
      b.y -= 120;
      b.kind++;
      if( b.kind >= 17) {
        b.kind = 10;
      }
    }

    // Below y -130 the shot is 13 pixels above the screen top and goes back to the pool.
    if( b.y < -130) unlink( gp, b);
    else if( checkHits( gp, b)) {
    }
  }

  static boolean checkHits( Gameplay gp, Shot2 b) {
    // Only the lanes headed at laneHeads[1] and laneHeads[3] are scanned, each walked backwards
    // through prevIndex; the outer loop stops once power is spent.
    for( byte i = 0; i <= 2 && b.power > 0; i+= 2) {
      for( short j = (short)gp.laneHeads[i+1]; j != -1; j = (short)gp.bullets[j].prevIndex) {
        // The hit box is waveOffsets[kind + 3] * 5 wide (35, 25 or 15 for kinds 0, 1 and 2) and
        // 130 tall.
        if( b.kind <= 2 && gp.bullets[j].health > 0 && MathUtil.overlaps( b.x, b.y, waveOffsets[b.kind + 3] * 5, 130, gp.bullets[j].posY, gp.bullets[j].posX, gp.spawns[ gp.bullets[j].typeId].x, gp.spawns[ gp.bullets[j].typeId].y)) {
          gp.bullets[j].paused = true;
          Projectile.spawn( gp, b.kind, false, b.x, (short)(gp.spawns[ gp.bullets[j].typeId].y + gp.bullets[j].posX - (b.kind == 0 ? 210 : b.kind == 1 ? 12 : 10)));
          // Power is traded against health: power 10 against health 4 leaves power 6, kills the
          // unit and moves on; against health 15 the unit drops to 5, and the shot is drawn
          // clipped at the unit and recycled.
          if( gp.bullets[j].health >= b.power) {
            gp.bullets[j].health -= b.power;
            b.power = 0;

            SpriteDrawer.drawRegion( gp.game.backGraphics, gp.shotImage, waveOffsets[b.kind], (gp.bullets[j].posX + gp.spawns[gp.bullets[j].typeId].y - b.y + 130) / 10, b.x / 10 - waveOffsets[b.kind + 3] / 2, (gp.bullets[j].posX + gp.spawns[gp.bullets[j].typeId].y) / 10, waveOffsets[b.kind + 3], 33 - b.kind);
            unlink( gp, b);
            return true;
          } else {
            b.power -= gp.bullets[j].health;
            gp.bullets[j].health = 0;
          }
        } else if( b.kind >= 10 && gp.bullets[j].health > 0 && MathUtil.overlaps( b.x, b.y, 120, 90, gp.bullets[j].posY, gp.bullets[j].posX, gp.spawns[ gp.bullets[j].typeId].x, gp.spawns[ gp.bullets[j].typeId].y)) {
          gp.bullets[j].paused = true;
          gp.bullets[j].health -= 60;
        }
      }
    }
    return false;
  }

  static void draw( Gameplay gp, Shot2 b) {
    // Positions are divided by 10 to get pixels; kinds 0 to 2 draw a waveOffsets[kind + 3] by (33
    // - kind) region, other kinds a 24 by 18 frame chosen by kind - 10.
    if( b.kind <= 2) {
      SpriteDrawer.drawRegion( gp.game.backGraphics, gp.shotImage, waveOffsets[b.kind], 0, (b.x - waveOffsets[b.kind + 3] * 5) / 10, b.y / 10 - 13, waveOffsets[b.kind + 3], 33 - b.kind);
    } else {
      SpriteDrawer.drawRegion( gp.game.backGraphics, gp.shotImage, 24 * (b.kind - 10) + 15, 0, b.x / 10 - 12, b.y / 10 - 9, 24, 18);
    }
  }
}
