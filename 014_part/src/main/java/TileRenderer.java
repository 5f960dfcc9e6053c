/*
 * Pre-renders a tile map into four off-screen images, one per quadrant, and draws them shifted by
 * the camera. rebuild clears all four and paints every tile, drawTile repaints one cell after a
 * change, and paint blits the quadrants at camera offsets. Tile values 0 and 1 pick sprites 0 and
 * 1 directly; larger values are mapped through map.objType to a type, and that type selects both
 * the sprite and whether a background tile is drawn underneath. The buffers must exist, via
 * createBuffers, before rebuild or drawTile runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileRenderer {
    private Sprite[] sprites = null;
    private TileMap map = null;
    private int[] tiles = null;
    private int mapWidth, mapHeight;
    /**
     * Quadrant order: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; graphics[i] draws
     * into buffers[i].
     */
    private Image buffers[] = new Image[4];
    private Graphics graphics[] = new Graphics[4];
    private int tileWidth = 32,tileHeight = 32;
    
    private byte cells[];
    
    public int reserved = 0;       
    public int cam_x = 0, cam_y = 0;
    
    //--------------------------------------------------------------------------
    // 构造函数        
    //--------------------------------------------------------------------------
    public TileRenderer(Sprite sprites[], TileMap map, int w, int h) {              
        
        this.sprites = sprites;         
        this.mapWidth = w;
        this.mapHeight = h;

        this.cells = map.scratchBytes;
              
        createBuffers();
        rebuild(map);
    }
    
    public void createBuffers() {        
        // GC runs before each allocation. A failed allocation leaves that slot null and is only
        // logged.
        for (int i = 0; i < 4; ++i) {
            System.gc();
            try {              
                // Example: a 20 by 16 map with 32-pixel tiles gives four 320 by 256 images.
                buffers[i] = Image.createImage(mapWidth*tileWidth/2,mapHeight*tileHeight/2);
                graphics[i] = buffers[i].getGraphics();
            }catch (Exception ex) {
                System.out.println("b " + ex);
            }
        }
    }
    
    public void releaseBuffers() {
        for (int i = 0; i < 4; ++i) {
            graphics[i] = null;
            buffers[i] = null;
        }
        System.gc();
    }
    
    public void rebuild(TileMap map) {
        int pos = 0,id;
        int graphicsIdx = 0;
        
        // -------------------------------------------------------------------
        // 重置摄像机坐标
        // -------------------------------------------------------------------
        cam_x = 0;
        cam_y = 0;
        
        // Keeps the map's own tile array, not a copy; later drawTile calls read objType from this
        // map.
        this.tiles = map.tiles;
        this.map = map;

        // -------------------------------------------------------------------
        // 清除当前地图
        // -------------------------------------------------------------------
        for (int i = 0; i < 4; ++i) {
            graphics[i].setColor(0xFFFFFF);
            graphics[i].fillRect(0,0, 
                                mapWidth*tileWidth/2,mapHeight*tileHeight/2);
        }
        
        // -------------------------------------------------------------------
        // 重新构造内部图形索引
        // -------------------------------------------------------------------
        for (int y = 0; y < mapHeight; ++y) {
            for (int x = 0; x < mapWidth; ++x, ++pos) {
                // Values 0 and 1 are used as the sprite index directly, while larger values are
                // ids looked up in objType. A negative type draws nothing and leaves the white
                // fill.
                id = tiles[pos];
                int t = id;
                if (id > 1) {
                    t = map.objType[id];
                }
                
                if (t >= 0) {
                    // ---------------------------------------------------------------
                    // 类型为2或3时先绘制0号图块
                    // ---------------------------------------------------------------
                    if ((t == 2) || (t == 3)) {
                        // Types 2 and 3 get tile sprite 0 drawn first as the background under
                        // them.
                        drawSprite(x,y,0, this.sprites[0]);
                    }
                    
                    int frameIdx = 0;
                    
                    // ---------------------------------------------------------------
                    // 如果是钻石,按编号选择帧
                    // ---------------------------------------------------------------
                    if (t == TileMap.DIAMOND) {
                        // Example: id 7 with 3 animation frames uses frame 1.
                        frameIdx = id % GameData.animFrames;
                    }
                    
                    // ---------------------------------------------------------------
                    // 绘制自定义图形
                    // ---------------------------------------------------------------
                    drawSprite(x,y,frameIdx,this.sprites[t]);
                }
            }
        }        
    }
    
    /**
     * Picks the quadrant from the cell's map position, then converts to coordinates local to that
     * buffer. Example with mapWidth 20: x 12 falls in the right half, and local x = 12 % 10 * 32 =
     * 64. Culling is turned off because buffer coordinates are not screen coordinates. The shared
     * sprite's frame and position are left changed.
     */
    private void drawSprite(int x, int y, int frameIdx, Sprite s) {
        int graphicsIdx = 0;
        
        // ---------------------------------------------------------------
        // 确定缓存索引
        // ---------------------------------------------------------------
        if (x < mapWidth/2) {    
            if (y < mapHeight/2) graphicsIdx = 0;
            else graphicsIdx = 2;
        }else {
            if (y < mapHeight/2) graphicsIdx = 1;
            else graphicsIdx = 3;
        }
        
        // ---------------------------------------------------------------
        // 绘制
        // ---------------------------------------------------------------
        s.setFrame(frameIdx);
        s.setPosition(x%(this.mapWidth/2)*tileWidth,
                      y%(this.mapHeight/2)*tileHeight
                     );
        s.paint(graphics[graphicsIdx],true);            
    }
    
    private void checkNeighbors(int x, int y) {
        boolean around[] = new boolean[4];
        around[0] = (x > 0) ? (tiles[(x-1)+y*mapWidth] == TileMap.DIRT) : false;
        around[1] = (y > 0) ? (tiles[x+(y-1)*mapWidth] == TileMap.DIRT) : false;
        around[2] = (x < mapWidth-1) ? (tiles[(x+1)+y*mapWidth] == TileMap.DIRT) : false;
        around[3] = (y < mapHeight-1) ? (tiles[x+(y+1)*mapWidth] == TileMap.DIRT) : false;
        
        if (around[0] && around[1]) {
        }
    }

    // ---------------------------------------------------------------
    // 重绘一图
    // ---------------------------------------------------------------
    public void drawTile(int x, int y, int pos) {
        // Redraws one cell after its value changes; pos is the tile value, not an index. Unlike
        // rebuild it does not clear the cell first, and any value of 0 or below draws sprite 0.
        int graphicsIdx = 0;
        
        // ---------------------------------------------------------------
        // 确定缓存索引
        // ---------------------------------------------------------------
        if (x < mapWidth/2) {    
            if (y < mapHeight/2) graphicsIdx = 0;
            else graphicsIdx = 2;
        }else {
            if (y < mapHeight/2) graphicsIdx = 1;
            else graphicsIdx = 3;
        }
        
        int t = pos;
        
        if (t>1) {
            int type = map.objType[t];
            
            // 类型为2或3时先绘制0号图块
            if ((type == 2) || (type == 3)) {
                drawSprite(x,y,0, this.sprites[0]);
                checkNeighbors(x,y);
            }

            int frameIdx = 0;
                    
            // ---------------------------------------------------------------
            // 如果是钻石,按编号选择帧
            // ---------------------------------------------------------------
            if (type == TileMap.DIAMOND) {
                frameIdx = t % GameData.animFrames;
            }
            drawSprite(x, y, frameIdx, this.sprites[type]);            
        }else if (t == 1) {      
            drawSprite(x,y,0,this.sprites[1]);
        }else {
            drawSprite(x,y,0,this.sprites[0]);
        }
    }    
    
    public void paint(Graphics g) {
        // Nothing is drawn until buffer 0 exists.
        if (buffers[0] == null) return;
        
        // Each quadrant is offset by half the map in pixels, minus the camera, so the four pieces
        // line up as one map; e.g. cam_x 100 on a 20-wide map puts buffer 1 at x 220.
        g.drawImage(buffers[0], -cam_x, -cam_y, 0);
        g.drawImage(buffers[1], -cam_x+mapWidth/2*tileWidth,-cam_y, 0);
        g.drawImage(buffers[2], -cam_x, -cam_y+mapHeight/2*tileHeight, 0);
        g.drawImage(buffers[3], -cam_x+mapWidth/2*tileWidth, -cam_y+mapHeight/2*tileHeight, 0);
    }
    
    public void setCamera(int x, int y) {
        this.cam_x = x;
        this.cam_y = y;
    }    
}
