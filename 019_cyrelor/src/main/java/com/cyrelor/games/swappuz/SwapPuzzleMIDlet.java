/*
 * Builds the puzzle's three screens once, in startApp, and switches between them in commandAction
 * on the commands that this MIDlet listens for. A ScoreRanker holding the best times is loaded at
 * start and stored in the shared context before the puzzle canvas receives that context. The same
 * ranker is passed to the best-times screen, and destroyApp closes it.
 */
package com.cyrelor.games.swappuz;

import com.cyrelor.games.score.ScoreRanker;
import com.cyrelor.midlet.imageloader.ImageLoader;
import com.cyrelor.midlet.util.MIDletContextImpl;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * The swap puzzle's MIDlet: the opening screen, the puzzle and the best times, joined by the
 * commands it owns.
 */
public class SwapPuzzleMIDlet extends MIDlet implements CommandListener {

	static final Font SMALL_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * These two commands are not private, unlike the other three.
	 */
	static final Command CMD_PLAY = new Command("开始", Command.OK, 1);
	static final Command CMD_RETURN = new Command("返回", Command.BACK, 2);

	private static final Command CMD_BEST_TIMES = new Command("最佳记录", Command.SCREEN, 3);
	private static final Command CMD_CLEAR = new Command("清除记录", Command.SCREEN, 4);
	private static final Command CMD_EXIT = new Command("退出", Command.EXIT, 5);

	Displayable openScreen;

	private PuzzleCanvas puzzleCanvas;

	private BestTimeScreen bestTimeScreen;

	private ScoreRanker ranker;

	protected void startApp() {
		// MIDP calls startApp again when the MIDlet resumes from a pause, so this guard keeps the
		// screens and the running puzzle rather than building them again.
		if (openScreen != null) {
			return;
		}
		MIDletContextImpl context = new MIDletContextImpl(this);
		ranker = new ScoreRanker("SwapPuzzleBestTimes", new TimeScoreFactory(), 3);
		context.puAttribute("ranker", ranker);
		try {
			// A failed load is ignored, and the game starts with whatever the ranker holds.
			ranker.load(null);
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		}
		// Registers the aliases PUZZLE-0 to PUZZLE-4 for /puzzle/puzzle0.png to
		// /puzzle/puzzle4.png.
		for (int i = 0; i < 5; i++) {
			ImageLoader.getInstance().putAlias("PUZZLE-" + i, "/puzzle/puzzle" + i + ".png");
		}

		Form form = new Form("拼图");
		form.append("点击\"开始\"拼图: 先后点两块交换位置, 全部归位即完成.");
		form.addCommand(CMD_PLAY);
		form.addCommand(CMD_BEST_TIMES);
		form.addCommand(CMD_EXIT);
		form.setCommandListener(this);
		openScreen = form;

		try {
			puzzleCanvas = new PuzzleCanvas();
		} catch (IOException e) {
			// Only the message text of the exception is kept in the RuntimeException.
			throw new RuntimeException(e.toString());
		}
		puzzleCanvas.init(context);
		puzzleCanvas.setCommandListener(this);

		bestTimeScreen = new BestTimeScreen(ranker);
		bestTimeScreen.addCommand(CMD_RETURN);
		bestTimeScreen.addCommand(CMD_CLEAR);
		bestTimeScreen.setCommandListener(this);

		Display.getDisplay(this).setCurrent(openScreen);
	}

	protected void pauseApp() {
	}

	/**
	 * Relies on ranker and puzzleCanvas having been set by startApp.
	 */
	protected void destroyApp(boolean unconditional) {
		try {
			ranker.close();
		} catch (RecordStoreException e) {
		}
		puzzleCanvas.destroy();
	}

	public void commandAction(Command c, Displayable d) {
		Display display = Display.getDisplay(this);
		if (c == CMD_PLAY) {
			display.setCurrent(puzzleCanvas);
			puzzleCanvas.startGame();
		} else if (c == CMD_RETURN) {
			display.setCurrent(openScreen);
		} else if (c == CMD_BEST_TIMES) {
			// Refreshed just before it is shown, so the screen reflects times saved since it was
			// last opened.
			bestTimeScreen.refresh();
			display.setCurrent(bestTimeScreen);
		} else if (c == CMD_CLEAR) {
			bestTimeScreen.reset();
		} else if (c == CMD_EXIT) {
			// MIDP does not call destroyApp after notifyDestroyed, so the cleanup runs here first.
			destroyApp(true);
			notifyDestroyed();
		}
	}
}
