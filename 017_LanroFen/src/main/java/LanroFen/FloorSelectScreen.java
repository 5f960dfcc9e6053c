/*
 * Shows every reachable floor, 1 to maxFloor + 1, as a three-column grid of bevelled cells and
 * jumps the game to the chosen floor. The cursor moves with the game-action keys, and a tap
 * hit-tests the same row and column pitch that paint uses, so both layouts must change together.
 * enterFloor marks the departing map cell, switches state.floor through the level loader and sets
 * titleScreen, which makes GameTicker.tick wait 500 ms before redrawing.
 */
package LanroFen;

import javax.microedition.lcdui.Graphics;

public class FloorSelectScreen extends BaseCanvas {
	public GameScreen state;
	public DemonTower tower;
	public int pressedCol = -1;
	public int pressedRow = -1;
	/**
	 * Used only by cursor movement; paint, pointerPressed and keyPressee compute with a literal 3,
	 * so this must stay 3.
	 */
	public int columns = 3;
	public int rowCount = 0;
	public int selRow = 0;
	public int selCol = 0;
	Button backButton;
	int gridTop = 0;
	int rowGap = 5;
	int cellGap = 0;
	int cellWidth = 0;

	public FloorSelectScreen(DemonTower tower, GameScreen state) {
		this.tower = tower;
		this.state = state;
		this.setFullScreenMode(true);
		this.loadFont();
		// Cells are sized for a two-digit label plus 2 px of border; the four gaps are the left
		// margin, two inner gaps and the right margin, so width 240 with cells of 60 gives gaps of
		// 15.
		this.cellWidth = super.font.stringWidth("第15层") + 2;
		this.cellGap = (BaseCanvas.screenWidth - 3 * this.cellWidth) / 4;
		this.backButton = new Button();
		this.backButton.loadImages("back");
	}

	public void paint(Graphics graphics) {
		graphics.setColor(0, 32, 0);
		graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		int top = 5;
		graphics.setColor(255, 255, 255);
		String title = "楼间跳跃";
		int titleWidth = super.font.stringWidth(title);
		// Centres the title and the back button as one block with 25 px between them.
		int titleX = (BaseCanvas.screenWidth - titleWidth - this.backButton.width - 25) / 2;
		graphics.drawString(title, titleX, top, 20);
		this.backButton.setPosition(titleX + titleWidth + 25, top + (super.lineHeight - this.backButton.height) / 2);
		this.backButton.draw(graphics);
		int rowY = top + (super.lineHeight + 6);
		this.gridTop = rowY;
		int floorCount = state.maxFloor + 1;
		// Ceiling of floors over three: maxFloor 9 gives 10 floors and 4 rows.
		int rows = floorCount / 3;
		if ((state.maxFloor + 1) % 3 != 0) {
			++rows;
		}

		this.rowCount = rows;
		int floorIndex = 0;

		for (int row = 0; row < rows; ++row) {
			int cellX = this.cellGap;

			// floorIndex runs on across rows and stops after maxFloor, so only the last row can be
			// short; col advances at the end of the body.
			for (int col = 0; col < 3 && floorIndex <= this.state.maxFloor; ++floorIndex) {
				graphics.setColor(255, 255, 0);
				String label = (new StringBuffer("第")).append(floorIndex + 1).append("层").toString();
				graphics.drawString(label, cellX + 1 + (this.cellWidth - super.font.stringWidth(label)) / 2, rowY + 2, 20);
				// The red selection box wins over the cyan current-floor box, which wins over the
				// plain bevel.
				if (row == this.selRow && col == this.selCol) {
					graphics.setColor(255, 0, 0);
					graphics.drawRect(cellX, rowY, this.cellWidth + 1, super.lineHeight + 2);
				} else if (floorIndex == this.state.floor) {
					graphics.setColor(0, 255, 255);
					graphics.drawRect(cellX, rowY, this.cellWidth, super.lineHeight + 2);
				} else {
					if (row == this.pressedRow && col == this.pressedCol) {
						graphics.setColor(128, 128, 128);
					} else {
						graphics.setColor(255, 255, 255);
					}

					graphics.drawLine(cellX, rowY, cellX + this.cellWidth - 1, rowY);
					graphics.drawLine(cellX, rowY, cellX, rowY + super.lineHeight + 1);
					if (row == this.pressedRow && col == this.pressedCol) {
						graphics.setColor(255, 255, 255);
					} else {
						graphics.setColor(128, 128, 128);
					}

					graphics.drawLine(cellX + this.cellWidth - 1, rowY + super.lineHeight + 1, cellX + this.cellWidth - 1, rowY);
					graphics.drawLine(cellX + this.cellWidth - 1, rowY + super.lineHeight + 1, cellX, rowY + super.lineHeight + 1);
				}

				++col;
				cellX += this.cellWidth + this.cellGap;
			}

			// This row pitch must match the one pointerPressed divides by.
			rowY += super.lineHeight + 2 + this.rowGap;
		}

	}

	public void resumeGame() {
		this.state.pauseFlag = false;
	}

	public void moveUp() {
		if (this.selRow > 0) {
			--this.selRow;
			this.refresh();
		}

	}

	public void moveLeft() {
		if (this.selCol > 0) {
			--this.selCol;
			this.refresh();
		}

	}

	public void moveDown() {
		if (this.selRow < this.rowCount - 1) {
			++this.selRow;

			// the last row may be shorter, keep the cursor on an existing floor
			while (this.selCol > 0 && this.selRow * this.columns + this.selCol > this.state.maxFloor) {
				--this.selCol;
			}

			this.refresh();
		}

	}

	public void moveRight() {
		// Moves only if the cell to the right holds a floor, that is, its index is at most
		// maxFloor.
		if (this.selCol < this.columns - 1 && this.selRow * this.columns + this.selCol < this.state.maxFloor) {
			++this.selCol;
			this.refresh();
		}

	}

	protected void pointerPressed(int x, int y) {
		if (this.backButton.contains(x, y)) {
			this.backButton.frame = 1;
			this.backButton.needsRedraw = true;
			this.refresh();
			this.onBackReleased(x, y);
		} else if (y > this.gridTop) {
			int row = (y - this.gridTop) / (super.lineHeight + 2 + this.rowGap);
			// The column division ignores the leading gap, so the exact bounds test below rejects
			// taps in gaps: with gap 15 and width 60, x 80 gives column 1, whose cell starts at
			// 90, so nothing happens.
			int col = x / (this.cellGap + this.cellWidth);
			if (col < 3 && row < this.rowCount) {
				int floor = 3 * row + col;
				if (floor <= this.state.maxFloor) {
					int cellX = this.cellGap + (this.cellGap + this.cellWidth) * col;
					int cellY = this.gridTop + (this.rowGap + super.lineHeight + 2) * row;
					if (x >= cellX && x < cellX + this.cellWidth && y >= cellY && y < cellY + super.lineHeight + 2) {
						// The pressed look is set for one refresh and cleared again before the
						// floor switch.
						this.pressedCol = col;
						this.pressedRow = row;
						this.refresh();
						this.pressedCol = -1;
						this.pressedRow = -1;
						this.enterFloor(floor);
					}
				}
			}
		}

	}

	public void onBackReleased(int x, int y) {
		if (this.backButton.contains(x, y)) {
			this.backButton.frame = 0;
			this.backButton.needsRedraw = true;
			this.tower.resumeGameplay();
		}

	}

	public void enterFloor(int floor) {
		// Writes 1 into the departing floor's mapData cell under the cursor before state.floor
		// changes.
		this.state.mapData[this.state.floor][this.state.cursorCol][this.state.cursorRow] = 1;
		int previousFloor = this.state.floor;
		this.state.floor = floor;
		// A lower floor index loads from above; a higher or the same floor loads from below.
		if (floor < previousFloor) {
			this.state.levelLoader.enterFloorFromAbove();
		} else {
			this.state.levelLoader.enterFloorFromBelow();
		}

		this.state.pauseFlag = false;
		this.state.titleScreen = true;
		this.tower.resumeGameplay();
	}

	/**
	 * FIRE (8) jumps to the selected floor; LEFT (2), RIGHT (5), UP (1) and DOWN (6) move the
	 * cursor.
	 */
	protected void keyPressee(int keyCode) {
		int gameAction = this.getGameAction(keyCode);
		if (gameAction == 8) {
			this.enterFloor(3 * this.selRow + this.selCol);
		} else if (gameAction == 2) {
			this.moveLeft();
		} else if (gameAction == 5) {
			this.moveRight();
		} else if (gameAction == 1) {
			this.moveUp();
		} else if (gameAction == 6) {
			this.moveDown();
		}

	}
}
