package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameScreen extends GameCanvas implements Runnable {
   private static String[] textTable = StringCodec.readPropertyArray(GameScreen.resourceFile);
   public static boolean active;
   public static short tilesAcross;
   public static short sceneY;
   public static Image frameImage;
   public static Image cursorImage;
   public static Image objectImage;
   public static Image critIcon;
   public static Image cardImage;
   public static Image crestImage;
   public static Image cursorImage2;
   public Image backgroundImage;
   public static byte difficulty;
   public static boolean gameOver;
   public static PlayerEntity player = null;
   public static Hashtable actors = new Hashtable(3);
   public static byte animFrame2;
   public static byte cursorCol;
   public static byte cursorRow;
   public static byte blinkPhase;
   public static TiledLayer mapLayer;
   public static byte dialogType;
   public static Image avatarImage;
   public Image player1Image;
   public static byte[] bubbleLayout = new byte[]{2, 0, 0};
   private void drawMap(Graphics gfx) {
      gfx.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      gfx.setColor(0);
      gfx.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      // Clamp the visible window's bottom edge to the map height (held in soundOn), so the row
      // range viewY..viewHeight never runs past the map; for example viewY 10, sceneY 8 on a
      // 15-row map gives 15.
      GameConstants.viewHeight = (short)(GameConstants.viewY + sceneY > GameConstants.soundOn ? GameConstants.soundOn : GameConstants.viewY + sceneY);
      // Same clamp for columns: the right edge is viewX plus tilesAcross, capped at the map width
      // held in stateFlag.
      GameConstants.viewWidth = (short)(GameConstants.viewX + tilesAcross > GameConstants.stateFlag ? GameConstants.stateFlag : GameConstants.viewX + tilesAcross);
      if(GameConstants.playerCount > 0) {
         int index = 0;

         // swap animated tiles to their current frame
         for(byte row = 0; row < GameConstants.soundOn; ++row) {
            for(byte col = 0; col < GameConstants.stateFlag; ++col) {
               // Map values are shifted by one because TiledLayer treats cell 0 as empty and
               // numbers static tiles from 1; the page table comparison and setCell both use this
               // +1 form.
               byte tile = (byte)(GameConstants.mapA[row][col] + 1);

               for(byte page = 0; page < GameConstants.byteBuffer.length; ++page) {
                  // Column 0 of each page row is the base tile that marks an animated cell;
                  // tempBuffer holds that page's current frame column, so the cell is rewritten
                  // every frame.
                  if(tile == GameConstants.pageTable[page][0] + 1) {
                     byte frameTile = (byte)(GameConstants.pageTable[page][GameConstants.tempBuffer[page]] + 1);
                     mapLayer.setCell(col, row, frameTile);
                     break;
                  }
               }
            }
         }
      }

      // The layer is moved by the camera offset rather than redrawn cell by cell, so objects and
      // units below must add the same cameraX and cameraY to stay aligned.
      mapLayer.setPosition(GameConstants.cameraX, GameConstants.cameraY);
      mapLayer.paint(gfx);

      for(short obj = 0; obj < GameConstants.gameMode; ++obj) {
         // Only objects inside the clamped view window are drawn; the bounds are half-open,
         // matching the viewWidth and viewHeight limits set above.
         if(GameConstants.cellMap[obj][0] >= GameConstants.viewX && GameConstants.cellMap[obj][0] < GameConstants.viewWidth && GameConstants.cellMap[obj][1] >= GameConstants.viewY && GameConstants.cellMap[obj][1] < GameConstants.viewHeight) {
            short objX = (short)(GameConstants.cameraX + GameConstants.cellMap[obj][0] * GameConstants.tileSize);
            short objY = (short)(GameConstants.cameraY + GameConstants.cellMap[obj][1] * GameConstants.tileSize);
            this.drawSprite(gfx, objectImage, objX, objY, 20);
         }
      }

      // Reset the clip because drawSprite callers elsewhere leave a narrowed clip behind.
      gfx.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
   }

   private void drawUnits(Graphics gfx) {
      // Shared three-step cycle for the avatar frame strip; each frame is 26 pixels wide, so frame
      // 2 shifts the strip left by 52.
      ++animFrame2;
      if(animFrame2 >= 3) {
         animFrame2 = 0;
      }

      // draw row by row so lower units overlap upper ones
      for(byte y = 0; y < GameConstants.soundOn; ++y) {
         // The table is re-enumerated for every row, so a unit is drawn only on the pass whose row
         // equals its column field; a unit whose column is outside 0..soundOn-1 is never drawn.
         Enumeration unitEnum = actors.elements();

         while(unitEnum.hasMoreElements()) {
            GameCharacter unit;
            if((unit = (GameCharacter)unitEnum.nextElement()).column == y) {
               // The player's panel is painted just before the player sprite so the sprite
               // overlaps it.
               if(unit == player) {
                  drawPanel(gfx);
               }

               short actorX = (short)(GameConstants.cameraX + unit.screenX);
               short actorY = (short)(GameConstants.cameraY + unit.screenY);
               byte tileW = 0;

               // Find the cache slot whose key matches the unit's level; when none matches, slot
               // 0's size is used for the off-screen test.
               for(byte slot = 0; slot < 5; ++slot) {
                  if(TileCache.slotKeys[slot] == unit.level) {
                     tileW = slot;
                     break;
                  }
               }

               // Skip units wholly outside the screen: the left and top tests allow partial
               // overlap by up to the slot's width and height.
               if(actorX > -TileCache.slotWidths[tileW] && actorY > -TileCache.slotHeights[tileW] && actorX < ScreenConfig.screenWidth && actorY < ScreenConfig.screenHeight) {
                  if(unit.showAvatar) {
                     short avatarX = (short)(actorX + unit.offsetX - 5);
                     short avatarY = (short)(actorY + unit.offsetY - 3);
                     gfx.setClip(actorX + unit.offsetX - 5, actorY + unit.offsetY - 3, 26, 14);
                     this.drawSprite(gfx, frameImage, avatarX - animFrame2 * 26, avatarY, 20);
                  }

                  if(unit.typeName.equals(textTable[7]) && unit.kind == 0) {
                     gfx.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                     this.drawSprite(gfx, TileCache.getImage((short)0), actorX, actorY, 20);
                     this.drawSprite(gfx, crestImage, actorX + 1, actorY - 26, 20);
                  } else {
                     byte partCount = unit.frameSet[unit.frame][unit.score];

                     for(byte p = 0; p < partCount; ++p) {
                        short partX = (short)(actorX + unit.frames[unit.frame][unit.score][p][1]);
                        short partY = (short)(actorY + unit.frames[unit.frame][unit.score][p][2]);
                        Image partImg;
                        // A part id of -100 is never drawn; other parts are drawn only when the
                        // cache returns an image for them.
                        if(((partImg = TileCache.getImage((short)unit.frames[unit.frame][unit.score][p][0])) != null || unit.frames[unit.frame][unit.score][p][0] == -100) && unit.frames[unit.frame][unit.score][p][0] != -100) {
                           // Field 7 chooses the draw mode: 0 clips to the source rectangle and
                           // shifts the whole image so that rectangle lands at the part position;
                           // 1 and other values go through drawClipped or drawClippedSmall with
                           // the same rectangle.
                           if(unit.frames[unit.frame][unit.score][p][7] == 0) {
                              gfx.setClip(partX, partY, unit.frames[unit.frame][unit.score][p][5], unit.frames[unit.frame][unit.score][p][6]);
                              this.drawSprite(gfx, partImg, partX - unit.frames[unit.frame][unit.score][p][3], partY - unit.frames[unit.frame][unit.score][p][4], 20);
                           } else if(unit.frames[unit.frame][unit.score][p][7] == 1) {
                              drawClipped(gfx, partX, partY, partImg, unit.frames[unit.frame][unit.score][p][3], unit.frames[unit.frame][unit.score][p][4], unit.frames[unit.frame][unit.score][p][5], unit.frames[unit.frame][unit.score][p][6]);
                           } else {
                              drawClippedSmall(gfx, partX, partY, partImg, unit.frames[unit.frame][unit.score][p][3], unit.frames[unit.frame][unit.score][p][4], unit.frames[unit.frame][unit.score][p][5], unit.frames[unit.frame][unit.score][p][6]);
                           }
                        }
                     }

                     gfx.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                  }

                  if(unit.alive) {
                     if(unit == player) {
                        gfx.setColor(255);
                     } else {
                        gfx.setColor(16711680);
                     }

                     short textX = (short)(GameConstants.cameraX + unit.screenX + unit.offsetX);
                     short textY = (short)(GameConstants.cameraY + unit.screenY + unit.offsetY);
                     // An experience of zero shows the word miss instead of a number.
                     if(unit.experience != 0) {
                        gfx.drawString(String.valueOf(unit.experience), textX + 22, textY + unit.power, 20);
                     } else {
                        gfx.drawString("miss", textX + 22, textY + unit.power, 20);
                     }

                     // floating number rises until it fades out
                     --unit.power;
                     if(unit.power < -15) {
                        unit.alive = false;
                     }
                  }

                  if(unit.dirty && unit.state != -1) {
                     this.drawAnimation(gfx, unit, (short)(GameConstants.cameraX + unit.screenX + unit.offsetX), (short)(GameConstants.cameraY + unit.screenY + unit.offsetY));
                     // The effect ends once its frame counter reaches the skill's frame count in
                     // widths; state -1 then marks no effect, which the guard above checks.
                     if(unit.delay >= SkillData.widths[unit.state]) {
                        unit.dirty = false;
                        unit.state = -1;
                     }
                  }

                  if(unit.stance == 1) {
                     gfx.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                     short cardX = (short)(GameConstants.cameraX + unit.screenX + unit.offsetX);
                     short cardY = (short)(GameConstants.cameraY + unit.screenY + unit.offsetY);
                     this.drawSprite(gfx, cardImage, cardX + 10, cardY - 29, 20);
                  }
               }
            }
         }
      }

   }

   private void drawPanel(Graphics gfx) {
      if(avatarImage == null) {
         return;
      }

      // The avatar sheet is split into four rows; this quarter height places the second image just
      // under the panel.
      int rowHeight = avatarImage.getHeight() / 4;
      int panelX = GameConstants.cameraX + player.screenX + player.offsetX - 5;
      int panelY = GameConstants.cameraY + player.screenY + player.offsetY - 20;
      // bubbleLayout holds up to three moves applied from last to first, each shifting the panel 6
      // pixels: 1 down, 2 up, 3 right, 4 left. The default {2, 0, 0} lifts it by 6.
      if(bubbleLayout[2] != -1) {
         for(byte step = 2; step >= 0; --step) {
            if(bubbleLayout[step] == 1) {
               panelY += 6;
            } else if(bubbleLayout[step] == 2) {
               panelY -= 6;
            } else if(bubbleLayout[step] == 3) {
               panelX += 6;
            } else if(bubbleLayout[step] == 4) {
               panelX -= 6;
            }
         }
      }

      gfx.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      this.drawSprite(gfx, player1Image, panelX + 7, panelY + rowHeight - 2, 20);
      gfx.setClip(panelX, panelY, 25, 25);
      // Pick the avatar column through the 25-pixel clip: scores 0 and 1 use columns 0 and 1; from
      // score 2 a four-step cycle gives columns 2, 0, 3, 0, so score 4 shows column 3.
      if(player.score < 2) {
         panelX = (short)(panelX - 25 * player.score);
      } else {
         int phase;
         if((phase = (player.score - 2) % 4) == 0) {
            panelX = (short)(panelX - 50);
         } else if(phase == 1) {
            panelX = (short)(panelX - 0);
         } else if(phase == 2) {
            panelX = (short)(panelX - 75);
         } else if(phase == 3) {
            panelX = (short)(panelX - 0);
         }
      }

      // bubbleLayout[0] also picks the sheet row: a value of 2 lifts the image 25 pixels so row 1
      // shows in the clip.
      panelY -= 25 * (bubbleLayout[0] - 1);
      this.drawSprite(gfx, avatarImage, panelX, panelY, 20);
      gfx.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
   }

   private void drawAnimation(Graphics gfx, GameCharacter unit, short originX, short originY) {
      // A negative delay holds the effect back; the counter still advances so it starts after that
      // many frames.
      if(unit.delay >= 0) {
         byte partCount = SkillData.levelTable[unit.state][unit.delay];
         int flip = 0;
         int scaleX = 0;
         int scaleY = 0;

         for(byte p = 0; p < partCount; ++p) {
            short partX = (short)(originX + SkillData.frameData[unit.state][unit.delay][p][1]);
            short partY = (short)(originY + SkillData.frameData[unit.state][unit.delay][p][2]);
            byte cell = SkillData.frameData[unit.state][unit.delay][p][0];
            // Field 3 chooses a plain clipped draw of the skill cell or the drawClipped path.
            if(SkillData.frameData[unit.state][unit.delay][p][3] == 0) {
               gfx.setClip(partX, partY, SkillData.skillData[cell][2], SkillData.skillData[cell][3]);
               this.drawSprite(gfx, SkillData.skillImage, partX - SkillData.skillData[cell][0], partY - SkillData.skillData[cell][1], 20);
            } else {
               drawClipped(gfx, partX, partY, SkillData.skillImage, SkillData.skillData[cell][0], SkillData.skillData[cell][1], SkillData.skillData[cell][2], SkillData.skillData[cell][3]);
            }
         }
      }

      ++unit.delay;
   }

   private void drawScene(Graphics gfx) {
      for(short tileY = GameConstants.viewY; tileY < GameConstants.viewHeight; ++tileY) {
         for(short tileX = GameConstants.viewX; tileX < GameConstants.viewWidth; ++tileX) {
            // The view window can begin at negative tiles or pass the overlay map, so each cell is
            // bounds-checked before indexing mapB.
            if(tileY >= 0 && tileX >= 0 && tileY < GameConstants.mapB.length && tileX < GameConstants.mapB[0].length) {
               if(GameConstants.mapB[tileY][tileX] != 0) {
                  this.drawTile(gfx, tileX, tileY, GameConstants.mapB, (short)51);
               }

               // four cursor corners around the selected tile
               if(cursorCol == tileX && cursorRow == tileY && CardState.currentState == 101) {
                  gfx.setColor(16711935);
                  short cx = (short)(GameConstants.cameraX + tileX * GameConstants.tileSize - 1);
                  short cy = (short)(GameConstants.cameraY + tileY * GameConstants.tileSize - 20);
                  short px = (short)(cx - blinkPhase);
                  short py = (short)(cy - blinkPhase);
                  gfx.setClip(px, py, 5, 5);
                  this.drawSprite(gfx, cursorImage, px, py, 20);
                  px = (short)(cx + GameConstants.tileSize + blinkPhase - 3);
                  gfx.setClip(px, py, 5, 5);
                  this.drawSprite(gfx, cursorImage, px - 5, py, 20);
                  px = (short)(cx - blinkPhase);
                  py = (short)(cy + GameConstants.tileSize + blinkPhase + 10);
                  gfx.setClip(px, py, 5, 5);
                  this.drawSprite(gfx, cursorImage, px, py - 5, 20);
                  px = (short)(cx + GameConstants.tileSize + blinkPhase - 3);
                  gfx.setClip(px, py, 5, 5);
                  this.drawSprite(gfx, cursorImage, px - 5, py - 5, 20);
               }
            }
         }
      }

      gfx.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

      // The bottom bar image is 176 pixels wide and is tiled across; one extra strip covers any
      // remainder, so width 240 draws two strips.
      for(byte strip = 0; strip < ScreenConfig.screenWidth / 176 + 1; ++strip) {
         gfx.drawImage(this.backgroundImage, 176 * strip, ScreenConfig.screenHeight - 23, 20);
      }

      String status = null;
      // The status line stays null for any other dialogType.
      if(dialogType == 0) {
         status = GameConstants.versionText;
      } else if(dialogType == 1) {
         status = NetClient.elapsedText;
      } else if(dialogType == 2) {
         status = NetClient.positionText;
      }

      gfx.setColor(16777215);
      gfx.drawString(status, ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight - ScreenConfig.lineHeight - 3, 17);
   }

   private void drawTile(Graphics gfx, short tileX, short tileY, byte[][] tileMap, short tileType) {
      // Type 50 maps animated base tiles to their current frame before drawing; type 51 draws the
      // stored value as is. Any other type draws nothing.
      if(tileType == 50) {
         short screenX = (short)(GameConstants.cameraX + tileX * GameConstants.tileSize);
         short screenY = (short)(GameConstants.cameraY + tileY * GameConstants.tileSize);
         byte tileValue = tileMap[tileY][tileX];
         if(GameConstants.playerCount > 0) {
            for(byte pageIndex = 0; pageIndex < GameConstants.byteBuffer.length; ++pageIndex) {
               if(tileValue == GameConstants.pageTable[pageIndex][0]) {
                  tileValue = GameConstants.pageTable[pageIndex][GameConstants.tempBuffer[pageIndex]];
                  break;
               }
            }
         }

         gfx.setClip(screenX, screenY, GameConstants.tileSize, GameConstants.tileSize);
         // Each tile is cut from bgImage by clipping to one tile and shifting the sheet by that
         // tile's source offset from tileMap.
         this.drawSprite(gfx, GameConstants.bgImage, screenX - GameConstants.tileMap[tileValue][0], screenY - GameConstants.tileMap[tileValue][1], 20);
      } else if(tileType == 51) {
         short screenX = (short)(GameConstants.cameraX + tileX * GameConstants.tileSize);
         short screenY = (short)(GameConstants.cameraY + tileY * GameConstants.tileSize);
         byte tileValue = tileMap[tileY][tileX];
         gfx.setClip(screenX, screenY, GameConstants.tileSize, GameConstants.tileSize);
         this.drawSprite(gfx, GameConstants.bgImage, screenX - GameConstants.tileMap[tileValue][0], screenY - GameConstants.tileMap[tileValue][1], 20);
      }

   }

}
