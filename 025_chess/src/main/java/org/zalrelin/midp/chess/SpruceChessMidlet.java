/*
 * Runs a chess game as a MIDP application by building a ChessCanvas on first start, attaching
 * eight menu commands to it and routing their selections to canvas methods or to two info alerts.
 * The display field doubles as the first-start marker, so setup happens once and later starts only
 * bring the board back. Command labels and alert texts all pass through decodeString.
 */
package org.zalrelin.midp.chess;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.zalrelin.midp.common.DisplayManager;

/**
 * MIDlet entry point for the chess game; wires the menu commands to the board.
 */
public class SpruceChessMidlet extends MIDlet implements CommandListener {

	/**
	 * When true, the constructor toggles DisplayManager.flag, so its effect depends on the flag's
	 * prior value.
	 */
	public static boolean swapColors = false;

	private Command exitCommand = new Command(decodeString(""), Command.OK, 2);
	private Command aboutCommand = new Command(decodeString(""), Command.HELP, 2);
	private Command helpCommand = new Command(decodeString(""), Command.HELP, 2);
	private Command newGameCommand = new Command(decodeString(""), Command.SCREEN, 2);
	private Command redoCommand = new Command(decodeString(""), Command.SCREEN, 2);
	private Command undoCommand = new Command(decodeString(""), Command.SCREEN, 2);
	private Command saveCommand = new Command(decodeString(""), Command.SCREEN, 2);
	private Command loadCommand = new Command(decodeString(""), Command.SCREEN, 2);
	private Alert aboutAlert = new Alert(decodeString(""), decodeString(""), null,
			AlertType.INFO);
	private Alert helpAlert = new Alert(decodeString(""), decodeString(""), null,
			AlertType.INFO);

	private List list = null;
	Display display = null;
	private ChessCanvas board;

	/**
	 * Only the help alert times out, after 2800 ms; the about alert stays until dismissed.
	 */
	public SpruceChessMidlet() {
		aboutAlert.setTimeout(Alert.FOREVER);
		helpAlert.setTimeout(2800);
		if (swapColors) {
			DisplayManager.flag = !DisplayManager.flag;
		}
	}

	public void startApp() {
		// A null display means this is the first start, so the canvas, commands and listener are
		// set up exactly once.
		if (display == null) {
			display = Display.getDisplay(this);
			board = new ChessCanvas(this);
			board.addCommand(exitCommand);
			board.addCommand(aboutCommand);
			board.addCommand(helpCommand);
			board.addCommand(newGameCommand);
			board.addCommand(undoCommand);
			board.addCommand(redoCommand);
			board.addCommand(saveCommand);
			board.addCommand(loadCommand);
			board.setCommandListener(this);
			new DisplayManager(display, board);
			return;
		}
		// Later starts re-show the existing board.
		display = Display.getDisplay(this);
		display.setCurrent(board);
	}

	public void pauseApp() {

	}

	public void commandAction(Command c, Displayable s) {
		// The exit branch calls destroyApp itself because notifyDestroyed does not invoke it.
		if (c == exitCommand) {
			this.destroyApp(false);
			notifyDestroyed();
		}
		if (c == aboutCommand)
			Display.getDisplay(this).setCurrent(aboutAlert, board);

		if (c == helpCommand)
			Display.getDisplay(this).setCurrent(helpAlert, board);

		if (c == newGameCommand)
			board.reset();

		if (c == undoCommand)
			board.loadGame();

		if (c == redoCommand)
			board.saveGame();

		if (c == saveCommand)
			board.showColorMenu();

		if (c == loadCommand)
			board.showDifficultyMenu();

	}

	public void destroyApp(boolean u) {
		board.cancelSearch();
	}

	// XORs each character with a repeating five-value key.
	private static String decodeString(String text) {
		char[] data = text.toCharArray();
		int length = data.length;
		// When the length is 0 or 1, the loop sets ready on its first pass and XORs on its second,
		// so every input is XORed exactly once.
		boolean ready = length > 1;

		while (true) {
			if (ready) {
				for (int i = 0; i < length; i++) {
					int key;
					// For example, index 7 gives 7 % 5 = 2 and selects key 54.
					switch (i % 5) {
					case 0:
						key = 62;
						break;
					case 1:
						key = 32;
						break;
					case 2:
						key = 54;
						break;
					case 3:
						key = 110;
						break;
					default:
						key = 5;
						break;
					}
					data[i] ^= key;
				}
				return new String(data);
			}
			ready = true;
		}
	}

}
