package LanroFen;

/**
 * Applies what a finished dialogue brings: the prisoners on floor 1 give a present and leave,
 * on floor 14 the old man trades the sword (+110 attack) for 500 experience and the merchant
 * the shield (+120 defence) for 800 coins, and the princess starts the ending.
 */
public class QuestChecker {
	public DemonTower midlet;
	public GameScreen state;

	public QuestChecker(DemonTower midlet, GameScreen state) {
		this.midlet = midlet;
		this.state = state;
	}

	public void checkQuest() {
		int target = state.dialogTarget;
		// Floor 1 and floor 14 speakers share targets 101 and 102.
		if (target == 101 && state.floor == 1) {
			giveItem(19);
		} else if (target == 102 && state.floor == 1) {
			giveItem(21);
		} else if (target == 101 && state.floor == 14) {
			// Short of the price, nothing happens and the speaker stays.
			if (state.exp >= 500) {
				state.exp -= 500;
				GameScreen.attack += 110;
				leave();
			}
		} else if (target == 102 && state.floor == 14) {
			// The 800 is taken from hp.
			if (state.hp >= 800) {
				state.hp -= 800;
				GameScreen.defense += 120;
				leave();
			}
		} else if (target == 103) {
			state.selecting = false;
			state.animStep = 0;
			state.spareLabels = null;
			state.gameOver = true;
			// an ended game is not continued from the main menu
			state.busy = true;
		}
	}

	void giveItem(int item) {
		state.message = state.itemEffects.applyItemEffect(item);
		leave();
		// the map is drawn again without the dialogue before the message covers it
		state.refresh();
		state.animStep = 0;
		state.showMessage = true;
	}

	/**
	 * The speaker, on the cell the hero faces, leaves the map.
	 */
	void leave() {
		int col = state.cursorCol;
		int row = state.cursorRow;
		if (state.cursorKind == 0) {
			// cursorKind 0 to 3 face down, right, up, left.
			row++;
		} else if (state.cursorKind == 1) {
			col++;
		} else if (state.cursorKind == 2) {
			row--;
		} else {
			col--;
		}
		// Tile 1 replaces the speaker in this floor's map.
		state.mapData[state.floor][col][row] = 1;
	}
}
