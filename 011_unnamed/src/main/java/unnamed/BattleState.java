/*
 * Runs the field view. loadScene reads a scene stream into the tile frames, the cell map, the save
 * rules, the enter script and the triggers. It keeps the player Mover across scenes, or builds a
 * new one. Each frame, update moves every sprite and then places the camera in one of three ways:
 * it follows centerTarget, glides toward a scrollTo point, or stays put. It then clamps the camera
 * to the 240x299 view and opens the menu on the left soft key. paint draws the tiles, then the
 * sprites in two layers, then the fade and the bottom bar. GameUtils.fontPadding serves as the
 * tile size throughout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The field (world state 4): the scene's tile map, its sprites with the player as sprite 0, the
 * camera and the scene's triggers. A scene file /scene/N.sce holds: tileset number, width,
 * height, width*height tile frames, width*height cells (7 and up block), save allowed, the cells
 * where saving is refused, the enter script, then the count of triggers and for each its cell and
 * script. The left soft key opens the menu.
 */
public final class BattleState extends Screen {
    /**
     * Sprite 0 is the player. getSprite returns the first Mover with a matching id.
     */
    public Vector sprites = new Vector();
    public Vector spriteNames = new Vector();
    private Vector triggers = new Vector();
    public int sceneId;
    public String sceneName;
    public int mapWidth;
    public int mapHeight;
    public byte[] mapData;
    private byte[] tiles;
    public Object[] enterScript;
    public boolean saveAllowed;
    public short[] noSaveTiles = new short[0];
    public int originX;
    public int originY;
    public Mover centerTarget;
    /**
     * A value of -1 turns off the scroll branch of update, and loadScene sets it to -1 again.
     */
    private int scrollX = -1;
    private int scrollY;
    private int scrollSpeed;
    public int stepCount;
    public boolean interrupted;
    public boolean alphaOn;
    public boolean hudVisible = true;
    public boolean faded;
    private boolean running = true;

    public final void loadScene(DataInputStream in, int sceneId, int tileX, int tileY, int direction) throws IOException {
        // The player is fetched before the sprite list is cleared, so the same Mover carries into
        // the new scene.
        Mover player = this.getSprite(0);
        this.sprites.removeAllElements();
        this.triggers.removeAllElements();
        this.sceneId = sceneId;
        this.stepCount = 0;
        this.sceneName = "mappic_" + in.readUnsignedByte();
        Assets.loadTiles(this.sceneName, GameUtils.fontPadding, GameUtils.fontPadding);
        this.mapWidth = in.readUnsignedByte();
        this.mapHeight = in.readUnsignedByte();
        // Both arrays are indexed row * mapWidth + col, and the file holds the tile frames before
        // the cells.
        this.tiles = new byte[this.mapWidth * this.mapHeight];
        in.readFully(this.tiles);
        this.mapData = new byte[this.mapWidth * this.mapHeight];
        in.readFully(this.mapData);
        this.saveAllowed = in.readBoolean();
        short[] cells = GameUtils.readShortArray(in);
        this.noSaveTiles = cells == null ? new short[0] : cells;
        this.enterScript = GameUtils.readSplitRecord(in);
        for (int count = in.readUnsignedByte(), i = 0; i < count; ++i) {
            // Each trigger is stored as {int[]{col, row}, script}, which is the shape
            // getTriggerScript unpacks.
            this.triggers.addElement(new Object[]{new int[]{in.readUnsignedByte(), in.readUnsignedByte()}, GameUtils.readSplitRecord(in)});
        }
        if (player == null) {
            ScriptEngine world = this.canvas.world;
            if (world.currentSprite != null) {
                Assets.loadTiles(world.currentSprite, GameUtils.defaultPadding, 24);
            }
            player = new Mover(0, "", tileX, tileY, (byte) direction, world.speed, (byte) 0, (byte) 0, Assets.getActionScript(GameUtils.gridSpec), world.currentSprite, Assets.getController("manual"), null, (byte) 0, null, (byte) 24);
        }
        this.sprites.addElement(player);
        // The player gets the new map before moveTo places it on the given cell and facing.
        player.setMap(this.mapWidth, this.mapHeight, this.mapData);
        player.moveTo(tileX, tileY, direction);
        this.centerTarget = player;
        this.scrollX = -1;
    }

    public final Mover getSprite(int id) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            Mover mover = (Mover) this.sprites.elementAt(i);
            if (mover.id == id) {
                return mover;
            }
        }
        return null;
    }

    public final void addSprite(Mover mover) {
        // A Mover with the same id is replaced, and the new one goes to the end of the draw order.
        this.removeSprite(mover.id);
        this.sprites.addElement(mover);
    }

    public final void removeSprite(int id) {
        Mover mover = this.getSprite(id);
        if (mover != null) {
            // The Mover is told to leave its cell before it is dropped from the list.
            mover.leaveCell();
            this.sprites.removeElement(mover);
        }
    }

    public final void setPlayerSprite(String name) {
        Assets.loadTiles(name, GameUtils.defaultPadding, 24);
        Mover player = this.getSprite(0);
        if (player != null) {
            player.spriteName = name;
        }
    }

    public final void setSpriteShown(int id, boolean shown) {
        Mover mover = this.getSprite(id);
        if (mover != null) {
            mover.shown = shown;
        }
    }

    /** Changes the tile frame and the cell value at (col, row). */
    public final void setTile(int col, int row, int tile, int cell) {
        // There is no bounds check. With mapWidth 20, col 3 and row 2 write index 43.
        this.tiles[row * this.mapWidth + col] = (byte) tile;
        this.mapData[row * this.mapWidth + col] = (byte) cell;
    }

    /** Moves the camera centre to the map pixel (x, y) by speed pixels a frame. */
    public final void scrollTo(int x, int y, int speed) {
        // Clearing centerTarget hands the camera to the scroll branch of update. A speed of 0 or
        // below becomes 1 pixel a frame.
        this.centerTarget = null;
        this.scrollX = x;
        this.scrollY = y;
        this.scrollSpeed = speed <= 0 ? 1 : speed;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public final Object[] getTriggerScript(int col, int row) {
        for (int i = 0; i < this.triggers.size(); ++i) {
            Object[] trigger = (Object[]) this.triggers.elementAt(i);
            int[] cell = (int[]) trigger[0];
            if (cell[0] == col && cell[1] == row) {
                return (Object[]) trigger[1];
            }
        }
        return null;
    }

    /** Removes every sprite but the player. */
    public final void clear() {
        // The loop runs backward because removing an element shifts the later ones down.
        for (int i = this.sprites.size() - 1; i >= 0; --i) {
            Mover mover = (Mover) this.sprites.elementAt(i);
            if (mover.id != 0) {
                this.removeSprite(mover.id);
            }
        }
    }

    /** Back to the plain view: camera on the player, no fade, HUD shown. */
    public final void reset() {
        this.centerTarget = this.getSprite(0);
        this.faded = false;
        this.hudVisible = true;
    }

    public final void update() {
        // An interruption drops every held and latched key once, before anything else runs.
        if (this.interrupted) {
            this.interrupted = false;
            KeyInput.clear();
        }
        if (!this.running || this.mapData == null) {
            return;
        }
        for (int i = 0; i < this.sprites.size(); ++i) {
            ((Mover) this.sprites.elementAt(i)).update();
        }
        int half = GameUtils.fontPadding / 2;
        if (this.centerTarget != null) {
            // This puts the target's tile centre at (120, 150). With a tile size of 16 and a
            // player x of 160, originX is 120 - 160 - 8 = -48.
            this.originX = 120 - this.centerTarget.x - half;
            this.originY = 150 - this.centerTarget.y - half;
        } else if (this.scrollX >= 0) {
            int targetX = 120 - this.scrollX;
            int targetY = 150 - this.scrollY;
            // Each axis moves at most scrollSpeed toward its target. An origin of 0, a target of
            // -50 and a speed of 4 give -4 after one frame.
            this.originX += Math.max(-this.scrollSpeed, Math.min(this.scrollSpeed, targetX - this.originX));
            this.originY += Math.max(-this.scrollSpeed, Math.min(this.scrollSpeed, targetY - this.originY));
        }
        int width = this.mapWidth * GameUtils.fontPadding;
        int height = this.mapHeight * GameUtils.fontPadding;
        // A map smaller than the view is centred. A larger one is clamped so no black edge shows:
        // 30 tiles of 16 is 480 pixels wide, so originX stays between -240 and 0.
        this.originX = width <= 240 ? (240 - width) / 2 : Math.max(240 - width, Math.min(0, this.originX));
        this.originY = height <= 299 ? (299 - height) / 2 : Math.max(299 - height, Math.min(0, this.originY));
        ScriptEngine world = this.canvas.world;
        // Because && stops early, the soft-key press stays latched while a message is open or
        // input is locked.
        if (world.messageBox.isClosed() && world.inputLockCount == 0 && KeyInput.isPressed(5, false)) {
            world.switchState(1);
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 299);
        g.setColor(0);
        g.fillRect(0, 0, 240, 299);
        if (this.mapData == null) {
            return;
        }
        Sprite tileset = Assets.get(this.sceneName);
        int size = GameUtils.fontPadding;
        for (int row = 0; row < this.mapHeight; ++row) {
            for (int col = 0; col < this.mapWidth; ++col) {
                int tile = this.tiles[row * this.mapWidth + col];
                // Tile frame 0 is left blank, and so are byte values above 127, since they read as
                // negative.
                if (tile > 0 && tileset != null) {
                    tileset.draw(g, tile, this.originX + col * size, this.originY + row * size);
                }
            }
        }
        // Sprites with layer 0 or below are drawn first, and sprites with layer above 0 are drawn
        // over them.
        for (int layer = 0; layer < 2; ++layer) {
            for (int i = 0; i < this.sprites.size(); ++i) {
                Mover mover = (Mover) this.sprites.elementAt(i);
                if ((mover.layer > 0 ? 1 : 0) == layer) {
                    mover.paint(g, this.originX, this.originY);
                }
            }
        }
        if (this.faded) {
            // The fade colour comes from the first three entries of GameUtils.statBuffer.
            g.setColor(GameUtils.statBuffer[0], GameUtils.statBuffer[1], GameUtils.statBuffer[2]);
            GameUtils.drawDimmed(g, 0, 0, 240, 299, GameUtils.keyCount);
        }
        if (this.hudVisible) {
            GameUtils.drawBottomBar(g, true);
        }
    }
}
