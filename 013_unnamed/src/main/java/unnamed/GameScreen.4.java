package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {

   public static GameCharacter leftFrame;
   public static Image bgImage;
   public static byte difficulty;
   public static byte defaultLevel = 1;
   public static String[] menuLabels = new String[4];
   public static byte[] levels = new byte[4];
   public static byte[] costs = new byte[4];
   public Image imageSlot;
   public static Image frameImage;
   public static Image frameImage2;
   public static Image critIcon;
   public static Image avatarSheet;
   public static Image cursorImage2;
   public static short bottomY;
   public static Vector messageLines = new Vector(2, 2);
   public static int[] messageColors = new int[]{-1, -1, -1, -1, -1};
   public static StringBuffer logBuffer = new StringBuffer();
   public static PlayerEntity player = null;
   public static Hashtable actors = new Hashtable(3);
   public static byte bannerMode = 1;
   public static byte[] flagBits = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public Image badgeImage;
   public static byte[] lineDurations = new byte[30];
   public Image checkImage;
   private static String[] textTable = StringTable.load(GameScreen.resourceFile);
   public static boolean active;
   public static Image crestImage;

   private void drawPanel(Graphics graphics, short left, short top, short width, short height, byte type) {
      int tileWidth = 0;
      int tileSrcX = 0;
      if(type == 0) {
         tileSrcX = 0;
         tileWidth = 33;
      } else if(type == 1) {
         tileSrcX = 33;
         tileWidth = 32;
      }

      // Interior tiles are 28 pixels high and start 11 below the top; the 20 pixels taken off the
      // height are the top and bottom border bands. For example, a height of 100 gives 80 / 28 = 2
      // full rows with 24 pixels left over.
      byte fullRows = (byte)((height - 20) / 28);
      // The 36 pixels taken off the width are the left and right border bands; the tile width
      // depends on the type. A type other than 0 or 1 leaves tileWidth at 0, which makes this
      // division and the modulo below throw ArithmeticException.
      byte fullCols = (byte)((width - 36) / tileWidth);

      byte remHeight = 0;
      short remRowY = 0;

      byte remWidth = 0;
      short remRightX = 0;

      boolean hasLastPatch = false;

      // interior: whole tiles first, then the partial last row and column
      for(byte r = 0; r < fullRows; ++r) {
         for(byte c = 0; c < fullCols; ++c) {
            short x = (short)(left + 18 + c * tileWidth);
            short y = (short)(top + 11 + r * 28);
            graphics.setClip(x, y, tileWidth, 28);
            // Each tile is drawn by moving the whole sheet so the wanted cell lands under the
            // clip. The cell's left edge is tileSrcX and its top is at row 42 of the sheet.
            drawImage(graphics, GameScreen2.uiImage, x - tileSrcX, y - 42, 20);
         }
      }

      if((height - 20) % 28 != 0) {
         hasLastPatch = true;
         remHeight = (byte)((height - 20) % 28);
         // This is the offset of the partial row from the interior top, i.e. fullRows * 28. For a
         // height of 100 it is 80 - 24 = 56.
         remRowY = (short)(height - 20 - remHeight);
         short y = (short)(top + 11 + remRowY);

         for(byte i = 0; i < fullCols; ++i) {
            short x = (short)(left + 18 + i * tileWidth);
            graphics.setClip(x, y, tileWidth, remHeight);
            drawImage(graphics, GameScreen2.uiImage, x - tileSrcX, y - 42, 20);
         }
      }

      if((width - 36) % tileWidth != 0) {
         hasLastPatch = true;
         remWidth = (byte)((width - 36) % tileWidth);
         // This is the offset of the partial column from the interior left, i.e. fullCols *
         // tileWidth.
         remRightX = (short)(width - 36 - remWidth);

         for(byte i = 0; i < fullRows; ++i) {
            short x = (short)(left + 18 + remRightX);
            short y = (short)(top + 11 + i * 28);
            graphics.setClip(x, y, remWidth, 28);
            drawImage(graphics, GameScreen2.uiImage, x - tileSrcX, y - 42, 20);
         }
      }

      // The corner patch where the partial row meets the partial column is drawn only once. If
      // only one side has a remainder, the other size stays 0, so the clip is empty and nothing is
      // drawn.
      if(hasLastPatch) {
         short x = (short)(left + 18 + remRightX);
         short y = (short)(top + 11 + remRowY);
         graphics.setClip(x, y, remWidth, remHeight);
         drawImage(graphics, GameScreen2.uiImage, x - tileSrcX, y - 42, 20);
      }

      // top and bottom borders
      if(width > 66) {
         short edgeLength = (short)(width - 66);
         byte tileCount = (byte)(edgeLength / 33);

         for(byte i = 0; i < tileCount; ++i) {
            short x = (short)(left + 33 + i * 33);
            short y = (short)(top + 5);
            graphics.setClip(x, y, 33, 6);
            // Top-edge strips come from sheet x 0 and bottom-edge strips from sheet x 33, both at
            // sheet row 36.
            drawImage(graphics, GameScreen2.uiImage, x - 0, y - 36, 20);
            short bottom = (short)(top + height - 9);
            graphics.setClip(x, bottom, 33, 6);
            drawImage(graphics, GameScreen2.uiImage, x - 33, bottom - 36, 20);
         }

         if(edgeLength % 33 != 0) {
            byte tileW = (byte)(edgeLength % 33);
            short x = (short)(left + 33 + tileCount * 33);
            short y = (short)(top + 5);
            graphics.setClip(x, y, tileW, 6);
            drawImage(graphics, GameScreen2.uiImage, x - 0, y - 36, 20);
            short bottom = (short)(top + height - 9);
            graphics.setClip(x, bottom, tileW, 6);
            drawImage(graphics, GameScreen2.uiImage, x - 33, bottom - 36, 20);
         }
      }

      // left and right borders
      if(height > 36) {
         short edgeLength = (short)(height - 36);
         byte tileCount = (byte)(edgeLength / 16);

         for(byte i = 0; i < tileCount; ++i) {
            short x = (short)(left + 12);
            short y = (short)(top + 20 + i * 16);
            graphics.setClip(x, y, 6, 16);
            drawImage(graphics, GameScreen2.uiImage, x - 3, y - 20, 20);
            short right = (short)(left + width - 18);
            graphics.setClip(right, y, 6, 16);
            // The right edge is taken from sheet x 57 and the left edge from sheet x 3.
            drawImage(graphics, GameScreen2.uiImage, right - 57, y - 20, 20);
         }

         if(edgeLength % 16 != 0) {
            byte tileH = (byte)(edgeLength % 16);
            short x = (short)(left + 12);
            short y = (short)(top + 20 + tileCount * 16);
            graphics.setClip(x, y, 6, tileH);
            drawImage(graphics, GameScreen2.uiImage, x - 3, y - 20, 20);
            short right = (short)(left + width - 18);
            graphics.setClip(right, y, 6, tileH);
            drawImage(graphics, GameScreen2.uiImage, right - 57, y - 20, 20);
         }
      }

      // corners
      short cornerX = left;
      short cornerY = top;
      // Corners are drawn last so they cover the ends of the edge strips. The upper corners are
      // 33x20 and the lower ones are 24x16.
      graphics.setClip(cornerX, cornerY, 33, 20);
      drawImage(graphics, GameScreen2.uiImage, cornerX, cornerY, 20);
      short lowerLeftX = (short)(left + 9);
      short lowerLeftY = (short)(top + height - 16);
      graphics.setClip(lowerLeftX, lowerLeftY, 24, 16);
      drawImage(graphics, GameScreen2.uiImage, lowerLeftX - 9, lowerLeftY - 20, 20);
      short rightX = (short)(left + width - 33);
      short upperRightY = top;
      graphics.setClip(rightX, upperRightY, 33, 20);
      drawImage(graphics, GameScreen2.uiImage, rightX - 33, upperRightY, 20);
      short lowerRightY = (short)(top + height - 16);
      graphics.setClip(rightX, lowerRightY, 24, 16);
      drawImage(graphics, GameScreen2.uiImage, rightX - 33, lowerRightY - 20, 20);
      // The clip is reset to the full screen so later drawing is not left clipped to the last
      // corner.
      graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
   }

   private static void drawNames(Graphics graphics) {
      // defaultLevel selects the label mode: 0 means no labels, 1 means names, 2 means path/chance
      // values, and 3 means state names. Any other value draws nothing.
      if(defaultLevel == 0) {
         return;
      }

      if(defaultLevel == 1) {
         Enumeration e = actors.elements();

         while(e.hasMoreElements()) {
            GameCharacter c = (GameCharacter)e.nextElement();
            short cx = (short)(GameConstants.MAP_VIEW_X + c.finalX);
            short cy = (short)(GameConstants.MAP_VIEW_Y + c.finalY);
            short px = (short)(cx + c.headOffsetX);
            // Labels sit 45 pixels above the character's head anchor.
            short py = (short)(cy + c.headOffsetY - 45);
            int pc = 0;
            if(c.group == 0) {
               pc = 16776960;
            } else if(c.group == 1) {
               pc = 16777215;
            } else if(c.group == 2) {
               pc = 65532;
            }

            // Labels are skipped unless the anchor lies within 20 pixels of the screen's top-left
            // and no further than its right or bottom edge.
            if(px >= -20 && px <= GameScreen2.screenWidth && py >= -20 && py <= GameScreen2.screenHeight) {
               // Each label is drawn in black first and then in colour one pixel lower, which
               // gives a shadow effect.
               graphics.setColor(0);
               graphics.drawString(c.nodeName, px, py, 20);
               graphics.setColor(pc);
               graphics.drawString(c.nodeName, px, py + 1, 20);
            }
         }
         return;
      }

      if(defaultLevel == 2) {
         Enumeration e = actors.elements();
         // s is not reset for each actor. A group value outside 0 to 2 reuses the previous actor's
         // text, drawn in black.
         String s = "";

         while(e.hasMoreElements()) {
            GameCharacter c = (GameCharacter)e.nextElement();
            int pc = 0;
            if(c.group == 1) {
               s = new StringBuffer().append(c.monsterPath).append(" ").append(c.effectChance).toString();
               pc = 16777215;
            } else if(c.group == 2) {
               s = String.valueOf(c.effectChance);
               pc = 65532;
            }

            short cx = (short)(GameConstants.MAP_VIEW_X + c.finalX);
            short cy = (short)(GameConstants.MAP_VIEW_Y + c.finalY);
            short px = (short)(cx + c.headOffsetX);
            short py = (short)(cy + c.headOffsetY - 45);
            if(px >= -20 && px <= GameScreen2.screenWidth && py >= -20 && py <= GameScreen2.screenHeight) {
               if(c.group == 0) {
                  int nameColor = 16776960;
                  graphics.setColor(0);
                  graphics.drawString(c.nodeName, px, py, 20);
                  graphics.setColor(nameColor);
                  graphics.drawString(c.nodeName, px, py + 1, 20);
                  continue;
               }

               graphics.setColor(0);
               graphics.drawString(s, px, py, 20);
               graphics.setColor(pc);
               graphics.drawString(s, px, py + 1, 20);
            }
         }
         return;
      }

      if(defaultLevel == 3) {
         Enumeration e = actors.elements();
         String s = "";

         while(e.hasMoreElements()) {
            GameCharacter c = (GameCharacter)e.nextElement();
            int pc = 0;
            if(c.group == 1) {
               s = c.stateName;
               pc = 16777215;
            } else if(c.group == 2) {
               // Group 2 actors get no label in this mode.
               continue;
            }

            short cx = (short)(GameConstants.MAP_VIEW_X + c.finalX);
            short cy = (short)(GameConstants.MAP_VIEW_Y + c.finalY);
            short px = (short)(cx + c.headOffsetX);
            short py = (short)(cy + c.headOffsetY - 45);
            if(px >= -20 && px <= GameScreen2.screenWidth && py >= -20 && py <= GameScreen2.screenHeight) {
               if(c.group == 0) {
                  int nameColor = 16776960;
                  graphics.setColor(0);
                  graphics.drawString(c.nodeName, px, py, 20);
                  graphics.setColor(nameColor);
                  graphics.drawString(c.nodeName, px, py + 1, 20);
                  continue;
               }

               // stateName may be null, and drawString would throw on a null string.
               if(s != null) {
                  graphics.setColor(0);
                  graphics.drawString(s, px, py, 20);
                  graphics.setColor(pc);
                  graphics.drawString(s, px, py + 1, 20);
               }
            }
         }
      }
   }

   private void drawHud(Graphics graphics) {
      graphics.setClip(5, 5, 47, 37);
      drawImage(graphics, frameImage2, 5, 5, 20);
      if(player != null) {
         if(player.text.equals(textTable[8])) {
            if(player.description.equals(textTable[9])) {
               graphics.setClip(8, 4, 31, 29);
               // The avatar is chosen by the two text-table comparisons. Each one shifts the sheet
               // so that a different 31x29 cell shows through the clip.
               drawImage(graphics, avatarSheet, -24, 4, 20);
            } else {
               graphics.setClip(8, 4, 31, 29);
               drawImage(graphics, avatarSheet, -55, 4, 20);
            }
         } else if(player.description.equals(textTable[9])) {
            graphics.setClip(7, 4, 31, 29);
            drawImage(graphics, avatarSheet, 7, 4, 20);
         } else {
            graphics.setClip(7, 4, 31, 29);
            drawImage(graphics, avatarSheet, -87, 4, 20);
         }

         graphics.setClip(52, 15, 35, 5);
         drawImage(graphics, frameImage2, 52, -22, 20);
         // The clip width is player.rank, so rank directly sets the filled bar length in pixels.
         // The bar track is about 35 pixels wide.
         graphics.setClip(49, 16, player.rank, 3);
         drawImage(graphics, frameImage2, 49, -26, 20);
         graphics.setClip(52, 30, 29, 5);
         drawImage(graphics, frameImage2, 52, -7, 20);
         graphics.setClip(82, 30, 5, 5);
         drawImage(graphics, frameImage2, 47, -7, 20);
         // Likewise, player.grade sets the length of the second bar in pixels.
         graphics.setClip(49, 31, player.grade, 3);
         drawImage(graphics, frameImage2, 49, -14, 20);
      }

      if(leftFrame != null) {
         short frameX = (short)(GameScreen2.screenWidth - 43);
         graphics.setClip(frameX, 5, 38, 37);
         drawImage(graphics, frameImage2, frameX, 5, 20);
         // This check is always false here, because the enclosing block already requires leftFrame
         // to be non-null.
         if(leftFrame == null) {
            return;
         }

         if(leftFrame.nodeName.equals(textTable[7]) && leftFrame.group == 0) {
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            drawImage(graphics, crestImage, frameX + 11, 4, 20);
         } else if(leftFrame.group == 1) {
            if(leftFrame.text.equals(textTable[8])) {
               if(leftFrame.description.equals(textTable[9])) {
                  graphics.setClip(frameX + 3, 4, 31, 29);
                  drawImage(graphics, avatarSheet, frameX + 3 - 32, 4, 20);
               } else {
                  graphics.setClip(frameX + 3, 4, 31, 29);
                  drawImage(graphics, avatarSheet, frameX + 3 - 63, 4, 20);
               }
            } else if(leftFrame.description.equals(textTable[9])) {
               graphics.setClip(frameX + 2, 4, 31, 29);
               drawImage(graphics, avatarSheet, frameX + 2, 4, 20);
            } else {
               graphics.setClip(frameX + 2, 4, 31, 29);
               drawImage(graphics, avatarSheet, frameX + 2 - 94, 4, 20);
            }
         } else {
            // Groups other than 1 are drawn from their own frame data. Group 0 uses pose 1, group
            // 2 uses pose 2, and any other group uses pose 0.
            int pose = 0;
            if(leftFrame.group == 0) {
               pose = 1;
            } else if(leftFrame.group == 2) {
               pose = 2;
            }

            byte partCount = leftFrame.partCounts[pose][0];
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            short headX = (short)(GameScreen2.screenWidth - 32 - leftFrame.headOffsetX);
            short headY = (short)(29 - leftFrame.headOffsetY);

            for(byte part = 0; part < partCount; ++part) {
               short x = (short)(leftFrame.frames[pose][0][part][1] + headX);
               short y = (short)(leftFrame.frames[pose][0][part][2] + headY);
               // Part 0 is skipped; only parts from index 1 up are drawn.
               if(part != 0) {
                  Image partImage = TileCache.getImage((short)leftFrame.frames[pose][0][part][0]);
                  // A part image id of -100 marks a part that cannot be painted.
                  if(leftFrame.frames[pose][0][part][0] != -100) {
                     // The part fields used here are: 1 and 2 for the offset, 3 and 4 for the
                     // sheet source position, 5 and 6 for the size, and 7 for the mirror flag (0
                     // is normal, 1 is mirrored).
                     if(leftFrame.frames[pose][0][part][7] == 0) {
                        graphics.setClip(x, y, leftFrame.frames[pose][0][part][5], leftFrame.frames[pose][0][part][6]);
                        drawImage(graphics, partImage, x - leftFrame.frames[pose][0][part][3], y - leftFrame.frames[pose][0][part][4], 20);
                     } else if(leftFrame.frames[pose][0][part][7] == 1) {
                        // mirrored part: draw one pixel column at a time
                        for(byte col = 0; col < leftFrame.frames[pose][0][part][5]; ++col) {
                           graphics.setClip(x + col, y, 1, leftFrame.frames[pose][0][part][6]);
                           // For column col, the sheet is shifted so that source column (width - 1
                           // - col) lands at x + col, which reverses the part horizontally. For
                           // example, with width 4, screen column 0 shows source column 3.
                           drawImage(graphics, partImage, x - leftFrame.frames[pose][0][part][3] - leftFrame.frames[pose][0][part][5] + 2 * col + 1,
                                 y - leftFrame.frames[pose][0][part][4], 20);
                        }
                     }
                  } else {
                     System.err.println("head paint error");
                  }
               }
            }
         }

         short edgeX = (short)(GameScreen2.screenWidth - 52);
         graphics.setClip(edgeX, 9, 8, 32);
         drawImage(graphics, frameImage2, edgeX - 47, 5, 20);
         short hpBarX = (short)(GameScreen2.screenWidth - 80);
         graphics.setClip(hpBarX, 15, 28, 5);
         drawImage(graphics, frameImage2, hpBarX, -22, 20);
         short hpJoinX = (short)(hpBarX - 1);
         graphics.setClip(hpJoinX, 15, 1, 5);
         drawImage(graphics, frameImage2, hpJoinX - 28, -22, 20);
         short hpCapX = (short)(hpJoinX - 6);
         graphics.setClip(hpCapX, 15, 5, 5);
         drawImage(graphics, frameImage2, hpCapX - 30, -22, 20);
         // The right-hand bars fill from the right. The fill starts 31 - rank pixels in from the
         // bar's left edge, so a larger rank extends the fill leftward.
         short hpFillX = (short)(GameScreen2.screenWidth - 80 + 31 - leftFrame.rank);
         graphics.setClip(hpFillX, 16, leftFrame.rank, 3);
         drawImage(graphics, frameImage2, hpFillX, -26, 20);
         short mpBarX = (short)(GameScreen2.screenWidth - 80);
         graphics.setClip(mpBarX, 30, 28, 5);
         drawImage(graphics, frameImage2, mpBarX, -7, 20);
         short mpJoinX = (short)(mpBarX - 1);
         graphics.setClip(mpJoinX, 30, 1, 5);
         drawImage(graphics, frameImage2, mpJoinX - 28, -7, 20);
         short mpCapX = (short)(mpJoinX - 6);
         graphics.setClip(mpCapX, 30, 5, 5);
         drawImage(graphics, frameImage2, mpCapX - 35, -7, 20);
         short mpFillX = (short)(GameScreen2.screenWidth - 80 + 31 - leftFrame.grade);
         graphics.setClip(mpFillX, 31, leftFrame.grade, 3);
         drawImage(graphics, frameImage2, mpFillX, -14, 20);
      }

      short rowY = (short)(GameScreen2.offsetY + 45);
      // flagBits holds up to 10 icon indices, and -1 ends the list. Each icon is a 10-pixel cell
      // on a 12-pixel pitch.
      for(byte i = 0; i < 10; ++i) {
         if(flagBits[i] == -1) {
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            break;
         }

         short x = (short)(GameScreen2.offsetX + 7 + i * 10 + i * 2);
         graphics.setClip(x, rowY, 10, 10);
         drawImage(graphics, critIcon, x - flagBits[i] * 10, rowY, 20);
      }

      graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      short labelX = (short)(GameScreen2.offsetX + 2);

      // At most 4 labels are drawn, and the first null label ends the list.
      for(byte row = 0; row < 4 && menuLabels[row] != null; ++row) {
         short ny = (short)(rowY + 14 + row * (GameScreen2.lineHeight + 2));
         graphics.setColor(16777215);
         graphics.setClip(labelX, ny + GameScreen2.lineHeight - 14, 14, 14);
         // costs[row] chooses the 14-pixel badge cell to show.
         graphics.drawImage(badgeImage, labelX - costs[row] * 14, ny + GameScreen2.lineHeight - 14, 20);
         graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
         graphics.drawString(menuLabels[row], labelX + 16, ny, 20);
         // levels picks the label colour: 0 is red, 1 is yellow, and anything else is green.
         if(levels[row] == 0) {
            graphics.setColor(16711680);
         } else if(levels[row] == 1) {
            graphics.setColor(16776960);
         } else {
            graphics.setColor(65280);
         }

         graphics.drawString(menuLabels[row], labelX + 16, ny + 1, 20);
      }
   }

   private void drawRows(Graphics graphics) {
      // The message banner is drawn only when difficulty is 0 and at least one message line
      // exists.
      if (difficulty == 0) {
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            if (messageLines.size() > 0) {
               graphics.setClip(5, bottomY - 8, GameScreen2.screenWidth - 10, 8);

               byte rowSpacing = 12;
               // One extra row is added so the background rows fully cover a banner height that is
               // not a multiple of 12. The last row is clipped to the remainder below.
               byte rowCount = (byte) (GameScreen2.lineHeight * bannerMode / rowSpacing + 1);

               for (byte k = 0; k < rowCount; ++k) {
                  // A full 12-pixel row is drawn when it fits inside the banner; otherwise the
                  // clip is cut short at the banner's bottom edge.
                  if (bottomY + k * rowSpacing + rowSpacing < bottomY + GameScreen2.lineHeight * bannerMode) {
                     graphics.setClip(5, bottomY + k * rowSpacing, GameScreen2.screenWidth - 10, rowSpacing);
                  } else {
                     graphics.setClip(5, bottomY + k * rowSpacing, GameScreen2.screenWidth - 10, bottomY + GameScreen2.lineHeight * bannerMode - (bottomY + k * rowSpacing));
                  }

                  // tile the background horizontally across the screen
                  for (byte tile = 0; tile < GameScreen2.screenWidth / 168 + 1; ++tile) {
                     graphics.drawImage(this.imageSlot, 168 * tile + 5, bottomY + k * rowSpacing, 20);
                  }
               }

               graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

               for (int line = 0; line < bannerMode; ++line) {
                  if (line < messageLines.size()) {
                     // logBuffer holds one ASCII digit per line, and digit - '0' gives the colour
                     // index. Values outside 0 to 4 fall back to colour 0. logBuffer must be at
                     // least as long as the number of lines shown, or charAt throws.
                     int colorIndex = logBuffer.charAt(line) - 48;
                     if (colorIndex < 0 || colorIndex > 4) {
                        colorIndex = 0;
                     }
                     graphics.setColor(messageColors[colorIndex]);

                     String text = (String) messageLines.elementAt(line);
                     graphics.drawString(text, 9, bottomY + GameScreen2.lineHeight * line + 1, 20);

                     if (lineDurations[line] > 0) {
                        // lineDurations values from 1 upward map to cells of a 4-column icon
                        // sheet. For example, 6 selects column 1, row 1, and 0 means no icon.
                        byte iconCol = (byte) ((lineDurations[line] - 1) % 4);
                        byte iconRow = (byte) ((lineDurations[line] - 1) / 4);
                        graphics.setClip(9 + GameScreen2.smallFont.stringWidth(text), bottomY + GameScreen2.lineHeight * line + 1, 14, 14);

                        // The icon is placed right after the text, and its 14x14 cell is chosen by
                        // shifting the sheet by iconCol and iconRow cells.
                        graphics.drawImage(this.checkImage, 5 - iconCol * 14 + 4 + GameScreen2.smallFont.stringWidth(text), bottomY + GameScreen2.lineHeight * line + 1 - iconRow * 14, 20);
                        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                     }
                  }
               }
            }
      }
   }

   public static void drawClipped(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height) {
      // The full-screen clip is set first so that a clip left over from earlier drawing does not
      // cut the region. The two helpers differ only in the value 2 versus 1 passed to
      // drawRegionImage.
      graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      drawRegionImage(graphics, x, y, image, srcX, srcY, width, height, 2, 20);
   }

   private static void drawClippedSmall(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height) {
      graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      drawRegionImage(graphics, x, y, image, srcX, srcY, width, height, 1, 20);
   }
}
