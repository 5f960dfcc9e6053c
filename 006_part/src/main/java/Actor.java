/**
 * A runner of a stage. Positions and speeds are 8.8 fixed point. Its animations are the level's
 * extra sprites from animBase on (animCount of them); each cell of an animation holds a sprite index in the low 16 bits
 * and how long that frame lasts in the high bits (20 ms steps, or pixels when moved by distance).
 */
class Actor {
    int position;
    int origin;
    int height;
    int frame;
    int lane;
    int phase;
    int speed;
    int acceleration;
    int targetPos;
    int targetSpeed;
    boolean done;
    boolean stalled;
    private int startLane;
    private int animBase;
    private int anim;
    private boolean loop;
    private int cell;
    private int count;
    private int lastX;

    Actor(int position, int height, int animBase, int animCount, int lane) {
        this.origin = position;
        this.height = height;
        this.animBase = animBase;
        this.startLane = lane;
        reset();
    }

    void reset() {
        position = origin;
        lane = startLane;
        phase = 0;
        speed = 0;
        acceleration = 0;
        targetPos = origin;
        targetSpeed = 0;
        stalled = false;
        // Cleared first, so play does not return early when animBase is already the animation
        // playing.
        anim = -1;
        play(animBase, true);
        done = false;
    }

    /** Starts an animation; returns false when it is already the one playing. */
    boolean play(int index, boolean looped) {
        if (index == anim) {
            return false;
        }
        anim = index;
        loop = looped;
        cell = 0;
        count = 0;
        done = false;
        // Whole pixels, like the x given to moveTo; the first step by distance is counted from
        // here.
        lastX = position >> 8;
        frame = GameLoop.extraSprites[anim].cells[0] & 0xffff;
        return true;
    }

    /**
     * Moves the animation on by one 20 ms step, or by the pixels travelled to x when byDistance is
     * set; returns true when the frame changed. done is set each time the animation reaches its end.
     */
    boolean moveTo(int x, int y, boolean byDistance) {
        int[] cells = GameLoop.extraSprites[anim].cells;
        int step = 1;
        if (byDistance) {
            // Movement in either direction counts towards the frame time.
            step = x - lastX;
            if (step < 0) {
                step = -step;
            }
        }
        lastX = x;
        count += step;
        // A cell lasting 3 is shown for three timed calls; a cell lasting 0 or 1 moves on at every
        // call.
        if (count < (cells[cell] >> 16)) {
            return false;
        }
        // Any excess over the cell's length is dropped, not carried into the next cell.
        count = 0;
        if (++cell >= cells.length) {
            done = true;
            // A one-shot animation stays on its last cell, and done is set again each time that
            // cell's time runs out.
            cell = loop ? 0 : cells.length - 1;
        }
        frame = cells[cell] & 0xffff;
        return true;
    }
}
