/*
 * Moves a non-player character at random around a home position: each onStart switches between
 * pausing (direction 4) and walking one to four tiles in a random direction, with a pause lasting
 * two to eight steps. A walk is shortened so it ends at most mover.state tiles from limitX or
 * limitY on its axis.
 */
package unnamed;

public final class WanderBehavior extends TileMover {
    public WanderBehavior(ScriptEngine scriptEngine) {
        super(scriptEngine);
    }

    public final void onStart(Mover mover) {
        byte dir = mover.direction;
        // alternate between standing still (direction 4) and walking in a random direction
        mover.direction = (byte) (dir == 4 ? GameUtil.randomInt(4) : 4);
        mover.moving = true;
        mover.steps = (byte) (GameUtil.randomInt(4) + 1);
        if (mover.direction == 4) {
            // Pauses take twice the rolled count, so 1 to 4 becomes 2 to 8.
            mover.steps = (byte) (mover.steps * 2);
            mover.setAnimation(0);
        } else {
            mover.setDirection(mover.direction);
            int delta = mover.direction == 0 ? -1 : 1;
            // shorten the walk so it stays within extent of the home tile
            if (mover.direction == 1 || mover.direction == 3) {
                delta = mover.direction == 1 ? 1 : -1;
                int current = mover.tileX + delta * mover.steps;
                // Example: at tileX 10 with limitX 8, state 3 and 4 steps right, the end tile 14
                // is 6 away, so steps shrink by 3 to 1.
                int limit = Math.abs(current - mover.limitX);
                if (mover.state - limit < 0) {
                    mover.steps = (byte) (mover.steps + (mover.state - limit));
                }
            } else {
                int current = mover.tileY + delta * mover.steps;
                int limit = Math.abs(current - mover.limitY);
                if (mover.state - limit < 0) {
                    mover.steps = (byte) (mover.steps + (mover.state - limit));
                }
            }
            mover.setAnimation(1);
        }
    }
}
