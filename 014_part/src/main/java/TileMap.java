/*
 * Holds one 12 by 12 tile level. The constructor reads twelve levels of raw tile codes from the
 * bundled map resource, nextLevel copies the next one into tiles and initialTiles, and
 * spawnObjects turns diamond and rock codes into numbered object slots and item codes into
 * pixel-positioned items before building the TileRenderer. After spawning, a cell holds 0 for
 * empty, 1 for dirt or an object slot index, which getTileKind maps back to DIAMOND or ROCK.
 * setTile, render and scrollTo use the renderer, so a level must be loaded first.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class TileMap {

	public int mapWidth;
	public int mapHeight;
	public int pixelWidth;
	public int pixelHeight;

	public int tiles[];
	/**
	 * Keeps the raw level codes as loaded, so resetLevel can spawn the same level again after
	 * tiles has been changed.
	 */
	public int initialTiles[];

	
		/**
		 * Counts taken by loadLevel; resetLevel restores them because spawnObjects sizes every
		 * object and item array from itemCount and objectCount.
		 */
		private int savedItemCount = 0;
		private int savedObjectCount = 0;

		public int itemCount = 0; 				// -- max number of items
		public short itemFrames[] = null;
		public byte  itemStates[] = null;
		public short itemX[]      = null;
		public short itemY[]      = null;
		public short itemTimers[] = null;
		public boolean itemAlive[] = null;
		public long itemTimes[] = null;

		public Sprite monsterSprite = null;
	
		public int diamondCount = 0; 
		public byte scratchBytes[] = null;

		/**
		 * Object slots 0 and 1 are never filled, so a slot index stored in a cell is at least 2
		 * and can't be mistaken for an empty (0) or dirt (1) cell.
		 */
		public static int OBJECT_BASE = 2;
		
		public static int EMPTY_TILE  = 0;
		public static int NO_TILE     = -1;
		public static int INVALID_TWO = -2;
		public static int INVALID_THREE = -3;
		public static int INVALID_FOUR = -4;
		
		public static int DIRT   = 1;
		public static int DIAMOND = 2;
		public static int ROCK = 3;
        public static int UNUSED_KIND = -9;
		
		
		public int cameraX;
		public int cameraY;
		
	public short objX[]         = null;
	public short objY[]         = null;
	public byte  objState[]     = null;
	public byte  objType[]      = null;
	public boolean objAlive[] = null;

	public int objectCount = 0;
	
	public TileRenderer renderer;
	public Sprite tileSprites[];

	public int getLevelCount() {
		return levels.length;
	}
	
	public TileMap() {
		int i;

		tileSprites = new Sprite[4];
		
		tileSprites[0] = GameData.findSprite("tile_empty.kspr");
		tileSprites[1] = GameData.findSprite("tile_dirt0.kspr");
		tileSprites[2] = GameData.findSprite("tile_diamond.kspr");
		tileSprites[3] = GameData.findSprite("tile_rocks.kspr");

		monsterSprite = GameData.findSprite("monster.kspr");

		InputStream ins;
		DataInputStream iin;
		try {
			// Each level record is a width byte and a height byte, both skipped, then 144 one-byte
			// tile codes; read() returns -1 at end of stream, so a short file leaves -1 codes.
			levels = new short[12][144]; // pierwszy 12x12
			String path = "/res/maps";
			ins = path.getClass().getResourceAsStream(path);
			iin = new DataInputStream( ins );
			
			int l;
			for (l=0; l<12; l++) {
				iin.read(); // width
				iin.read(); // height
				for (i=0; i<144; i++) {
				  levels[l][i] = (short)iin.read(); // warstwa
				}
			}
			iin.close();
		} catch (Exception e) {
			System.out.println("b "+e); 
		}
		
	}

	// Pobiera index aktualnego pola
	public int getTile(int tilex, int tiley) {
		// Off-map cells return -1 (NO_TILE) instead of throwing.
		if ( (tilex < 0) || (tiley < 0) || (tilex > mapWidth-1) || (tiley > mapHeight-1) ) return -1;

		return tiles[ tilex + tiley*mapWidth ];
	}

	public int getTileKind(int tilex, int tiley) {
		int tile = getTile( tilex, tiley );

		// Values of 100 and up pass through unchanged, values from 2 to 99 are object slots looked
		// up in objType (a cell holding 5 returns objType[5]), and 0, 1 or -1 pass through.
		if ( tile >= 100 ) return tile;
		else if (tile>1) return objType[tile];
		else return tile;
	}

	// Ustawia index nowego pola
	public void setTile(int tilex, int tiley, int index) {
		if ( (tilex < 0) || (tiley < 0) || (tilex > mapWidth-1) || (tiley > mapHeight-1) ) return;

		tiles[ tilex + tiley*mapWidth ] = index;

		// Only this one cell is redrawn, which needs the renderer that spawnObjects creates.
		renderer.drawTile( tilex, tiley, index );
	}
	
	
        public void resetLevel() {
                itemCount = savedItemCount;
                objectCount = savedObjectCount;
                
                int i = 0;
                tiles = null;
                System.gc();
                tiles = new int[initialTiles.length];

                for (i=0; i<tiles.length; i++) {
                  tiles[i] = initialTiles[i];
                }

            // Builds fresh object and item arrays and a new renderer, so every object and item
            // returns to its starting position and state.
            spawnObjects();
        }
		



        public void release() {
                objX = null;
                objY = null;
                objState = null;
                objType = null;
                objAlive = null;
                scratchBytes = null;

				itemX = null;
				itemY = null;
				itemStates = null;
				itemFrames = null;
				itemTimers = null;
				itemAlive = null;
				itemTimes = null;
				
				if (renderer != null) {
                  renderer.releaseBuffers();
                }
                renderer = null;
                System.gc();
        }
	
	private void loadLevel(int level) { 		
		int i = 0;
		try {
			mapWidth = 12;
			mapHeight = 12;
			
			int tile;
			
			
			tiles = null;
			initialTiles = null;
			System.gc();
			tiles = new int[mapWidth*mapHeight];
			initialTiles = new int[mapWidth*mapHeight];
			
			for (i=0; i<mapWidth*mapHeight; i++) {
			  tile = (int)levels[level][i];

			  // Counts are added onto the current values, so callers must zero them first, as
			  // nextLevel does.
			  if ( (tile == 2) || (tile == 3) ) {
					objectCount++;
			  }
			  else if (tile == 4) {
					itemCount++; // item
			  }

			  tiles[i] = tile;
			  initialTiles[i] = tile;
			  
			}
			
				// For example, 5 diamonds and 3 rocks give 8 + 2 = 10 slots, of which 2 to 9 are
				// used.
				objectCount += OBJECT_BASE;
				
				savedObjectCount = objectCount;	
	 			savedItemCount = itemCount;	
		} catch (Exception e) {
			System.out.println("b "+e); 
		}
	}

	


	private void spawnObjects() {
			int w,h,i,j,x,y,tile;
			w = mapWidth;
			h = mapHeight;

		// Sized by objectCount, which includes the two unused leading slots.
		objX         = new short[ objectCount ];
		objY         = new short[ objectCount ];
		objState     = new byte[ objectCount ];
		objType     = new byte[ objectCount ];
		objAlive    = new boolean[ objectCount ];
		
			for (i=0; i<objectCount; i++) {
				objAlive[i] = true;
                        }
                        
			itemX = new short[itemCount];
			itemY = new short[itemCount];
			itemStates = new byte[itemCount];
			itemFrames = new short[itemCount];
			itemTimers = new short[itemCount];
			itemAlive = new boolean[itemCount];

				for (i=0; i<itemCount; i++) {
					itemAlive[i] = true;
				}

			itemTimes = new long[itemCount];
			

		i = 0;
		// Objects start at slot 2; the scan visits cells in the same order loadLevel counted them,
		// so j ends exactly at objectCount.
		j = OBJECT_BASE;
                int it = 0;

				diamondCount = 0;
                
                Random rand = new Random();
                rand.setSeed( System.currentTimeMillis() );
			  
				for (y=0; y < h; y++) {
			  for (x=0; x < w; x++) {
				 tile = tiles[i];

				   // -- ITEMY --
				   if (tile == 4) {
				       	// Tiles are 32 pixels, so cell (3,2) gives pixel position (96,64).
				       	itemX[it] = (short)(x*32);  // x y - pixel
				   		itemY[it] = (short)(y*32);

				   	   // -- DOMYSLNY --
				   	   itemStates[it] = 0;

				       it++;
					  
					  // -- zabieramy element.. --
					  tiles[i] = EMPTY_TILE;
				   }
				   // -- OBIEKTY --
				   else if (tile == 2) {
					
			 			objX[j] = (short)(x*32); // x y - pixel
			 			objY[j] = (short)(y*32);

				 		objType[j] = (byte)DIAMOND;
						  objState[j] = -1;
				 		
				 		// The cell now holds the slot index rather than the raw code; getTileKind
				 		// recovers the kind through objType.
				 		tiles[i] = j;
				 
				 		j++;
						diamondCount++;
						
				 }
			 	 else if (tile == 3) {
					
			 			objX[j] = (short)(x*32); // x y - pixel
			 			objY[j] = (short)(y*32);

				 		objType[j] = (byte)ROCK;
						  objState[j] = -1;
				 		
				 		tiles[i] = j;
				 
				 		j++;
				 }
			 
			 i++;
		   }}
		   
			// Built only after every cell holds its final value.
			renderer = new TileRenderer(tileSprites, this, mapWidth, mapHeight);
	}

	
	public short levels[][];   
	public int levelIndex = 0;
	
	public void nextLevel() {
		cameraX = 0;
		cameraY = 0;
		
		objectCount = 0;
		itemCount = 0;

		// Loads the current index and then advances it, so the first call loads level 0.
		loadLevel(levelIndex++);

		pixelWidth = mapWidth * 32;
		pixelHeight = mapHeight * 32;

		spawnObjects();
	}

	public void render(Graphics g) {
		renderer.paint( g );
	}

	// //////// SCROLL /////////////////////////////
	public void scrollTo(int x, int y) {
		// The target (0,0) resets the camera directly. For other targets, an axis whose target is
		// within half a screen of the origin has its camera value set to 0.
		if ((x == 0) && (y == 0)) {
			cameraX = 0;
			cameraY = 0;

			renderer.setCamera(0, 0);
			return;
		}

		// Centres the target on screen, clamped at the top and left edge.
		if ( y > GameData.screenHeight>>1 ) {
			cameraY = y - (GameData.screenHeight>>1);
		} else cameraY = 0;

		if ( x > GameData.screenWidth>>1 ) {
			cameraX = x - (GameData.screenWidth>>1);
		} else cameraX = 0;

	 	// Stops the view at the right and bottom edges; with a 176-pixel screen width and
	 	// pixelWidth 384, x = 300 gives 300 - 88 = 212, clamped to 384 - 176 = 208.
	 	if (cameraX > pixelWidth-GameData.screenWidth) cameraX = pixelWidth-GameData.screenWidth;
		if (cameraY > pixelHeight-GameData.screenHeight)  cameraY = pixelHeight-GameData.screenHeight;

		renderer.setCamera(cameraX, cameraY);
	}
	///////////////////////////////////////////////

}
