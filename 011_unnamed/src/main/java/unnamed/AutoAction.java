package unnamed;

/** Wanders: now and then a step in a random direction. */
public final class AutoAction extends MoveController {
    public AutoAction(ScriptEngine engine) {
        super(engine);
    }

    public final void onStart(Mover mover) {
        // The mover turns and takes one step only when randomBelow(20) returns 0. Otherwise it
        // does nothing this time.
        if (GameUtils.randomBelow(20) == 0) {
            mover.setDir(GameUtils.randomBelow(4));
            mover.stepsLeft = 1;
        }
    }
}
