/*
 * Keeps one field sprite's cell (col, row) and its pixel position (x, y), scaled by fontPadding
 * per cell. setMap hands it the cell grid shared with other movers. Its controller's start and
 * step move it and mark its cell with id + 10, keeping the old value in savedCell. update() runs
 * step each frame and counts animTick while it moves. paint() picks a frame from faceIndex, the
 * action and that tick.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite on the field: the player (id 0) or a scripted character. Its controller moves it cell
 * by cell (dir 0 up, 1 right, 2 down, 3 left); scripts[i] is one command run by runScript(i), and
 * commands run when a path has ended.
 */
public final class Mover {
    public int id;
    public String name;
    public short tileX;
    public short tileY;
    public int col;
    public int row;
    public int markCol;
    public int markRow;
    public int x;
    public int y;
    public short dx;
    public short dy;
    public int dir;
    public int idleDir;
    public int pendingDir = -1;
    public byte speed;
    public byte kind;
    public byte layer;
    public byte moveMode;
    public byte spriteSize;
    public byte faceIndex = -1;
    public String faceName;
    public String spriteName;
    public boolean moving;
    public boolean stopRequested;
    public boolean ignoreCollision;
    public boolean shown = true;
    public short framesLeft;
    public int stepsLeft;
    public short savedCell;
    public byte[] cells;
    public int mapWidth;
    public int mapHeight;
    public RingBuffer path;
    public Object[] scripts;
    public Object[] commands;
    private ActionScript action;
    private MoveController controller;
    private int animTick;

    public Mover(int id, String name, int tileX, int tileY, byte direction, byte speed, byte kind, byte layer, ActionScript action, String spriteName, MoveController controller, RingBuffer path, byte moveMode, Object[] scripts, byte spriteSize) {
        this.id = id;
        this.name = name;
        // A speed of 0 or below becomes 1.
        this.x = tileX * GameUtils.fontPadding;
        this.y = tileY * GameUtils.fontPadding;
        this.dir = direction;
        this.idleDir = direction;
        this.speed = speed <= 0 ? 1 : speed;
        this.kind = kind;
        this.layer = layer;
        this.action = action;
        this.spriteName = spriteName;
        this.controller = controller;
        this.path = path;
        this.moveMode = moveMode;
        this.scripts = scripts;
        this.spriteSize = spriteSize;
    }

    /** Places the mover on a map of cells and lets its controller claim its cell. */
    public final void setMap(int width, int height, byte[] cells) {
        this.mapWidth = width;
        this.mapHeight = height;
        this.cells = cells;
        if (this.controller != null) {
            this.controller.start(this);
        }
    }

    public final void setController(MoveController controller) {
        this.controller = controller;
        this.stepsLeft = 0;
        // The old cell mark is cleared and the pixel position snapped back to the cell before the
        // new controller starts. This is skipped while no map is set.
        if (controller != null && this.cells != null) {
            this.leaveCell();
            this.x = this.col * GameUtils.fontPadding;
            this.y = this.row * GameUtils.fontPadding;
            controller.start(this);
        }
    }

    public final void setAction(ActionScript action) {
        this.action = action;
    }

    public final void setDir(int dir) {
        this.dir = dir;
    }

    public final void setPath(RingBuffer path) {
        this.path = path;
        // Setting a path switches to the "serial" controller, which is what walks it.
        this.setController(Assets.getController("serial"));
    }

    /** Jumps to a cell and faces direction. */
    public final void moveTo(int col, int row, int direction) {
        this.leaveCell();
        this.x = col * GameUtils.fontPadding;
        this.y = row * GameUtils.fontPadding;
        this.dir = direction;
        this.idleDir = direction;
        this.stepsLeft = 0;
        if (this.controller != null) {
            this.controller.start(this);
        }
    }

    /** One step in the opposite direction. */
    public final void stepBack() {
        // Adding 2 modulo 4 reverses the direction: up 0 becomes down 2, and left 3 becomes right
        // 1.
        this.dir = (this.dir + 2) % 4;
        this.stepsLeft = 1;
    }

    public final void leaveCell() {
        // The cell is restored only if it still holds this mover's mark. For id 2 that mark is 12.
        // A cell since taken by someone else is left alone.
        if (this.cells != null && this.cells[this.markRow * this.mapWidth + this.markCol] == this.id + 10) {
            this.cells[this.markRow * this.mapWidth + this.markCol] = (byte) this.savedCell;
        }
    }

    public final void runScript(int index) {
        // Needs a controller, since its host runs the commands. scripts[index] must be an Object[]
        // command list.
        this.controller.host.runCommands((Object[]) this.scripts[index], false);
    }

    public final void update() {
        // animTick climbs while step reports movement and drops to 0 once the mover is not moving.
        if (this.controller != null && this.controller.step(this)) {
            ++this.animTick;
        } else if (!this.moving) {
            this.animTick = 0;
        }
        this.tileX = (short) this.col;
        this.tileY = (short) this.row;
    }

    public final void paint(Graphics g, int originX, int originY) {
        Sprite sprite = Assets.get(this.spriteName);
        if (sprite == null || !this.shown) {
            return;
        }
        // A fixed faceIndex wins over the action; with neither, frame 0 is drawn.
        int frame = this.faceIndex >= 0 ? this.faceIndex : this.action == null ? 0 : this.action.frame(this.dir, this.animTick);
        // Sprites are bottom-aligned to their cell. With a 16-pixel cell and a 32-pixel sprite,
        // drawing starts 16 pixels above the cell's top.
        sprite.draw(g, frame, originX + this.x, originY + this.y + GameUtils.fontPadding - sprite.getFrameHeight());
    }
}
