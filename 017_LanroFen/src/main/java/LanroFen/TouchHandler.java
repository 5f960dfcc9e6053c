package LanroFen;

/**
 * Taps on the game screen: the confirm dialog, the menu button and its list, dialogue paging,
 * menu-box choices, the two item buttons of the top bar, and a map cell in the hero's row or
 * column as the walk target.
 */
public class TouchHandler {
	public DemonTower midlet;
	public GameScreen state;

	public TouchHandler(DemonTower midlet, GameScreen state) {
		this.midlet = midlet;
		this.state = state;
	}

	/**
	 * The order decides who gets the tap: the confirm dialog, then the open menu, the dialogue and
	 * the menu box each take every tap before the buttons and the map. While a fight panel,
	 * message, cursor or title is up, taps are ignored.
	 */
	public void pointerPressed(int x, int y) {
		if (state.confirmOpen) {
			if (state.okButton.contains(x, y)) {
				confirm(true);
			} else if (state.cancelButton.contains(x, y)) {
				confirm(false);
			}
		} else if (state.menuOpen) {
			// Rows start 2 px below menuY and are lineHeight high.
			int i = (y - state.menuY - 2) / state.lineHeight;
			// A tap beside or above the list closes the menu. An index up to menuCount reaches
			// chooseMenu, which ignores indices past 5.
			if (x < state.menuX || x >= state.menuX + state.menuWidth || y < state.menuY + 2 || i > state.menuCount) {
				closeMenu();
			} else {
				chooseMenu(i);
			}
		} else if (state.showDialog) {
			state.keyHandler.advance();
		} else if (state.showMenuBox) {
			// Rows of the box are lineHeight + 1 high. An index equal to choiceCount passes and is
			// taken by choose as leave.
			int i = (y - state.listTop) / (state.lineHeight + 1);
			if (y >= state.listTop && i <= state.choiceCount) {
				state.selectedItem = i;
				state.shopHandler.choose(i);
			}
		} else if (state.showShop || state.showMessage || state.showCursor || state.titleScreen) {
			return;
		} else if (state.menuButton.contains(x, y)) {
			state.clearInput();
			state.menuOpen = true;
			state.refresh();
		} else if (state.showLeftButton && state.leftButton.contains(x, y)) {
			midlet.showPause();
		} else if (state.showRightButton && state.rightButton.contains(x, y)) {
			midlet.showShop();
		} else if (x >= state.mapLeft && y >= state.mapTop) {
			walkTo((x - state.mapLeft) / state.tileSize, (y - state.mapTop) / state.tileSize);
		}
	}

	/**
	 * Sets a cell in the hero's row or column as the walk target and turns him towards it.
	 */
	public void walkTo(int col, int row) {
		// Exactly one of column and row must match the hero's. Diagonal cells, the hero's own cell
		// and cells outside the map are ignored.
		if (col < 0 || row < 0 || col >= GameScreen.mapCols || row >= GameScreen.mapRows
				|| (col == state.cursorCol) == (row == state.cursorRow)) {
			return;
		}
		// cursorKind: 0 down, 1 right, 2 up, 3 left.
		if (row > state.cursorRow) {
			state.cursorKind = 0;
		} else if (col > state.cursorCol) {
			state.cursorKind = 1;
		} else if (row < state.cursorRow) {
			state.cursorKind = 2;
		} else {
			state.cursorKind = 3;
		}
		state.markCol = col;
		state.markRow = row;
		state.animStep = 0;
		state.selecting = true;
		state.mode = 2;
		state.refresh();
	}

	/**
	 * Rows: 0 save, 1 music, 2 hints, 3 restart, 4 close, 5 ask before leaving. Any other index
	 * does nothing.
	 */
	public void chooseMenu(int i) {
		if (i == 0) {
			midlet.saveGame();
			closeMenu();
		} else if (i == 1) {
			midlet.musicEnabled = !midlet.musicEnabled;
			if (midlet.musicEnabled) {
				midlet.playTrack("BG1.mid");
			} else {
				midlet.stopMusic();
			}
			state.refresh();
		} else if (i == 2) {
			midlet.hintsEnabled = !midlet.hintsEnabled;
			state.refresh();
		} else if (i == 3) {
			midlet.startGame(false);
		} else if (i == 4) {
			closeMenu();
		} else if (i == 5) {
			// The menu closes first, so only the confirm dialog answers the next tap.
			closeMenu();
			state.confirmOpen = true;
			state.refresh();
		}
	}

	public void closeMenu() {
		state.menuOpen = false;
		state.mode = 2;
		state.refresh();
	}

	/**
	 * OK leaves for the main menu, cancel goes back to the game.
	 */
	public void confirm(boolean ok) {
		state.confirmOpen = false;
		if (ok) {
			midlet.showMainMenu();
		} else {
			state.mode = 2;
			state.refresh();
		}
	}
}
