package LanroFen;

import javax.microedition.lcdui.Canvas;

/**
 * Game actions on the game screen: a direction walks one cell, keys held count up for the
 * ticker's repeat, and any key pages a dialogue; the confirm dialog and the menu box take keys.
 */
public class KeyHandler {
	public DemonTower midlet;
	public GameScreen state;

	public KeyHandler(DemonTower midlet, GameScreen state) {
		this.midlet = midlet;
		this.state = state;
	}

	/**
	 * Held counts rise for every key, even one a dialog then consumes.
	 */
	public void keyPressee(int action) {
		if (action == Canvas.UP) {
			state.upHeld++;
		} else if (action == Canvas.DOWN) {
			state.downHeld++;
		} else if (action == Canvas.LEFT) {
			state.leftHeld++;
		} else if (action == Canvas.RIGHT) {
			state.rightHeld++;
		} else if (action == Canvas.FIRE) {
			state.fireHeld++;
		}
		// Precedence: confirm dialog, menu, dialogue, menu box, then walking.
		if (state.confirmOpen) {
			if (action == Canvas.FIRE) {
				state.touchHandler.confirm(true);
			} else {
				state.touchHandler.confirm(false);
			}
		} else if (state.menuOpen) {
			// Any key closes the menu.
			state.touchHandler.closeMenu();
		} else if (state.showDialog) {
			advance();
		} else if (state.showMenuBox) {
			if (action == Canvas.UP && state.selectedItem > 0) {
				state.selectedItem--;
			} else if (action == Canvas.DOWN && state.selectedItem < state.choiceCount) {
				state.selectedItem++;
			} else if (action == Canvas.FIRE) {
				state.shopHandler.choose(state.selectedItem);
				// choose takes over, so the selection is not redrawn here.
				return;
			}
			state.showSelection = true;
			state.refresh();
		} else if (!state.showShop && !state.showMessage && !state.showCursor && !state.titleScreen) {
			int col = state.cursorCol;
			int row = state.cursorRow;
			if (action == Canvas.DOWN) {
				row++;
			} else if (action == Canvas.RIGHT) {
				col++;
			} else if (action == Canvas.UP) {
				row--;
			} else if (action == Canvas.LEFT) {
				col--;
			}
			state.touchHandler.walkTo(col, row);
			// the step is taken now, as a key may be released before the next tick
			state.tick();
		}
	}

	/**
	 * Shows the next page of the dialogue; after the last one the dialogue closes and its result
	 * is applied.
	 */
	public void advance() {
		state.animStep = 0;
		// Targets 16 and 26 close after one page, whatever the text length.
		if (state.dialogTarget != 16 && state.dialogTarget != 26
				&& state.dialogIndex < state.dialogText.length - 1) {
			state.dialogIndex++;
		} else {
			state.showDialog = false;
			state.mode = 2;
			state.questChecker.checkQuest();
		}
		state.refresh();
	}
}
