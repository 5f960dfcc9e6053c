/*
 * Loads a tile map and its sprites from a stream, tracks the view's scroll offset and draws the
 * map each frame. load reads the layers, the random-encounter table, the regions and the sprite
 * records, then adds the player's Mover as the focus sprite. After that it unloads graphics the
 * new map no longer lists and loads the ones it needs. update advances tile animations, moves the
 * view toward a scroll target or onto the focus sprite, and updates every sprite. render paints
 * the base layer into one of two screen buffers, reusing the previous frame when the view moved 16
 * pixels or less, then draws sprites and the upper layer on top; tickSpawn counts down and pushes
 * a "fight" command onto the engine.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//游戏地图界面
public final class MapView extends Screen {
    public int level;
    public String mapPicName = "";
    //地图大小
    public int width;
    public int height;
    //地图层目
    public int layerCount;
    //地图层
    public byte[] baseLayer;
    public byte[] overLayer;
    public byte[] flagLayer;
    private Vector tileAnims = new Vector();
    /**
     * Current frame of each tile animation, stored at index animation+1 with index 0 unused;
     * allocated only when the map defines animations.
     */
    public byte[] animFrame;
    /**
     * LookupTable entries built by readRegions; null when the map has none.
     */
    private Object[] regions;
    /**
     * Random-encounter table: element 0 is a fallback argument for tickSpawn, then (enemy, weight)
     * pairs follow, so pair i sits at 2i+1 and 2i+2. Null means the map has no encounters.
     */
    public short[] spawnData;
    /**
     * Running totals of the weights in spawnData, stored as bytes; weights 30 and 50 give 30 and
     * 80.
     */
    private byte[] spawnWeights;
    /**
     * Calls left before tickSpawn starts a fight; set by resetCooldown.
     */
    public int cooldown;
    public boolean enabled;
    /**
     * Start x and y of each sprite read by load, as consecutive pairs.
     */
    public short[] spriteBounds;
    public Object[] rules;
    //已加载的图片资源名
    public Vector loadedNames = new Vector();
    //精灵信息
    public Vector sprites = new Vector();
    //地图偏移
    public int scrollX;
    public int scrollY;
    /**
     * Sprite the view follows in update; startScroll clears it.
     */
    public Mover focusSprite;
    //地图滚动
    private boolean scrolling;
    private int scrollSpeed;
    //精灵绘制顺序
    private Vector drawOrder = new Vector();
    /**
     * Tick counter for tile animations, reset on activation and on load.
     */
    private int animTick;
    /**
     * Map pixel position that scrollStep brings to the view centre (88, 110).
     */
    private int targetX;
    private int targetY;
    /**
     * Offsets seen on the previous scrollStep; an unchanged offset means clamping blocks further
     * progress.
     */
    private int lastDx;
    private int lastDy;
    /**
     * Visible tile range computed by render, start inclusive and end exclusive, read by
     * drawVisible and drawStrip.
     */
    private int firstCol;
    private int endCol;
    private int firstRow;
    private int endRow;
    /**
     * Scroll offset of the frame held in the other buffer; the difference from scrollX/scrollY
     * decides how far render shifts the old image.
     */
    private int prevScrollX;
    private int prevScrollY;
    /**
     * Forces render to repaint every visible base tile instead of reusing the previous buffer.
     */
    private boolean redraw = true;
    /**
     * Which of GameUtil's two screen buffers render paints this frame; the other holds the
     * previous frame.
     */
    private int bufferIndex = 0;
    /**
     * Effect graphics loaded on maps with encounters and unloaded on maps without.
     */
    private static String[] effectNames = {
        "effect_11",
        "effect_12",
        "effect_13",
        "effect_14",
        "effect_21",
        "effect_22",
        "effect_23",
        "effect_31",
        "effect_32",
        "effect_33",
        "effect_41",
        "effect_42",
        "effect_43",
        "effect_51",
        "effect_61",
        "effect_62"
    };

    public MapView(ScriptEngine engine) {
        super(engine);
    }

    //设置界面被重新是否需要初始化界面内容
    public final void onActiveChanged(boolean isActive) {
        // Activation resets to buffer 0 and forces a full redraw, so render does not shift an
        // image left over from before.
        if (isActive) {
            bufferIndex = 0;
            animTick = 0;
            redraw = true;
        }
    }

    //构造与初始化地图信息
    public final void load(DataInputStream stream, int mapIndex, int tileX, int tileY, int direction) {
        // The previous map's sprites, animations and layers are cleared first so their memory can
        // be collected before the new arrays are allocated.
        MusicPlayer.getInstance().stop();
        sprites.removeAllElements();
        tileAnims.removeAllElements();
        rules = null;
        regions = null;
        flagLayer = null;
        overLayer = null;
        baseLayer = null;
        System.gc();
        level = mapIndex;
        Vector assets = new Vector();
        try {
            // The stream order is fixed: tile-sheet number, map-data record number, encounter
            // table, enabled flag, region string, rule strings, then the sprite records.
            mapPicName = new StringBuffer("mappic_").append(stream.readUnsignedByte()).toString();
            assets.addElement(mapPicName);
            // openResource fills GameUtil.dataStream, which loadLayers reads; it is cleared
            // afterward.
            GameUtil.openResource("/mapdata.bin", stream.readUnsignedByte());
            loadLayers(GameUtil.dataStream);
            GameUtil.dataStream = null;
            System.gc();
            //随机遇敌配置
            spawnData = GameUtil.readShortArray(stream);
            if (spawnData != null) {
                spawnWeights = new byte[spawnData.length / 2];
                // Builds cumulative weights; e.g. spawnData {4, 7, 30, 9, 50} gives spawnWeights
                // {30, 80}.
                for (int spawnCount = 0, spawnIndex = 0; spawnIndex < spawnData.length / 2; spawnIndex++) {
                    spawnWeights[spawnIndex] = (byte) (spawnCount + spawnData[spawnIndex * 2 + 2]);
                    spawnCount = spawnWeights[spawnIndex];
                }
            }

            enabled = stream.readBoolean();
            regions = readRegions(stream);
            rules = GameUtil.readStringArray(stream);
            int rawSpriteCount = stream.readInt();
            spriteBounds = new short[rawSpriteCount * 2];
            for (int i = 0; i < rawSpriteCount; i++) {
                byte spriteType = stream.readByte();
                String spriteName = GameUtil.readString(stream);
                short posX = stream.readShort();
                spriteBounds[i * 2] = posX;
                short posY = stream.readShort();
                spriteBounds[i * 2 + 1] = posY;
                byte dir = stream.readByte();
                byte range = stream.readByte();
                byte speedIndex = stream.readByte();
                byte delayIndex = stream.readByte();
                PatternLoader animation = GameData.getAnimation(GameUtil.readString(stream));
                String spriteImage = new StringBuffer("sprite_").append(GameUtil.readString(stream)).toString();
                assets.addElement(spriteImage);
                TileMover handler = GameData.getHandler(GameUtil.readString(stream));
                RingBuffer queue = GameUtil.readRecord(stream);
                byte autoFlag = stream.readByte();
                Object[] actions = GameUtil.readStringArray(stream);
                Mover loadedMover = new Mover(spriteType, spriteName, posX, posY, dir, range, speedIndex, delayIndex, animation, spriteImage, handler, queue, autoFlag, actions);
                // attach hands each Mover the map size and flag layer, so the layers must be
                // loaded before any sprite is built.
                loadedMover.attach(width, height, flagLayer);
                sprites.addElement(loadedMover);
            }
            assets.addElement(engine.spriteName);
            // The player's Mover is added after the map's own sprites and becomes the focus
            // sprite; its tile position and direction come from the caller.
            Mover champMover = new Mover(0, ((Fighter) engine.activePlayers.elementAt(0)).name, tileX, tileY, (byte) direction, (byte) 0, engine.difficulty, (byte) 2, GameData.getAnimation(engine.animationName), engine.spriteName, GameData.getHandler("manual"), null, (byte) 0, null);
            champMover.attach(width, height, flagLayer);
            sprites.addElement(champMover);
            focusSprite = champMover;
            // The scroll is set before the first render so the view opens on the player.
            centerOnFocus();
            stream.close();
        } catch (Exception e0) {
        }
        //清除未被使用的资源
        System.gc();
        // Any loaded name that the new map does not list is unloaded; index steps back after a
        // removal so the element shifted into that slot is still checked.
        for (int index = 0; index < loadedNames.size(); index++) {
            if (assets.indexOf(loadedNames.elementAt(index)) == -1) {
                GameData.removeFont((String) loadedNames.elementAt(index));
                loadedNames.removeElementAt(index--);
            }
        }
        //调用垃圾回收
        System.gc();
        int assetIndex = 0;
        // Battle graphics (effects, small digits and each active player's fighter sheet) are
        // loaded only when the map has an encounter table and released otherwise.
        if (spawnData != null) {
            for (int index = 0; index < effectNames.length; index++) {
                GameData.loadFontWithSpacing("/effect.bin", effectNames[index], 2);
            }
            GameData.loadFontWithSpacing("/other/14.png", "smallnum", 11);
            for (int playerIndex = 0; playerIndex < engine.activePlayers.size(); playerIndex++) {
                GameData.loadFont("/fighter.bin", ((Fighter) engine.activePlayers.elementAt(playerIndex)).spriteName);
            }
        } else {
            for (int index = 0; index < effectNames.length; index++) {
                GameData.removeFont(effectNames[index]);
            }
            GameData.removeFont("smallnum");
            for (int playerIndex = 0; playerIndex < engine.activePlayers.size(); playerIndex++) {
                Fighter player;
                GameData.removeFont((player = (Fighter) engine.activePlayers.elementAt(playerIndex)).spriteName);
            }
        }
        System.gc();
        // Loads every listed asset: tile sheets (names containing "mappic") are cut into 16x16
        // cells and sprite sheets into 16x24; each name enters loadedNames once.
        while (assetIndex < assets.size()) {
            String assetName = (String) assets.elementAt(assetIndex++);
            String name;
            int bufferW;
            int bufferH;
            if (assetName.indexOf("mappic") > -1) {
                name = "/mappic.bin";
                bufferW = 16;
                bufferH = 16;
            } else {
                name = "/sprite.bin";
                bufferW = 16;
                bufferH = 24;
            }
            GameData.loadScaledFont(name, assetName, bufferW, bufferH);
            if (loadedNames.indexOf(assetName) == -1) {
                loadedNames.addElement(assetName);
            }
        }
        System.gc();
        // A fresh encounter countdown and a full redraw for the new map.
        resetCooldown();
        bufferIndex = 0;
        animTick = 0;
        redraw = true;
    }

    //读取地图层资源
    private void loadLayers(DataInputStream stream) {
        // Read errors are swallowed, leaving whatever fields were set before the failure.
        try {
            width = stream.readInt();
            height = stream.readInt();
            layerCount = stream.readByte();
            baseLayer = new byte[width * height];
            stream.readFully(baseLayer, 0, width * height);
            //超过两层时才有上层
            if (layerCount > 2) {
                overLayer = new byte[width * height];
                stream.readFully(overLayer, 0, width * height);
            }
            flagLayer = new byte[width * height];
            stream.readFully(flagLayer, 0, width * height);
            byte animCount;
            // Each animation record is a length byte n followed by n+1 bytes: a ticks-per-frame
            // value and n tile frames, all read into frameData.
            if ((animCount = stream.readByte()) > 0) {
                tileAnims.removeAllElements();
                // One extra slot so animation f writes to animFrame[f + 1].
                animFrame = new byte[animCount + 1];
                for (int animIndex = 0; animIndex < animCount; animIndex++) {
                    byte[] frameData = new byte[stream.readByte() + 1];
                    for (int i = 0; i < frameData.length; i++) {
                        frameData[i] = stream.readByte();
                    }

                    tileAnims.addElement(frameData);
                }
            }
            stream.close();
        } catch (Exception e0) {
        }
    }

    //读取地图相关的地图瓦片坐标约束
    private static Object[] readRegions(DataInputStream stream) {
        String rawRegions;
        // A null or empty string means the map has no regions, and null is returned.
        if ((rawRegions = GameUtil.readString(stream)) != null && rawRegions.length() > 0) {
            Object[] regionTokens = GameUtil.parseTable(rawRegions, '$', '#');
            Object[] regions = new Object[regionTokens.length];

            for (int i = 0; i < regions.length; i++) {
                Object[] zoneGroups;
                // The first field of each row is a list of x,y pairs stored as short[2]
                // coordinates; the second field becomes the table data.
                Object[] zones = new Object[(zoneGroups = GameUtil.parseTable(((String[]) regionTokens[i])[0], '/', ',')).length];

                for (int z = 0; z < zoneGroups.length; z++) {
                    String[] rawZone = (String[]) zoneGroups[z];
                    short[] coords;
                    (coords = new short[2])[0] = (short) Integer.parseInt(rawZone[0]);
                    coords[1] = (short) Integer.parseInt(rawZone[1]);
                    zones[z] = coords;
                }

                Object[] data = GameUtil.parseTable(((String[]) regionTokens[i])[1], ';', ' ');
                regions[i] = new LookupTable(zones, data);
            }

            return regions;
        }

        return null;
    }

    //查找包含目标瓦片的区域数据
    public final Object[] findRegion(int tileX, int tileY) {
        if (regions != null) {
            for (int zoneIndex = 0; zoneIndex < regions.length; zoneIndex++) {
                Object[] region;
                // Regions are tried in load order, and the first LookupTable with a match wins.
                if ((region = ((LookupTable) regions[zoneIndex]).find(tileX, tileY)) != null) {
                    return region;
                }
            }

            return null;
        }

        return null;
    }

    //改变与主角的具体图片
    public final void setSpriteImage(String spriteName) {
        Mover hero;
        // Acts only when a sprite with id 0 exists; the sheet is loaded once and recorded in
        // loadedNames so the next load can release it.
        if ((hero = findSprite(0)) != null) {
            hero.imageName = spriteName;
            if (loadedNames.indexOf(spriteName) == -1) {
                GameData.loadScaledFont("/sprite.bin", spriteName, 16, 24);
                loadedNames.addElement(spriteName);
            }
        }
    }

    //重置随机遇敌倒计时
    public final void resetCooldown() {
        // Sixteen plus GameUtil.randomInt(6); tickSpawn calls this again before each fight.
        cooldown = GameUtil.randomInt(6) + 16;
    }

    //滚动地图到指定位置
    public final void startScroll(int targetX, int targetY, int speed) {
        // Calls made while a scroll is running are ignored. Clearing focusSprite stops update from
        // re-centring, and the blackScreens count taken here is given back in update when
        // scrollStep reports arrival.
        if (!scrolling) {
            this.targetX = targetX;
            this.targetY = targetY;
            scrollSpeed = speed;
            focusSprite = null;
            scrolling = true;
            engine.blackScreens++;
        }
    }

    public final void addSprite(Mover sprite) {
        // Adding a sprite that is already listed does nothing.
        if (sprites.indexOf(sprite) < 0) {
            sprites.addElement(sprite);
        }
    }

    public final void removeSprite(int spriteID) {
        Mover sprite;
        if ((sprite = findSprite(spriteID)) != null) {
            // destroy runs before the sprite leaves the list.
            sprite.destroy();
            sprites.removeElementAt(sprites.indexOf(sprite));
        }
    }

    //按编号查找精灵
    public final Mover findSprite(int spriteID) {
        for (int s = 0; s < sprites.size(); s++) {
            Mover sprite0;
            if ((sprite0 = (Mover) sprites.elementAt(s)).id == spriteID) {
                return sprite0;
            }
        }

        return null;
    }

    //设置所有精灵的标志
    public final void setAllSpritesFlag(boolean flag) {
        for (int index = 0; index < sprites.size(); index++) {
            ((Mover) sprites.elementAt(index)).paused = flag;
        }
    }

    //随机遇敌判定
    public final void tickSpawn() {
        // Because of the post-decrement, a fight starts only once the counter has gone below zero;
        // a cooldown of 16 fires on the 18th call.
        if (spawnData != null && cooldown-- < 0) {
            resetCooldown();
            int enemyCount = GameUtil.randomInt(3) + 1;
            // Command layout: "fight", "1", "1", then engine.getMainState() or spawnData[0] when
            // that is zero, the enemy count, and one enemy entry per slot.
            String[] params = new String[enemyCount + 5];
            params[0] = "fight";
            params[1] = "1";
            params[2] = "1";
            int spawnX;
            params[3] = String.valueOf((spawnX = engine.getMainState()) == 0 ? spawnData[0] : spawnX);
            params[4] = String.valueOf(enemyCount);
            for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
                // The draw bound shrinks with group size: 100 for one enemy, 80 for two, 60 for
                // three. The first cumulative weight above the draw picks the enemy, so with {30,
                // 80} a draw of 45 picks the second pair.
                int occurenceIndex = GameUtil.randomInt(120 - enemyCount * 20);
                for (int weightIndex = 0; weightIndex < spawnWeights.length; weightIndex++) {
                    if (occurenceIndex < spawnWeights[weightIndex]) {
                        params[enemyIndex + 5] = String.valueOf(spawnData[weightIndex * 2 + 1]);
                        break;
                    }
                }
            }
            // Key state is cleared before the fight command is pushed.
            KeyState.releaseAll();
            engine.pushStack(params, false);
        }
    }

    //地图滚动限制坐标，避免地图滚动超出边界
    private void clampScroll(int shiftX, int shiftY) {
        // Saves the old offset for render's buffer reuse. On each axis a map no larger than the
        // view is centred, e.g. 8 tiles is 128 px and gives scrollX 24; a larger map is held in
        // [view - mapPixels, 0], e.g. 20 tiles gives [-144, 0].
        prevScrollX = scrollX;
        prevScrollY = scrollY;
        int mapPixelWidth;
        if ((mapPixelWidth = width * 16) <= 176) {
            scrollX = (176 - mapPixelWidth) / 2;
        } else {
            scrollX += shiftX;
            if (scrollX > 0) {
                scrollX = 0;
            }
            if (scrollX + mapPixelWidth < 176) {
                scrollX = 176 - mapPixelWidth;
            }
        }
        int mapPixelHeight;
        if ((mapPixelHeight = height * 16) <= 220) {
            scrollY = (220 - mapPixelHeight) / 2;
            return;
        }
        scrollY += shiftY;
        if (scrollY > 0) {
            scrollY = 0;
        }
        if (scrollY + mapPixelHeight < 220) {
            scrollY = 220 - mapPixelHeight;
        }
    }

    //居中显示当前角色
    private void centerOnFocus() {

        // The shift that would put the point 8 px right of and 12 px below the sprite's position
        // at view point (88, 110); clampScroll is skipped when the sprite is already there.
        int focusOffX = 88 - scrollX - focusSprite.x - 8;
        int focusOffY = 110 - scrollY - focusSprite.y - 12;
        if (focusOffX != 0 || focusOffY != 0) {
            clampScroll(focusOffX, focusOffY);
        }
    }

    //地图滚动一步
    private boolean scrollStep() {
        int offX = 88 - scrollX - targetX;
        int offY = 110 - scrollY - targetY;
        // A speed of zero or below jumps straight to the clamped target and finishes at once.
        if (scrollSpeed <= 0) {
            clampScroll(offX, offY);
            return true;
        }
        // Finished when the target is reached or the offset did not change since the last step,
        // which happens when clamping holds the view at a map edge.
        if (lastDx == offX && lastDy == offY || offX == 0 && offY == 0) {
            return true;
        }
        int stepX;
        int stepY;
        // The longer axis moves at most scrollSpeed and the other is scaled to keep the line
        // straight; offsets (-50, 20) at speed 4 give step (-4, 1) by integer division. The
        // divisor is non-zero because the longer axis is non-zero here.
        if (Math.abs(offX) >= Math.abs(offY)) {
            stepX = Math.abs(offX) > scrollSpeed ? GameUtil.sign(offX) * scrollSpeed : offX;
            stepY = offY * stepX / offX;
        } else {
            stepY = Math.abs(offY) > scrollSpeed ? GameUtil.sign(offY) * scrollSpeed : offY;
            stepX = offX * stepY / offY;
        }
        clampScroll(stepX, stepY);
        lastDx = offX;
        lastDy = offY;
        return false;
    }

    //设置地图坐标的显示的图标
    public final void setTile(int layerIndex, int tileX, int tileY, int tileValue) {
        byte[] layer;
        // Layer 0 is the base, 1 the upper layer, and any other index the flag layer.
        switch (layerIndex) {
            case 0:
                layer = baseLayer;
                if (tileValue > 0) {
                    // Draws the new base tile straight into the buffer holding the previous frame.
                    // Incremental redraws copy this buffer, so the change must appear there without
                    // a full redraw.
                    int drawX = prevScrollX + tileX * 16;
                    int drawY = prevScrollY + tileY * 16;
                    GameData.getFont(mapPicName).drawTile(GameUtil.screenGraphics[(bufferIndex + 1) % 2], tileValue, drawX, drawY);
                }
                break;
            case 1:
                layer = overLayer;
                break;
            default:
                layer = flagLayer;
                break;
        }

        // Row-major index, the same layout loadLayers reads.
        layer[tileY * width + tileX] = (byte) tileValue;
    }

    //渲染一条包含地图的瓦片
    private void drawStrip(Graphics buffer, Sprite sprite, boolean horizontal, int rangeStart, int rangeEnd, int fixedAxis) {
        // With horizontal set, fixedAxis is a row and the range walks columns; otherwise it is a
        // column and the range walks rows. Only positive tile bytes are drawn.
        int fixedPixel = fixedAxis * 16;

        for (int axis = rangeStart; axis < rangeEnd; axis++) {
            byte tileValue;
            int drawX;
            int drawY;
            if (horizontal) {
                byte rawValue;
                if ((rawValue = baseLayer[fixedAxis * width + axis]) <= 0) {
                    continue;
                }

                tileValue = rawValue;
                drawX = scrollX + axis * 16;
                drawY = scrollY + fixedPixel;
            } else {
                byte rawValue;
                if ((rawValue = baseLayer[axis * width + fixedAxis]) <= 0) {
                    continue;
                }

                tileValue = rawValue;
                drawX = scrollX + fixedPixel;
                drawY = scrollY + axis * 16;
            }

            sprite.drawTile(buffer, tileValue, drawX, drawY);
        }
    }

    //按可视区域渲染一层图块。只重绘当前视野内的瓦片索引，避免整张地图无差别绘制。
    private void drawVisible(Graphics g, Sprite tileSheet, byte[] layer) {
        // Walks the row and column range set by render, advancing 16 pixels per tile; zero or
        // negative bytes are left unpainted.
        for (int startX = firstCol * 16, drawY = scrollY + firstRow * 16, row = firstRow; row < endRow; row++) {
            int drawX = scrollX + startX;
            int index = row * width;
            for (int col = firstCol; col < endCol; col++) {
                byte layerValue;
                if ((layerValue = layer[index + col]) > 0) {
                    tileSheet.drawTile(g, layerValue, drawX, drawY);
                }

                drawX += 16;
            }

            drawY += 16;
        }
    }

    //自动更新地图界面动画帧
    public final void update() {
        // anim[0] is ticks per frame, so anim {3, 10, 11} shows 10 for ticks 0 to 2, 11 for ticks
        // 3 to 5, then repeats.
        if (animFrame != null) {
            for (int f = 0; f < tileAnims.size(); f++) {
                byte[] anim = (byte[]) tileAnims.elementAt(f);
                animFrame[f + 1] = anim[animTick / anim[0] % (anim.length - 1) + 1];
            }

            animTick++;
        }

        // A running scroll takes priority over following the focus sprite; both run before the
        // sprites update.
        if (scrolling) {
            if (scrollStep()) {
                scrolling = false;
                engine.blackScreens--;
            }
        } else if (focusSprite != null) {
            centerOnFocus();
        }

        for (int s = 0; s < sprites.size(); s++) {
            ((Mover) sprites.elementAt(s)).update();
        }
    }

    //绘制地图界面的逻辑，具体分为每帧设置屏幕缓冲、绘制瓦片层、处理精灵遮蔽顺序、绘制精灵
    public final void render(Graphics g) {
        Sprite sprite = GameData.getFont(mapPicName);
        // The buffer painted last frame is the source to shift; bufferIndex flips at the end.
        int nextBufferIndex = (bufferIndex + 1) % 2;
        Graphics buffer;
        (buffer = GameUtil.screenGraphics[bufferIndex]).setClip(0, 0, 176, 220);
        buffer.setColor(0);
        buffer.fillRect(0, 0, 176, 220);
        if (sprite != null) {
            //可视化部分瓦片
            firstCol = (0 - scrollX) / 16;
            if (firstCol < 0) {
                firstCol = 0;
            }

            endCol = width - ((width - firstCol) * 16 - 176) / 16 + 1;
            if (endCol > width) {
                endCol = width;
            }

            firstRow = (0 - scrollY) / 16;
            if (firstRow < 0) {
                firstRow = 0;
            }

            endRow = height - ((height - firstRow) * 16 - 220) / 16 + 1;
            if (endRow > height) {
                endRow = height;
            }

            // A jump of more than one tile cannot be patched with two edge strips, so a full
            // redraw is forced.
            if (Math.abs(prevScrollX - scrollX) > 16 || Math.abs(prevScrollY - scrollY) > 16) {
                redraw = true;
            }

            if (redraw) {
                drawVisible(buffer, sprite, baseLayer);
                redraw = false;
            } else {
                // The old frame is copied shifted by the scroll change, and the two outermost rows
                // or columns on the newly exposed edge are repainted, covering a part-tile at the
                // border; moving left (deltaX < 0) exposes the right edge.
                int deltaX = scrollX - prevScrollX;
                int deltaY = scrollY - prevScrollY;
                buffer.drawImage(GameUtil.screenImages[nextBufferIndex], deltaX, deltaY, 0);
                if (deltaX < 0) {
                    drawStrip(buffer, sprite, false, firstRow, endRow, endCol - 1);
                    drawStrip(buffer, sprite, false, firstRow, endRow, endCol - 2);
                }

                if (deltaX > 0) {
                    drawStrip(buffer, sprite, false, firstRow, endRow, firstCol);
                    drawStrip(buffer, sprite, false, firstRow, endRow, firstCol + 1);
                }

                if (deltaY < 0) {
                    drawStrip(buffer, sprite, true, firstCol, endCol, endRow - 1);
                    drawStrip(buffer, sprite, true, firstCol, endCol, endRow - 2);
                }

                if (deltaY > 0) {
                    drawStrip(buffer, sprite, true, firstCol, endCol, firstRow);
                    drawStrip(buffer, sprite, true, firstCol, endCol, firstRow + 1);
                }
            }

            prevScrollX = scrollX;
            prevScrollY = scrollY;
        }

        g.drawImage(GameUtil.screenImages[bufferIndex], 0, 0, 0);
        drawOrder.removeAllElements();

        for (int s = 0; s < sprites.size(); s++) {
            Mover spriteObj = (Mover) sprites.elementAt(s);
            Sprite spriteImage = GameData.getFont(spriteObj.imageName);
            int spriteWidth = spriteImage.width();
            int spriteHeight = spriteImage.height();
            // Images are centred on the tile horizontally and bottom-aligned with it; a 24-pixel
            // image at map y 32 with scrollY 0 starts at screen y 24. Images wholly outside the
            // 176x220 area are skipped.
            int screenX = scrollX + spriteObj.x - (spriteWidth - 16) / 2;
            int screenY = scrollY + spriteObj.y - spriteHeight + 16;
            if (screenX <= -spriteWidth || screenX >= 176 || screenY <= -spriteHeight || screenY >= 220) {
                continue;
            }

            //按是否可穿越、纵坐标和编号确定插入位置
            int insertIndex;
            // Insertion sort: non-free sprites come before free ones, non-free by ascending y and
            // free by ascending id, with ties kept in list order. Later entries paint on top, so
            // free sprites cover all others.
            for (insertIndex = 0; insertIndex < drawOrder.size(); insertIndex++) {
                Mover otherSprite = (Mover) drawOrder.elementAt(insertIndex);
                if (!((otherSprite.free || spriteObj.free || otherSprite.y <= spriteObj.y) && (!otherSprite.free || !spriteObj.free || otherSprite.id <= spriteObj.id) && (!otherSprite.free || spriteObj.free))) {
                    break;
                }
            }

            drawOrder.insertElementAt(spriteObj, insertIndex);
        }

        for (int index = 0; index < drawOrder.size(); index++) {
            ((Mover) drawOrder.elementAt(index)).draw(g, scrollX, scrollY);
        }

        // The upper layer is drawn last, over the sprites.
        if (overLayer != null) {
            drawVisible(g, sprite, overLayer);
        }

        g.setClip(0, 0, 176, 220);
        // The frame just painted becomes the previous frame for the next render.
        bufferIndex = nextBufferIndex;
    }
}
