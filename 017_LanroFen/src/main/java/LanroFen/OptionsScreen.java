/*
 * Options page with two checkbox rows, for tower.musicEnabled and tower.hintsEnabled, under a back
 * button. paint redraws everything only when mode is above 0 and then resets it to 0; otherwise it
 * redraws just the back button when flagged. Taps and up/down keys pick a row, fire or a tap
 * toggles it, and left, right or the back button return to the main menu.
 */
package LanroFen;

import javax.microedition.lcdui.Graphics;

public class OptionsScreen extends BaseCanvas {
	DemonTower tower;
	String[] labels = new String[2];
	int selected = 0;
	int listTop = 0;
	Button backButton;
	/**
	 * -1 while idle and 0 while pressed, so the pressed frame is drawn only once per press.
	 */
	int backPressState = -1;

	public OptionsScreen(DemonTower tower) {
		this.tower = tower;

		this.setFullScreenMode(true);
		this.loadFont();
		this.labels[0] = "开声音";
		this.labels[1] = "慢速游戏模式";
		this.backButton = new Button();
		this.backButton.loadImages("back");
		this.backButton.setPosition((BaseCanvas.screenWidth - this.backButton.width) / 2, 20);
	}

	public void paint(Graphics graphics) {
		try {
			if (super.mode > 0) {
				super.mode = 0;
				graphics.setColor(0, 32, 0);
				graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
				int x = 55;
				// Rows start 20 px below the back button, and listTop keeps that y for tap
				// hit-testing.
				int y = 40 + this.backButton.height;
				this.listTop = y;
				if (this.labels != null) {
					for (int index = 0; index < this.labels.length; ++index) {
						graphics.setColor(255, 255, 255);
						// The box is lineHeight - 4 square and sits 1.5 line heights left of the
						// text at x 55. With lineHeight 16 it is at x 31 with size 12, and a check
						// mark is a 4 px square inset by 4 px.
						graphics.fillRect(x - super.lineHeight / 2 - super.lineHeight, y + 1, super.lineHeight - 4, super.lineHeight - 4);
						graphics.setColor(0, 255, 255);
						graphics.drawRect(x - super.lineHeight / 2 - super.lineHeight, y + 1, super.lineHeight - 4, super.lineHeight - 4);
						boolean checked = false;
						if (index == 0 && this.tower.musicEnabled) {
							checked = true;
						}

						if (index == 1 && this.tower.hintsEnabled) {
							checked = true;
						}

						if (checked) {
							graphics.setColor(128, 0, 0);
							graphics.fillRect(x - super.lineHeight / 2 - super.lineHeight + 4, y + 1 + 4, super.lineHeight - 4 - 8, super.lineHeight - 4 - 8);
						}

						graphics.setColor(255, 255, 255);
						graphics.drawString(this.labels[index], x, y, 20);
						y += super.lineHeight + 10;
					}
				}

				if (this.selected >= 0) {
					int boxX = 55 - super.lineHeight / 2 - super.lineHeight - 8;
					int boxY = this.listTop + this.selected * (super.lineHeight + 10) - 3;
					graphics.setColor(255, 0, 0);
					// Both rows get the same highlight width, taken from labels[1].
					graphics.drawRect(boxX, boxY, super.lineHeight / 2 + super.lineHeight + 8 + super.font.stringWidth(this.labels[1]) + 10, super.lineHeight + 4);
				}

				this.backButton.draw(graphics);
			} else if (this.backButton.needsRedraw) {
				// Partial repaint: Button.draw clears needsRedraw once an image is drawn.
				this.backButton.draw(graphics);
			}
		} catch (Exception e) {
		}

	}

	public void activateSelected() {
		if (this.selected >= 0 && this.selected < 2) {
			if (this.selected == 0) {
				this.tower.musicEnabled = !this.tower.musicEnabled;
				if (!this.tower.musicEnabled) {
					this.tower.stopMusic();
				} else {
					this.tower.playTrack("BG0.mid");
				}
			} else if (this.selected == 1) {
				this.tower.hintsEnabled = !this.tower.hintsEnabled;
			}

			// mode 2 forces the full repaint branch in paint.
			super.mode = 2;
			this.refresh();
		}

	}

	protected void pointerPressed(int x, int y) {
		if (this.backButton.contains(x, y)) {
			if (this.backPressState == -1) {
				this.backPressState = 0;
				this.backButton.frame = 1;
				this.backButton.needsRedraw = true;
				this.refresh();
			}

			// Called with the same point, so the press returns straight to the main menu.
			this.onBackReleased(x, y);
		} else {
			// Integer division by the row pitch lineHeight + 10. With lineHeight 16, a tap 30 px
			// below listTop picks row 1, one 10 px above truncates to row 0, and rows 2 and up are
			// ignored by activateSelected.
			this.selected = (y - this.listTop) / (super.lineHeight + 10);
			this.activateSelected();
		}

	}

	public void onBackReleased(int x, int y) {
		if (this.backButton.contains(x, y)) {
			this.backPressState = -1;
			this.backButton.frame = 0;
			this.backButton.needsRedraw = true;
			this.tower.showMainMenu();
		}

	}

	protected void keyPressee(int keyCode) {
		int gameAction = this.getGameAction(keyCode);
		// LEFT (2) or RIGHT (5) leaves for the main menu; UP and DOWN stop at the first and last
		// rows.
		if (gameAction != 2 && gameAction != 5) {
			if (gameAction == 8) {
				this.activateSelected();
			} else if (gameAction == 1) {
				if (this.selected > 0) {
					--this.selected;
					super.mode = 2;
					this.refresh();
				}
			} else if (gameAction == 6 && this.selected < this.labels.length - 1) {
				++this.selected;
				super.mode = 2;
				this.refresh();
			}
		} else {
			this.tower.showMainMenu();
		}

	}
}
