/*
 * A scrollable list control for a keypad screen. Each row holds up to three text columns, each
 * with its own color, and the control can also show its items as a 3x3 grid of images. Rows added
 * through addItem, addNumberedItem or addRow go into parallel Vectors and IntStacks and set dirty.
 * paintList rebuilds wrappedLines when dirty, asks computeScrollTop for the first row to paint,
 * and paintGrid takes over in grid mode. handleKey and handleGridKey move selectedIndex and
 * scrollTop and mirror the selection into the static savedIndex, which handleKeyChar and every
 * other instance share.
 */
package unnamed;

import app.HexinMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListCtrl extends Rect {
   /**
    * Size of the first image painted in grid mode, used to size the selection frame around every
    * cell.
    */
   public int imageWidth;
   public int imageHeight;
   /**
    * Reset to 0 by layoutGrid; paintGrid adds them to the starting cell position.
    */
   public int gridOffsetX;
   public int gridOffsetY;
   /**
    * Cleared at the start of each paintGrid and set once the first painted cell has computed the
    * cell geometry.
    */
   public boolean layoutReady;
   /**
    * Column layout: 1 paints one column (optionally wrapped), 2 paints two, 3 paints three. The
    * most recent add call sets it for the whole list.
    */
   public int mode;
   /**
    * Shared by all instances. In grid mode true paints the image alone with a wider frame; false
    * paints the image with its item text under it.
    */
   public static boolean showIcons;
   /**
    * True when wrappedLines no longer matches items and must be rebuilt on the next paintList.
    */
   public boolean dirty;
   /**
    * First grid row painted; paintGrid starts at item firstRow * gridColumns.
    */
   public int firstRow;
   /**
    * When true, up and down keys move by whole pages and no selection highlight is drawn.
    */
   public boolean paged;
   public Vector items;
   public Vector secondColumn;
   public Vector thirdColumn;
   /**
    * Color per row for the first column. In grid mode the same values are passed to
    * KeypadScreen.loadImage to pick each item's image.
    */
   public IntStack colors;
   public IntStack secondColors;
   public IntStack thirdColors;
   /**
    * Index of the first item painted in list mode; computeScrollTop, the page methods and the key
    * handlers keep it in step with selectedIndex.
    */
   public int scrollTop;
   public int lineHeight;
   /**
    * Number of rows that fit below the title line, each row taking lineHeight + 1 pixels.
    */
   public int rowsPerPage;
   public int selectedIndex;
   public String title;
   public boolean wrapped;
   /**
    * One Vector of display lines per item, kept parallel to items so the paint loop can index both
    * by row.
    */
   public Vector wrappedLines;
   /**
    * Set only by addNumberedItem and cleared by addRow; chooses the background color in paintList.
    */
   private boolean numbered;
   public boolean gridMode;
   /**
    * Static, so every ListCtrl shares one saved selection; each selection change copies
    * selectedIndex here.
    */
   public static int savedIndex;
   /**
    * When true, digit keys 1 to 9 select and activate the matching item.
    */
   public boolean numericKeys;
   /**
    * Last char seen by handleKeyChar; it starts at the largest char value.
    */
   private static char lastKey = 65535;
   public int gridColumns;
   public int gridRows;
   /**
    * Items in one 3x3 grid page; canScroll compares the item count against it.
    */
   public int pageSize;
   public int cellWidth;
   public int cellHeight;

   /**
    * The Rect fields are used with left as the top y, top as the left x, bottom as the width and
    * right as the bottom edge, as paintList shows.
    */
   public ListCtrl(int x, int y, int width, int height) {
      super(x, y, width, height);
      this.mode = 1;
      this.numbered = false;
      this.gridMode = false;
      this.numericKeys = false;
      this.dirty = true;
      this.scrollTop = 0;
      this.selectedIndex = 0;
      this.title = " ";
      this.wrappedLines = new Vector();
      this.items = new Vector(20);
      this.secondColumn = new Vector(20);
      this.thirdColumn = new Vector(20);
      this.colors = new IntStack(20);
      this.secondColors = new IntStack(20);
      this.thirdColors = new IntStack(20);
      this.paged = false;
      this.wrapped = false;
      // paintList later resets lineHeight to the plain font height, so this value only feeds the
      // first rowsPerPage.
      this.lineHeight = KeypadScreen.fontHeight + 1;
      // For example, with right - left = 100 and lineHeight 13: (100 - 14) / 14 gives 6 rows.
      this.rowsPerPage = (this.right - this.lineHeight - 1 - this.left) / (this.lineHeight + 1);
   }

   /**
    * Negative indexes are ignored. No upper bound is checked here; computeScrollTop clamps an
    * index past the end when it runs.
    */
   public final void setSelectedIndex(int index) {
      if(index >= 0) {
         this.selectedIndex = index;
         savedIndex = this.selectedIndex;
      }

   }

   /**
    * Prefixes the 1-based position: with four items already present, "abc" is stored as "5 abc".
    * Only items and colors grow, so this suits mode 1 only.
    */
   public final synchronized void addNumberedItem(String text) {
      this.numbered = true;
      this.dirty = true;
      this.mode = 1;
      StringBuffer buffer;
      (buffer = new StringBuffer(30)).append(this.getItemCount() + 1);
      buffer.append(" ");
      buffer.append(TextUtil.normalize(text));
      this.items.addElement(buffer.toString());
      // numbered was set true just above, so KeypadScreen.colorWhite is pushed.
      this.colors.push(this.numbered?KeypadScreen.colorWhite:16777215);
   }

   /**
    * Pushes onto all six parallel stores at once so that row i has an entry in every column; mode
    * 2 and 3 painting read all of them by the same index.
    */
   public final synchronized void addRow(int rowMode, String first, int firstColor, String second, int secondColor, String third, int thirdColor) {
      this.numbered = false;
      this.dirty = true;
      this.mode = rowMode;
      this.items.addElement(TextUtil.normalize(first));
      this.secondColumn.addElement(TextUtil.normalize(second));
      this.thirdColumn.addElement(TextUtil.normalize(third));
      this.colors.push(firstColor);
      this.secondColors.push(secondColor);
      this.thirdColors.push(thirdColor);
   }

   /**
    * A null title becomes a single space, so title.length() stays non-zero and paintList still
    * reserves the title line; only an empty string removes it.
    */
   public final void setTitle(String title) {
      this.title = title;
      if(this.title == null) {
         this.title = " ";
      }

   }

   /**
    * Rounds up: 13 items at 6 per page gives 2 full pages plus 1 partial, so 3. An empty list
    * gives 0. rowsPerPage must be positive or the division throws.
    */
   public final int getPageCount() {
      int pages;
      boolean partial = (pages = this.items.size() % this.rowsPerPage) != 0;
      pages = this.items.size() / this.rowsPerPage + (partial?1:0);
      return pages;
   }

   /**
    * For example, selectedIndex 7 with 6 rows per page is page index 1, shown as "2/..." in the
    * page indicator.
    */
   public final int getPageIndex() {
      return this.selectedIndex / this.rowsPerPage;
   }

   /**
    * Paints the background, title and page indicator, rebuilds wrappedLines if dirty, then paints
    * rows from the scroll position until the area is full. step records progress so an exception
    * message shows how far painting got.
    */
   public final synchronized void paintList(Graphics graphics) {
      if(this.gridMode) {
         this.paintGrid(graphics);
         return;
      }

      // progress marker reported when painting fails
      int step = 0;

      try {
         int areaY = this.left;
         int areaX = this.top;
         int areaRight = this.bottom;
         int areaHeight = this.right;
         graphics.setFont(Font.getFont(0, 0, KeypadScreen.fontSize));
         this.lineHeight = KeypadScreen.fontHeight;
         step = 1;
         // Recomputed on each paint because the font size in KeypadScreen may have changed since
         // the last call.
         this.rowsPerPage = (this.right - this.lineHeight - 1 - this.left) / (this.lineHeight + 1);
         int color = graphics.getColor();
         graphics.setColor(this.numbered?KeypadScreen.colorBlack:0);
         graphics.fillRect(0, areaY, areaRight, KeypadScreen.screenHeight);
         step = 2;
         KeypadScreen.paintTitle(graphics, this.title);
         step = 3;
         graphics.setColor(color);
         // An empty list paints only the background and title.
         if(this.items.size() != 0) {
            step = 4;
            // Starts as the item count; in wrapped mode it becomes the total number of wrapped
            // lines, which decides whether scrolling and the page indicator are needed.
            int lineCount = this.items.size();
            String text;
            Vector lines;
            if(this.dirty) {
               step = 5;
               this.wrappedLines.removeAllElements();
               step = 6;
               int index;
               // Only single-column, unpaged, wrapped lists split each item to the area width;
               // every other mode keeps one line per item.
               if(this.mode == 1 && !this.paged && this.wrapped) {
                  lineCount = index = 0;

                  for(step = 7; index < this.items.size(); ++index) {
                     step = 8;
                     text = (String)this.items.elementAt(index);
                     step = 9;
                     lines = new Vector();
                     step = 10;
                     // Splits the item into lines that fit areaRight pixels in the current font
                     // and appends them to lines.
                     KeypadScreen.wrapText(graphics.getFont(), areaRight, text, lines);
                     step = 11;
                     lineCount += lines.size();
                     step = 12;
                     this.wrappedLines.addElement(lines);
                  }
               } else if(this.mode > 0) {
                  step = 13;

                  for(index = 0; index < this.items.size(); ++index) {
                     step = 14;
                     lines = new Vector();
                     step = 15;
                     text = (String)this.items.elementAt(index);
                     step = 16;
                     // Null or empty items get an empty entry here, so wrappedLines stays as long
                     // as items. The paint loop is bounded by wrappedLines.
                     if(text != null && text.length() > 0) {
                        step = 17;
                        lines.addElement(text);
                     }

                     step = 18;
                     this.wrappedLines.addElement(lines);
                  }
               }

               this.dirty = false;
            }

            step = 17;
            // The page indicator is skipped only when the canvas reports an interactive item and
            // the screen is landscape.
            if(!HexinMidlet.getCanvas().isItemInteractive() || !KeypadScreen.landscape) {
               step = 18;
               // Shown only when there is a title line to hold it and the content has more lines
               // than one page.
               if(this.title.length() != 0 && lineCount > this.rowsPerPage) {
                  StringBuffer pageText;
                  (pageText = new StringBuffer()).append(this.getPageIndex() + 1);
                  pageText.append("/");
                  pageText.append(this.getPageCount());
                  graphics.setColor(16776960);
                  Font previousFont = graphics.getFont();
                  graphics.setFont(Font.getFont(0, 0, KeypadScreen.altFontSize));
                  if(pageText.length() > 0) {
                     // Anchor 40 is RIGHT | BOTTOM, so the "page/pages" text ends 2 pixels from
                     // the right edge and sits on the bottom of the title line.
                     graphics.drawString(pageText.toString(), areaRight - 2, areaY + this.lineHeight + 1, 40);
                  }

                  graphics.setFont(previousFont);
                  graphics.setColor(color);
               }
            }

            step = 20;
            // Rows start below the title line, and the area height shrinks by the same amount.
            if(this.title.length() != 0) {
               step = 21;
               areaY += this.lineHeight + 1;
               areaHeight -= this.lineHeight + 1;
            }

            step = 22;
            int row = 0;
            // When everything fits, painting starts at row 0 and scrollTop is left unchanged.
            if(lineCount > this.rowsPerPage) {
               step = 23;
               row = this.computeScrollTop(areaY, areaHeight);
            }

            int rowY = areaY;
            step = 25;

            // Bounded by wrappedLines rather than items, which is why the rebuild keeps one entry
            // per item.
            while(row < this.wrappedLines.size()) {
               step = 26;
               // One pixel gap before each row; with the lineHeight added at the loop's end, each
               // row takes lineHeight + 1 pixels.
               ++rowY;
               if(this.mode == 1) {
                  step = 27;
                  if(this.wrapped) {
                     step = 28;
                     Vector rowLines = (Vector)this.wrappedLines.elementAt(row);
                     int line = 0;

                     for(step = 29; line < rowLines.size(); ++line) {
                        step = 30;
                        text = (String)rowLines.elementAt(line);
                        step = 31;
                        if(row == this.selectedIndex && !this.paged) {
                           step = 32;
                           graphics.setColor(6452132);
                           // Two rounded rectangles: an outer border, then an inner fill inset by
                           // 2 pixels on each side.
                           graphics.fillRoundRect(areaX + 2 - 1, rowY, areaRight - 2 - 2, this.lineHeight + 1, 5, 5);
                           graphics.setColor(2251715);
                           graphics.fillRoundRect(areaX + 2 - 1 + 2, rowY + 2, areaRight - 2 - 2 - 4, this.lineHeight + 1 - 4, 5, 5);
                           // Each wrapped line of the selected item gets its own highlight, so a
                           // multi-line selection is covered line by line.
                           graphics.setColor(this.colors.get(row));
                           if(text != null && text.length() > 0) {
                              graphics.drawString(text, areaX + 2, rowY, 20);
                           }
                        } else {
                           step = 33;
                           graphics.setColor(this.colors.get(row));
                           if(text != null && text.length() > 0) {
                              graphics.drawString(text, areaX + 2, rowY, 20);
                           }
                        }

                        graphics.setColor(color);
                        step = 34;
                        // Moves down between lines of one item but not after its last line,
                        // because the loop's end adds that step.
                        if(rowLines.size() > 1 && line < rowLines.size() - 1) {
                           rowY += this.lineHeight + 1;
                        }
                     }
                  } else {
                     step = 35;
                     text = (String)this.items.elementAt(row);
                     // Unwrapped single-column rows use a flat rectangle highlight instead of the
                     // rounded pair.
                     if(row == this.selectedIndex && !this.paged) {
                        step = 36;
                        graphics.setColor(2251715);
                        graphics.fillRect(areaX + 2 - 1, rowY, areaRight - 2 - 2, this.lineHeight + 1);
                        step = 37;
                        graphics.setColor(this.colors.get(row));
                        step = 38;
                        if(text != null && text.length() > 0) {
                           graphics.drawString(text, areaX + 2, rowY, 20);
                        }

                        graphics.setColor(color);
                     } else {
                        step = 39;
                        graphics.setColor(this.colors.get(row));
                        step = 40;
                        if(text != null && text.length() > 0) {
                           graphics.drawString(text, areaX + 2, rowY, 20);
                        }

                        graphics.setColor(color);
                     }
                  }
               } else if(this.mode == 2) {
                  step = 90;
                  if(row == this.selectedIndex && !this.paged) {
                     step = 91;
                     graphics.setColor(6452132);
                     graphics.fillRoundRect(areaX + 2 - 1, rowY, areaRight - 2 - 2, this.lineHeight + 1, 5, 5);
                     graphics.setColor(2251715);
                     graphics.fillRoundRect(areaX + 2 - 1 + 2, rowY + 2, areaRight - 2 - 2 - 4, this.lineHeight + 1 - 4, 5, 5);
                     graphics.setColor(this.colors.get(row));
                     step = 92;
                     if((text = (String)this.items.elementAt(row)) != null && text.length() > 0) {
                        graphics.drawString(text, areaX + 2, rowY, 20);
                     }

                     graphics.setColor(this.secondColors.get(row));
                     step = 93;
                     if((text = (String)this.secondColumn.elementAt(row)) != null && text.length() > 0) {
                        graphics.drawString(text, areaRight - 2, rowY, 24);
                     }

                     step = 94;
                     graphics.setColor(color);
                  } else {
                     step = 95;
                     graphics.setColor(this.colors.get(row));
                     text = (String)this.items.elementAt(row);
                     step = 96;
                     if(text != null && text.length() > 0) {
                        graphics.drawString(text, areaX + 2, rowY, 20);
                     }

                     step = 97;
                     graphics.setColor(this.secondColors.get(row));
                     if((text = (String)this.secondColumn.elementAt(row)) != null && text.length() > 0) {
                        graphics.drawString(text, areaRight - 2, rowY, 24);
                     }

                     graphics.setColor(color);
                  }
               } else if(this.mode == 3) {
                  step = 98;
                  if(row == this.selectedIndex && !this.paged) {
                     graphics.setColor(6452132);
                     graphics.fillRoundRect(areaX + 2 - 1, rowY, areaRight - 2 - 2, this.lineHeight + 1, 5, 5);
                     graphics.setColor(2251715);
                     graphics.fillRoundRect(areaX + 2 - 1 + 2, rowY + 2, areaRight - 2 - 2 - 4, this.lineHeight + 1 - 4, 5, 5);
                     graphics.setColor(this.colors.get(row));
                     step = 99;
                     if((text = (String)this.items.elementAt(row)) != null && text.length() > 0) {
                        graphics.drawString(text, areaX + 2, rowY, 20);
                     }

                     step = 900;
                     Font previousFont = graphics.getFont();
                     graphics.setFont(Font.getFont(0, 0, KeypadScreen.fontSize));
                     graphics.setColor(this.secondColors.get(row));
                     step = 901;
                     if((text = (String)this.secondColumn.elementAt(row)) != null && text.length() > 0) {
                        graphics.drawString(text, areaX + areaRight / 2 + 4, rowY, 17);
                     }

                     step = 902;
                     graphics.setColor(this.thirdColors.get(row));
                     step = 903;
                     if((text = (String)this.thirdColumn.elementAt(row)) != null && text.length() > 0) {
                        graphics.drawString(text, areaRight - 2, rowY, 24);
                     }

                     graphics.setColor(color);
                     graphics.setFont(previousFont);
                  } else {
                     step = 904;
                     graphics.setColor(this.colors.get(row));
                     step = 9041;
                     text = (String)this.items.elementAt(row);
                     step = 9042;
                     if(text != null && text.length() > 0) {
                        graphics.drawString(text, areaX + 2, rowY, 20);
                     }

                     step = 905;
                     Font previousFont = graphics.getFont();
                     graphics.setFont(Font.getFont(0, 0, KeypadScreen.fontSize));
                     graphics.setColor(this.secondColors.get(row));
                     step = 906;
                     if((text = (String)this.secondColumn.elementAt(row)) != null && text.length() > 0) {
                        // Unselected three-column rows draw the second and third columns one pixel
                        // lower than selected ones.
                        graphics.drawString(text, areaX + areaRight / 2 + 4, rowY + 1, 17);
                     }

                     graphics.setColor(this.thirdColors.get(row));
                     step = 907;
                     if((text = (String)this.thirdColumn.elementAt(row)) != null && text.length() > 0) {
                        graphics.drawString(text, areaRight - 2, rowY + 1, 24);
                     }

                     graphics.setColor(color);
                     graphics.setFont(previousFont);
                  }
               }

               step = 10;
               // Stops when another row would pass the bottom: with areaY 14 and areaHeight 86 the
               // limit is 100, so rowY 90 with lineHeight 13 gives 116 and painting ends.
               if(rowY + this.lineHeight + this.lineHeight > areaY + areaHeight) {
                  break;
               }

               rowY += this.lineHeight;
               ++row;
            }

            graphics.setColor(color);
         }

      } catch (Exception e) {
         // Any failure during painting is reported through the canvas with the last step reached
         // instead of propagating.
         HexinMidlet.getCanvas().showMessage("ListCtrl-" + step + ";" + 0, e.toString());
      }
   }

   /**
    * Updates scrollTop and returns it as the first row to paint. A selection above the view
    * scrolls up by one row, or by one page when paged. Otherwise it walks from scrollTop to the
    * selection adding row heights and moves scrollTop down each time the total passes the bottom.
    */
   private int computeScrollTop(int areaY, int areaHeight) {
      int step = 0;

      try {
         int previousTop = this.scrollTop;
         if(this.selectedIndex < this.scrollTop) {
            if(this.paged) {
               this.scrollTop -= this.rowsPerPage;
               // Returns the same value just stored in scrollTop, which can go negative if the
               // selection is less than a page above it.
               return previousTop - this.rowsPerPage;
            } else {
               --this.scrollTop;
               --previousTop;
               return previousTop;
            }
         } else {
            // Clamps a selection past the end to the last row so the walk below never reads beyond
            // wrappedLines.
            if(this.selectedIndex >= this.wrappedLines.size()) {
               this.selectedIndex = this.wrappedLines.size() - 1;
            }

            step = 1;
            int bottomY = areaY;

            // bottomY is not reduced when scrollTop moves, so every later row past the bottom
            // moves the view one more step. Example with 14-pixel rows, areaY 14 and height 86,
            // scrollTop 0 and selection 6: row 6 reaches 112 > 100, so scrollTop becomes 1.
            for(int row = this.scrollTop; row < this.selectedIndex + 1; ++row) {
               int rowLines = 1;
               step = 2;
               if(this.paged) {
                  // In paged mode each row counts as a full page of height.
                  bottomY += this.rowsPerPage * this.lineHeight + 1;
               } else if(this.wrapped) {
                  step = 22;
                  Vector lines = (Vector)this.wrappedLines.elementAt(row);
                  step = 23;
                  bottomY += (this.lineHeight + 1) * lines.size();
                  step = 24;
                  rowLines = lines.size();
               } else {
                  bottomY += this.lineHeight + 1;
               }

               step = 3;
               if(bottomY > areaY + areaHeight) {
                  if(!this.paged || this.mode == 1) {
                     // A wrapped selection may need several lines, so whole items are skipped from
                     // the top until at least that many lines are freed; continue skips the
                     // single-step increment below.
                     if(this.wrapped) {
                        int skippedLines = 0;
                        step = 4;

                        // scroll past whole items until the selected item's lines fit
                        do {
                           ++this.scrollTop;
                           skippedLines += ((Vector)this.wrappedLines.elementAt(this.scrollTop - 1)).size();
                        } while(rowLines > skippedLines);

                        continue;
                     }
                  }

                  ++this.scrollTop;
               }
            }

            return this.scrollTop;
         }
      } catch (Exception e) {
         // On failure the current scrollTop is returned so painting can go on.
         HexinMidlet.getCanvas().showMessage("ListCtrlGF-" + step, e.toString());
         return this.scrollTop;
      }
   }

   /**
    * Returns -1 for an empty list, even though selectedIndex itself stays 0.
    */
   public final int getSelected() {
      return this.items.size() > 0?this.selectedIndex:-1;
   }

   /**
    * A held up key on the canvas counts as able to page even on the first page. Without a canvas
    * this returns false.
    */
   public final boolean canPageUp() {
      if(HexinMidlet.getCanvas() == null) {
         return false;
      } else {
         return HexinMidlet.getCanvas().isUpHeld() || this.getPageIndex() > 0;
      }
   }

   public final boolean canPageDown() {
      if(HexinMidlet.getCanvas() == null) {
         return false;
      } else {
         // True while another page follows the current one, or while the canvas reports the down
         // key held.
         return HexinMidlet.getCanvas().isDownHeld() || this.getPageIndex() + 1 < this.getPageCount() && this.getPageIndex() >= 0;
      }
   }

   public final boolean canScroll() {
      if(this.gridMode) {
         // Grid mode scrolls only when the items exceed one 3x3 page.
         return this.getItemCount() > this.pageSize;
      } else if(!this.canPageUp() && !this.canPageDown()) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * When scrolled, moves the selection and view back one page, clamped at 0. At the top, if the
    * canvas does not consume handleUp, the selection and view wrap to the last page.
    */
   public final void pageUp() {
      if(this.scrollTop > 0) {
         this.selectedIndex -= this.rowsPerPage;
         this.scrollTop -= this.rowsPerPage;
         if(this.scrollTop < 0) {
            this.scrollTop = 0;
         }

         if(this.selectedIndex < 0) {
            this.selectedIndex = 0;
         }
      } else if(!HexinMidlet.getCanvas().handleUp()) {
         // wrap around to the last page
         int pages = this.items.size() / this.rowsPerPage;
         int remainder = this.items.size() % this.rowsPerPage;
         int lastPage;
         if(remainder == 0) {
            // Example: 13 items at 6 per page gives pages 2 and remainder 1, so the other branch
            // adds 12 and selection 0 lands on item 12. With 12 items the remainder is 0, so 6 is
            // added to reach the second page.
            this.selectedIndex += this.rowsPerPage * (pages - 1);
            lastPage = pages - 1;
         } else {
            this.selectedIndex += this.rowsPerPage * pages;
            lastPage = pages;
         }

         this.scrollTop = this.scrollTop + this.rowsPerPage * lastPage;
      }

      savedIndex = this.selectedIndex;
   }

   /**
    * Moves one page forward. Stepping past the last item lets the canvas handle down and then
    * wraps back to the top whatever it returns.
    */
   public final void pageDown() {
      this.selectedIndex += this.rowsPerPage;
      if(this.selectedIndex > this.items.size() - 1) {
         HexinMidlet.getCanvas().handleDown();
         this.selectedIndex = 0;
         this.scrollTop = 0;
      } else {
         this.scrollTop = this.scrollTop + this.rowsPerPage;
      }

      savedIndex = this.selectedIndex;
   }

   /**
    * Counts the rows of three needed up to the selection and shows the last gridColumns of them.
    * Example: selectedIndex 10 gives 11 / 3 = 3 plus 1 for the remainder, so 4 rows, and firstRow
    * 4 - 3 = 1.
    */
   private int computeFirstRow() {
      int rows = (this.selectedIndex + 1) / this.gridRows;
      if((this.selectedIndex + 1) % this.gridRows != 0) {
         ++rows;
      }

      int first;
      return (first = rows - this.gridColumns) < 0?0:first;
   }

   /**
    * In landscape, up and down scroll the grid view without moving the selection; in portrait they
    * move the selection one row of three. Left and right step one item, and OK activates the
    * selection. Returns false only for keys outside these and the digits 1 to 9.
    */
   public final boolean handleGridKey(int key) {
      if(key == KeypadScreen.keyUp) {
         if(KeypadScreen.landscape) {
            this.firstRow -= this.gridColumns;
            if(this.firstRow < 0) {
               this.firstRow = 0;
            }
         } else {
            if(this.selectedIndex < this.gridRows) {
               // Already on the top row: the key counts as handled, but nothing is saved or
               // repainted.
               return true;
            }

            this.selectedIndex -= this.gridRows;
            this.firstRow = this.computeFirstRow();
         }
      } else if(key == KeypadScreen.keyDown) {
         if(KeypadScreen.landscape) {
            this.firstRow += this.gridColumns;
            int rows = this.getItemCount() / this.gridRows;
            if(this.getItemCount() % this.gridRows != 0) {
               ++rows;
            }

            // Example: 10 items need 4 rows, so firstRow may not exceed 4 - 3 = 1.
            int maxFirstRow = Math.max(0, rows - this.gridColumns);
            if(this.firstRow > maxFirstRow) {
               this.firstRow = maxFirstRow;
            }
         } else {
            this.selectedIndex += this.gridRows;
            if(this.selectedIndex >= this.getItemCount()) {
               this.selectedIndex = this.getItemCount() - 1;
            }

            this.firstRow = this.computeFirstRow();
         }
      } else if(key == KeypadScreen.keyLeft) {
         if(this.selectedIndex <= 0) {
            return true;
         }

         --this.selectedIndex;
         this.firstRow = this.computeFirstRow();
      } else if(key == KeypadScreen.keyRight) {
         if(this.selectedIndex >= this.getItemCount() - 1) {
            return true;
         }

         ++this.selectedIndex;
         this.firstRow = this.computeFirstRow();
      } else if(key == KeypadScreen.keyOk) {
         if(this.selectedIndex >= 0 && this.selectedIndex < this.getItemCount()) {
            HexinMidlet.getCanvas().activateItem((short)this.selectedIndex);
         }
      } else {
         // digit keys 1-9 pick an item directly
         if(key <= 48 || key > 57) {
            return false;
         }

         int index = key - 48 - 1;
         // A digit with no matching item, or with numericKeys false, is still reported as handled.
         if(this.numericKeys && index < this.items.size()) {
            this.selectedIndex = index;
            HexinMidlet.getCanvas().activateItem((short)index);
         }
      }

      savedIndex = this.selectedIndex;
      ((Canvas)HexinMidlet.getCanvas()).repaint();
      return true;
   }

   /**
    * Routes to handleGridKey in grid mode. Otherwise up and down move the selection by one row, or
    * by one page when paged, and wrap at both ends when the canvas does not take the key. Any
    * other key except OK and the digits returns false.
    */
   public final boolean handleKey(int key) {
      if(this.gridMode) {
         return this.handleGridKey(key);
      } else {
         if(key == KeypadScreen.keyUp) {
            if(this.paged) {
               this.pageUp();
            } else if(this.selectedIndex > 0) {
               --this.selectedIndex;
            } else if(!HexinMidlet.getCanvas().handleUp()) {
               // Wrapping from the top shows the last full page: 13 items at 6 per page gives
               // scrollTop 7 and selection 12.
               if(this.items.size() - this.rowsPerPage > 0) {
                  this.scrollTop = this.items.size() - this.rowsPerPage;
               } else {
                  this.scrollTop = 0;
               }

               this.selectedIndex = this.items.size() - 1;
            }

            ((Canvas)HexinMidlet.getCanvas()).repaint();
         } else if(key == KeypadScreen.keyDown) {
            if(this.paged) {
               this.pageDown();
            } else if(this.selectedIndex < this.items.size() - 1) {
               ++this.selectedIndex;
            } else {
               // The canvas is told about the down key at the last item, and the list wraps to the
               // top whatever it returns.
               HexinMidlet.getCanvas().handleDown();
               this.selectedIndex = 0;
               this.scrollTop = 0;
            }

            ((Canvas)HexinMidlet.getCanvas()).repaint();
         } else if(key == KeypadScreen.keyOk) {
            // OK triggers activation but no repaint.
            if(this.selectedIndex < this.items.size()) {
               HexinMidlet.getCanvas().activateItem((short)this.selectedIndex);
            }
         } else {
            if(key <= 48 || key > 57) {
               return false;
            }

            int index = key - 48 - 1;
            if(this.numericKeys && index < this.items.size()) {
               this.selectedIndex = index;
               HexinMidlet.getCanvas().activateItem((short)index);
            }
         }

         savedIndex = this.selectedIndex;
         return true;
      }
   }

   public final int getItemCount() {
      return this.items.size();
   }

   /**
    * Empties every column and color store. With resetPosition false, scrollTop and selectedIndex
    * are left as they were, even if they now point past the end.
    */
   public final synchronized void clear(boolean resetPosition) {
      if(resetPosition) {
         this.scrollTop = 0;
         this.selectedIndex = 0;
      }

      this.items.removeAllElements();
      this.secondColumn.removeAllElements();
      this.thirdColumn.removeAllElements();
      this.colors.clear();
      this.secondColors.clear();
      this.thirdColors.clear();
   }

   /**
    * Adds a single-column row; secondColumn and thirdColumn are not extended. A null text is
    * appended by StringBuffer as the text "null".
    */
   public final synchronized void addItem(String text, int color) {
      this.dirty = true;
      this.mode = 1;
      StringBuffer buffer;
      (buffer = new StringBuffer(30)).append(text);
      this.items.addElement(buffer.toString());
      this.colors.push(color);
   }

   /**
    * Enabling resets the grid layout and selection and preloads each item's image. Disabling only
    * clears the flag, so list painting resumes with the current state.
    */
   public final void setGridMode(boolean enabled, KeypadScreen screen) {
      this.gridMode = enabled;
      if(enabled) {
         this.layoutGrid();
         this.loadIcons();
      }

   }

   /**
    * Fixes the grid at 3x3 and splits the area evenly; for example a width of 240 gives cellWidth
    * 80. paintGrid recomputes cellHeight without the title line.
    */
   public final void layoutGrid() {
      this.gridColumns = 3;
      this.gridRows = 3;
      this.pageSize = this.gridColumns * this.gridRows;
      this.selectedIndex = 0;
      this.gridOffsetX = 0;
      this.gridOffsetY = 0;
      this.layoutReady = false;
      this.firstRow = 0;
      this.cellWidth = (this.bottom - this.top) / this.gridColumns;
      this.cellHeight = (this.right - this.left) / this.gridRows;
   }

   /**
    * Preloads each item's image by its colors value; the returned images are discarded here.
    */
   public final void loadIcons() {
      for(int index = 0; index < this.items.size(); ++index) {
         KeypadScreen.loadImage(this.colors.get(index));
      }

   }

   /**
    * Paints the title, the clock and items from firstRow * gridColumns onward, centered in cells
    * left to right and then top to bottom, until a row would fall below the bottom edge.
    */
   public final void paintGrid(Graphics graphics) {
      graphics.setFont(Font.getFont(0, 0, KeypadScreen.fontSize));
      // setColor keeps the low 24 bits, so -1 sets every RGB bit.
      graphics.setColor(-1);
      graphics.fillRect(0, this.left + KeypadScreen.fontHeight + 1, this.bottom, KeypadScreen.screenHeight - KeypadScreen.fontHeight - 1);
      KeypadScreen.paintTitle(graphics, this.title);
      KeypadScreen.paintClock(graphics);
      int cellX = this.top + this.gridOffsetX;
      int cellY = this.left + this.gridOffsetY + KeypadScreen.fontHeight + 1;
      this.layoutReady = false;

      try {
         graphics.setColor(0);
         // Used for any item whose own image fails to load or comes back null.
         Image defaultImage = KeypadScreen.loadImage(-1);

         for(int index = this.firstRow * this.gridColumns; index < this.items.size(); ++index) {
            Image image = null;

            try {
               image = KeypadScreen.loadImage(this.colors.get(index));
            } catch (Exception e) {
               ;
            }

            if(image == null) {
               image = defaultImage;
            }

            // Cell geometry and image size come from the first painted item's image, so every cell
            // is sized from that one image.
            if(!this.layoutReady) {
               this.cellWidth = (this.bottom - this.top) / this.gridColumns;
               this.cellHeight = (this.right - this.left - KeypadScreen.fontHeight - 1) / this.gridRows;
               this.imageWidth = image.getWidth();
               this.imageHeight = image.getHeight();
               cellX = this.top + this.cellWidth / 2;
               // Without icons-only display, the cell center moves up by the text height to leave
               // room for the caption.
               cellY = this.left + (showIcons?this.cellHeight:this.cellHeight - KeypadScreen.fontHeight) / 2 + KeypadScreen.fontHeight + 1;
               this.layoutReady = true;
            }

            if(showIcons) {
               // Anchor 3 is HCENTER | VCENTER, so the image is centered on the cell point.
               graphics.drawImage(image, cellX, cellY, 3);
               if(index == this.selectedIndex) {
                  graphics.drawRoundRect(cellX - this.imageWidth / 2 - 15, cellY - this.imageHeight / 2 - 15, this.imageWidth + 30, this.imageHeight + 30, 16, 16);
               }
            } else {
               Font previousFont = graphics.getFont();
               graphics.setFont(Font.getFont(0, 0, KeypadScreen.altFontSize));
               graphics.drawImage(image, cellX, cellY, 3);
               // Anchor 17 (TOP | HCENTER) places the caption directly under the image.
               graphics.drawString((String)this.items.elementAt(index), cellX, cellY + this.imageHeight / 2, 17);
               if(index == this.selectedIndex) {
                  graphics.drawRoundRect(cellX - this.imageWidth / 2 - 10, cellY - this.imageHeight / 2 - 0, this.imageWidth + 20, this.imageHeight + KeypadScreen.fontHeight, 16, 16);
               }

               graphics.setFont(previousFont);
            }

            cellX += this.cellWidth;
            // Past the last column's center, moves to the next row; past the last row's center,
            // stops.
            if(cellX > this.bottom - this.cellWidth / 2) {
               cellY += this.cellHeight;
               cellX = this.top + this.cellWidth / 2;
               if(cellY > this.right - this.cellHeight / 2) {
                  break;
               }
            }
         }

      } catch (Exception e) {
         ;
      }
   }

   /**
    * Pressing the same char as the last call restores the shared savedIndex and returns true. A
    * new char is recorded, savedIndex is reset to 0 and false is returned.
    */
   public final boolean handleKeyChar(char key) {
      if(key == lastKey) {
         this.selectedIndex = savedIndex;
         return true;
      } else {
         lastKey = key;
         savedIndex = 0;
         return false;
      }
   }

   static {
      savedIndex = 0;
   }
}
