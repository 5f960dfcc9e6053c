package unnamed;

/**
 * Walks the mover's path, a list of (direction, steps) pairs; at its end the mover stops and runs
 * its commands. With moveMode 1 the path repeats. A blocked step waits for the cell to clear.
 */
public final class SerialAction extends MoveController {
    public SerialAction(ScriptEngine engine) {
        super(engine);
    }

    public final void onStart(Mover mover) {
        if (mover.path == null) {
            return;
        }
        // An emptied path ends the walk. It is dropped and a stop is asked for, so later starts
        // return at the null check.
        if (mover.path.size == 0) {
            mover.path = null;
            mover.stopRequested = true;
            return;
        }
        // In mode 1 the leg goes back on the tail, so legs A, B, C run A, B, C, A and the path
        // never empties.
        String[] leg = (String[]) mover.path.take();
        if (mover.moveMode == 1) {
            mover.path.put(leg);
        }
        // leg[0] is the direction and leg[1] the step count; a non-numeric field throws
        // NumberFormatException.
        mover.setDir(Integer.parseInt(leg[0]));
        mover.stepsLeft = Integer.parseInt(leg[1]);
    }

    /**
     * Never refuses to leave a cell.
     */
    public final boolean canLeave(Mover mover, int exitDir) {
        return true;
    }
}
