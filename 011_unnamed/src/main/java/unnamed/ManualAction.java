package unnamed;

/**
 * The player's controller: a held direction walks one cell, fire talks to the sprite in front
 * (its script 0), and each finished step counts and fires the trigger of the new cell.
 */
public final class ManualAction extends MoveController {
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};

    public ManualAction(ScriptEngine engine) {
        super(engine);
    }

    public final void onStart(Mover mover) {
        // Nothing is read while a box is open or input is locked, so latched presses wait.
        if (!this.host.messageBox.isClosed() || this.host.inputLockCount > 0) {
            return;
        }
        // Directions are checked before fire and read as held, so a held direction walks on each
        // step and wins over fire.
        for (int i = 0; i < 4; ++i) {
            // logical keys 0 up, 1 right, 2 down, 3 left match the directions
            if (KeyInput.isPressed(i, true)) {
                mover.setDir(i);
                mover.stepsLeft = 1;
                return;
            }
        }
        if (KeyInput.isPressed(4, false)) {
            int col = mover.col + DX[mover.dir];
            int row = mover.row + DY[mover.dir];
            // Cells of 10 or more hold a mover's id plus 10. The bounds test keeps the look inside
            // the map.
            if (col >= 0 && row >= 0 && col < mover.mapWidth && row < mover.mapHeight && mover.cells[row * mover.mapWidth + col] >= 10) {
                this.host.setSpriteDirection(mover.cells[row * mover.mapWidth + col] - 10, 0);
            }
        }
    }

    public final void onStop(Mover mover) {
        ++this.host.canvas.battleState.stepCount;
        // after encounterSteps steps (none while it is 0) a step that ran no trigger runs event encounterEvent, a fight
        if (!this.host.handleTrigger(mover.col, mover.row) && GameUtils.encounterSteps > 0 && this.host.canvas.battleState.stepCount >= GameUtils.encounterSteps) {
            this.host.canvas.battleState.stepCount = 0;
            this.host.runCommands(new String[]{"trigger", String.valueOf(GameUtils.encounterEvent)}, false);
        }
    }
}
