package LanroFen;

public class LevelLoader {
   public GameScreen state;
   public DemonTower game;

   /**
    * Level setup that writes directly into the shared GameScreen state.
    */
   public LevelLoader(DemonTower game, GameScreen state) {
      this.game = game;
      this.state = state;
   }

   /**
    * Loads the current floor's map only if it is not already loaded; loadAgain also places the
    * player at the floor's arrival point.
    */
   public void ensureMapLoaded(boolean loadAgain) {
      if(this.state.mapData[this.state.floor] == null) {
         this.state.mapData[this.state.floor] = MapData.loadMap(this.state.floor);
         if(loadAgain) {
            this.advanceToNextLevel();
         }
      }

   }

   public void resetState() {
      this.state.hoverX = -1;
      this.state.hoverY = -1;
      this.state.coins = 0;
      this.state.keys = 0;
      this.state.kills = 0;
      this.state.deaths = 0;
      this.state.lives = 0;
      this.state.selecting = false;
   }

   public void fillEmptyTiles(int floor) {
      for(int col = 0; col < GameScreen.mapCols; ++col) {
         for(int row = 0; row < GameScreen.mapRows; ++row) {
            byte tile;
            // Every tile outside the kept set becomes floor tile 1. Tiles 101 and 102 are kept
            // only on floors 4, 11 and 12.
            if((tile = this.state.mapData[floor][row][col]) != 0 && tile != 1 && tile != 104 && tile != 105 && tile != 103 && tile != 22 && tile != 23 && (tile != 101 && tile != 102 || floor != 4 && floor != 11 && floor != 12)) {
               this.state.mapData[floor][row][col] = 1;
            }
         }
      }

   }

   /**
    * Floors whose flag is 0 get one mask bit per tile in the same kept-set test as fillEmptyTiles;
    * a 0 bit clears the tile to 1. Bits run across floors in column-major order, so the mask must
    * be built in that same order and be long enough or indexing throws.
    */
   public void applyTileMask(int[] floorFlags, byte[] mask) {
      int bit = 0;
      int byteIndex = 0;

      for(int floor = 0; floor < floorFlags.length; ++floor) {
         if(floorFlags[floor] == 0) {
            for(int col = 0; col < GameScreen.mapCols; ++col) {
               for(int row = 0; row < GameScreen.mapRows; ++row) {
                  byte tile = this.state.mapData[floor][row][col];
                  // 125 marks the player position
                  if(tile == 125) {
                     // The player marker is cleared before the test so it never consumes a mask
                     // bit.
                     tile = 1;
                     this.state.mapData[floor][row][col] = 1;
                  }

                  if(tile != 0 && tile != 1 && tile != 104 && tile != 105 && tile != 103 && tile != 22 && tile != 23 && (tile != 101 && tile != 102 || floor != 4 && floor != 11 && floor != 12)) {
                     // Advance to the next byte lazily, after eight bits are used.
                     if(bit == 8) {
                        ++byteIndex;
                        bit = 0;
                     }

                     // read one bit per tile, most significant bit first
                     int present = 0;
                     if(bit == 0) {
                        present = (mask[byteIndex] & 128) >> 7;
                     } else if(bit == 1) {
                        present = (mask[byteIndex] & 64) >> 6;
                     } else if(bit == 2) {
                        present = (mask[byteIndex] & 32) >> 5;
                     } else if(bit == 3) {
                        present = (mask[byteIndex] & 16) >> 4;
                     } else if(bit == 4) {
                        present = (mask[byteIndex] & 8) >> 3;
                     } else if(bit == 5) {
                        present = (mask[byteIndex] & 4) >> 2;
                     } else if(bit == 6) {
                        present = (mask[byteIndex] & 2) >> 1;
                     } else if(bit == 7) {
                        present = mask[byteIndex] & 1;
                     }

                     if(present == 0) {
                        this.state.mapData[floor][row][col] = 1;
                     }

                     ++bit;
                  }
               }
            }
         }
      }

   }

   /**
    * Sets start and spawn coordinates for the current floor; floors outside 0 to 18 keep the
    * previous values.
    */
   public void placePlayerAtStart() {
      if(this.state.floor == 0) {
         this.state.startX = 1;
         this.state.spawnX = 1;
         this.state.startY = 0;
         this.state.spawnY = 0;
      } else if(this.state.floor == 1) {
         this.state.startX = 0;
         this.state.spawnX = 0;
         this.state.startY = 8;
         this.state.spawnY = 8;
      } else if(this.state.floor == 2) {
         this.state.startX = 10;
         this.state.spawnX = 10;
         this.state.startY = 8;
         this.state.spawnY = 8;
      } else if(this.state.floor == 3) {
         this.state.startX = 0;
         this.state.spawnX = 0;
         this.state.startY = 8;
         this.state.spawnY = 8;
      } else if(this.state.floor == 4) {
         this.state.startX = 9;
         this.state.spawnX = 9;
         this.state.startY = 8;
         this.state.spawnY = 8;
      } else if(this.state.floor == 5) {
         this.state.startX = 5;
         this.state.spawnX = 5;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 6) {
         this.state.startX = 1;
         this.state.spawnX = 1;
         this.state.startY = 0;
         this.state.spawnY = 0;
      } else if(this.state.floor == 7) {
         this.state.startX = 7;
         this.state.spawnX = 7;
         this.state.startY = 4;
         this.state.spawnY = 4;
      } else if(this.state.floor == 8) {
         this.state.startX = 6;
         this.state.spawnX = 6;
         this.state.startY = 6;
         this.state.spawnY = 6;
      } else if(this.state.floor == 9) {
         this.state.startX = 0;
         this.state.spawnX = 0;
         this.state.startY = 8;
         this.state.spawnY = 8;
      } else if(this.state.floor == 10) {
         this.state.startX = 9;
         this.state.spawnX = 9;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 11) {
         this.state.startX = 9;
         this.state.spawnX = 9;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 12) {
         this.state.startX = 4;
         this.state.spawnX = 4;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 13) {
         this.state.startX = 5;
         this.state.spawnX = 5;
         this.state.startY = 0;
         this.state.spawnY = 0;
      } else if(this.state.floor == 14) {
         this.state.startX = 7;
         this.state.spawnX = 7;
         this.state.startY = 0;
         this.state.spawnY = 0;
      } else if(this.state.floor == 15) {
         this.state.startX = 5;
         this.state.spawnX = 5;
         this.state.startY = 6;
         this.state.spawnY = 6;
      } else if(this.state.floor == 16) {
         this.state.startX = 1;
         this.state.spawnX = 1;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 17) {
         this.state.startX = 5;
         this.state.spawnX = 5;
         this.state.startY = 4;
         this.state.spawnY = 4;
      } else if(this.state.floor == 18) {
         this.state.startX = 5;
         this.state.spawnX = 5;
         this.state.startY = 5;
         this.state.spawnY = 5;
      }

      // Indexed as [spawnX][spawnY], while other code here uses [floor][row][col]; the marker
      // lands where the axes are swapped.
      this.state.mapData[this.state.floor][this.state.spawnX][this.state.spawnY] = 125;
      this.state.moveCount = 0;
      this.state.hoverX = this.state.hoverY = -1;
   }

   /**
    * Sets coordinates for the current floor, covering floors 0 to 19, and records the highest
    * floor reached.
    */
   public void advanceToNextLevel() {
      if(this.state.floor == 0) {
         this.state.startX = 5;
         this.state.spawnX = 5;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 1) {
         this.state.startX = 0;
         this.state.spawnX = 0;
         this.state.startY = 1;
         this.state.spawnY = 1;
      } else if(this.state.floor == 2) {
         this.state.startX = 1;
         this.state.spawnX = 1;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 3) {
         this.state.startX = 10;
         this.state.spawnX = 10;
         this.state.startY = 8;
         this.state.spawnY = 8;
      } else if(this.state.floor == 4) {
         this.state.startX = 0;
         this.state.spawnX = 0;
         this.state.startY = 8;
         this.state.spawnY = 8;
      } else if(this.state.floor == 5) {
         this.state.startX = 8;
         this.state.spawnX = 8;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 6) {
         this.state.startX = 5;
         this.state.spawnX = 5;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 7) {
         this.state.startX = 0;
         this.state.spawnX = 0;
         this.state.startY = 1;
         this.state.spawnY = 1;
      } else if(this.state.floor == 8) {
         this.state.startX = 6;
         this.state.spawnX = 6;
         this.state.startY = 2;
         this.state.spawnY = 2;
      } else if(this.state.floor == 9) {
         this.state.startX = 4;
         this.state.spawnX = 4;
         this.state.startY = 5;
         this.state.spawnY = 5;
      } else if(this.state.floor == 10) {
         this.state.startX = 1;
         this.state.spawnX = 1;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 11) {
         this.state.startX = 1;
         this.state.spawnX = 1;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 12) {
         this.state.startX = 1;
         this.state.spawnX = 1;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 13) {
         this.state.startX = 5;
         this.state.spawnX = 5;
         this.state.startY = 8;
         this.state.spawnY = 8;
      } else if(this.state.floor == 14) {
         this.state.startX = 3;
         this.state.spawnX = 3;
         this.state.startY = 0;
         this.state.spawnY = 0;
      } else if(this.state.floor == 15) {
         this.state.startX = 5;
         this.state.spawnX = 5;
         this.state.startY = 0;
         this.state.spawnY = 0;
      } else if(this.state.floor == 16) {
         this.state.startX = 5;
         this.state.spawnX = 5;
         this.state.startY = 7;
         this.state.spawnY = 7;
      } else if(this.state.floor == 17) {
         this.state.startX = 9;
         this.state.spawnX = 9;
         this.state.startY = 9;
         this.state.spawnY = 9;
      } else if(this.state.floor == 18) {
         this.state.startX = 5;
         this.state.spawnX = 5;
         this.state.startY = 4;
         this.state.spawnY = 4;
      } else if(this.state.floor == 19) {
         this.state.startX = 5;
         this.state.spawnX = 5;
         this.state.startY = 7;
         this.state.spawnY = 7;
      }

      // maxFloor only ever grows.
      if(this.state.floor > this.state.maxFloor) {
         this.state.maxFloor = this.state.floor;
      }

      this.state.mapData[this.state.floor][this.state.spawnX][this.state.spawnY] = 125;
      this.state.moveCount = 0;
      this.state.hoverX = this.state.hoverY = -1;
   }
}
