package unnamed;

/**
 * A walking animation named "directions*frames*ticks": the sprite sheet holds one row of frames
 * per direction (or one row for all when directions is 1), and each frame shows for ticks updates.
 */
public final class ActionScript {
    private int directions;
    private int frames;
    private int ticks;

    /**
     * A spec with a missing '*' throws StringIndexOutOfBoundsException, and a non-numeric part
     * throws NumberFormatException.
     */
    public ActionScript(String spec) {
        int first = spec.indexOf('*');
        int second = spec.indexOf('*', first + 1);
        this.directions = Integer.parseInt(spec.substring(0, first));
        this.frames = Integer.parseInt(spec.substring(first + 1, second));
        this.ticks = Integer.parseInt(spec.substring(second + 1));
    }

    public final int frame(int dir, int tick) {
        // Only 4 directions with dir below 4 pick a row; anything else uses row 0. Example
        // "4*3*5", dir 2, tick 17: 2*3 + (17/5)%3 = 6. A ticks of 0 throws ArithmeticException.
        return (this.directions == 4 && dir < 4 ? dir : 0) * this.frames + tick / this.ticks % this.frames;
    }
}
