/*
 * Runs one swap-puzzle game on a 4-by-5 grid of picture pieces: a tap selects a piece, and a tap
 * on another piece swaps the two. The model reports changed indexes back through puzzleChanged, so
 * only those cells repaint. startGame shuffles the board and starts the clock. Once the model
 * reports the puzzle finished, gameWon records the elapsed time with the ranker and starts a timer
 * task that uncovers a win picture. Commands the canvas does not handle itself go to the delegate
 * set through setCommandListener.
 */
package com.cyrelor.games.swappuz;

import com.cyrelor.games.score.ScoreRanker;
import com.cyrelor.games.score.ScoreRankerListener;
import com.cyrelor.midlet.imageloader.ImageLoader;
import com.cyrelor.midlet.region.BorderRegion;
import com.cyrelor.midlet.region.ImageRegion;
import com.cyrelor.midlet.region.StringRegion;
import com.cyrelor.midlet.util.ContainerCanvas;
import com.cyrelor.midlet.util.MIDletContext;
import com.cyrelor.midlet.util.MIDletUtils;
import com.cyrelor.midlet.util.Region;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public class PuzzleCanvas extends ContainerCanvas implements CommandListener,
		ScoreRankerListener {
	
	/**
	 * Shared by every win animation; after destroy cancels it, it can no longer schedule tasks.
	 */
	private Timer timer=new Timer();
	
	private static final Command CMD_HINTS = new Command("提示", Command.HELP, 1);
	private static final Command CMD_END = new Command("结束", Command.STOP, 0);
	private static final Command CMD_NEW_GAME = new Command("重玩", Command.OK,
			11);

	/**
	 * Static and built on first use from the current puzzle image; a new game resets it to null so
	 * the next hint shows the new picture.
	 */
	private static Alert hintsAlert;

	/**
	 * Shared by all instances and set once by loadClassImages, except that nextPuzzle replaces the
	 * puzzle image.
	 */
	static Image IMG_PUZZLE_CURRENT = null;
	static Image IMG_SELECTED = null;
	static Image IMG_UNMATCHED = null;

	static final int IMAGES = 12;

	private static final int LOCAL_IMAGES = 3;
	private static boolean classImagesLoaded = false;

	static final int ROWS = 4;
	static final int COLS = 5;
	static final int PIECE_W = 40;
	static final int PIECE_H = 40;

	/**
	 * One model slot per grid cell, 20 in all.
	 */
	private GameModel model = new GameModel(ROWS * COLS);
	private PieceRegion[] pieceRegion = new PieceRegion[ROWS * COLS];
	private ImageRegion winImageRegion = new ImageRegion(null);
	private StringRegion statusRegion = new StringRegion();
	private BorderRegion statusBorderRegion = new BorderRegion(3);

	private static final int PUZZLE_X = 20;
	private static final int PUZZLE_Y = 25;
	private static final int STATUS_X = 20;
	private static final int STATUS_Y = 195;
	private static final int STATUS_W = 200;
	private static final int STATUS_H = 25;

	private ScoreRanker ranker;

	private final Object notifier = new Object();

	/**
	 * Cleared while a tap is handled and left cleared after a win, so no taps reach the board
	 * until resetGame sets it again.
	 */
	private boolean enableGameInput = false;

	/**
	 * Non-null only while the win animation is scheduled; resetting, ending and New Game all
	 * cancel it first.
	 */
	private TimerTask winningTask = null;

	boolean playing = false;

	private long gameStartTime;

	/**
	 * The flag makes the images load only once per class, however many canvases are built.
	 */
	private synchronized static void loadClassImages() throws IOException {
		if (classImagesLoaded)
			return;

		ImageLoader instance = ImageLoader.getInstance();
		// Picks one of the loader's puzzle images by appending a random number to the key.
		IMG_PUZZLE_CURRENT = instance.getImage("PUZZLE-"
				+ MIDletUtils.getInstance().getRandomInt(5));
		IMG_SELECTED = Image.createImage("/puzzle/selected.png");
		IMG_UNMATCHED = Image.createImage("/puzzle/unmatched.png");
		classImagesLoaded = true;
	}

	public PuzzleCanvas() throws IOException {
		super();

		loadClassImages();

		// The canvas listens to the model so a change to one piece repaints just that cell.
		model.setPuzzleListener(this);


		// Hidden until the win animation; it covers the same 200-by-160 area as the grid.
		winImageRegion.setVisible(false);
		addRegion(winImageRegion, PUZZLE_X, PUZZLE_Y, COLS * PIECE_W, ROWS
				* PIECE_H);

		
		for (int y = 0; y < ROWS; y++) {
			for (int x = 0; x < COLS; x++) {
				// Row-major index: row 2, column 3 gives 13, placed at (20+3*40, 25+2*40) = (140,
				// 105).
				int index = y * COLS + x;
				pieceRegion[index] = new PieceRegion(model, ROWS, COLS,
						index);
				addRegion(pieceRegion[index], PUZZLE_X + x * PIECE_W, PUZZLE_Y
						+ y * PIECE_H, PIECE_W, PIECE_H);
			}
		}
		// Registers with the Canvas itself, because the overriding setCommandListener below only
		// stores a delegate.
		super.setCommandListener(this);
		// The frame sits 2 pixels outside the grid on each side, hence the +4 in width and height.
		addRegion(new BorderRegion(3),
				PUZZLE_X - 2, PUZZLE_Y - 2, COLS * PIECE_W + 4, ROWS
						* PIECE_H + 4);

		statusRegion.setFont(SwapPuzzleMIDlet.SMALL_FONT);
		statusRegion.setHorizontalAlignment(1);
		statusRegion.setVerticalAlignment(16);
		statusRegion.setValue("点击\"开始\"");

		addRegion(statusRegion, STATUS_X, STATUS_Y, STATUS_W, STATUS_H);
		addRegion(statusBorderRegion, STATUS_X - 2, STATUS_Y - 2, STATUS_W + 4,
				STATUS_H + 4);

		// Leaves the board unshuffled with Play and Return offered until startGame runs.
		resetGame();
	}

	public void init(MIDletContext context) {
		setMIDletContext(context);
		ranker = (ScoreRanker) context.getAttribute("ranker");
	}

	/**
	 * Swaps in another random puzzle image; if loading fails, the current image stays.
	 */
	public void nextPuzzle() {
		try {
			ImageLoader instance = ImageLoader.getInstance();
			IMG_PUZZLE_CURRENT = instance.getImage("PUZZLE-"
					+ MIDletUtils.getInstance().getRandomInt(5));
		} catch (IOException e) {

		}
	}

	/**
	 * Restores the caller's color after clearing to white so later drawing is unaffected.
	 */
	protected void paintBackground(Graphics g) {
		int color = g.getColor();
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(color);
	}

	
	public void puzzleChanged(int index) {
		// Negative indexes are ignored.
		if (index < 0)
			return;

		Region region = pieceRegion[index];
		repaint(region.getX(), region.getY(), region.getWidth(), region
				.getHeight());
	}

	/**
	 * The first region containing the point decides the action; a tap outside the grid or on a
	 * matched piece changes nothing. With nothing selected the piece is selected, a second tap on
	 * it unselects it, and a tap on another piece swaps the two.
	 */
	protected void pointerReleased(int x, int y) {
		boolean gameFinished = false;
		if (!enableGameInput)
			return;

		// The flag is checked again under the model lock so two overlapping calls cannot both
		// handle a tap.
		synchronized (model) {
			if (!enableGameInput)
				return;
			enableGameInput = false;

			for (int i = 0; i < pieceRegion.length; i++) {
				Region region = pieceRegion[i];
				if (MIDletUtils.getInstance().rectangleContains(
						region.getX(), region.getY(), region.getWidth(),
						region.getHeight(), x, y)) {
					if (!model.isMatched(i)) {
						int oldSelectedPiece = model.getSelected();
						if (oldSelectedPiece < 0)
							model.setSelected(i);
						else if (oldSelectedPiece == i)
							model.unselect();
						else {
							model.unselect();
							model.swap(i, oldSelectedPiece);
							gameFinished = isGameFinished();
							if (gameFinished) {
								gameWon();
							} else {
								// Counts how many of the two swapped pieces are now matched,
								// choosing one of three status messages for 2, 1 or 0.
								int count = 0;
								if (model.isMatched(i))
									count++;
								if (model.isMatched(oldSelectedPiece))
									count++;

								if (count == 2)
									statusRegion.setValue("棒极了");
								else if (count == 1)
									statusRegion.setValue("干得不错");
								else
									statusRegion.setValue("再试一下");
								statusRegion.repaintRegion();
							}
						}
					}
					// Stops at the first region hit.
					break;
				}
			}

			if (!gameFinished)
				enableGameInput = true;

		}

		// Draws queued repaints at once, outside the lock.
		serviceRepaints();

	}

	private boolean isGameFinished() {
		return model.isFinished();
	}

	public void destroy() {
		timer.cancel();
		super.destroy();
	}

	public void gameWon() {
		// Elapsed time since startGame. For example, 12345 ms is shown as "12.34" and 12045 ms as
		// "12.04", because the hundredths are ms / 10, padded to two digits.
		long t1 = System.currentTimeMillis() - gameStartTime;
		long sec = t1 / 1000;
		long ms = t1 % 1000;
		TimeScore score = new TimeScore(t1);
		int result = -1;
		try {
			// A negative result selects the plain time message below; any other value selects the
			// new-record one.
			result = ranker.recordScore(this, score);
		} catch (RecordStoreException e) {
			statusRegion.setValue("出错.没有记录被保存.");
		}

		if (result < 0)
			statusRegion.setValue("时间: " + sec + "." + (ms < 100 ? "0" : "") + (ms / 10) + "秒");
		else
			statusRegion.setValue("新记录: " + sec + "." + (ms < 100 ? "0" : "") + (ms / 10) + "秒");
		statusRegion.repaintRegion();

		// After a win only Return and New Game are offered.
		removeCommand(CMD_HINTS);
		removeCommand(CMD_END);
		addCommand(SwapPuzzleMIDlet.CMD_RETURN);
		addCommand(CMD_NEW_GAME);

		serviceRepaints();

		// Plays the platform's error alert sound as the win signal.
		AlertType.ERROR.playSound(Display.getDisplay(getMIDletContext()
				.getMIDlet()));

		winImageRegion.setVisible(true);
		winImageRegion.setImageLocator("/puzzle/win1.png");
		// Uncovers the win picture piece by piece.
		winningTask = new WinningTask(this);
		// First step after 1 second, then every 100 ms: with 20 pieces the last one disappears at
		// 2.9 s and the second image shows at 3.7 s.
		timer.schedule(winningTask, 1000, 100);
	}

	/**
	 * Stops play and any win animation, then returns the display to the MIDlet's opening screen.
	 */
	private void endGame() {
		playing = false;
		enableGameInput = false;
		if (winningTask != null) {
			winningTask.cancel();
			winningTask = null;
		}

		removeCommand(CMD_HINTS);
		removeCommand(CMD_END);
		removeCommand(CMD_NEW_GAME);
		repaint();

		SwapPuzzleMIDlet midlet = (SwapPuzzleMIDlet) getMIDletContext()
				.getMIDlet();
		Display display = Display.getDisplay(midlet);
		display.setCurrent(midlet.openScreen);

	}

	public void quitGame() {
		endGame();
	}

	/**
	 * Restores the unshuffled, fully visible board and re-enables input, with Play and Return as
	 * the only game commands.
	 */
	private void resetGame() {
		if (winningTask != null) {
			winningTask.cancel();
			winningTask = null;
		}

		winImageRegion.setVisible(false);
		for (int i = 0; i < pieceRegion.length; i++)
			pieceRegion[i].setVisible(true);

		statusRegion.setValue("点击\"开始\"");
		playing = true;
		enableGameInput = true;
		model.reset();

		removeCommand(CMD_NEW_GAME);
		removeCommand(CMD_HINTS);
		removeCommand(CMD_END);
		addCommand(SwapPuzzleMIDlet.CMD_PLAY);
		addCommand(SwapPuzzleMIDlet.CMD_RETURN);
		repaint();
	}

	/**
	 * resetGame adds Play and Return, and they are removed again here, leaving Hints and End.
	 */
	public void startGame() {
		resetGame();

		addCommand(CMD_HINTS);
		addCommand(CMD_END);

		removeCommand(CMD_NEW_GAME);
		removeCommand(SwapPuzzleMIDlet.CMD_PLAY);
		removeCommand(SwapPuzzleMIDlet.CMD_RETURN);
		model.shuffle();
		statusRegion.setVisible(true);
		statusRegion.setValue("游戏开始");
		statusBorderRegion.setVisible(true);
		repaint();
		serviceRepaints();
		// The clock starts only after the shuffled board has been drawn, so drawing time is not
		// counted.
		gameStartTime = System.currentTimeMillis();
	}

	Image offImage;

	/**
	 * The off-screen image is created once at the canvas size and takes the caller's clip, so the
	 * container redraws only the dirty area into it before the whole buffer is copied to the
	 * screen.
	 */
	public void paint(Graphics g) {
		if (offImage == null)
			offImage = Image.createImage(getWidth(), getHeight());

		Graphics offGrapaphics = offImage.getGraphics();
		offGrapaphics.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight());
		super.paint(offGrapaphics);
		g.drawImage(offImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Delegate for commands this canvas does not handle; setCommandListener replaces it rather
	 * than adding to it.
	 */
	CommandListener listener = null;

	public void removeCommandListener() {
		listener = null;
	}

	public void setCommandListener(CommandListener l) {
		listener = l;
	}

	/**
	 * Handles Hints, End and New Game here and passes any other command, such as Play or Return,
	 * to the delegate if one is set.
	 */
	public synchronized void commandAction(Command c, Displayable d) {
		if (c == CMD_HINTS) {
			if (hintsAlert == null) {
				hintsAlert = new Alert("提示", null, IMG_PUZZLE_CURRENT,
						AlertType.INFO);
				hintsAlert.setTimeout(Alert.FOREVER);
			}

			Display display = Display.getDisplay(getMIDletContext()
					.getMIDlet());
			display.setCurrent(hintsAlert);
		} else if (c == CMD_END) {
			quitGame();
		} else if (c == CMD_NEW_GAME) {
			if (winningTask != null) {
				winningTask.cancel();
				winningTask = null;
			}
			// The message is flushed to the screen before nextPuzzle, since loading the image may
			// take a while.
			statusRegion.setValue("加载图片 请稍等...");
			statusRegion.repaintRegion();
			serviceRepaints();
			nextPuzzle();
			hintsAlert = null;
			resetGame();
		} else if (listener != null) {
			listener.commandAction(c, d);
		}
	}

	/**
	 * Status feedback while the ranker stores a new score.
	 */
	public void scoreUpdating() {
		statusRegion.setValue("更新记录中");
		statusRegion.repaintRegion();
	}

	public void scoreUpdated() {
		statusRegion.setValue("记录被更新");
		statusRegion.repaintRegion();

	}

	/**
	 * Loading events need no display here.
	 */
	public void scoreLoading() {
	}

	public void scoreLoaded() {
	}

	/**
	 * Hides the pieces one at a time in random order, then switches to the
	 * second winning image and cancels itself.
	 */
	private static class WinningTask extends TimerTask {
		/**
		 * The first remaining slots of order hold the indexes still visible; remaining keeps
		 * counting down past zero to time the pause before the second image.
		 */
		int remaining, order[];

		private final PuzzleCanvas canvas;

		WinningTask(PuzzleCanvas c) {
			canvas = c;
			order = new int[canvas.pieceRegion.length];
			remaining = order.length;
			for (int j = 0; j < order.length; j++)
				order[j] = j;
		}

		public void run() {
			if (remaining > 0) {
				// Picks a random visible piece, hides it and moves the last visible index into its
				// slot, so each piece is hidden exactly once.
				int index = MIDletUtils.getRandomInt(remaining);
				canvas.pieceRegion[order[index]].setVisible(false);
				canvas.puzzleChanged(order[index]);
				order[index] = order[remaining - 1];
				canvas.serviceRepaints();
			}

			else if (remaining < -6) {
				canvas.winImageRegion.setImageLocator("/puzzle/win2.png");
				canvas.winImageRegion.repaintRegion();
				// Clearing the canvas field lets a later reset skip cancelling a finished task.
				canvas.winningTask = null;
				this.cancel();
				canvas.repaint();
				canvas.serviceRepaints();
			}
			remaining--;

		}
	}
}
