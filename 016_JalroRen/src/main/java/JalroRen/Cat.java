/*
 * Cat runs one grid-based actor: the hero (kind 0) follows commands, and enemies (kinds 1 to 4)
 * follow combat. Each tick, update counts down its timers, moves any thrown projectile through
 * world.hitTest, and otherwise hands control to updateAi or to the handler for the current state.
 * Movement methods pick a target cell with moveTo and a state with setAnimation. The handlers then
 * move towards that cell over several ticks and call updateAi again once they finish.
 * startAnimation or readState must run before update or draw, because they choose kindFrames.
 * writeState and readState must keep the same field order.
 */
package JalroRen;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One actor for the hero (kind 0) and enemies; kind picks hp, frame set, range and behaviour.
 */
public class Cat extends Actor {

    /**
     * player is the hero whose position, height, attackTimer and state combat, tryAlert and
     * startAttackWeaponPos_Y read.
     */
    public Cat(Image m, GameLevel world, Cat player)
    {
        super(world, m, player);
        this.player = player;
    }

    /**
     * command is -1 after startAnimation and readState, after a successful throw or pounce, and
     * after a tick in which markActionDone was called.
     */
    boolean isIdle()
    {
        return command < 0;
    }

    /**
     * With frames null, update returns false at once and draw draws nothing, so the actor stays
     * dormant until startAnimation runs again.
     */
    void reset()
    {
        frames = null;
        phase = 0;
        actionDone = false;
        delay = 0;
        attackTimer = 0;
        hpTimer = 0;
        echoTimer = 0;
        hitTimer = 0;
    }

    boolean isFacingLeft()
    {
        return flipped;
    }

    /**
     * Rows 0 to 2 belong to kinds 0 to 2, row 3 holds the throw flash, and kinds 3 and 4 share row
     * 4, taking entry 3 or 4 (their kind) as their only frame. A frame with four values has no
     * anchor, so code that checks frames.length > 4 falls back to half the width or the full
     * height. Rows 1 and 2 are short because enemies only reach indices 0 to 3, plus index 4 for
     * kind 2 in state 5. Indices 5, 6 and 7 to 11 appear only in the hero's row.
     */
    public static int[][][] frameTable = {
        // 0 - герой
        /* Кадры в спрайте:
           0. X, 1. Y, 2. ширина, 3. высота,
           4. точка привязки по X, 5. точка привязки по Y */
            {
             {0, 0, 23, 32, 8, 32},
             {45, 1, 27, 31, 13, 31},
             {72, 0, 23, 32, 9, 32},
             {95, 1, 27, 31, 12, 31},
             {217, 0, 21, 23, 11, 23},
             {23, 0, 22, 32, 8, 32},
             {122, 0, 27, 32, 17, 32},
             {175, 30, 19, 34, 10, 34},
             {149, 0, 20, 30, 9, 30},
             {175, 30, 19, 34, 10, 32},
             {169, 0, 26, 30, 6, 30},
             {219, 27, 18, 37, 9, 37},
            },

         // 1
            {{0, 32, 25, 32, 9, 32},
             {25, 33, 25, 31, 10, 31},
             {50, 32, 25, 32, 10, 32},
             {75, 33, 25, 31, 10, 31}},

         // 2
            {{100, 32, 25, 32, 10, 32},
             {125, 33, 25, 31, 12, 31},
             {150, 32, 25, 32, 10, 32},
             {194, 33, 25, 31, 9, 31},
             {195, 0, 22, 23, 12, 23}},

        // 3 - вспышка при броске
            {{196, 23, 17, 10, 0, 5}, {6, 0, 7, 8}},

        // 4 - кадры для видов 3 и выше
            {{237, 88, 19, 24},
             {238, 0, 24, 24},
             {237, 112, 24, 24},
             {237, 24, 23, 31, 12, 31},
             {237, 55, 27, 33, 14, 32},


            {261, 43, 13, 12}, 
            {256, 88, 14, 12},
            {256, 100, 14, 12},

        
        
            }
    };
    /**
     * kindFrames is set by startAnimation and readState from kind; setAnimation and cycleFrame
     * copy entries from it into frames.
     */
    private int[][]
    // Кадры для текущего вида
            kindFrames = null;

    /**
     * Walking cycles frameIndex through 1..3 and state 6 cycles it through 7..9; setAnimation
     * moves it into range first, and it is saved with the state.
     */
    private int frameIndex;

    /**
     * command is -1 for none. For the hero, updateAi reads 0 or 1 as turn or step left or right, 2
     * as sliceUp, 3 as sliceDown, 4 as startAttack and 5 as tryPounce.
     */
    private int command;

    /**
     * frameStep is +1 or -1; cycleFrame reverses it when the next index leaves the range.
     */
    private int frameStep = 1;

    /**
     * cycleFrame counts calls in stepCounter so that the frame changes only on every second call.
     */
    private int stepCounter = 0;

    // Начальная позиция снаряда и его смещение в полёте
    private int echoX, echoY, echoSX;

    // Таймер показа попадания
    private int echoTimer;

    // Кадр попадания
    private int echoMode;

    // Таймер вспышки при броске
    private int hpTimer;

    // Таймер полёта снаряда
    private int attackTimer;

    // Пауза между атаками врага
    private int attackRest;

    /**
     * actionDone is set by markActionDone, and update clears command at the end of that tick, so a
     * command repeats until it is marked done.
     */
    private boolean actionDone;

    // Неизвестный вид, заменённый на вид 2
    protected boolean mortalHit;

    /**
     * When the hero dies with no lives left, update passes these to world.showMessage in array
     * order.
     */
    private static String[] forever = { "\u6b6a\u6b6a\uff1a\u3002\u3002\u6068\u4e0d\u80fd\u6740\u5c3d\u65e5\u672c\u5f3a\u76d7\u3002",
                                        "\u961f\u5458\uff1a\u545c\u3002\u3002\u961f\u957f\u727a\u7272\u4e86\u3002", "\u4efb\u52a1\u5931\u8d25" };

    /**
     * Kinds 0..4 get fixed hp; any other kind becomes kind 2 with 100 hp and sets
     * mortalHit.
     */
    void startAnimation(int kind, int x, int y)
    {
        // This value is always overwritten below, where kinds 0..2 get period 1 and kinds 3 and 4
        // get period 8.
        period = 8;
        this.kind = kind;
        hitTimer = 0;
        mortalHit = false;
        // For example, kind 7 falls to default and ends up as kind 2 with hp 100 and mortalHit
        // true.
        switch (this.kind) {
            case 0:
                hp = 20;
                break;
            case 1:
                hp = 1;
                break;
            case 2:
                hp = 4;
                break;
            case 3:
                hp = 40;
                break;
            case 4:
                hp = 100;
                break;
            default:
                hp = 100;
                this.kind = 2;
                mortalHit = true;
                break;
        }
        attackTimer = 0;
        hpTimer = 0;
        echoTimer = 0;
        state = 0;
        // Enemies in kinds 3 and 4 have one frame each, taken from the shared row 4 at index kind.
        if (this.kind < 3) {
            kindFrames = frameTable[this.kind];
            frames = kindFrames[0];
            period = 1;
        } else {
            kindFrames = frameTable[4];
            frames = kindFrames[this.kind];
            period = 8;
        }
        // The starting direction is random: the actor faces left when nextRandom() returns zero or
        // less.
        flipped = world.nextRandom() <= 0;
        frameIndex = 0;
        this.x = x;
        this.y = y;
        // targetX/targetY hold the target cell; movement states interpolate towards it and snap to it at
        // the end.
        targetX = this.x;
        targetY = this.y;
        // Only the hero moves the camera.
        if (this.kind == 0) {
            world.moveCamera(this.x, this.y, flipped);
        }
        command = -1;
        actionDone = false;
    }

    /**
     * The read order matches writeState field for field. A leading kind of -1 marks an actor that
     * was inactive when saved, and it is reset instead.
     */
    void readState(DataInputStream stream) throws Exception
    {
        kind = stream.readInt();
        if (kind < 0) {
            reset();
            return;
        }
        period = stream.readInt();
        hitTimer = stream.readInt();
        mortalHit = stream.readBoolean();
        hp = stream.readInt();
        attackTimer = stream.readInt();
        hpTimer = stream.readInt();
        echoTimer = stream.readInt();
        state = stream.readInt();
        // Frames are not stored; they are rebuilt from kind here, and period is reset, overriding
        // the saved period value.
        if (kind < 3) {
            kindFrames = frameTable[kind];
            frames = kindFrames[0];
            period = 1;
        } else {
            kindFrames = frameTable[4];
            frames = kindFrames[kind];
            period = 8;
        }
        flipped = stream.readBoolean();
        frameIndex = stream.readInt();
        x = stream.readInt();
        y = stream.readInt();
        targetX = stream.readInt();
        targetY = stream.readInt();
        startX = stream.readInt();
        startY = stream.readInt();
        // As in startAnimation, a loaded hero re-centres the camera, and any pending command is
        // dropped.
        if (kind == 0) {
            world.moveCamera(x, y, flipped);
        }
        command = -1;
        actionDone = false;
    }

    /**
     * An inactive actor writes only -1, which readState treats as "nothing follows"; any field
     * added here must be read in the same place there.
     */
    void writeState(DataOutputStream stream) throws Exception
    {
        if (isInactive()) {
            stream.writeInt(-1);
            return;
        }
        stream.writeInt(kind);
        stream.writeInt(period);
        stream.writeInt(hitTimer);
        stream.writeBoolean(mortalHit);
        stream.writeInt(hp);
        stream.writeInt(attackTimer);
        stream.writeInt(hpTimer);
        stream.writeInt(echoTimer);
        stream.writeInt(state);
        stream.writeBoolean(flipped);
        stream.writeInt(frameIndex);
        stream.writeInt(x);
        stream.writeInt(y);
        stream.writeInt(targetX);
        stream.writeInt(targetY);
        stream.writeInt(startX);
        stream.writeInt(startY);
    }

    // Попытка шагнуть в клетку m; k разрешает подъём и спуск
    private boolean tryStep(int m, int n, boolean k)
    {
        // n is the feet y, so n minus half a tile probes the middle of the cell at the target
        // column m. Flag 2 there means the way is blocked, and flag 1 means the cell can be
        // entered.
        int lockRemainder = n - (GameLevel.tileSize >> 1);
        int mp0 = world.cellTypeAt(m, lockRemainder);
        if (hasFlag(mp0, 2)) {
            int mp1 = world.cellTypeAt(x, lockRemainder);
            boolean leftBlocked = hasFlag(mp1, 4);
            // blocked is true when climbing is allowed and the current cell lacks flag 4; the
            // actor then steps up one tile into state 4 if the cell above the target has flag 1.
            boolean blocked = k && (!leftBlocked);
            if (blocked) {
                int mp22 = world.cellTypeAt(m,
                                            lockRemainder - GameLevel.tileSize);
                if (!hasFlag(mp22, 1)) return false;
                moveTo(m, n - GameLevel.tileSize);
                setAnimation(4);
                return true;
            }
            return false;
        }
        if (hasFlag(mp0, 1)) {
            lockRemainder += GameLevel.tileSize;
            int mp1 = world.cellTypeAt(m, lockRemainder);
            // A target cell with flag 2 beneath it is level ground: the actor walks in state 2
            // without changing height.
            if (hasFlag(mp1, 2)) {
                moveTo(m, n);
                setAnimation(2);
                return true;
            }
            // Callers passing false, such as wander, never step off an edge.
            if (!k) return false;
            // Спускаемся, пока под ногами нет опоры
            while (!hasFlag(mp1, 2)) {
                n += GameLevel.tileSize;
                lockRemainder += GameLevel.tileSize;
                mp1 = world.cellTypeAt(m, lockRemainder);
                if (mp1 == 64) break;
            }
            // velocity -2 gives the drop a small upward start before updateJump pulls it down.
            velocity = -2;
            moveTo(m, n);
            setAnimation(3);
            return true;
        }
        return false;
    }

    /**
     * This gives the x where a throw starts, just inside the front edge of the current frame. For
     * hero frame 0 {0,0,23,32,8,32} that is 23 - 8 - 3 = 12, so x + 12 facing right and x - 12
     * facing left. An anchorless frame uses half its width minus 3 instead.
     */
    private int startAttackWeaponPos()
    {
        int res = x;
        int fx = frames[2];
        if (frames.length > 4) {
            if (!flipped) {
                res += fx - frames[4] - 3;
            } else {
                res -= fx - frames[4] - 3;
            }

        } else {
            if (!flipped) {
                res += (fx >> 1) - 3;
            } else {
                res -= (fx >> 1) - 3;
            }
        }
        return res;
    }

    /**
     * Kinds 3 and 4 fire at the hero's mid-height. Lower kinds fire from a fixed height above
     * their feet: 21 pixels in state 0 and 15 otherwise.
     */
    private int startAttackWeaponPos_Y()
    {
        if (kind > 2) {
            return player.y - (player.getHeight() >> 1);
        } else if (state == 0) {
            return y - 21;
        } else {
            return y - 15;
        }
    }

    /**
     * Each state uses one frame or a frame range from kindFrames; any state without a case, such
     * as 1 or 8, only changes state and keeps the current frames.
     */
    private void setAnimation(int newState)
    {
        state = newState;
        switch (newState) {
        case 0:
            // Only state 0 resets phase.
            frames = kindFrames[0];
            phase = 0;
            break;

        case 2:
            if (frameIndex < 1 || frameIndex > 3) {
                frameIndex = 2;
            }
            frames = kindFrames[frameIndex];
            break;

        case 3:
            frames = kindFrames[6];
            break;

        case 4:
            frames = kindFrames[10];
            break;

        case 5:
            frames = kindFrames[5 - 1];
            break;

        case 6:
            if (frameIndex < 7 || frameIndex > 9) {
                frameIndex = 8;
            }
            frames = kindFrames[frameIndex];
            break;

        // delay 3 holds the pounce frame for three ticks; update then returns to state 0 on its
        // next state-7 tick.
        case 7:
            frames = kindFrames[11];
            delay = 3;
            break;
        }
    }

    // Проверка битовой маски типа клетки
    static boolean hasFlag(int type, int flag)
    {
        return (type & flag) == flag;
    }

    private boolean sliceUp()
    {
        int mp0, mp1,
                _miny = (GameLevel.tileSize >> 1);
        mp0 = world.cellTypeAt(x, y - _miny);
        // A flag-4 cell here lets the actor move straight up one tile in state 6, as long as the
        // cell above has flag 1 or flag 4.
        if (hasFlag(mp0, 4)) {
            mp0 = world.cellTypeAt(x, y - _miny - GameLevel.tileSize);
            if (hasFlag(mp0, 1) || hasFlag(mp0, 4)) {
                setAnimation(6);
                moveTo(x, y - GameLevel.tileSize);
                return true;
            } else {
                return false;
            }
        }
        // Once in state 6, the actor may only move along flag-4 cells and never jumps sideways.
        if (state == 6) {
            return false;
        }
        // mp1 is the column one tile ahead in the facing direction and mp2 the column two tiles
        // ahead.
        mp1 = flipped ? x - GameLevel.tileSize : x + GameLevel.tileSize;
        int mp2 = flipped ? mp1 - GameLevel.tileSize : mp1 + GameLevel.tileSize, _halfUp = (GameLevel.tileSize >> 1);
        mp0 = world.cellTypeAt(mp1, y - _halfUp);
        // A blocked neighbour with flag 1 above it is climbed in state 4, the same step-up tryStep
        // makes.
        if (hasFlag(mp0, 2)) {
            mp0 = world.cellTypeAt(mp1, y - _halfUp - GameLevel.tileSize);
            if (hasFlag(mp0, 1)) {
                moveTo(mp1, y - GameLevel.tileSize);
                setAnimation(4);
                return true;
            } else {
                return false;
            }
        }
        // At this point mp0 is a neighbour cell with neither flag 2 nor flag 1, which cannot be
        // entered.
        if (!hasFlag(mp0, 1)) {
            return false;
        }
        if (hasFlag(world.cellTypeAt(mp2, y - _halfUp), 1)) {
            // Прыжок через клетку с падением до опоры
            int _wlY = y;
            mp0 = world.cellTypeAt(mp2, _wlY + _halfUp);
            // velocity stays -6 if the landing is at the same height and becomes -2 once the scan
            // goes down at least one tile.
            velocity = -6;
            while (hasFlag(mp0, 1)) {
                _wlY += GameLevel.tileSize;
                mp0 = world.cellTypeAt(mp2, _wlY + _halfUp);
                if (mp0 == 64) break;
                velocity = -2;
            }
            moveTo(mp2, _wlY);
            setAnimation(3);
            return true;
        } else {
            // When the cell above mp2 has no flag 1, a jump to mp2 cannot clear it, so the actor
            // hops only to mp1 and falls there until it finds support.
            if (!hasFlag(
                 world.cellTypeAt(mp2,
                                  y - _halfUp - GameLevel.tileSize),
                 1)) {
                int _wlY = y;
                mp0 = world.cellTypeAt(mp1, _wlY + _halfUp);
                while (hasFlag(mp0, 1)) {
                    _wlY +=
                            GameLevel.tileSize;
                    mp0 = world.cellTypeAt(mp1,
                                           _wlY + _halfUp);
                    if (mp0 == 64) break;
                }
                moveTo(mp1, _wlY);
                velocity = -2;
                setAnimation(3);
                return true;
            }
            // Otherwise the actor jumps onto mp2 one tile higher, with a strong upward start of
            // -8.
            moveTo(mp2, y - GameLevel.tileSize);
            setAnimation(3);
            velocity = -8;
        }
        return true;
    }

    private boolean sliceDown()
    {
        // The cell below the feet decides: flag 4 moves the actor down a tile in state 6, and
        // anything else enters state 5 unless the actor is already in state 6.
        int mp0, w =
                GameLevel.tileSize >> 1;
        mp0 = world.cellTypeAt(x, y + w);
        if (hasFlag(mp0, 4)) {
            setAnimation(6);
            moveTo(x, y + GameLevel.tileSize);
            return true;
        } else {
            if (state == 6) return false;
            setAnimation(5);
            return true;
        }
    }

    // face turn, walk-run
    private boolean wander()
    {
        // When nextRandom() % 6 equals 1, the actor turns in place and waits 6 ticks.
        if (world.nextRandom() % 6 == 1) {
            flipped = !flipped;
            setAnimation(0);
            delay = 6;
            return true;
        }
        int dx = flipped ? -GameLevel.tileSize : GameLevel.tileSize;
        // Otherwise it tries one tile forward without climbing or dropping; if that fails it turns
        // around and waits 12 ticks. wander reports true in every case.
        if (!tryStep(x + dx, y, false)) {
            flipped = !flipped;
            setAnimation(0);
            delay = 12;
        }
        return true;
    }

    // Поведение врага: атака игрока рядом или блуждание
    private boolean combat(boolean k)
    {
        int wy = player.y - y, wx =
                player.x - x;

        // Kinds 3 and 4 never move. While the hero is inside their vertical window, phase counts
        // ticks, and they fire once it reaches hop: 12 ticks for kind 3 and 8 for kind 4.
        if (kind > 2) {
            if (k) {
                if (wy > -(player.getHeight() >> 2) && wy <
                    getHeight() - 6) {
                    int hop = 12 - ((kind - 3) * 4);
                    if (phase >= hop) {
                        phase = 0;
                        startAttack();
                        return true;
                    }
                    phase++;
                }
            }
            return false;
        }
        // Kinds 1 and 2 react only when the hero is within half a tile vertically and 120 pixels
        // horizontally, and k is true; otherwise they wander.
        if (Math.abs(wy) <= (GameLevel.tileSize >> 1) && (k && Math.abs(wx) <= 120)) {
            boolean attack = false;
            // The checks run in order: stop a walk, turn to face the hero, let kind 2 try
            // tryAlert, wait out attackRest, then fire on a coin flip. For example, kind 1
            // stopping a walk gets delay 8 and attackRest 9, and kind 2 gets delay 4 and
            // attackRest 6.
            if (state == 2) {
                attack = true;
                setAnimation(0);
                delay = 12 - (kind * 4);
                attackRest = 12 - (kind * 3);
            } else if (flipped != wx < 0) {
                flipped = (wx < 0);
                delay = 6 - (kind * 2);
                attack = true;
                attackRest = 12 - (kind * 3);
            } else if (kind == 2 && tryAlert()) {
                attack = true;
                attackRest = 12 - (kind * 5);
            } else {
                if (attackRest > 0) {
                    attackRest--;
                    attack = false;
                } else if ((world.nextRandom() % 2) == 1) {
                    attack = startAttack();
                    if (attack) attackRest = 12 - (kind * 3);
                }
            }
            return attack;
        } else {
            return wander();
        }
    }

    /**
     * tryAlert runs only for kind 2, which alone has a frame at index 4 for state 5. It acts only
     * in state 0 or 5, and one random value decides both checks.
     */
    private boolean tryAlert()
    {
        int leat;
        leat = world.nextRandom();
        switch (state) {
            case 5:
                break;

            case 0:
                // From state 0, an odd random value while the hero is throwing or in state 5 puts
                // this actor into state 5.
                if ((leat % 2) == 1 &&
                    (player.attackTimer > 0 || player.state == 5)) {
                    setAnimation(5);
                    return true;
                }
                break;

            default:
                return false;
        }
        // When the hero is not throwing and the random value % 6 equals 1, the actor returns to
        // state 0.
        if ((player.attackTimer == 0) && (leat % 6) == 1) {
            setAnimation(0);
            return true;
        }
        return false;
    }

    /**
     * tryPounce spawns a unit 3 pixels inside the front edge and 3 below the top, moving at ±6
     * horizontally and -5 vertically. It is only reached through hero command 5, since frame 11 of
     * state 7 exists only in row 0.
     */
    private boolean tryPounce()
    {
        int ex = getLeft(), vr, ey =
                getTop() + 3;
        if (flipped) {
            ex += 3;
            vr = -6;
        } else {
            ex += frames[2] - 3;
            vr = 6;
        }
        if (world.spawnUnit(ex, ey, vr, -5)) {
            setAnimation(7);
            return true;
        }
        return false;
    }

    // Запуск броска; герой тратит на него запас
    private boolean startAttack()
    {
        // Only one throw runs at a time: the projectile, the flash or the hit effect must all be
        // finished.
        if (attackTimer + hpTimer + echoTimer > 0)
            return false;
        if (kind == 0) {
            if (world.gold <= 0) return false;
            world.gold--;
            world.requestRedraw(false, true);
        }
        // The projectile flies for at most 8 ticks, and the flash at the hand lasts 2.
        attackTimer = 8;
        hpTimer = 2;
        echoTimer = 0;
        if (kind < 3) {
            // A standing thrower switches to frame 5 if its row has one, and update restores frame
            // 0 when the flash ends.
            if (state == 0 && kindFrames.length > 5) frames = kindFrames[5];
        } else {
            // Kinds 3 and 4 turn to face the hero before firing.
            flipped = player.x < x;
        }
        echoX = startAttackWeaponPos();
        echoY = startAttackWeaponPos_Y();
        // echoSX counts the flight distance from echoX, starting at zero.
        echoSX = 0;
        return true;
    }

    /**
     * getRange gives a fixed value per kind, and kind 0 takes the default of 10.
     */
    int getRange()
    {
        switch (kind) {
            case 1:
                return 3;

            case 2:
                return 6;

            case 3:
                return 1000;

            case 4:
                return 1000;

            default:
                return 10;
        }
    }

    // Падение, если под ногами пусто
    private boolean chill()
    {
        int ys = GameLevel.tileSize >> 1;
        int mp = world.cellTypeAt(x, y + ys);
        // This needs exactly type 1, unlike the hasFlag checks elsewhere, so a cell with extra
        // bits set does not start a fall.
        if (mp != 1) return false;
        int _curY = y, _cx = x;
        // velocity 4 starts the fall already moving down, and the loop finds the first cell below
        // without flag 1.
        velocity = 4;
        while (hasFlag(mp, 1)) {
            _curY += GameLevel.tileSize;
            mp = world.cellTypeAt(_cx, _curY + ys);
        }
        moveTo(_cx, _curY);
        setAnimation(3);
        return true;
    }

    /**
     * turn changes facing itself and then issues the step command. Because updateAi then sees the
     * actor already facing that way, it steps at once and skips the 4-tick turn pause.
     */
    void turn(int dx)
    {
        boolean newFlip = dx < 0;
        if (newFlip != flipped) {
            flipped = newFlip;
            if (newFlip)
                setCommand(0);
            else
                setCommand(1);
        }
    }

    private boolean updateAi(boolean allow)
    {
        boolean st = false;
        if (kind == 0) {
            // While energy is not negative and the hero is not in state 8, a true result from
            // world.checkTriggers ends the tick before any command runs.
            if (world.energy >= 0 && state != 8 && world.checkTriggers())
                return true;
        }
        if (kind >= 1) {
            st = combat(allow);
        } else {
            // A fall takes priority over any command.
            if (chill()) return true;
            // Выполнение команды игрока
            switch (command) {
                case 0:
                    // Facing the wrong way costs one command tick: the hero turns and waits 4
                    // ticks, then steps on a later tick if the command is still set.
                    if (!flipped) {
                        flipped = true;
                        delay = 4;
                        st = true;
                        break;
                    }
                    // From state 5 the left and right commands do nothing.
                    if (state != 5) {
                        st = tryStep(x - GameLevel.tileSize, y, true);
                        if (!st) setAnimation(0);
                    }
                    break;

                case 1:
                    if (flipped) {
                        flipped = false;
                        delay = 4;
                        st = true;
                        break;
                    }
                    if (state != 5) {
                        st = tryStep(x + GameLevel.tileSize, y, true);
                        if (!st) setAnimation(0);
                    }
                    break;

                case 2:
                    // From state 5, up only returns to state 0, with a pause of 5 ticks.
                    if (state == 5) {
                        setAnimation(0);
                        delay = 5;
                    } else {
                        if (!sliceUp()) setAnimation(0);
                    }
                    st = true;
                    break;

                case 3:
                    if (state != 5) {
                        if (!sliceDown()) setAnimation(0);
                        st = true;
                    }
                    break;

                case 4:
                    if (startAttack()) {
                        st = true;
                        command = -1;
                    }
                    break;

                case 5:
                    if (tryPounce()) {
                        st = true;
                        command = -1;
                    }
                    break;

                default:
                    if (state != 5) setAnimation(0);
                    break;
            }
            // The camera follows the hero after every command, including a failed one.
            world.moveCamera(x, y, flipped);
        }
        return st;
    }

    private void updateReturn(boolean allow)
    {
        // phase counts ticks in state 4; after the eighth, updateAi may choose the next move.
        phase++;
        if (phase > 8) updateAi(allow);
        if (state != 4) return;
        // From phase 6 on, the position snaps to the target and the standing frame is shown until
        // updateAi changes state.
        if (phase >= 6) {
            x = targetX;
            y = targetY;
            frames = kindFrames[0];
            world.moveCamera(x, y, flipped);
        } else {
            lerpPosition(phase, 6);
            world.moveCamera(x, y, flipped);
            lerpPosition(2, 6);
        }
    }

    /**
     * A ballistic step: y moves by velocity, and velocity grows by 2 each tick. For example, -6
     * moves y by -6, -4, -2, 0, 2 and so on.
     */
    private void updateJump()
    {
        y += velocity;
        velocity += 2;
        // x moves linearly from startX to targetX over phases 0..5, then closes half the remaining
        // gap each tick.
        if (phase < 6)
            x = startX +
                (((targetX - startX) * phase) / 5);
        else
            x += ((targetX - x) / 2);
        ++phase;
        // Landing needs both reaching targetY and moving downward, so the upward part of a jump
        // never counts as landing.
        if ((y >= targetY) && (velocity >= 0)) {
            x = targetX;
            y = targetY;
            setAnimation(0);
            // Урон от падения с большой скорости
            if (velocity > 18) {
                takeHit(velocity - 18, 0);
                setAnimation(5);
            }
            delay = 5;
        }
        world.moveCamera(x, y, flipped);
    }

    /**
     * State 6 lasts 8 ticks. After that the actor snaps to its target and updateAi picks the next
     * move, and a state change ends with a 5-tick delay.
     */
    private void updateAttackRun(boolean allow)
    {
        phase++;
        if (phase > 8) {
            x = targetX;
            y = targetY;
            updateAi(allow);
        }
        if (state != 6) {
            delay = 5;
            return;
        }
        lerpPosition(phase, 8);
        world.moveCamera(x, y, flipped);
        cycleFrame(7, 9);
    }

    // Перебор кадров k..k1 туда и обратно через тик
    void cycleFrame(int k, int k1)
    {
        // For k = 1 and k1 = 3, starting at index 2 with step +1, the frames run 2, 3, 2, 1, 2, 3,
        // and so on, because leaving the range jumps to the middle and reverses the step.
        if (stepCounter < 1) {
            stepCounter++;
            return;
        }
        stepCounter = 0;
        int fn = frameIndex + frameStep;
        if (fn >= k && fn <= k1) {
            frameIndex = fn;
        } else {
            frameIndex = (k + k1) >> 1;
            frameStep = -frameStep;
        }
        frames = kindFrames[frameIndex];
    }

    /**
     * The state-2 walk works like updateAttackRun over 8 ticks, but moves the camera only for the
     * hero and cycles frames 1..3.
     */
    private void updateWait(boolean allow)
    {
        phase++;
        if (phase > 8) {
            x = targetX;
            y = targetY;
            updateAi(allow);
        }
        if (state != 2) return;
        lerpPosition(phase, 8);
        if (kind == 0) {
            world.moveCamera(x, y, flipped);
        }
        cycleFrame(1, 3);
    }

    /**
     * update returns true only when this tick produced activity and hitsWorld was true before or
     * after it. A positive delay uses up the whole tick and also stops every other timer.
     */
    boolean update()
    {
        if (frames == null) return false;
        boolean fall = hitsWorld();
        boolean collision = false;
        if (delay > 0) {
            --delay;
        } else {
            if (hitTimer > 0) {
                --hitTimer;
                collision = true;
            }

            boolean ht = false;

            // While the hit effect, projectile or flash is running, ht stops AI and movement for
            // this tick.
            if (echoTimer > 0) {
                --echoTimer;
                ht = true;
            }

            // Полёт снаряда
            if (attackTimer > 0) {
                int beaten =
                        world.hitTest(echoX + echoSX,
                                    echoY,
                                    flipped ? -12 : 12, kind == 0);
                if (beaten != 0) {
                    // A nonzero hitTest result packs two values. The high 16 bits pick the hit
                    // sprite, counted from 21, and the low 16 bits give the x where draw places
                    // it. For example, 0x10020 gives sprite 22 at x 32.
                    echoMode = (beaten >> 16) + 21;
                    echoSX = beaten & 0xFFFF;
                    echoTimer = 2;
                    attackTimer = 0;
                } else {
                    --attackTimer;
                    // With no hit, the projectile moves 12 pixels in the facing direction.
                    echoSX += (flipped ? -12 : 12);
                }
                ht = true;
            }

            if (hpTimer > 0) {
                hpTimer--;
                // When the flash ends, a standing actor of kinds 0..2 gets its standing frame back
                // after the throw frame.
                if (hpTimer == 0 && state == 0 && kind < 3)
                    frames = kindFrames[0];
                ht = true;
            }

            if (ht) {
                collision = true;
            } else {
                switch (state) {
                    case 5:
                    case 0:
                        collision |= updateAi(fall);
                        break;

                    case 2:
                        updateWait(fall);
                        collision = true;
                        break;

                    case 3:
                        updateJump();
                        collision = true;
                        break;

                    case 4:
                        updateReturn(fall);
                        collision = true;
                        break;

                    case 6:
                        updateAttackRun(fall);
                        collision = true;
                        break;

                    case 7:
                        setAnimation(0);
                        collision = true;
                        break;

                    case 8:
                        // Гибель
                        if (hitTimer <= 0) {
                            world.requestRedraw(true, true);
                            if (kind == 0) {
                                // A hero with lives left respawns at the level's hero start with
                                // energy 20; otherwise the messages are shown.
                                if (world.lives > 0) {
                                    world.lives--;
                                    world.requestRedraw(false, true);
                                    startAnimation(0, world.heroX,
                                                   world.heroY);
                                    world.energy = 20;
                                } else {
                                    for (int i = 0; i < forever.length; i++) {
                                        world.showMessage(forever[i],
                                                          true);
                                    }
                                }
                            } else {
                                // A defeated enemy is reset to dormant, and kinds 1 and 2 each add
                                // one to world.keys.
                                reset();
                                switch (kind) {
                                    case 1:
                                    case 2:
                                        world.keys++;
                                        break;

                                    default:
                                        break;
                                   }
                            }
                        }
                        collision = true;
                        break;
                }
            }
        }
        // A command marked done during this tick is cleared only after the tick has run.
        if (actionDone) {
            actionDone = false;
            command = -1;
        }
        fall |= hitsWorld();
        return collision && fall;
    }

    void setCommand(int cmd)
    {
        command = cmd;
        actionDone = false;
    }

    /**
     * markActionDone has no effect when no command is pending.
     */
    void markActionDone()
    {
        if (command >= 0)
            actionDone = true;
    }

    void draw(Graphics g, int ox, int oy)
    {
        if (frames == null) return;
        // In state 8, kinds 0..2 also draw sprite 8 above the feet, offset by hitTimer - 8. For
        // example, at hitTimer 8 the offset is 0, and at hitTimer 0 it is 8 pixels higher.
        if (state == 8) {
            if (kind < 3) {
                int xx = ox + x, theY = oy + y;
                int mcy = frames.length > 4 ? frames[5] : frames[3];
                theY -= mcy;
                int mode = 8;
                GameCanvas.drawSprite(g, xx,
                                  theY + (hitTimer - 8),
                                  -1, -1,
                                  mode,
                                  false);
            }
        }

        boolean oldFlip = flipped;
        // In state 6, the hero is drawn mirrored only on frame 9, and flipped is restored right
        // after drawing.
        if (kind == 0 && state == 6) flipped = frameIndex == 9;
        super.draw(g, ox, oy);
        flipped = oldFlip;
        int
        ex = echoX + ox, ey = echoY + oy;
        if (echoTimer > 0) {
            // echoSX holds the hit x here, so only ox is added.
            GameCanvas.drawSprite(g, ox + echoSX, echoY + oy, -1, -1, echoMode,
                              flipped);
        }
        if (hpTimer > 0) {
            GameCanvas.drawImageFrame(image, g, ex, ey, -1, -1,
                              frameTable[3][0], flipped);
        }
        // The projectile appears once it has moved from its start, using sprite 19 for the hero,
        // 20 for kind 1 and 21 for all higher kinds.
        if (attackTimer > 0 && echoSX != 0) {
            GameCanvas.drawSprite(g, ex + echoSX, ey, -1, -1, 19 + (kind < 3 ? kind : 2),
                              false);
        }
    }
}
