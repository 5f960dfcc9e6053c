/*
 * Sets up floors of a tile map held in a shared GameScreen. It loads a floor's grid on first
 * visit, writes the player marker (tile 125) at a fixed cell for each floor, and resets tiles from
 * saved bit data. Every method reads and writes the state object at state.floor, so callers must
 * set the floor before calling. There are two position tables. placePlayerAtStart serves
 * enterPreviousFloor and enterFloorFromAbove. advanceToNextLevel serves loads made with arriving
 * or loadAgain set, and it also raises maxFloor.
 */
package LanroFen;

public class LevelLoader {
   public GameScreen state;
   public DemonTower game;

   public LevelLoader(DemonTower game, GameScreen state) {
      this.game = game;
      this.state = state;
   }

   /**
    * Loads the floor only while its grid is still null, and places the player only on that first
    * load; calling again with loadAgain set leaves the cursor alone.
    */
   public void ensureMapLoaded(boolean loadAgain) {
      if(this.state.mapData[this.state.floor] == null) {
         this.state.mapData[this.state.floor] = MapData.loadMap(this.state.floor);
         if(loadAgain) {
            this.advanceToNextLevel();
         }
      }

   }

   /**
    * Sets the mark cell to -1 and zeroes the counters; the map data and the floor are left
    * untouched.
    */
   public void resetState() {
      this.state.markCol = -1;
      this.state.markRow = -1;
      this.state.coins = 0;
      this.state.keys = 0;
      this.state.kills = 0;
      this.state.deaths = 0;
      this.state.lives = 0;
      this.state.selecting = false;
   }

   /**
    * Sets every tile of the given floor to 1 except the exempt values 0, 1, 22, 23, 103, 104 and
    * 105, plus 101 and 102 on floors 4, 11 and 12 only. The floor's grid must already be loaded.
    */
   public void fillEmptyTiles(int floor) {
      for(int col = 0; col < GameScreen.mapCols; ++col) {
         for(int row = 0; row < GameScreen.mapRows; ++row) {
            byte tile;
            // Example: a tile of 50 becomes 1 on any floor, while a 101 becomes 1 on floor 3 but
            // stays on floor 4.
            if((tile = this.state.mapData[floor][col][row]) != 0 && tile != 1 && tile != 104 && tile != 105 && tile != 103 && tile != 22 && tile != 23 && (tile != 101 && tile != 102 || floor != 4 && floor != 11 && floor != 12)) {
               this.state.mapData[floor][col][row] = 1;
            }
         }
      }

   }

   /**
    * Restores tiles from a packed bit stream. For each floor whose flag is 0, tiles that
    * fillEmptyTiles would clear are visited column by column, then row by row, and each takes the
    * next bit: a 0 bit turns the tile to 1 and a 1 bit keeps it. The bit cursor runs on across
    * floors, so mask holds the bits of all flag-0 floors in order and needs at least one byte per
    * eight such tiles, rounded up.
    */
   public void applyTileMask(int[] floorFlags, byte[] mask) {
      // bit runs from 0 to 8, and byteIndex moves on only just before a ninth bit would be read;
      // an exact multiple of eight tiles therefore needs no extra byte.
      int bit = 0;
      int byteIndex = 0;

      for(int floor = 0; floor < floorFlags.length; ++floor) {
         if(floorFlags[floor] == 0) {
            for(int col = 0; col < GameScreen.mapCols; ++col) {
               for(int row = 0; row < GameScreen.mapRows; ++row) {
                  byte tile = this.state.mapData[floor][col][row];
                  // 125 marks the player position
                  if(tile == 125) {
                     // Clearing the marker first makes it an exempt tile, so it uses no bit.
                     tile = 1;
                     this.state.mapData[floor][col][row] = 1;
                  }

                  if(tile != 0 && tile != 1 && tile != 104 && tile != 105 && tile != 103 && tile != 22 && tile != 23 && (tile != 101 && tile != 102 || floor != 4 && floor != 11 && floor != 12)) {
                     if(bit == 8) {
                        ++byteIndex;
                        bit = 0;
                     }

                     // read one bit per tile, most significant bit first
                     int present = 0;
                     // Masking before shifting keeps the sign of bytes above 127 out of the
                     // result; e.g. a mask byte of 0xA0 keeps the first and third tiles and clears
                     // the second and fourth to eighth.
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
                        this.state.mapData[floor][col][row] = 1;
                     }

                     ++bit;
                  }
               }
            }
         }
      }

   }

   /**
    * Puts the cursor at this table's fixed cell for the current floor, writes the marker there,
    * and resets spareMode and the mark cell. A floor outside 0 to 18 keeps the cursor where it
    * was, and the marker is still written at that cell. Any earlier marker on the floor is not
    * removed here.
    */
   public void placePlayerAtStart() {
      if(this.state.floor == 0) {
         this.state.cursorCol = 1;
         this.state.cursorCol = 1;
         this.state.cursorRow = 0;
         this.state.cursorRow = 0;
      } else if(this.state.floor == 1) {
         this.state.cursorCol = 0;
         this.state.cursorCol = 0;
         this.state.cursorRow = 8;
         this.state.cursorRow = 8;
      } else if(this.state.floor == 2) {
         this.state.cursorCol = 10;
         this.state.cursorCol = 10;
         this.state.cursorRow = 8;
         this.state.cursorRow = 8;
      } else if(this.state.floor == 3) {
         this.state.cursorCol = 0;
         this.state.cursorCol = 0;
         this.state.cursorRow = 8;
         this.state.cursorRow = 8;
      } else if(this.state.floor == 4) {
         this.state.cursorCol = 9;
         this.state.cursorCol = 9;
         this.state.cursorRow = 8;
         this.state.cursorRow = 8;
      } else if(this.state.floor == 5) {
         this.state.cursorCol = 5;
         this.state.cursorCol = 5;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 6) {
         this.state.cursorCol = 1;
         this.state.cursorCol = 1;
         this.state.cursorRow = 0;
         this.state.cursorRow = 0;
      } else if(this.state.floor == 7) {
         this.state.cursorCol = 7;
         this.state.cursorCol = 7;
         this.state.cursorRow = 4;
         this.state.cursorRow = 4;
      } else if(this.state.floor == 8) {
         this.state.cursorCol = 6;
         this.state.cursorCol = 6;
         this.state.cursorRow = 6;
         this.state.cursorRow = 6;
      } else if(this.state.floor == 9) {
         this.state.cursorCol = 0;
         this.state.cursorCol = 0;
         this.state.cursorRow = 8;
         this.state.cursorRow = 8;
      } else if(this.state.floor == 10) {
         this.state.cursorCol = 9;
         this.state.cursorCol = 9;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 11) {
         this.state.cursorCol = 9;
         this.state.cursorCol = 9;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 12) {
         this.state.cursorCol = 4;
         this.state.cursorCol = 4;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 13) {
         this.state.cursorCol = 5;
         this.state.cursorCol = 5;
         this.state.cursorRow = 0;
         this.state.cursorRow = 0;
      } else if(this.state.floor == 14) {
         this.state.cursorCol = 7;
         this.state.cursorCol = 7;
         this.state.cursorRow = 0;
         this.state.cursorRow = 0;
      } else if(this.state.floor == 15) {
         this.state.cursorCol = 5;
         this.state.cursorCol = 5;
         this.state.cursorRow = 6;
         this.state.cursorRow = 6;
      } else if(this.state.floor == 16) {
         this.state.cursorCol = 1;
         this.state.cursorCol = 1;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 17) {
         this.state.cursorCol = 5;
         this.state.cursorCol = 5;
         this.state.cursorRow = 4;
         this.state.cursorRow = 4;
      } else if(this.state.floor == 18) {
         this.state.cursorCol = 5;
         this.state.cursorCol = 5;
         this.state.cursorRow = 5;
         this.state.cursorRow = 5;
      }

      // Indexed [floor][col][row], like the rest of the map code.
      this.state.mapData[this.state.floor][this.state.cursorCol][this.state.cursorRow] = 125;
      this.state.spareMode = 0;
      this.state.markCol = this.state.markRow = -1;
   }

   /**
    * Places the player like placePlayerAtStart but uses a second table covering floors 0 to 19,
    * and it records the floor in maxFloor when it is the highest reached. It does not change
    * state.floor.
    */
   public void advanceToNextLevel() {
      if(this.state.floor == 0) {
         this.state.cursorCol = 5;
         this.state.cursorCol = 5;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 1) {
         this.state.cursorCol = 0;
         this.state.cursorCol = 0;
         this.state.cursorRow = 1;
         this.state.cursorRow = 1;
      } else if(this.state.floor == 2) {
         this.state.cursorCol = 1;
         this.state.cursorCol = 1;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 3) {
         this.state.cursorCol = 10;
         this.state.cursorCol = 10;
         this.state.cursorRow = 8;
         this.state.cursorRow = 8;
      } else if(this.state.floor == 4) {
         this.state.cursorCol = 0;
         this.state.cursorCol = 0;
         this.state.cursorRow = 8;
         this.state.cursorRow = 8;
      } else if(this.state.floor == 5) {
         this.state.cursorCol = 8;
         this.state.cursorCol = 8;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 6) {
         this.state.cursorCol = 5;
         this.state.cursorCol = 5;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 7) {
         this.state.cursorCol = 0;
         this.state.cursorCol = 0;
         this.state.cursorRow = 1;
         this.state.cursorRow = 1;
      } else if(this.state.floor == 8) {
         this.state.cursorCol = 6;
         this.state.cursorCol = 6;
         this.state.cursorRow = 2;
         this.state.cursorRow = 2;
      } else if(this.state.floor == 9) {
         this.state.cursorCol = 4;
         this.state.cursorCol = 4;
         this.state.cursorRow = 5;
         this.state.cursorRow = 5;
      } else if(this.state.floor == 10) {
         this.state.cursorCol = 1;
         this.state.cursorCol = 1;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 11) {
         this.state.cursorCol = 1;
         this.state.cursorCol = 1;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 12) {
         this.state.cursorCol = 1;
         this.state.cursorCol = 1;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 13) {
         this.state.cursorCol = 5;
         this.state.cursorCol = 5;
         this.state.cursorRow = 8;
         this.state.cursorRow = 8;
      } else if(this.state.floor == 14) {
         this.state.cursorCol = 3;
         this.state.cursorCol = 3;
         this.state.cursorRow = 0;
         this.state.cursorRow = 0;
      } else if(this.state.floor == 15) {
         this.state.cursorCol = 5;
         this.state.cursorCol = 5;
         this.state.cursorRow = 0;
         this.state.cursorRow = 0;
      } else if(this.state.floor == 16) {
         this.state.cursorCol = 5;
         this.state.cursorCol = 5;
         this.state.cursorRow = 7;
         this.state.cursorRow = 7;
      } else if(this.state.floor == 17) {
         this.state.cursorCol = 9;
         this.state.cursorCol = 9;
         this.state.cursorRow = 9;
         this.state.cursorRow = 9;
      } else if(this.state.floor == 18) {
         this.state.cursorCol = 5;
         this.state.cursorCol = 5;
         this.state.cursorRow = 4;
         this.state.cursorRow = 4;
      } else if(this.state.floor == 19) {
         this.state.cursorCol = 5;
         this.state.cursorCol = 5;
         this.state.cursorRow = 7;
         this.state.cursorRow = 7;
      }

      // maxFloor only grows; e.g. with maxFloor 5, arriving on floor 7 sets it to 7, while
      // returning to floor 3 leaves it at 5.
      if(this.state.floor > this.state.maxFloor) {
         this.state.maxFloor = this.state.floor;
      }

      this.state.mapData[this.state.floor][this.state.cursorCol][this.state.cursorRow] = 125;
      this.state.spareMode = 0;
      this.state.markCol = this.state.markRow = -1;
   }

   /**
    * Leaves the current floor: held keys and the walk stop, the map stays as it is.
    */
   public void unloadFloor() {
      this.state.clearInput();
   }

   /**
    * Loads the current floor if it was never visited; arriving places the player by the stairs
    * down, as after climbing.
    */
   public void loadFloor(boolean arriving) {
      // Unlike ensureMapLoaded, this uses MapData.loadFloor. The placement below runs on every
      // call with arriving set, even when the grid was already loaded.
      if(this.state.mapData[this.state.floor] == null) {
         this.state.mapData[this.state.floor] = MapData.loadFloor(this.state.floor);
      }

      if(arriving) {
         this.advanceToNextLevel();
      }

   }

   public void drawFloor() {
      // Only sets state.mode to 2; this method draws nothing itself.
      this.state.mode = 2;
   }

   /**
    * Arrives on the current floor from the floor above, by the stairs up.
    */
   public void enterPreviousFloor() {
      // Order matters: the grid must exist before the marker is written into it, and the mode is
      // switched last.
      this.loadFloor(false);
      this.placePlayerAtStart();
      this.drawFloor();
   }

   public void enterFloorFromAbove() {
      // Runs the same steps as enterPreviousFloor, including the placePlayerAtStart table.
      this.enterPreviousFloor();
   }

   public void enterFloorFromBelow() {
      // Loads the floor if needed, places the player from the advanceToNextLevel table (raising
      // maxFloor), then switches the mode.
      this.loadFloor(true);
      this.drawFloor();
   }
}
