package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite on the map: the hero or an NPC. It stands on one tile of the flag layer, which it marks
 * with id+10 so others bump into it; its handler (a TileMover) walks it tile by tile, and its
 * pattern animates it by facing and state.
 */
public final class Mover {
	public int id;
	public String name;
	/** pixel position on the map */
	public int x;
	public int y;
	/** tile the mover stands on (or is stepping onto) */
	public short tileX;
	public short tileY;
	/** tile marked in the flag layer */
	public short prevX;
	public short prevY;
	public byte savedTile;
	public byte[] tiles;
	public int mapWidth;
	public int mapHeight;

	public boolean moving;
	public short moveTimer;
	public short dx;
	public short dy;
	/** steps (or wait steps) left in the current move */
	public byte steps;
	/** pixels per tick */
	public byte speed;
	/** moving direction: 0 up, 1 right, 2 down, 3 left, 4 stand */
	public byte direction;
	/** direction shown */
	public byte facing;
	public byte pendingDir = -1;
	public byte endDirection;
	public byte restDir;
	public byte queuedDirection = -1;
	public boolean stopRequested;
	public boolean free;
	/** auto-walk after a double tap */
	public boolean reversing;
	public boolean turnPending;
	public boolean waiting;
	public int waitTicks;

	/** home tile and range of a wandering mover */
	public int limitX;
	public int limitY;
	/** map value b: wander range of an "auto" mover; for the hero the battle background (0 = the map's) */
	public int state;

	public TileMover handler;
	/** serial commands */
	public RingBuffer commands;
	public boolean finished;
	/** animation follows the serial moves */
	public boolean auto;
	/** script run when the mover is talked to */
	public Object[] actions;

	public PatternLoader pattern;
	public String imageName;
	public IntKey patternKey = new IntKey();
	/** animation: 0 standing, 1 walking */
	public int animation;
	public int frameTimer;
	public byte frameDelay;
	public byte frameIndex;
	public int frameStep = 1;

	public boolean visible = true;
	/** cleared while a dialog or black screen holds the map: the mover then stands still */
	public boolean paused = true;

	public Mover(int id, String name, int tileX, int tileY, byte dir, byte range, byte speedIndex, byte delayIndex, PatternLoader pattern, String imageName, TileMover handler, RingBuffer queue, byte auto, Object[] actions) {
		this.id = id;
		this.name = name;
		// Tiles are 16 pixels square, so tile (3, 2) starts at pixel (48, 32).
		this.x = tileX * 16;
		this.y = tileY * 16;
		this.tileX = (short) tileX;
		this.tileY = (short) tileY;
		this.limitX = tileX;
		this.limitY = tileY;
		this.state = range;
		// The constructor takes table indices; the actual speed and frame delay come from
		// GameTables.
		this.speed = GameTables.flagsA[speedIndex];
		this.frameDelay = GameTables.flagsB[delayIndex];
		this.pattern = pattern;
		this.imageName = imageName;
		this.handler = handler;
		this.commands = queue;
		this.auto = auto == 1;
		this.actions = actions;
		this.direction = dir;
		// restDir keeps the starting direction.
		this.restDir = dir;
		// setDirection ignores values outside 0-3. For dir 4 (stand), facing keeps its default 0.
		setDirection(dir);
	}

	/** Puts the mover on a map of the given size and flag layer. */
	public final void attach(int width, int height, byte[] flags) {
		mapWidth = width;
		mapHeight = height;
		tiles = flags;
		// Every attach, including the one in moveTo, resets the handler for this mover.
		if (handler != null) {
			handler.reset(this);
		}
	}

	public final void update() {
		// paused true means running: while it is cleared, the mover neither walks nor animates.
		if (paused && handler != null) {
			handler.update(this);
			if (pattern != null) {
				pattern.advance(this);
			}
		}
	}

	public final void draw(Graphics g, int scrollX, int scrollY) {
		if (visible && pattern != null) {
			pattern.draw(g, scrollX + x, scrollY + y, this);
		}
	}

	/** Gives back the tile it marked. */
	public final void destroy() {
		if (tiles != null) {
			// The flag layer is row-major. Before the first attach tiles is null and nothing is
			// restored.
			tiles[prevY * mapWidth + prevX] = savedTile;
		}
	}

	public final void setDirection(int dir) {
		if (dir >= 0 && dir < 4) {
			facing = (byte) dir;
			// Key = facing * 100 + animation, e.g. facing 2 (down) walking gives 201.
			patternKey.value = facing * 100 + animation;
		}
	}

	public final void setAnimation(int anim) {
		// Frame state restarts only on a real change, so setting the same animation every tick
		// does not freeze it on frame 0; the key is refreshed either way.
		if (animation != anim) {
			animation = anim;
			frameIndex = 0;
			frameStep = 1;
			frameTimer = 0;
		}
		patternKey.value = facing * 100 + animation;
	}

	public final void setAnimation(PatternLoader p) {
		pattern = p;
		frameIndex = 0;
	}

	public final void setHandler(TileMover h) {
		handler = h;
		// Re-places the mover where it stands, so the new handler starts with no step under way.
		moveTo(tileX, tileY, facing);
	}

	public final void setQueue(RingBuffer queue) {
		commands = queue;
		finished = false;
	}

	/** Places the mover on tile (tx, ty) facing dir, ending any step. */
	public final void moveTo(int tx, int ty, int dir) {
		// The old mark must be given back before attach marks again, or the flag layer keeps a
		// stale id+10.
		destroy();
		x = tx * 16;
		y = ty * 16;
		steps = 0;
		setDirection(dir);
		// Same map and flags; this only re-runs the handler's reset.
		attach(mapWidth, mapHeight, tiles);
	}

	/** Makes the mover step back the way it came. */
	public final void cancelMove() {
		turnPending = true;
	}

	/** Faces dir, then runs the actions once the current step is over. */
	public final void runAction(int dir) {
		endDirection = (byte) dir;
		stopRequested = true;
	}
}
