/*
 * Draws and edits a grid of character cells for code entry, where values 0–9 mean digits and 10–35
 * the letters A to Z. setup must run before paint or key handling, because it picks the layout,
 * computes each cell's screen position and adopts the caller's cells array. Key presses and setRow
 * then change that array in place. Key handlers move a wrapping cursor, cycle values or type
 * digits, update repeats the cycling while an arrow is held, and getRowText turns a row back into
 * text.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InputGrid {
	private short originX, originY;
	private Image labelImage, fontImage, inputImage, arrowImage, starImage;
	private int[][] cellOffsets;
	/**
	 * Absolute screen position of each cell as {x, y}: the origin, plus the row offset, plus 10 px
	 * per column.
	 */
	private int[][][] cellCoords;
	private int[][] cells;
	/**
	 * Rows marked true draw a star over each cell except the one under the cursor, so their values
	 * stay hidden.
	 */
	private boolean[] rowEnabled;
	public int cursorRow, cursorCol;
	private byte colCount;
	private boolean showUpArrow, showDownArrow;
	public long lastUpTime, lastDownTime;

	public InputGrid() {
		try {
			this.labelImage = ResourceLoader.getInstance().loadImage("ilab.png", "/land.pkg");
			this.fontImage = ResourceLoader.getInstance().loadImage("ifont.png", "/land.pkg");
			this.arrowImage = ResourceLoader.getInstance().loadImage("iarr.png", "/land.pkg");
			this.starImage = ResourceLoader.getInstance().loadImage("star.png", "/land.pkg");
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public final void clearCells() {
		cells = null;
	}

	/**
	 * Type 0 builds two rows of 8 cells and type 1 one row of 11. Both place cells 10 px apart
	 * from their row offsets. Any other type keeps the previous state but still resets the cursor and
	 * origin.
	 */
	public final void setup(byte type, short x, short y, int[][] inputCells) {
		try {
			int i, j;
			this.cursorRow = 0;
			this.cursorCol = 0;
			this.originX = x;
			this.originY = y;
			if (type == 0) {
				this.colCount = 8;
				this.inputImage = ResourceLoader.getInstance().loadImage("iinput.png", "/land.pkg");
				this.cellOffsets = new int[][] { { 55, 31 }, { 55, 52 } };
				this.cellCoords = new int[this.cellOffsets.length][this.colCount][2];
				for (i = 0; i < this.cellOffsets.length; i++) {
					for (j = 0; j < this.colCount; j++) {
						// For type 0 at x = 10, y = 20, row 1 column 3 lands at (10 + 55 + 30, 20
						// + 52) = (95, 72).
						this.cellCoords[i][j][0] = x + this.cellOffsets[i][0] + j * 10;
						this.cellCoords[i][j][1] = y + this.cellOffsets[i][1];
					}
				}
				this.cells = inputCells;
				this.rowEnabled = new boolean[2];
				this.rowEnabled[0] = false;
				this.rowEnabled[1] = true;
			} else if (type == 1) {
				this.colCount = 11;
				this.inputImage = ResourceLoader.getInstance().loadImage("iinput1.png", "/ingame.pkg");
				this.cellOffsets = new int[][] { { 28, 43 } };
				this.cellCoords = new int[this.cellOffsets.length][this.colCount][2];
				for (i = 0; i < this.cellOffsets.length; i++) {
					for (j = 0; j < this.colCount; j++) {
						this.cellCoords[i][j][0] = x + this.cellOffsets[i][0] + j * 10;
						this.cellCoords[i][j][1] = y + this.cellOffsets[i][1];
					}
				}
				this.cells = inputCells;
				this.rowEnabled = new boolean[1];
				this.rowEnabled[0] = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void paint(Graphics g) {
		int arrowX, arrowY;
		g.setColor(0x000000);
		g.drawImage(this.inputImage, this.originX, this.originY, 20);
		// The arrow image is drawn 15 px left of a 15 × 13 clip, so only a window of it shows; the
		// down case moves the clip 23 px lower and the image back up, which exposes its lower
		// part.
		arrowX = (short) (this.originX + this.inputImage.getWidth() - 0x16);
		arrowY = (short) (this.originY + 0x1c);
		if (this.showUpArrow) {
			g.setClip(arrowX, arrowY, 0x0f, 0x0d);
			g.drawImage(this.arrowImage, arrowX - 0x0f, arrowY, 20);
		} else if (this.showDownArrow) {
			arrowY += 0x17;
			g.setClip(arrowX, arrowY, 0x0f, 0x0d);
			g.drawImage(this.arrowImage, arrowX - 0x0f, arrowY - 0x17, 20);
		}
		for (byte i = 0; i < this.cellOffsets.length; i++) {
			for (byte j = 0; j < this.colCount; j++) {
				g.setClip(this.cellCoords[i][j][0], this.cellCoords[i][j][1], 0x09, 0x0a);
				if (this.rowEnabled[i] && (this.cursorRow == i && this.cursorCol == j) == false) {
					g.drawImage(this.starImage, this.cellCoords[i][j][0], this.cellCoords[i][j][1], 20);
				} else {
					this.drawCell(g, i, j);
				}
			}
		}
		// The clip is widened back to the whole screen so that the cursor rectangle, which reaches
		// 1 px left of and 3 px above its cell, is not cut by the last cell's 9 × 10 clip.
		g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
		g.drawRect(this.cellCoords[this.cursorRow][this.cursorCol][0] - 0x01,
				this.cellCoords[this.cursorRow][this.cursorCol][1] - 0x03, 0x0a, 0x0d);
	}

	// 0-9 取自数字图，10-35 取自字母图
	private void drawCell(Graphics g, int row, int col) {
		// Each image is a strip of 9 px glyphs; shifting it left by 9 × index puts the wanted
		// glyph under the cell's clip, e.g. value 12 shifts the letter strip 18 px.
		if (this.cells[row][col] < 0x0a) {
			g.drawImage(this.labelImage, this.cellCoords[row][col][0] - 0x09 * this.cells[row][col],
					this.cellCoords[row][col][1], 20);
		} else {
			g.drawImage(this.fontImage, this.cellCoords[row][col][0] - 0x09 * (this.cells[row][col] - 10),
					this.cellCoords[row][col][1], 20);
		}
	}

	public final void onKeyReleased(int key) {
		switch (key) {
		case Canvas.UP:
			this.showUpArrow = false;
			break;
		case Canvas.DOWN:
			this.showDownArrow = false;
			break;
		}
	}

	/**
	 * LEFT at column 0 wraps to the last column of the previous row, and from row 0 to the last
	 * row; RIGHT mirrors this. Digit key codes '0' to '9' store the digit straight into the cursor
	 * cell.
	 */
	public final void onKeyPressed(int key, int keyCode) {
		switch (key) {
		case Canvas.UP:
			this.lastUpTime = System.currentTimeMillis();
			this.showUpArrow = true;
			this.incrementCell();
			break;
		case Canvas.LEFT:
			if (this.cursorCol == 0) {
				if (this.cursorRow == 0) {
					this.cursorRow = this.cells.length - 1;
				} else {
					this.cursorRow--;
				}
				this.cursorCol = this.colCount - 1;
			} else {
				this.cursorCol--;
			}
			break;
		case Canvas.RIGHT:
			if (this.cursorCol == this.colCount - 1) {
				if (this.cursorRow == this.cells.length - 1) {
					this.cursorRow = 0;
				} else {
					this.cursorRow++;
				}
				this.cursorCol = 0;
			} else {
				this.cursorCol++;
			}
			break;
		case Canvas.DOWN:
			this.lastDownTime = System.currentTimeMillis();
			this.showDownArrow = true;
			this.decrementCell();
			break;
		default:
			switch (keyCode) {
			case 0x30:
			case 0x31:
			case 0x32:
			case 0x33:
			case 0x34:
			case 0x35:
			case 0x36:
			case 0x37:
			case 0x38:
			case 0x39:
				this.cells[this.cursorRow][this.cursorCol] = keyCode - 0x30;
				break;
			}
		}
	}

	// 按住方向键超过 500 毫秒时连续调整
	public final void update() {
		// The press time is not refreshed, so once 500 ms have passed, every call steps the value
		// again until the key is released.
		if (this.showUpArrow && System.currentTimeMillis() - this.lastUpTime > 500L) {
			this.incrementCell();
		} else if (this.showDownArrow && System.currentTimeMillis() - this.lastDownTime > 500L) {
			this.decrementCell();
		}
	}

	/**
	 * Row 0 cycles through 0–35 and other rows through 0–9; a value at the limit wraps to 0, so 9
	 * in row 1 becomes 0.
	 */
	private void incrementCell() {
		int limit = 0x00;
		if (this.cursorRow == 0) {
			limit = 0x23;
		} else {
			limit = 0x09;
		}
		if (this.cells[this.cursorRow][this.cursorCol] == limit) {
			this.cells[this.cursorRow][this.cursorCol] = 0;
		} else {
			this.cells[this.cursorRow][this.cursorCol]++;
		}
	}

	private void decrementCell() {
		int limit = 0x00;
		if (this.cursorRow == 0) {
			limit = 0x23;
		} else {
			limit = 0x09;
		}
		// Wraps the other way: 0 becomes 35 in row 0, or 9 in other rows.
		if (this.cells[this.cursorRow][this.cursorCol] == 0) {
			this.cells[this.cursorRow][this.cursorCol] = limit;
		} else {
			this.cells[this.cursorRow][this.cursorCol]--;
		}
	}

	/**
	 * Writes only as many cells as both the row and the string have and leaves later cells
	 * untouched; a row past the end is ignored. "A7" sets 10 and 7, and any character outside
	 * '0'–'9' and 'A'–'Z' stores 0 and is logged.
	 */
	public final void setRow(int row, String value) {
		if (row >= this.cells.length) {
			return;
		}
		int i = 0;
		for (i = 0; i < this.cells[row].length; i++) {
			if (i >= value.length()) {
				break;
			}
			char ch = value.charAt(i);
			if (ch >= 0x30 && (ch <= 0x39 || ch >= 0x41) && ch <= 0x5a) {
				if (ch < 0x3a) {
					this.cells[row][i] = ch - 0x30;
				} else {
					this.cells[row][i] = ch - 0x41 + 10;
				}
			} else {
				this.cells[row][i] = 0;
				DebugLog.log("JInput char is uncertainty!");
			}
		}
	}

	/**
	 * Reverses setRow over the whole row, e.g. values 10 and 7 give "A7"; returns null for a row
	 * past the end.
	 */
	public final String getRowText(int row) {
		if (row >= this.cells.length) {
			return null;
		}
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < this.cells[row].length; i++) {
			if (this.cells[row][i] < 10) {
				str.append(this.cells[row][i]);
			} else {
				str.append((char) (this.cells[row][i] - 10 + 0x41));
			}
		}
		return str.toString();
	}
}
