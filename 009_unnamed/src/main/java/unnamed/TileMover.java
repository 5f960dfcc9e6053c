/*
 * Moves a Mover across a 16-pixel tile grid one tile at a time, calling update once per tick. An
 * idle mover spends one of its steps trying to enter the next tile. It then slides there over 16 /
 * speed ticks. The occupied tile in the shared tiles array holds id + 10, and the value underneath
 * is kept in savedTile and restored on leaving. The subclass hooks are onStart, canTurn and
 * onStep. finish hands control back to the host ScriptEngine when a stop is requested.
 */
package unnamed;

public class TileMover {

	private int hitTile;
	public ScriptEngine host;
	private boolean waitingForInput;

	public TileMover(ScriptEngine host) {
		this.host = host;
	}

	public boolean reset(Mover mover) {
		// Pixel to tile, e.g. x = 40 gives tile 2.
		mover.tileX = (short) (mover.x / 16);
		mover.tileY = (short) (mover.y / 16);
		mover.prevX = mover.tileX;
		mover.prevY = mover.tileY;
		mover.moving = false;
		mover.pendingDir = -1;

		mover.savedTile = mover.tiles[mover.tileY * mover.mapWidth + mover.tileX];
		// Marks the mover's tile with id+10 so other movers see it as blocked; the tile
		// value underneath is kept in savedTile.
		mover.tiles[mover.tileY * mover.mapWidth + mover.tileX] = (byte) (mover.id + 10);

		return false;
	}

	/**
	 * Returns true on ticks where the mover's pixel position changed.
	 */
	public final boolean update(Mover mover) {
		if (mover.moving && --mover.moveTimer < 0) {
			mover.moving = false;
			onStep(mover);
		}

		if (!mover.moving) {
			if (mover.stopRequested) {
				finish(mover);
				mover.stopRequested = false;
				return false;
			}
			if (mover.pendingDir != -1) {
				mover.setDirection(mover.pendingDir);
				mover.pendingDir = -1;
			}

			// dx and dy are cleared only while idle, so during a slide they keep their value and
			// are added on every tick below.
			mover.dy = 0;
			mover.dx = 0;
			hitTile = -1;

			// onStart may set steps; if it does not, the mover stays idle this tick.
			if (mover.steps <= 0) {
				onStart(mover);
				waitingForInput = false;
			}

			if (mover.steps > 0) {
				mover.moving = true;
				// Speed 4 gives a timer of 3, so the slide lasts 4 ticks of 4 pixels, exactly one
				// tile.
				mover.moveTimer = (short) ((16 / mover.speed) - 1);

				switch (mover.direction) {
					case 0:
						if (canMoveTo(mover, mover.tileX, mover.tileY - 1)) {
							mover.tileY--;
							mover.dy = (short) -mover.speed;
						}
						break;
					case 1:
						if (canMoveTo(mover, mover.tileX + 1, mover.tileY)) {
							mover.tileX++;
							mover.dx = mover.speed;
						}
						break;
					case 2:
						if (canMoveTo(mover, mover.tileX, mover.tileY + 1)) {
							mover.tileY++;
							mover.dy = mover.speed;
						}
						break;
					case 3:
						if (canMoveTo(mover, mover.tileX - 1, mover.tileY)) {
							mover.tileX--;
							mover.dx = (short) -mover.speed;
						}
						break;
				}

				if (mover.dx != 0 || mover.dy != 0) {
					mover.tiles[mover.prevY * mover.mapWidth + mover.prevX] = (byte) mover.savedTile;
					mover.savedTile = mover.tiles[mover.tileY * mover.mapWidth + mover.tileX];
					mover.tiles[mover.tileY * mover.mapWidth + mover.tileX] = (byte) (mover.id + 10);
					mover.prevX = mover.tileX;
					mover.prevY = mover.tileY;

					mover.steps--;
				} else {
					// hitTile is still -1 unless canMoveTo found a blocking tile this tick.
					if (mover.direction < 4 && canTurn(mover, hitTile)) {
						// The blocked step is not counted when canTurn handled it
					} else {
						mover.steps--;
					}
				}
			}
		}

		// The key matching the current direction only sets reversing after a tick where no key was
		// pressed.
		if (waitingForInput) {
			if (!mover.reversing && KeyState.firstPressed() == mover.direction) {
				mover.reversing = true;
			}
		} else {
			waitingForInput = KeyState.firstPressed() < 0;
		}

		if (mover.dx != 0 || mover.dy != 0) {
			mover.x += mover.dx;
			mover.y += mover.dy;
			return true;
		}

		return false;
	}

	public final boolean canMoveTo(Mover mover, int x, int y) {
		if (x < 0 || x >= mover.mapWidth || y < 0 || y >= mover.mapHeight) {
			return false;
		}
		if (mover.free) {
			return true;
		}

		// A mover marked 12 yields hitTile 2, its id.
		int index = y * mover.mapWidth + x;
		// Values 7 and up block; hitTile holds the value minus 10, which is the id of a
		// marked mover.
		if (mover.tiles[index] >= 7) {
			hitTile = mover.tiles[index] - 10;
			return false;
		}
		return true;
	}

	public void onStart(Mover mover) {
	}

	public boolean canTurn(Mover mover, int tile) {
		return false;
	}

	public void onStep(Mover mover) {
	}

	/**
	 * The current direction is queued in pendingDir, so it is restored on the next idle tick once
	 * the mover faces endDirection.
	 */
	public final void finish(Mover mover) {
		mover.pendingDir = mover.direction;
		mover.setDirection(mover.endDirection);

		host.pushStack(mover.actions, false);
	}

}
