/*
 * Runs units held in Gameplay.bullets. spawn pops a slot from the free list at g.laneIndex and
 * appends it to the lane list picked by listBases, whose head and tail are g.laneHeads[t] and [t +
 * 1]. Each tick update calls stepPath, which plays the death sequence or runs the pattern and then
 * applies keyframe motion. The unit is unlinked when stepPath reports it done or when it leaves
 * the bounds after being on screen. Live units are counted in g.wave for kinds 0 and 1 and in
 * g.tick for kinds 2 and 3; loadMoveData must run before any stepPath.
 */
package selmerio;

import java.io.DataInputStream;

// Pooled enemy unit, kept in doubly-linked lists per spawn kind. Movement comes
// from key-frame data loaded from /move.out; stepPath() advances along it each tick.
public class Unit {

    static short[] moveOffsets;   // keyframe start indexes per move-type
    static short[] moveSteps;     // keyframe quadruplets: dY, dX, frame, end step

    // list slot per spawn kind
    static final byte[] listBases = { 0, 0, 2, 2, 4, 6 };

    byte index;          // my slot in the array
    short typeId;        // index into Gameplay.spawns
    byte listSlot;       // head/tail pair in Gameplay.laneHeads
    short posY;
    short posX;
    short health;
    byte frame;          // current body/frame
    short step;          // how many ticks I've been alive
    short state;         // ticks since death
    short cycle;
    short frameTimer;
    byte prevIndex;     // list links (index into Gameplay.units)
    byte nextIndex;
    boolean active;         // counted in the enemy/bullet count
    byte kind;           // behaviour pattern
    byte level;
    byte param;          // script params
    // per-frame draw flags
    boolean visible;
    boolean paused;
    boolean counted;   // counted as a *dead* enemy already

    public Unit(byte _index) {
        index = _index;
    }

    static void loadMoveData(Gameplay g) {
        try {
            byte[] buf = new byte[2];
            DataInputStream is = new DataInputStream(g.getClass().getResourceAsStream("/move.out"));
            is.readFully(buf);
            // Words are little-endian, so bytes 0x34 then 0x12 give 0x1234; the first word is the
            // number of move-type offsets.
            short s = (short) (buf[0] & 0xff | (buf[1] << 8 & 0xff00));
            moveOffsets = new short[s];
            for (short i = 0; i < s; i++) {
                is.readFully(buf);
                short t = (short) (buf[0] & 0xff | (buf[1] << 8 & 0xff00));
                moveOffsets[i] = t;
            }
            // Every remaining word goes into moveSteps; a stream of more than 2000 words overflows
            // into the catch and keeps the words read so far.
            moveSteps = new short[2000];
            short n = 0;
            // Reads 2-byte little-endian words until end of stream.
            while (true) {
                int read = is.read(buf, 0, 2);
                if (read == -1)
                    break;
                // A one-byte read is completed so that no word is split.
                if (read == 1)
                    is.readFully(buf, 1, 1);
                short t = (short) (buf[0] & 0xff | (buf[1] << 8 & 0xff00));
                moveSteps[n] = t;
                n++;
            }
            is.close();
        } catch (Exception e) {
            System.out.println("j-g error again: " + e.getMessage());
        }
    }

    static void spawn(Gameplay g, short rid, short posY, short posX, short step, short cycle, byte kind, byte param) {
        if (g.laneIndex == -1) {
            return;
        }
        if (rid < 0 || rid >= 60) {
            System.out.println("new rid error: " + rid);
        } else {
            Spawn spawn = g.spawns[rid];
            byte t = listBases[spawn.kind];
            Unit unit = g.bullets[g.laneIndex];
            g.laneIndex = unit.nextIndex;
            if (g.laneHeads[t + 1] != -1)
                g.bullets[g.laneHeads[t + 1]].nextIndex = unit.index;
            else
                g.laneHeads[t] = unit.index;
            unit.prevIndex = g.laneHeads[t + 1];
            unit.nextIndex = -1;
            g.laneHeads[t + 1] = unit.index;

            // The unit starts inactive and counted; its first in-bounds update adds it to the live
            // count and clears counted.
            unit.counted = true;
            unit.typeId = rid;
            unit.listSlot = t;
            unit.posY = posY;
            unit.posX = posX;
            unit.health = spawn.width;
            unit.frame = 0;
            unit.step = 0;
            unit.state = 0;
            unit.frameTimer = step;
            unit.cycle = cycle;
            unit.active = false;
            unit.kind = kind;
            unit.param = param;
        }
    }

    static boolean isOutOfBounds(Unit unit, Spawn spawn) {
        // Margins grow with sprite size: with level 30 the unit is out when posX is below -150 or
        // above 3350.
        return unit.posX < -spawn.level * 5 || unit.posX > 3200 + spawn.level * 5 || unit.posY < -spawn.count * 5
                || unit.posY > 2400 + spawn.count * 5;
    }

    static void unlink(Gameplay g, Unit unit) {
        // A unit removed while alive gets zero health and is taken off the live count if it was on
        // it, so wave and tick stay balanced.
        if (g.spawns[unit.typeId].kind < 4 && unit.health > 0) {
            unit.health = 0;
            if (!unit.counted) {
                if (g.spawns[unit.typeId].kind < 2)
                    g.wave--;
                else
                    g.tick--;
                unit.counted = true;
            }
        }
        if (unit.prevIndex == -1) {
            g.laneHeads[unit.listSlot] = unit.nextIndex;
        } else {
            g.bullets[unit.prevIndex].nextIndex = unit.nextIndex;
        }
        if (unit.nextIndex != -1) {
            g.bullets[unit.nextIndex].prevIndex = unit.prevIndex;
        } else {
            g.laneHeads[unit.listSlot + 1] = unit.prevIndex;
        }
        unit.nextIndex = g.laneIndex;
        g.laneIndex = unit.index;
    }

    static void update(Gameplay g, Unit unit) {
        unit.paused = false;
        unit.visible = false;
        // Out-of-bounds units are kept until they have been active, so a unit spawned off screen
        // survives until it enters.
        if (stepPath(g, unit, g.spawns[unit.typeId]) && g.spawns[unit.typeId].delay == 0) {
            unlink(g, unit);
        } else if (isOutOfBounds(unit, g.spawns[unit.typeId])) {
            if (unit.active) {
                unlink(g, unit);
            }
        } else {
            if (!unit.active && g.spawns[unit.typeId].kind < 4) {
                if (g.spawns[unit.typeId].kind < 2)
                    g.wave++;
                else
                    g.tick++;
                unit.counted = false;
            }
            unit.active = true;
            unit.visible = true;
            // Only kinds 0 and 1 hurt the plane, and only while cycleTimer is 0; a hit costs 100
            // health and sets cycleTimer to 1, so no second hit lands until it is 0 again.
            if (g.spawns[unit.typeId].kind < 2 && unit.health > 0 && g.cycleTimer == 0 &&
                    MathUtil.overlaps(g.planeX, g.planeY, 80, 130, unit.posY, unit.posX,
                            g.spawns[unit.typeId].x, g.spawns[unit.typeId].y)) {
                unit.health -= 100;
                g.cycleTimer = 1;
            }
        }
    }

    static void drawUnit(Gameplay g, Unit unit) {
        int r = 0;
        Spawn spawn = g.spawns[unit.typeId];
        // r picks the sprite row: 3 after the death time, 1 when paused, 2 to flicker below half
        // health. With width 400, health 150 and lane 50 it flickers on every third step.
        if (unit.state >= spawn.angle && spawn.delay > 0) {
            r = 3;
        } else if (unit.paused) {
            r = 1;
        } else if (unit.health < spawn.width >> 1 &&
                unit.step % MathUtil.max(2, unit.health / spawn.lane) == 0) {
            r = 2;
        }
        SpriteDrawer.drawRegion(g.game.backGraphics, g.enemyImages[spawn.kind], unit.frame * spawn.count + spawn.height,
                spawn.duration + r * spawn.level, (unit.posY - spawn.count * 5) / 10,
                (unit.posX - spawn.level * 5) / 10, spawn.count, spawn.level);
    }

    static void drawShadow(Gameplay g, Unit unit) {
        Spawn spawn = g.spawns[unit.typeId];
        // The shadow uses frame 0 at two thirds size, shifted 26 pixels on both axes.
        SpriteDrawer.drawRegion(g.game.backGraphics, g.enemyImages[spawn.kind], spawn.height,
                spawn.duration - spawn.level * 2 / 3, (unit.posY - spawn.count * 5) / 10 + 26,
                (unit.posX - spawn.level * 5) / 10 + 26, spawn.count * 2 / 3, spawn.level * 2 / 3);
    }

    /** @return true to kill unit */
    static boolean stepPath(Gameplay g, Unit unit, Spawn spawn) {
        // Past its death time a unit is removed only when delay is 0; otherwise it keeps drawing
        // with row 3.
        if (unit.state >= spawn.angle && spawn.delay == 0) {
            return true;
        }
        if (unit.health <= 0) {
            // Points and the drop in the live count happen only on the first dead tick, while
            // state is still 0.
            if (unit.state == 0) {
                g.score += spawn.points;
                g.checkExtraLife();
                if (!unit.counted) {
                    if (g.spawns[unit.typeId].kind < 2)
                        g.wave--;
                    else
                        g.tick--;
                    unit.counted = true;
                }
            }
            unit.state++;
            if (spawn.delay < 2)
                unit.posX += g.game.scrollSpeed;
            // State 1 fires a Projectile and, when pattern is nonzero, drops Food kind pattern - 1
            // with angle step % 36.
            if (unit.state == 1) {
                Projectile.spawn(g, spawn.spawnLane, true, unit.posY, unit.posX);
                if (spawn.pattern > 0) {
                    Food.spawn(g, (byte) (spawn.pattern - 1), unit.posY, unit.posX, (byte) (unit.step % 36));
                }
            }
            // With delay below 2 a dead unit drifts with the scroll and skips path motion; larger
            // delays keep it on its path.
            if (spawn.delay < 2)
                return false;
        } else {
            if (++unit.frameTimer >= unit.cycle) {
                unit.frameTimer = 0;
            }
            Enemy.runPattern(g, unit, unit.kind, false);
        }
        // The first tick only advances step, so a new unit starts moving one tick after spawning.
        if (unit.step == 0) {
            unit.step++;
            return false;
        }
        short s;
        // The offset points at the end-step word of the first keyframe, so s - 3 to s - 1 hold its
        // dY, dX and frame; with end steps 10 and 30, step 15 stops on the second keyframe. A
        // frame of 99 keeps the current one.
        for (s = moveOffsets[spawn.type]; moveSteps[s] < unit.step; s += 4) {
        }
        unit.posY += moveSteps[s - 3];
        unit.posX += moveSteps[s - 2];
        if (moveSteps[s - 1] != 99) {
            unit.frame = (byte) moveSteps[s - 1];
        }
        // Type 30 faces the plane: an angle of 5 gives frame (6 % 36) / 3 = 2.
        if (spawn.type == 30) {
            unit.frame = (byte) ((MathUtil.angle(g.planeX - unit.posY, g.planeY - unit.posX) + 1) % 36 / 3);
        }
        unit.step++;
        return false;
    }
}
