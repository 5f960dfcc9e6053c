/*
 * Loads a level's tile map from a resource and paints it row by row into a 240 by 360 off-screen
 * buffer, used as a ring of fifteen 24-pixel rows. It then copies that buffer to the screen in two
 * pieces so the picture scrolls without a seam. loadLevel fills the first 15 rows, and
 * drawScrolled adds one row when the scroll passes the rows already drawn. tiles must be set
 * before loadLevel runs.
 */
package selmerio;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageBackground {
  Image tiles;
  GameScreen canvas;
  Graphics bufferGraphics;
  Image buffer;
  short[] cellData;
  short levelRows, currentRow;
  final short initialValue = 100;

  public StageBackground(GameScreen gs) {
    this.canvas = gs;
    this.buffer = Image.createImage( 240, 360);
    this.bufferGraphics = buffer.getGraphics();
    // Room for 100 rows of 10 cells.
    this.cellData = new short[1000];
  }

  void loadLevel( byte levelNumber) {
    byte[] headerBuf = new byte[2];

    try {
      DataInputStream stream = new DataInputStream( this.getClass().getResourceAsStream( "/bg" + levelNumber + ".out"));
      // little-endian 16-bit values: row count, then 10 cells per row
      stream.readFully( headerBuf);
      this.levelRows = (short)((headerBuf[0] & 0xff) + (((headerBuf[1] << 8) & 0xff00)));
      for( int i = 0; i < levelRows * 10; i++) {
        stream.readFully( headerBuf);
        this.cellData[i] = (short)((headerBuf[0] & 0xff) + (((headerBuf[1] << 8) & 0xff00)));
      }
      stream.close();
    } catch( Exception e) {
      System.out.println( "fxxx j-garbage at lev=" + levelNumber + " : " + e.getMessage());
    }
    currentRow = 0;
    while( currentRow < 15) drawNextRow();
  }

  void drawNextRow() {
    // A value v picks tile column v % 10 and row v / 10 of a 24-pixel sheet, so 37 reads from
    // (168, 72), and 1203 draws tile 03 with tile 12 on top. Row r lands in ring slot 14 - r % 15,
    // so later rows sit higher.
    for( int i = 0; i < 10; i++) {
      // values above 99 hold two stacked tiles: lower two digits first, then the upper ones
      if( cellData[ currentRow * 10 + i] > 99) {
        SpriteDrawer.drawRegion( bufferGraphics, tiles, 24 * (cellData[ currentRow * 10 + i] % 100 % 10), 24 * (cellData[ currentRow * 10 + i] % 100 / 10), 24 * i, 24 * (14 - (currentRow % 15)), 24, 24);
        SpriteDrawer.drawRegion( bufferGraphics, tiles, 24 * (cellData[ currentRow * 10 + i] / 100 % 10), 24 * (cellData[ currentRow * 10 + i] / 100 / 10), 24 * i, 24 * (14 - (currentRow % 15)), 24, 24);
      } else {
        SpriteDrawer.drawRegion( bufferGraphics, tiles, 24 * (cellData[ currentRow * 10 + i] % 10), 24 * (cellData[ currentRow * 10 + i] / 10), 24 * i, 24 * (14 - (currentRow % 15)), 24, 24);
      }
    }
    currentRow++;
  }

  void drawScrolled( Graphics g, int scrollY) {
    // At most one row is added per call, once scrollY / 24 reaches the number of rows already
    // drawn.
    if( scrollY / 24 >= currentRow) drawNextRow();
    // The ring is shown in two copies: scrollY 100 puts buffer y 259 onward at the screen top and
    // buffer y 0 onward at screen y 100. The second copy is skipped when the wrap point falls
    // below the 320-pixel view.
    SpriteDrawer.drawRegion( g, buffer, 0, 359 - scrollY % 360, 0, 0, 240, 320);
    if( scrollY % 360 <= 320) SpriteDrawer.drawRegion( g, buffer, 0, 0, 0, scrollY % 360, 240, 320);
  }

}
