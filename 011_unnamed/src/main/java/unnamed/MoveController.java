/*
 * Moves a Mover over a byte grid one cell at a time, shifting its pixel position a little each
 * frame until it reaches the cell. start snaps the mover to the cell it is on and writes its
 * occupancy mark into the grid, keeping the value that was there. step runs every frame: while
 * idle it takes the next cell in the mover's direction if canEnter allows it, and it moves the
 * mark and saved value along. onStart, canLeave and onStop are overridable hooks, and finish hands
 * control to the engine by running the mover's commands.
 */
package unnamed;

public class MoveController {
    public ScriptEngine host;
    private int lastDir;

    public MoveController(ScriptEngine engine) {
        this.host = engine;
    }

    public boolean start(Mover mover) {
        // Dividing pixel coordinates by GameUtils.fontPadding gives the cell, so that value is the
        // cell size in pixels.
        mover.tileX = (short) (mover.x / GameUtils.fontPadding);
        mover.tileY = (short) (mover.y / GameUtils.fontPadding);
        mover.col = mover.tileX;
        mover.row = mover.tileY;
        mover.markCol = mover.tileX;
        mover.markRow = mover.tileY;
        mover.moving = false;
        mover.pendingDir = -1;
        mover.savedCell = (short) mover.cells[mover.row * mover.mapWidth + mover.col];
        // occupied cells hold the mover id plus 10
        mover.cells[mover.row * mover.mapWidth + mover.col] = (byte) (mover.id + 10);
        return false;
    }

    public final boolean step(Mover mover) {
        // framesLeft counts down once per call; when it goes below zero the move ends, and the
        // idle branch below can begin the next step in the same call.
        if (mover.moving && --mover.framesLeft < 0) {
            mover.moving = false;
            this.onStop(mover);
        }
        if (!mover.moving) {
            if (mover.stopRequested) {
                this.finish(mover);
                mover.stopRequested = false;
                return false;
            }
            if (mover.pendingDir != -1) {
                mover.setDir(mover.pendingDir);
                mover.pendingDir = -1;
            }
            mover.dy = 0;
            mover.dx = 0;
            // Cleared each step, so canLeave sees only a blocker found by canEnter during this
            // step.
            this.lastDir = -1;
            if (mover.stepsLeft <= 0) {
                // Called only when no steps remain, so a hook can set stepsLeft and have the step
                // start in this same call.
                this.onStart(mover);
            }
            if (mover.stepsLeft > 0) {
                mover.moving = true;
                // If fontPadding is 16 and speed 4, framesLeft is 3: the mover shifts on this call
                // and on the calls where framesLeft becomes 2, 1 and 0, covering 4 × 4 = 16
                // pixels. A blocked step still sets moving, so the mover waits those frames in
                // place.
                mover.framesLeft = (short) (GameUtils.fontPadding / mover.speed - 1);
                switch (mover.dir) {
                    case 0: {
                        if (!this.canEnter(mover, mover.col, mover.row - 1)) break;
                        --mover.row;
                        mover.dy = (short) (-mover.speed);
                        break;
                    }
                    case 1: {
                        if (!this.canEnter(mover, mover.col + 1, mover.row)) break;
                        ++mover.col;
                        mover.dx = (short) mover.speed;
                        break;
                    }
                    case 2: {
                        if (!this.canEnter(mover, mover.col, mover.row + 1)) break;
                        ++mover.row;
                        mover.dy = (short) mover.speed;
                        break;
                    }
                    case 3: {
                        if (!this.canEnter(mover, mover.col - 1, mover.row)) break;
                        --mover.col;
                        mover.dx = (short) (-mover.speed);
                        break;
                    }
                    default:
                        break;
                }
                if (mover.dx == 0 && mover.dy == 0) {
                    // A blocked step is used up when the direction is 4 or more or canLeave
                    // refuses; with the default canLeave that is always, and a true result retries
                    // the step later.
                    if (mover.dir >= 4 || !this.canLeave(mover, this.lastDir)) {
                        --mover.stepsLeft;
                    }
                } else {
                    // Puts the saved value back into the old cell before saving the new cell's
                    // value and marking it, so each cell gets its own value back when the mover
                    // leaves.
                    mover.cells[mover.markRow * mover.mapWidth + mover.markCol] = (byte) mover.savedCell;
                    mover.savedCell = (short) mover.cells[mover.row * mover.mapWidth + mover.col];
                    mover.cells[mover.row * mover.mapWidth + mover.col] = (byte) (mover.id + 10);
                    mover.markCol = mover.col;
                    mover.markRow = mover.row;
                    --mover.stepsLeft;
                }
            }
        }
        // Returns true only when the pixel position changed in this call.
        if (mover.dx == 0 && mover.dy == 0) {
            return false;
        }
        mover.x += mover.dx;
        mover.y += mover.dy;
        return true;
    }

    public final boolean canEnter(Mover mover, int col, int row) {
        // Cells outside the map are refused even when ignoreCollision is set.
        if (col < 0 || col >= mover.mapWidth || row < 0 || row >= mover.mapHeight) {
            return false;
        }
        if (mover.ignoreCollision) {
            return true;
        }
        int idx = row * mover.mapWidth + col;
        // Values of 7 or more block, including occupancy marks; minus 10 turns a mark written by
        // start or step back into the mover id that made it.
        if (mover.cells[idx] >= 7) {
            this.lastDir = mover.cells[idx] - 10;
            return false;
        }
        return true;
    }

    public void onStart(Mover mover) {
    }

    public boolean canLeave(Mover mover, int exitDir) {
        return false;
    }

    public void onStop(Mover mover) {
    }

    public final void finish(Mover mover) {
        // Keeps the current direction in pendingDir so the next idle step turns the mover back to
        // it after it has faced idleDir.
        mover.pendingDir = mover.dir;
        mover.setDir(mover.idleDir);
        this.host.runCommands(mover.commands, false);
    }

}
