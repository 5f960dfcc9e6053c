/*
 * Runs a sprite's command queue, applying commands one after another until a wait or move sets the
 * sprite's step count or "over" marks it finished.
 */
package unnamed;

public final class ScriptCommandHandler extends TileMover {
    public ScriptCommandHandler(ScriptEngine engine) {
        super(engine);
    }

    /**
     * Each pass takes a command with nextCyclic; commands that only set state are applied and the
     * loop goes on, so one call may apply many. Nothing is done when commands is null or the
     * sprite is finished.
     */
    public final void onStart(Mover npc) {
        while (npc.commands != null && !npc.finished) {
            String[] cmd;
            int param;
            if ((cmd = (String[]) npc.commands.nextCyclic())[0].equals("wait")) {
                param = Integer.parseInt(cmd[1]);
                npc.direction = 4;
                if (npc.auto) {
                    npc.setAnimation((byte) 0);
                }

                // wait stores its count in steps with direction 4; the byte cast keeps only the
                // low eight bits.
                npc.steps = (byte) param;
                return;
            }

            if (cmd[0].equals("xmove") || cmd[0].equals("xmoveto")) {
                param = Integer.parseInt(cmd[1]);
                // The "to" forms take an absolute tile; with tileX 5, "xmoveto 8" becomes 3 steps
                // in direction 1, and a negative result turns to direction 3.
                if (cmd[0].equals("xmoveto")) {
                    param -= npc.tileX;
                }

                npc.direction = param > 0 ? (byte) 1 : (byte) 3;
                npc.setAnimation((byte) 1);
                if (npc.auto) {
                    npc.setDirection(npc.direction);
                }

                npc.steps = (byte) Math.abs(param);
                return;
            }

            if (cmd[0].equals("ymove") || cmd[0].equals("ymoveto")) {
                param = Integer.parseInt(cmd[1]);
                if (cmd[0].equals("ymoveto")) {
                    param -= npc.tileY;
                }

                // Positive y moves use direction 2, all others direction 0.
                npc.direction = param > 0 ? (byte) 2 : (byte) 0;
                npc.setAnimation((byte) 1);
                if (npc.auto) {
                    npc.setDirection(npc.direction);
                }

                npc.steps = (byte) Math.abs(param);
                return;
            }

            if (cmd[0].equals("trigger")) {
                host.pushStack(GameData.toggleTrigger(Integer.parseInt(cmd[1])), false);
            } else if (cmd[0].equals("cspeed")) {
                param = Integer.parseInt(cmd[1]);
                npc.speed = GameTables.flagsA[param];
            } else if (cmd[0].equals("aspeed")) {
                param = Integer.parseInt(cmd[1]);
                npc.frameDelay = GameTables.flagsB[param];
            } else if (cmd[0].equals("turn")) {
                npc.setDirection((byte) Integer.parseInt(cmd[1]));
            } else if (cmd[0].equals("state")) {
                npc.setAnimation((byte) Integer.parseInt(cmd[1]));
            } else if (cmd[0].equals("auto")) {
                npc.auto = (byte) Integer.parseInt(cmd[1]) == 1;
            } else if (cmd[0].equals("free")) {
                // Any argument other than "0" makes the sprite free.
                npc.free = !cmd[1].equals("0");
            } else if (cmd[0].equals("pause")) {
                // pause and continue raise and lower host.blackScreens and should be used in
                // pairs.
                host.blackScreens++;
            } else if (cmd[0].equals("continue")) {
                host.blackScreens--;
            } else if (cmd[0].equals("action")) {
                npc.runAction((int) npc.direction);
            } else if (cmd[0].equals("over")) {
                // over restores restDir and sets finished, which ends this and later calls.
                npc.direction = npc.restDir;
                if (npc.auto) {
                    npc.setAnimation((byte) 0);
                }

                npc.finished = true;
            }
        }
    }

    public final boolean canTurn(Mover sprite, int direction) {
        // Every turn is allowed for sprites driven by this handler.
        return true;
    }
}
