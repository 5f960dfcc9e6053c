/*
 * Moves the player's character tile by tile from key input, using directions 0 up, 1 right, 2 down
 * and 3 left. onStart picks the next step from the keys, a pending turnaround or a queued
 * direction. canTurn handles a blocked move either by sliding sideways toward the one open side or
 * by firing the event in the way. onStep runs the tile's event when a step ends. The Mover flags
 * waiting, reversing, turnPending and queuedDirection carry state between these calls, and reset
 * clears them.
 */
package unnamed;

public final class SteerBehavior extends TileMover {
    public SteerBehavior(ScriptEngine scriptEngine) {
        super(scriptEngine);
    }

    /**
     * Clears the steering flags and the host's sprites before the base reset, so no stale turn,
     * reverse or queued direction carries over.
     */
    public final boolean reset(Mover mover) {
        mover.turnPending = false;
        mover.waiting = true;
        host.clearSprites();
        mover.reversing = false;
        mover.queuedDirection = -1;
        return super.reset(mover);
    }

    public final void onStart(Mover mover) {
        // A pending turnaround adds 2 mod 4 to the direction, e.g. 1 becomes 3, and walks one step
        // that way.
        if (mover.turnPending) {
            mover.steps = 1;
            mover.direction = (byte) ((mover.direction + 2) % 4);
            mover.setDirection(mover.direction);
            mover.setAnimation(1);
            mover.turnPending = false;
        } else {
            byte key = KeyState.firstPressed();
            byte oldDir = mover.direction;
            mover.steps = 1;
            // Key 5 opens layer 1 only when waitTicks is zero, and never moves the character.
            if (key == 5 && mover.waitTicks == 0) {
                host.showLayer(1, 0);
                mover.steps = 0;
            } else if (key == 0) {
                mover.direction = 0;
            } else if (key == 1) {
                mover.direction = 1;
            } else if (key == 2) {
                mover.direction = 2;
            } else if (key == 3) {
                mover.direction = 3;
            } else if (!mover.reversing) {
                mover.steps = 0;
            }
            // Pressing the opposite way while reversing cancels the reverse: the old direction is
            // kept, no step is taken and held keys are released.
            if (mover.reversing && mover.direction == (oldDir + 2) % 4) {
                mover.reversing = false;
                mover.direction = oldDir;
                mover.steps = 0;
                KeyState.releaseAll();
            }
            // A direction queued by canTurn overrides the keys for one step, so after sliding
            // sideways the character carries on in its first direction.
            if (mover.queuedDirection >= 0) {
                mover.direction = mover.queuedDirection;
                mover.steps = 1;
                mover.queuedDirection = -1;
            }
            if (mover.steps == 0) {
                mover.setAnimation(0);
            } else {
                mover.setAnimation(1);
                mover.setDirection(mover.direction);
                // waiting is cleared only when a step starts, so onStep handles each arrival once.
                mover.waiting = false;
            }
        }
    }

    public final boolean canTurn(Mover mover, int eventId) {
        byte freeDir = -1;
        // A negative eventId means nothing blocks with an event; a single open side then turns the
        // character that way and queues its old direction.
        if (eventId < 0) {
            freeDir = findOpenDirection(mover);
            if (freeDir >= 0) {
                mover.queuedDirection = mover.direction;
                mover.direction = freeDir;
                mover.moving = false;
                mover.setDirection(freeDir);
                return true;
            }
        }
        if (eventId >= 0 || freeDir < 0) {
            mover.reversing = false;
            mover.waiting = true;
            mover.setAnimation(0);
        }
        // The event is triggered with the direction opposite to the character's facing.
        if (eventId >= 0) {
            host.triggerAction(eventId, (mover.direction + 2) % 4);
        }
        return false;
    }

    public final void onStep(Mover mover) {
        // waiting is set again first, so a later call before the next step does nothing.
        if (!mover.waiting) {
            mover.waiting = true;
            // When an event runs on the arrival tile, reversing, the queued direction and held
            // keys are cleared so movement stops there.
            if (host.runEvent(mover.tileX, mover.tileY)) {
                mover.reversing = false;
                mover.queuedDirection = -1;
                KeyState.releaseAll();
            } else {
                host.tickSprites();
            }
        }
    }

    // returns the only side direction that is open beside the mover, or -1 if none or both are
    private byte findOpenDirection(Mover mover) {
        // Each side is checked on the tile beside the mover and the tile diagonally ahead; both
        // must be free. Example: facing 0 at (5,5), left needs (4,5) and (4,4).
        short x = mover.tileX;
        short y = mover.tileY;
        int dirA = -1;
        int dirB = -1;
        switch (mover.direction) {
            case 0:
                if (isFreeTile(mover, x - 1, y) && isFreeTile(mover, x - 1, y - 1)) {
                    dirA = 3;
                }
                if (isFreeTile(mover, x + 1, y) && isFreeTile(mover, x + 1, y - 1)) {
                    dirB = 1;
                }
                break;
            case 1:
                if (isFreeTile(mover, x, y - 1) && isFreeTile(mover, x + 1, y - 1)) {
                    dirA = 0;
                }
                if (isFreeTile(mover, x, y + 1) && isFreeTile(mover, x + 1, y + 1)) {
                    dirB = 2;
                }
                break;
            case 2:
                if (isFreeTile(mover, x + 1, y) && isFreeTile(mover, x + 1, y + 1)) {
                    dirA = 1;
                }
                if (isFreeTile(mover, x - 1, y) && isFreeTile(mover, x - 1, y + 1)) {
                    dirB = 3;
                }
                break;
            case 3:
                if (isFreeTile(mover, x, y + 1) && isFreeTile(mover, x - 1, y + 1)) {
                    dirA = 2;
                }
                if (isFreeTile(mover, x, y - 1) && isFreeTile(mover, x - 1, y - 1)) {
                    dirB = 0;
                }
                break;
        }
        if (dirA >= 0 && dirB >= 0) {
            return -1;
        }
        // Exactly one side is set at this point, or neither, so the larger value is that side or
        // -1.
        return (byte) Math.max(dirA, dirB);
    }

    /**
     * A tile is free when its index lies inside the tile array and its value is below 7; any
     * exception also counts as blocked.
     */
    private static boolean isFreeTile(Mover mover, int x, int y) {
        try {
            int idx = y * mover.mapWidth + x;
            if ((idx < 0 || idx >= mover.tiles.length) || mover.tiles[idx] >= 7) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
