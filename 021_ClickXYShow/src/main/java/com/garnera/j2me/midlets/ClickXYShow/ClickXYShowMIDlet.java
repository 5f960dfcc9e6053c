/*
 * Runs a spot-the-difference game as a MIDP MIDlet, with a menu canvas, a play canvas, a help
 * canvas, a sound helper and two timer threads, all nested in one MIDlet whose fields hold the
 * shared game state. startApp builds the menu and starts the TimeOut thread. The menu opens the
 * play or help canvas, and those rebuild the menu when left. Each switch goes through
 * Display.setCurrent and drops the old canvas reference and its loaded flag, so the next visit
 * builds a fresh instance. The play canvas picks a picture trio and four answer boxes, draws two
 * panels and checks taps against the boxes, while TimeOut drains intGameTime every 500 ms and
 * repaints. Fields ending in Show remember what was last drawn, so paint redraws only what
 * changed, and resetting them forces a redraw.
 */
package com.garnera.j2me.midlets.ClickXYShow;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Implements PlayerListener so that playerUpdate receives the events of every player that
 * playMedia creates.
 */
public class ClickXYShowMIDlet extends MIDlet implements PlayerListener {
	private Display display;	

	// ============================ canvas
	private clsMainCanvas MainCanvas;
	private clsPlayCanvas PlayCanvas;
	private clsHelpCanvas HelpCanvas;
	/**
	 * Started once in startApp; its loop ends only if Thread.sleep throws.
	 */
	private TimeOut TimeOutGame;

	// ============================ Sound
	private static final int sndStart = 0;//music                 
	private static final int sndRight = 1;
	private static final int sndWrong = 2;
	private static final int sndHelp = 3;                    
	private static final int sndEnd = 4; 
	private static final int sndWon = 5;
	private static final int sndSoundOn = 6;
	/**
	 * arrSoundFile and arrSoundType are indexed in parallel by the snd constants, so both must
	 * hold an entry at each index from 0 to 6; playMedia loads each file from /midi/.
	 */
	private String arrSoundFile[] = { "start.mid", "right.wav", "wrong.wav","help.wav","end.wav","won.wav","soundon.wav"};
	private String arrSoundType[] = { "audio/x-midi", "audio/x-wav", "audio/x-wav","audio/x-wav","audio/x-wav","audio/x-wav","audio/x-wav" };
	/**
	 * Holds only the most recent player; each playMedia call replaces it, and a finished player is
	 * released through playerUpdate.
	 */
	private Player player;
	public String strError = "";

	/**
	 * Key codes compared in the keyPressed handlers: on the menu k_up_2 quits, k_up_1 starts a
	 * game and k_left_1/k_left_2 turn sound off/on; in play k_up_2 returns to the menu and k_up_1
	 * spends a hint.
	 */
	private int k_left_1 = -8;
	private int k_left_2 = -9;
	private int k_up_1 = -6;
	private int k_up_2 = -7;
	private int k_d_u = -3;
	private int k_d_d = -4;
	private int k_d_l = -2;
	private int k_d_r = -1;
	private int k_d_c = -5;

	private static final boolean isDebuging = false;
	/**
	 * Gates playSound: while false no player is created at all.
	 */
	private boolean isSoundOpen = false;
	private boolean isSoundPlaying = false;
	private int intSoundPlayLoopCount = 0;

	/**
	 * Each flag is true only while the matching canvas field holds a live instance; code that
	 * drops a canvas clears its flag, so the next request constructs a new one.
	 */
	private boolean isMainCanvasLoaded = false;
	private boolean isHelpCanvasLoaded = false;
	private boolean isPlayCanvasLoaded = false;

	/**
	 * Waiting means the menu is showing. Ready is set by startNextGame and turned into Playing by
	 * the next full repaint. Playing is the only state in which TimeOut drains time and panel taps
	 * are checked. Pause is set by pauseApp. In Won any tap starts the next round, and in End any
	 * tap returns to the menu.
	 */
	private static final int intGameWaiting = -1;
	private static final int intGameReady = 0;
	private static final int intGamePlaying = 1;
	private static final int intGamePause = 2;
	private static final int intGameWon = 3;
	private static final int intGameEnd = 4;
	private static final int intGameQuit = 5;
	private long ShowElapsedTime;
	/**
	 * Toggled on the help screen; while true TimeOut subtracts nothing, so the round clock stands
	 * still.
	 */
	private boolean isGameMasterOpen = false;

	private int intGameStatus = intGameWaiting;
	/**
	 * Status saved by pauseApp so that startApp can restore it on resume.
	 */
	private int intGameStatusReserve = intGameWaiting;
	/**
	 * Remaining time and bar height at once: paint draws a strip 185 - intGameTime pixels tall,
	 * and a won round scores intGameTime * 50. A find adds 10, a miss takes 10 and TimeOut takes 2
	 * to 30 per tick, so the value can rise above 185, and then no strip is drawn.
	 */
	private int intGameTime = 185;
	/**
	 * Hints left. It is reset to 3 only by startGame, so hints carry across rounds, and each one
	 * left is worth 1000 points on every win.
	 */
	private int intHelpCount = 3;
	private int intGamePack = 1;
	/**
	 * Counts rounds played since startGame; it drives the TimeOut rate and the level digits, while
	 * intLevel is the position in the shuffled picture order and wraps from 15 back to 1.
	 */
	private int intGameLevel = 1;
	/**
	 * Chooses which overlay goes on which panel and which group of four boxes is copied for the
	 * round.
	 */
	private int intGameType = 1;// 1, 2, and 3
	private int intLevel = 1;
	private int intScore = 0;
	/**
	 * Boxes found this round; reaching 4 wins the round.
	 */
	private int intGameBugCheck = 0;
	/**
	 * A Show value above intHelpCount means hint icons still need dimming; -1 in intGamelevelShow
	 * or intScoreShow forces the digits to be drawn on the next paint.
	 */
	private int intHelpCountShow = 3;
	private int intGamelevelShow = -1;
	private int intScoreShow = -1;

	private int intGameBugCheckShow = 0;
	/**
	 * Four boxes {left, top, right, bottom} relative to a panel's top-left, copied from
	 * GameBugPositions for each round; curGameBugPositionsCheck holds 1 for each box already
	 * found.
	 */
	private int[][] curGameBugPositions = new int[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
	private int[] curGameBugPositionsCheck = new int[] { 0, 0, 0, 0 };

	public ClickXYShowMIDlet() {
		// Fetched once so that every canvas can switch screens through midlet.display.
		this.display = Display.getDisplay(this);
	}

	/**
	 * On resume from Pause it shows the play canvas again, restores the saved status and lets
	 * continueGame clear the Show fields so the whole screen is redrawn; otherwise it shows the
	 * menu.
	 */
	protected void startApp() {
		if (intGameStatus == intGamePause) // paused
		{
			this.PlayCanvas.setFullScreenMode(true);
			this.display.setCurrent(this.PlayCanvas); // resume
			intGameStatus = intGameStatusReserve;
			this.PlayCanvas.continueGame();
			return;
		}

		// The menu and the TimeOut thread are created together, only on a pass where no menu
		// exists.
		if (!this.isMainCanvasLoaded) {
			this.MainCanvas = new clsMainCanvas(this);
			this.TimeOutGame = new TimeOut(this);
			this.TimeOutGame.start();
			this.isMainCanvasLoaded = true;
		}

		this.MainCanvas.setFullScreenMode(true);
		this.display.setCurrent(this.MainCanvas);
	}

	/**
	 * On the menu nothing is saved. In any other state the status is kept in intGameStatusReserve
	 * and becomes Pause, which TimeOut treats as not Playing, so time stops draining.
	 */
	protected void pauseApp() {

		if (intGameStatus != intGameWaiting) {
			intGameStatusReserve = intGameStatus;
			intGameStatus = intGamePause;
		}

	}

	/**
	 * Runs a pause and resume cycle in one call; the play canvas binds it to key code 51.
	 */
	public void TestApp() {
		this.pauseApp();
		this.startApp();
	}

	public void destroyApp(boolean unConditional) {
	}

	/**
	 * Builds a new Player for every call from /midi/ plus the file name, registers this MIDlet as
	 * listener, sets the loop count, then prefetches, realizes and starts it. An index outside 0
	 * to 6 throws from the array lookup, and any failure propagates to playSound.
	 */
	public void playMedia(int intSoundIndex, int intPlayTimes) throws Exception {
		this.player = Manager.createPlayer(this.getClass().getResourceAsStream(
				"/midi/" + arrSoundFile[intSoundIndex]), arrSoundType[intSoundIndex]);
		player.addPlayerListener(this); // you'll handle the callback
		this.intSoundPlayLoopCount = intPlayTimes;
		this.player.setLoopCount(intPlayTimes);
		this.player.prefetch();
		this.player.realize();
		this.player.start();
	}

	/**
	 * Only END_OF_MEDIA is handled: the player that ended is deallocated and closed and
	 * isSoundPlaying is cleared; every other event is ignored.
	 */
	public void playerUpdate(Player player, String event, Object data) {
		if (event.equals(PlayerListener.END_OF_MEDIA)) {

			player.deallocate();
			player.close();
			this.isSoundPlaying = false;

		}

	}

	/**
	 * Does nothing when sound is off; a failure to load or start is printed and swallowed, so the
	 * game logic of the caller continues.
	 */
	public void playSound(int intSoundIndex, int intPlayTimes) {

		if (this.isSoundOpen) {
			try {
				playMedia(intSoundIndex, intPlayTimes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// /////////////////////MAIN/////////////////////////

	static class clsMainCanvas extends Canvas {
		private GifTimeOut GifTimeOutMain;
		/**
		 * Animation frame from 1 to 4 advanced by GifTimeOutMain; paint draws bg_0_1 on odd frames
		 * and bg_0_2 on even ones.
		 */
		private int intMainGifFrame ;
		private Image GamesBGImage_0;
		private Image GamesBGImage_0_btn0;
		private Image GamesBGImage_0_btn1;
		private Image GamesBGImage_0_1;
		private Image GamesBGImage_0_2;
		// buttons: 0 sound, 1 start, 2 exit, 3 help
		private final int[][] keyPositions = { { 142, 16, 162, 112 }, { 170, 16, 190, 112 }, { 198, 16, 218, 112 },{ 113, 16, 133, 80 } };

		/**
		 * Only the first paint of this instance clears the screen and draws bg_0; later paints
		 * draw just the overlay and the sound button on top of it.
		 */
		private boolean isRepainting = false;
		private int intkeyPressed;

		private int preKey;
		private int preX;
		private int preY;

		private final ClickXYShowMIDlet midlet;

		/**
		 * Loads five images from /image/; an IOException leaves the remaining image fields null
		 * and is only printed. It then starts a GifTimeOut that runs until this canvas stops being
		 * midlet.MainCanvas.
		 */
		public clsMainCanvas(ClickXYShowMIDlet midlet) {
			this.midlet = midlet;
			this.intMainGifFrame= 0;
			
			InputStream GamesBGImage_0_Stream = this.getClass()
					.getResourceAsStream("/image/bg_0.jpg");
			InputStream GamesBGImage_0_btn0_Stream = this.getClass()
					.getResourceAsStream("/image/bg_0_btn0.png");
			InputStream GamesBGImage_0_btn1_Stream = this.getClass()
					.getResourceAsStream("/image/bg_0_btn1.png");
			InputStream GamesBGImage_0_1_Stream = this.getClass()
					.getResourceAsStream("/image/bg_0_1.png");
			InputStream GamesBGImage_0_2_Stream = this.getClass()
					.getResourceAsStream("/image/bg_0_2.png");
			
			try {
				this.GamesBGImage_0 = Image.createImage(GamesBGImage_0_Stream);
				this.GamesBGImage_0_btn0 = Image
						.createImage(GamesBGImage_0_btn0_Stream);
				this.GamesBGImage_0_btn1 = Image
						.createImage(GamesBGImage_0_btn1_Stream);
				this.GamesBGImage_0_1 = Image
				.createImage(GamesBGImage_0_1_Stream);
				this.GamesBGImage_0_2 = Image
				.createImage(GamesBGImage_0_2_Stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// -1 means no button was hit.
			this.intkeyPressed = -1;
			GifTimeOutMain = new GifTimeOut(this);
			GifTimeOutMain.start();
		}

		protected void keyPressed(int keyCode) {
			if (keyCode == midlet.k_up_2) {
				this.midlet.destroyApp(true);
				this.midlet.notifyDestroyed();
			}
			if (keyCode == midlet.k_up_1) {
				// The play canvas is built lazily and reused while its flag is set; startGame
				// resets all round state, so it runs on every start whether the canvas is new or
				// not.
				if (!midlet.isPlayCanvasLoaded) {
					this.midlet.PlayCanvas = new clsPlayCanvas(this.midlet);
					this.midlet.isPlayCanvasLoaded = true;
				}

				this.midlet.PlayCanvas.setFullScreenMode(true);
				this.midlet.display.setCurrent(this.midlet.PlayCanvas);
				this.midlet.PlayCanvas.startGame();

				// Clearing MainCanvas makes GifTimeOut end after its next sleep, and clearing the
				// flag makes exitGame or the help screen build a new menu later.
				GamesBGImage_0 = null;
				GamesBGImage_0_btn0 = null;
				GamesBGImage_0_btn1 = null;
				GamesBGImage_0_1 = null;
				GamesBGImage_0_2 = null;
				midlet.MainCanvas = null;
				this.midlet.isMainCanvasLoaded = false;

			}
			if (keyCode == midlet.k_left_1) {
				this.midlet.isSoundOpen = false;
				repaint();
			}
			if (keyCode == midlet.k_left_2) {
				this.midlet.isSoundOpen = true;
				this.midlet.playSound(sndSoundOn, 1);
				repaint();
			}

		}

		/**
		 * Draws in layers: the one-time background, then one of two overlays chosen by frame
		 * parity, then the sound button at (142, 15), using btn1 when sound is on and btn0 when it
		 * is off.
		 */
		protected void paint(Graphics g) {

			if (!isRepainting) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
				g.drawImage(this.GamesBGImage_0, 0, 0, Graphics.TOP | Graphics.LEFT);
				isRepainting = true;
			}
			if(intMainGifFrame%2==1)
			{
				g.drawImage(this.GamesBGImage_0_1, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawImage(this.GamesBGImage_0_2, 0, 0, Graphics.TOP | Graphics.LEFT);
				
			}
			if (midlet.isSoundOpen) {
				g.drawImage(this.GamesBGImage_0_btn1, 142, 15, Graphics.TOP
						| Graphics.LEFT);
			} else {
				g.drawImage(this.GamesBGImage_0_btn0, 142, 15, Graphics.TOP
						| Graphics.LEFT);
			}
		}

		protected void pointerReleased(int x, int y) {
		}

		/**
		 * Finds the first button whose rectangle {left, top, right, bottom}, edges included,
		 * contains the tap, then tests each action on its own. For example, a tap at (150, 50)
		 * falls in box 0 (142..162, 16..112) and toggles sound.
		 */
		protected void pointerPressed(int x, int y) {

			this.preX = x;
			this.preY = y;
			intkeyPressed = -1;
			// check key range
			for (int i = 0; i < this.keyPositions.length; i++) {

				if ((preX >= this.keyPositions[i][0] && preX <= this.keyPositions[i][2])
						&& (preY >= this.keyPositions[i][1] && preY <= this.keyPositions[i][3])) {
					intkeyPressed = i;
					break;
				}
			}

			// control here
			if (intkeyPressed == 2) {

				this.midlet.destroyApp(true);
				this.midlet.notifyDestroyed();
			}

			// This start path drops only the canvas reference; the key path also nulls the five
			// menu images.
			if (intkeyPressed == 1) {

				if (!midlet.isPlayCanvasLoaded) {
					this.midlet.PlayCanvas = new clsPlayCanvas(this.midlet);
					this.midlet.isPlayCanvasLoaded = true;
				}

				this.midlet.PlayCanvas.setFullScreenMode(true);
				this.midlet.display.setCurrent(this.midlet.PlayCanvas);
				this.midlet.PlayCanvas.startGame();

				midlet.MainCanvas = null;
				this.midlet.isMainCanvasLoaded = false;

			}
			// The confirm sound is requested only when turning sound on; playSound would skip it
			// anyway while sound is off.
			if (intkeyPressed == 0) {
				midlet.isSoundOpen = !midlet.isSoundOpen;
				if (midlet.isSoundOpen) {
					this.midlet.playSound(sndSoundOn, 1);
				}
				repaint();
				
			}

			// Opens help, building the help canvas if it is absent, and drops the menu as the key
			// path does.
			if (intkeyPressed == 3) {
				if (!midlet.isHelpCanvasLoaded) {
					this.midlet.HelpCanvas = new clsHelpCanvas(this.midlet);
					this.midlet.isHelpCanvasLoaded = true;
				}
				this.midlet.HelpCanvas.setFullScreenMode(true);
				this.midlet.display.setCurrent(this.midlet.HelpCanvas);
				
				GamesBGImage_0 = null;
				GamesBGImage_0_btn0 = null;
				GamesBGImage_0_btn1 = null;
				GamesBGImage_0_1 = null;
				GamesBGImage_0_2 = null;
				midlet.MainCanvas = null;
				this.midlet.isMainCanvasLoaded = false;

			}
		}

		static class GifTimeOut extends Thread {
			private final clsMainCanvas canvas;

			public GifTimeOut(clsMainCanvas canvas) {
				this.canvas = canvas;
			}

			/**
			 * While the menu is showing, it steps the frame 1, 2, 3, 4 and then back to 1,
			 * sleeping 300 ms after frames 1 to 3 and 5000 ms after frame 4. Trace: frame 4 passes
			 * the > 3 test and gets 5000, and the next increment gives 5, which resets to 1 and
			 * gets 300. During a game it only sleeps 5000 ms. A sleep exception stores its message
			 * in strError and ends the thread.
			 */
			public void run() {
				int pausedTime = 0;
				for (;;) {
					if(canvas.midlet.intGameStatus == intGameWaiting)
					{
						canvas.intMainGifFrame++;
						if (canvas.intMainGifFrame > 4) {
							canvas.intMainGifFrame=1;
						}
						if (canvas.intMainGifFrame > 3) {
							pausedTime = 5000;
						} else {
							pausedTime = 300;
						}
						if (canvas.intMainGifFrame == 4) {
							pausedTime = 5000;
						}
						canvas.repaint();
					}
					else
					{
						pausedTime = 5000;
					}

					try {
						Thread.sleep(pausedTime);
					} catch (Exception e) {
						canvas.midlet.strError = e.getMessage();
						break;
					}

					// A menu canvas that has been replaced or released ends its animation thread.
					if (canvas.midlet.MainCanvas != canvas) {
						break;
					}
				}
			}
		}
	}

	// //////////////////////PLAY///////////////////////////

	static class clsPlayCanvas extends Canvas {
		public int intKeyPeressed = 0;
		/**
		 * Screen boxes {left, top, right, bottom}: 0 exit, 1 upper panel, 2 lower panel, 3 to 5
		 * the three hint icons from top to bottom, 6 the sound button.
		 */
		private final int[][] keyPositions = { { 1, 4, 24, 27 }, { 35, 6, 229, 155 }, { 35, 165, 229, 314 },
									{ 3, 68, 23, 87 }, { 3, 88, 23, 107 }, { 3, 108, 23, 127 }, { 1, 29, 23, 51 }, };

		/**
		 * Top-left corners of the upper panel (Image0_X, Image0_Y) and lower panel (Image1_X,
		 * Image1_Y); both panels share x 35, and the code uses Image0_X for both.
		 */
		private static final int Image0_X = 35;
		private static final int Image0_Y = 6;
		private static final int Image1_X = 35;
		private static final int Image1_Y = 165;

		/**
		 * Filled and released again within each paintGameImage call.
		 */
		private Image[] GamesImages;
		private Image GamesBGImage_1;
		private Image GamesBGImage_2;
		private Image GamesImage_Right;
		private Image GamesImage_Won;
		private Image GamesImage_End;
		/**
		 * Picture numbers 1 to 15 in shuffled order; arrGameLevelPack[intLevel - 1] names the
		 * picture of the current round.
		 */
		private int[] arrGameLevelPack;
		/**
		 * Must match the 15 picture trios in Games and the 15 groups of 12 rows in
		 * GameBugPositions.
		 */
		public int intLevelSum = 15;

		/**
		 * Three files per picture: _a is the base and _b and _c are drawn over it, so picture p
		 * uses entries (p - 1) * 3 to (p - 1) * 3 + 2.
		 */
		private final String[] Games = new String[] { "001_a.jpg",
				"001_b.png", "001_c.png", "002_a.jpg", "002_b.png",
				"002_c.png", "003_a.jpg", "003_b.png", "003_c.png",
				"004_a.jpg", "004_b.png", "004_c.png",

				"005_a.jpg", "005_b.png", "005_c.png", "006_a.jpg",
				"006_b.png", "006_c.png", "007_a.jpg", "007_b.png",
				"007_c.png", "008_a.jpg", "008_b.png", "008_c.png",

				"009_a.jpg", "009_b.png", "009_c.png", "010_a.jpg",
				"010_b.png", "010_c.png", "011_a.jpg", "011_b.png",
				"011_c.png", "012_a.jpg", "012_b.png", "012_c.png",

				"013_a.jpg", "013_b.png", "013_c.png", "014_a.jpg",
				"014_b.png", "014_c.png", "015_a.jpg", "015_b.png",
				"015_c.png", };

		// twelve boxes per picture: four bug boxes for each of the three game types
		private final int[][] GameBugPositions = new int[][] { { 12, 3, 32, 20 },
				{ 112, 65, 135, 81 },
				{ 47, 92, 70, 115 },
				{ 149, 90, 159, 113 },
				{ 24, 112, 34, 123 },
				{ 172, 30, 194, 51 },
				{ 12, 3, 32, 20 },
				{ 149, 90, 159, 113 },
				{ 24, 112, 34, 123 },
				{ 172, 30, 194, 51 },
				{ 112, 65, 135, 81 },
				{ 47, 92, 70, 115 },

				{ 110, 30, 130, 56 },
				{ 93, 69, 111, 97 },
				{ 108, 128, 122, 142 },
				{ 145, 120, 165, 145 },
				{ 20, 60, 44, 76 },
				{ 37, 126, 71, 149 },

				{ 110, 30, 130, 56 },
				{ 108, 128, 122, 142 },
				{ 93, 69, 111, 97 },
				{ 20, 60, 44, 76 },
				{ 37, 126, 71, 149 },
				{ 145, 120, 165, 145 },

				{ 53, 70, 66, 85 },
				{ 135, 30, 148, 47 },
				{ 167, 119, 194, 135 },
				{ 68, 121, 90, 138 },
				{ 11, 95, 20, 106 },
				{ 34, 41, 48, 54 },
				{ 135, 30, 148, 47 },
				{ 68, 121, 90, 138 },
				{ 11, 95, 20, 106 },
				{ 34, 41, 48, 54 },
				{ 53, 70, 66, 85 },
				{ 167, 119, 194, 135 },

				{ 47, 1, 66, 21 },
				{ 138, 23, 155, 39 },
				{ 41, 67, 56, 79 },
				{ 131, 114, 150, 132 },
				{ 81, 47, 92, 56 },
				{ 165, 80, 181, 111 },
				{ 41, 67, 56, 79 },
				{ 47, 1, 66, 21 },
				{ 131, 114, 150, 132 },
				{ 81, 47, 92, 56 },
				{ 165, 80, 181, 111 },
				{ 138, 23, 155, 39 },

				{ 40, 113, 52, 132 },
				{ 30, 70, 54, 92 },
				{ 99, 8, 119, 18 },
				{ 125, 45, 138, 60 },
				{ 30, 70, 54, 92 },
				{ 99, 8, 119, 18 },
				{ 36, 24, 55, 43 },
				{ 147, 123, 173, 140 },
				{ 40, 113, 52, 132 },
				{ 36, 24, 55, 43 },
				{ 147, 123, 173, 140 },
				{ 125, 45, 138, 60 },

				{ 166, 0, 182, 27 },
				{ 10, 115, 34, 147 },
				{ 64, 120, 86, 146 },
				{ 154, 105, 178, 131 },
				{ 108, 14, 122, 31 },
				{ 136, 60, 156, 74 },
				{ 10, 115, 34, 147 },
				{ 154, 105, 178, 131 },
				{ 108, 14, 122, 31 },
				{ 136, 60, 156, 74 },
				{ 166, 0, 182, 27 },
				{ 64, 120, 86, 146 },

				{ 1, 4, 25, 28 },
				{ 125, 11, 143, 22 },
				{ 148, 0, 168, 11 },
				{ 163, 62, 180, 80 },
				{ 73, 94, 91, 116 },
				{ 80, 31, 98, 47 },
				{ 125, 11, 143, 22 },
				{ 163, 62, 180, 80 },
				{ 148, 0, 168, 11 },
				{ 1, 4, 25, 28 },
				{ 73, 94, 91, 116 },
				{ 80, 31, 98, 47 },

				{ 115, 24, 130, 36 },
				{ 162, 21, 178, 39 },
				{ 80, 85, 100, 111 },
				{ 8, 111, 32, 132 },
				{ 144, 92, 160, 109 },
				{ 80, 85, 100, 111 },
				{ 115, 24, 130, 36 },
				{ 26, 43, 39, 60 },
				{ 8, 111, 32, 132 },
				{ 26, 43, 39, 60 },
				{ 162, 21, 178, 39 },
				{ 144, 92, 160, 109 },

				{ 0, 17, 23, 40 },
				{ 70, 24, 103, 55 },
				{ 171, 32, 184, 47 },
				{ 94, 96, 110, 120 },
				{ 0, 17, 23, 40 },
				{ 52, 121, 70, 144 },
				{ 94, 96, 110, 120 },
				{ 119, 40, 136, 57 },
				{ 119, 40, 136, 57 },
				{ 70, 24, 103, 55 },
				{ 171, 32, 184, 47 },
				{ 52, 121, 70, 144 },

				{ 31, 15, 54, 29 },
				{ 115, 55, 133, 69 },
				{ 113, 114, 132, 134 },
				{ 162, 115, 180, 146 },
				{ 148, 21, 161, 33 },
				{ 113, 114, 132, 134 },
				{ 162, 115, 180, 146 },
				{ 36, 86, 52, 100 },
				{ 36, 86, 52, 100 },
				{ 148, 21, 161, 33 },
				{ 31, 15, 54, 29 },
				{ 115, 55, 133, 69 },

				{ 129, 21, 144, 39 },
				{ 159, 51, 173, 67 },
				{ 134, 69, 149, 82 },
				{ 167, 85, 187, 135 },
				{ 134, 69, 149, 82 },
				{ 85, 49, 106, 68 },
				{ 129, 21, 144, 39 },
				{ 76, 108, 91, 129 },
				{ 85, 49, 106, 68 },
				{ 159, 51, 173, 67 },
				{ 76, 108, 91, 129 },
				{ 167, 85, 187, 135 },

				{ 66, 21, 81, 37 },
				{ 78, 53, 96, 88 },
				{ 89, 118, 111, 140 },
				{ 174, 45, 194, 67 },
				{ 165, 89, 193, 127 },
				{ 66, 21, 81, 37 },
				{ 78, 53, 96, 88 },
				{ 12, 85, 26, 101 },
				{ 89, 118, 111, 140 },
				{ 174, 45, 194, 67 },
				{ 165, 89, 193, 127 },
				{ 12, 85, 26, 101 },

				{ 88, 59, 103, 75 },
				{ 126, 68, 135, 102 },
				{ 148, 19, 157, 31 },
				{ 160, 82, 171, 92 },
				{ 160, 82, 171, 92 },
				{ 87, 131, 101, 146 },
				{ 88, 59, 103, 75 },
				{ 49, 10, 73, 31 },
				{ 126, 68, 135, 102 },
				{ 148, 19, 157, 31 },
				{ 87, 131, 101, 146 },
				{ 49, 10, 73, 31 },

				{ 63, 0, 84, 17 },
				{ 8, 102, 31, 126 },
				{ 119, 53, 137, 73 },
				{ 158, 89, 174, 108 },
				{ 116, 119, 135, 142 },
				{ 8, 102, 31, 126 },
				{ 119, 53, 137, 73 },
				{ 177, 47, 194, 74 },
				{ 158, 89, 174, 108 },
				{ 116, 119, 135, 142 },
				{ 177, 47, 194, 74 },
				{ 63, 0, 84, 17 },

				{ 76, 33, 93, 49 },
				{ 64, 111, 80, 128 },
				{ 153, 130, 180, 148 },
				{ 156, 22, 172, 42 },
				{ 156, 22, 172, 42 },
				{ 14, 68, 31, 84 },
				{ 76, 33, 93, 49 },
				{ 148, 92, 164, 116 },
				{ 14, 68, 31, 84 },
				{ 148, 92, 164, 116 },
				{ 64, 111, 80, 128 },
				{ 153, 130, 180, 148 },
		};

		/**
		 * Row d gives the source region {x, y, width, height} of digit d inside bg_2, as used by
		 * drawRegion.
		 */
		private final int[][] NumPositions = new int[][] {
				{ 2, 147, 7, 6 }, { 2, 206, 7, 6 }, { 2, 200, 7, 6 },
				{ 2, 194, 7, 6 }, { 2, 187, 7, 6 }, { 2, 180, 7, 6 },
				{ 2, 174, 7, 6 }, { 2, 167, 7, 6 }, { 2, 161, 7, 6 },
				{ 2, 154, 7, 6 }, };

		/**
		 * Screen spots of the digit slots, with slot 0 holding the ones digit and each higher slot
		 * 8 pixels further down.
		 */
		private final int[][] LevelPositions = new int[][] { { 2, 245 },{ 2, 253 }, { 2, 261 }, { 2, 269 }, };
		private final int[][] ScorePositions = new int[][] { { 2, 142 },{ 2, 150 }, { 2, 158 }, { 2, 166 },{ 2, 174 }, { 2, 182 }, { 2, 190 }, { 2, 198 }, };

		/**
		 * While false, the next paint redraws the whole screen, including the background, both
		 * panels and the dimmed hint icons; startGame, startNextGame and continueGame clear it.
		 */
		private boolean isRepainting = false;
		private int offsetX;
		private int offsetY;

		private int intkeyPressed;

		private int preKey;
		private int preX;
		private int preY;

		/**
		 * Index of the box hit by the last panel tap, or -1 on a miss.
		 */
		private int GamePointPressed;

		private final ClickXYShowMIDlet midlet;

		/**
		 * Loads the play images (load errors are printed) and fills arrGameLevelPack with 1 to 15
		 * in order; startGame shuffles it.
		 */
		public clsPlayCanvas(ClickXYShowMIDlet midlet) {
			this.midlet = midlet;

			InputStream GamesBGImage_1_Stream = this.getClass().getResourceAsStream("/image/bg_1.png");
			InputStream GamesBGImage_2_Stream = this.getClass().getResourceAsStream("/image/bg_2.png");
			InputStream GamesImage_Right_Stream = this.getClass().getResourceAsStream("/image/right.png");
			InputStream GamesImage_Won_Stream = this.getClass().getResourceAsStream("/image/won.png");
			InputStream GamesImage_End_Stream = this.getClass().getResourceAsStream("/image/end.png");

			try {
				this.GamesBGImage_1 = Image.createImage(GamesBGImage_1_Stream);
				this.GamesBGImage_2 = Image.createImage(GamesBGImage_2_Stream);
				this.GamesImage_Right = Image.createImage(GamesImage_Right_Stream);
				this.GamesImage_Won = Image.createImage(GamesImage_Won_Stream);
				this.GamesImage_End = Image.createImage(GamesImage_End_Stream);

			} catch (IOException e) {

				e.printStackTrace();
			}

			this.arrGameLevelPack = new int[this.intLevelSum];
			for (int i = 0; i < this.intLevelSum; i++) {
				this.arrGameLevelPack[i]=i+1;
			}
		}

		/**
		 * Prints every box to stderr, flags widths or heights above 30, and flags boxes whose
		 * right or bottom edge is not beyond the left or top.
		 */
		protected void CheckGameBugPositions() {
			for (int i = 0; i < this.GameBugPositions.length; i++) {
				System.err.println("i:" + i);
				System.err.println("====" + this.GameBugPositions[i][0] + ","
						+ this.GameBugPositions[i][1] + ","
						+ this.GameBugPositions[i][2] + ","
						+ this.GameBugPositions[i][3]);				
				if (this.GameBugPositions[i][2] - this.GameBugPositions[i][0] > 30) {
					System.err
							.println("X->"
									+ (this.GameBugPositions[i][2] - this.GameBugPositions[i][0])
									+ ">20");
				}
				if (this.GameBugPositions[i][3] - this.GameBugPositions[i][1] > 30) {
					System.err
							.println("Y->"
									+ (this.GameBugPositions[i][3] - this.GameBugPositions[i][1])
									+ ">20");
				}
				if (this.GameBugPositions[i][2] <= this.GameBugPositions[i][0]) {
					System.err
							.println("X=>Wrong");
				}
				if (this.GameBugPositions[i][3] <= this.GameBugPositions[i][1]) {
					System.err
							.println("Y=>Wrong");
				}

			}

		}

		/**
		 * Pads the score to at least nine characters, then draws the last eight. Example: 12300
		 * gives "0000000012300", substring(13 - 9) gives "000012300", and the digits "00012300"
		 * are drawn with character i going to slot 7 - i, so the ones digit lands at y 142. Scores
		 * longer than eight digits show only their low eight.
		 */
		protected void paintScore(Graphics g, int score) {

			int intnumpicLenght = 8;
			String strScore = "00000000" + Integer.toString(score);
			strScore = strScore.substring(strScore.length() - intnumpicLenght
					- 1);

			for (int i = 0; i <= intnumpicLenght - 1; i++) {

				
				String indexS = strScore.substring(i + 1, i + 2);
				int index = Integer.parseInt(indexS);
				g.drawRegion(this.GamesBGImage_2,
						this.NumPositions[index][0], this.NumPositions[index][1],
						this.NumPositions[index][2], this.NumPositions[index][3], 0,
						this.ScorePositions[intnumpicLenght - i - 1][0],
						this.ScorePositions[intnumpicLenght - i - 1][1],
						Graphics.TOP | Graphics.LEFT);

			}
		}

		/**
		 * Works like paintScore with four slots. Level 12 gives "0000000012", substring(5) gives
		 * "00012", and "0012" is drawn with the ones digit at y 245.
		 */
		protected void paintLevel(Graphics g) {

			int intnumpicLenght = 4;
			String strLevel = "00000000"
					+ Integer.toString(this.midlet.intGameLevel);
			strLevel = strLevel.substring(strLevel.length() - intnumpicLenght
					- 1);

			for (int i = 0; i <= intnumpicLenght - 1; i++) {
				
				String indexS = strLevel.substring(i + 1, i + 2);
				int index = Integer.parseInt(indexS);

				g
						.drawRegion(this.GamesBGImage_2,
								this.NumPositions[index][0],
								this.NumPositions[index][1],
								this.NumPositions[index][2],
								this.NumPositions[index][3], 0,
								this.LevelPositions[intnumpicLenght - i - 1][0],
								this.LevelPositions[intnumpicLenght - i - 1][1],
								Graphics.TOP | Graphics.LEFT);
			}
		}

		/**
		 * Shuffles in place from a clock-based seed string. For each i from 0 to length - 2, it
		 * adds the two-digit number at position i % 10 to the last two digits, takes that modulo
		 * the length, and swaps that slot with slot i. With 15 entries, 13 + 45 = 58 and 58 % 15 =
		 * 13, so a[13] and a[i] swap. Swaps keep the array a permutation of its values.
		 */
		public void Specsort(int[] a) {

			int iValue1 = 0;
			int iValue2 = 0;
			int iTemp = 0;
			// create sort seed
			int intr = 0;
			int intLenghA = a.length;

			String theSeed = String.valueOf(System.currentTimeMillis())
					+ String.valueOf(System.currentTimeMillis());

			for (int i = 0; i < a.length - 1; i++) {

				intr = i % 10;
				iValue1 = Integer
						.parseInt(theSeed.substring(intr, intr + 2))
						+ Integer
								.parseInt(theSeed.substring(
										theSeed.length() - 2, theSeed.length()));
				iValue2 = i;
				iValue1 = iValue1 % intLenghA;

				iTemp = a[iValue1];
				a[iValue1] = a[iValue2];
				a[iValue2] = iTemp;

			}

		}

		/**
		 * Shuffles the picture order, plays the start sound, resets every counter, picks the type
		 * from the clock, copies the first picture's boxes, sets Playing and forces a full redraw.
		 */
		protected void startGame() {

			Specsort(this.arrGameLevelPack);

			this.midlet.playSound(sndStart, 1);

			this.midlet.intGameTime = 185;
			this.midlet.intHelpCount = 3;
			this.midlet.intLevel = 1;
			this.midlet.intGameLevel = 1;
			this.midlet.intScore = 0;
			this.midlet.intGameBugCheck = 0;
			this.midlet.intHelpCountShow = 3;
			this.midlet.intGamelevelShow = -1;
			this.midlet.intScoreShow = -1;
			this.midlet.intGameBugCheckShow = 0;

			// Milliseconds modulo 3, plus 1, gives a type from 1 to 3; a remainder of 2 selects
			// type 3.
			long tempTime = (System.currentTimeMillis() % 3) + 1;
			this.midlet.intGameType = (int) tempTime;
			long GameTime =System.currentTimeMillis();
			// GameTime % GameTime is 0 for any nonzero time, so intGamePack is set to 1.
			tempTime = (GameTime) % (GameTime) + 1;

			this.midlet.intGamePack =(int) tempTime;

			// First box row = (picture - 1) * 12 + (type - 1) * 4; picture 4 with type 2 gives 36
			// + 4 = 40, so rows 40 to 43 are copied.
			int currentPrePosi = (this.arrGameLevelPack[this.midlet.intLevel-1] - 1) * 12
					+ (this.midlet.intGameType - 1) * 4;

			for (int i = 0; i <= 3; i++) {
				for (int j = 0; j <= 3; j++) {
					this.midlet.curGameBugPositions[i][j] = GameBugPositions[currentPrePosi + i][j];

				}

			}

			for (int i = 0; i <= 3; i++) {
				this.midlet.curGameBugPositionsCheck[i] = 0;
			}

			this.midlet.intGameStatus = intGamePlaying;
			isRepainting = false;

			repaint();

		}

		/**
		 * Moves intLevel through the shuffled order, wrapping after 15 back to 1 without a
		 * reshuffle, while intGameLevel keeps growing. The time goes back to 185 but intHelpCount
		 * is kept. Setting intHelpCountShow to 4 makes the first paint dim every hint already
		 * used. The status stays Ready until that full paint.
		 */
		protected void startNextGame() {

			if (this.midlet.intLevel < this.intLevelSum) {
				this.midlet.intLevel++;
			} else {
				this.midlet.intLevel = 1;
			}
			this.midlet.intGameLevel++;
			this.midlet.intGameTime = 185;
			this.midlet.intGameBugCheck = 0;
			this.midlet.intHelpCountShow = 4;
			this.midlet.intGamelevelShow = -1;
			this.midlet.intScoreShow = -1;
			this.midlet.intGameBugCheckShow = 0;

			long tempTime = (System.currentTimeMillis() % 3) + 1;
			this.midlet.intGameType = (int) tempTime;

			int currentPrePosi = (this.arrGameLevelPack[this.midlet.intLevel-1] - 1) * 12
			+ (this.midlet.intGameType - 1) * 4;

			for (int i = 0; i <= 3; i++) {
				for (int j = 0; j <= 3; j++) {
					this.midlet.curGameBugPositions[i][j] = GameBugPositions[currentPrePosi + i][j];

				}

			}

			for (int i = 0; i <= 3; i++) {
				this.midlet.curGameBugPositionsCheck[i] = 0;
			}

			this.midlet.intGameStatus = intGameReady;
			isRepainting = false;

			repaint();

		}


		/**
		 * Leaves the game state as it is and only resets the Show fields and isRepainting, so the
		 * next paint redraws everything, digits and hint icons included.
		 */
		protected void continueGame() {

			this.midlet.intHelpCountShow = 4;
			this.midlet.intGamelevelShow = -1;
			this.midlet.intScoreShow = -1;
			this.midlet.intGameBugCheckShow = 0;
			isRepainting = false;
			
			repaint();
		}

		/**
		 * Sets Waiting first, so TimeOut stops draining time and repainting this canvas. It then
		 * shows the menu, building one (with its own animation thread) if needed, and drops this
		 * canvas's images and reference so the next start builds a new play canvas.
		 */
		protected void exitGame() {
			
			
			
			this.midlet.intGameStatus = intGameWaiting;
			if (!midlet.isMainCanvasLoaded) {
				this.midlet.MainCanvas = new clsMainCanvas(this.midlet);
				this.midlet.isMainCanvasLoaded = true;
			}

			this.midlet.MainCanvas.setFullScreenMode(true);
			
			if(this.midlet.isSoundOpen)
			{
				this.midlet.isSoundPlaying = false;
			}
			
			this.midlet.display.setCurrent(this.midlet.MainCanvas);

			this.GamesImages = null;
			this.GamesBGImage_1 = null;
			this.GamesBGImage_2 = null;
			this.GamesImage_Right = null;
			this.GamesImage_Won = null;
			this.GamesImage_End = null;
			this.midlet.isPlayCanvasLoaded = false;
			this.midlet.PlayCanvas = null;
			
		}

		/**
		 * Reloads the current picture's three images on every full repaint (load errors are
		 * printed) and releases them after drawing. Type 1 puts the plain base on the upper panel
		 * and base plus _b on the lower one; type 2 puts base plus _b above and base plus _c
		 * below; type 3 puts base plus _c above and the plain base below.
		 */
		protected void paintGameImage(Graphics g) {

			// GameImageToken
			int tempTime = (arrGameLevelPack[this.midlet.intLevel-1] - 1) * 3;
			this.GamesImages = new Image[3];

			for (int i = 0; i < 3; i++) {
				InputStream GamesImages_Stream = this.getClass()
						.getResourceAsStream(
								"/image/" + Games[tempTime + i]);
				try {
					this.GamesImages[i] = Image.createImage(GamesImages_Stream);
				} catch (IOException e) {
					System.err.println(e);
				}
			}

			if (this.midlet.intGameType == 1) {
				g.drawImage(this.GamesImages[0], Image0_X, Image0_Y,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.GamesImages[0], Image0_X, Image1_Y,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.GamesImages[1], Image0_X, Image1_Y,
						Graphics.TOP | Graphics.LEFT);
			} else if (this.midlet.intGameType == 2) {
				g.drawImage(this.GamesImages[0], Image0_X, Image0_Y,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.GamesImages[1], Image0_X, Image0_Y,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.GamesImages[0], Image0_X, Image1_Y,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.GamesImages[2], Image0_X, Image1_Y,
						Graphics.TOP | Graphics.LEFT);
			} else if (this.midlet.intGameType == 3) {
				g.drawImage(this.GamesImages[0], Image0_X, Image0_Y,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.GamesImages[2], Image0_X, Image0_Y,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.GamesImages[0], Image0_X, Image1_Y,
						Graphics.TOP | Graphics.LEFT);
			}
			this.GamesImages = null;
		}

		/**
		 * Layers the screen in a fixed order: full redraw if needed, sound button, time bar, hint
		 * and found marks, level and score digits, and finally the won or end overlay. The status
		 * changes made here (Ready to Playing, Playing to End or Won) take effect within the same
		 * paint.
		 */
		protected void paint(Graphics g) {

			if (!isRepainting) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
				g.drawImage(this.GamesBGImage_1, offsetX, offsetY,Graphics.TOP | Graphics.LEFT);
				paintGameImage(g);
				isRepainting = true;

				// Dims every used hint at once; for example, intHelpCount 1 dims the icons at y 68
				// and y 88. The Show value is then synced so the per-paint block below does not
				// dim them again.
				if (this.midlet.intHelpCountShow > this.midlet.intHelpCount) {

					if (this.midlet.intHelpCount <= 2) {
						g.drawRegion(this.GamesBGImage_2, 2, 68, 18, 19, 0, 2,
								68, Graphics.TOP | Graphics.LEFT);
					}
					if (this.midlet.intHelpCount <= 1) {
						g.drawRegion(this.GamesBGImage_2, 2, 88, 18, 19, 0, 2,
								88, Graphics.TOP | Graphics.LEFT);
					}
					if (this.midlet.intHelpCount <= 0) {
						g.drawRegion(this.GamesBGImage_2, 2, 108, 18, 19, 0, 2,
								108, Graphics.TOP | Graphics.LEFT);

					}
					this.midlet.intHelpCountShow = this.midlet.intHelpCount;
				}
				// A full repaint puts a ready state into playing. This is how intGameReady,
				// set by startNextGame, becomes intGamePlaying.
				if (this.midlet.intGameStatus == intGameReady) {
					this.midlet.intGameStatus = intGamePlaying;
				}
				
				
			}

			// The sound button is copied from the same 22 by 22 spot of bg_1 when sound is on, or
			// of bg_2 when it is off.
			if (this.midlet.isSoundOpen) {
				g.drawRegion(this.GamesBGImage_1, 1, 29, 22, 22, 0, 1, 29,
						Graphics.TOP | Graphics.LEFT);
			} else {

				g.drawRegion(this.GamesBGImage_2, 1, 29, 22, 22, 0, 1, 29,
						Graphics.TOP | Graphics.LEFT);
			}

			// The bar is a strip of bg_2 at (10, 131), 16 wide and 185 - intGameTime tall; time
			// 135 gives 50 pixels. At zero or below the full 185 strip is drawn and the round
			// ends.
			if (this.midlet.intGameStatus == intGamePlaying) {
				if (this.midlet.intGameTime <= 0) {

					g.drawRegion(this.GamesBGImage_2, 10, 131, 16,
							185, 0, 10, 131,
							Graphics.TOP | Graphics.LEFT);
					this.midlet.intGameStatus = intGameEnd;
				} else {

					if (185 - this.midlet.intGameTime > 0) {
						g
								.drawRegion(this.GamesBGImage_2, 10, 131, 16,
										185 - this.midlet.intGameTime, 0, 10,
										131, Graphics.TOP | Graphics.LEFT);

					}

				}
			}

			if (this.midlet.intGameStatus == intGamePlaying) {
				// A hint spent since the last paint dims the icon that matches the new count,
				// plays the help sound and lowers the Show value by one.
				if (this.midlet.intHelpCountShow > this.midlet.intHelpCount) {

					if (this.midlet.intHelpCount == 2) {
						g.drawRegion(this.GamesBGImage_2, 2, 68, 18, 19, 0, 2,
								68, Graphics.TOP | Graphics.LEFT);
					}
					if (this.midlet.intHelpCount == 1) {
						g.drawRegion(this.GamesBGImage_2, 2, 88, 18, 19, 0, 2,
								88, Graphics.TOP | Graphics.LEFT);
					}
					if (this.midlet.intHelpCount == 0) {
						g.drawRegion(this.GamesBGImage_2, 2, 108, 18, 19, 0, 2,
								108, Graphics.TOP | Graphics.LEFT);

					}
					if (this.midlet.intHelpCount >= 0) {
						this.midlet.playSound(sndHelp, 1);
						this.midlet.intHelpCountShow--;
					}

				}
				// When the find count has changed, right.png is drawn at the top-left of every
				// found box on both panels. The fourth find scores intGameTime * 50 + 100 *
				// intLevel + 1000 * intHelpCount; for example, time 150, level 2 and one hint left
				// give 7500 + 200 + 1000 = 8700.
				if (this.midlet.intGameBugCheckShow != this.midlet.intGameBugCheck) {

					for (int i = 0; i <= 3; i++) {

						if (this.midlet.curGameBugPositionsCheck[i] == 1) {

							// check bug
							g.drawImage(this.GamesImage_Right, Image0_X
									+ this.midlet.curGameBugPositions[i][0],
									Image0_Y
											+ this.midlet.curGameBugPositions[i][1],
									Graphics.TOP | Graphics.LEFT);
							g.drawImage(this.GamesImage_Right, Image0_X
									+ this.midlet.curGameBugPositions[i][0],
									Image1_Y
											+ this.midlet.curGameBugPositions[i][1],
									Graphics.TOP | Graphics.LEFT);
						}

					}
					this.midlet.intGameBugCheckShow = this.midlet.intGameBugCheck;

					if (this.midlet.intGameBugCheckShow == 4) {

						this.midlet.intScore = this.midlet.intScore
								+ this.midlet.intGameTime
								* 50 + 100 * this.midlet.intLevel + 1000
								* this.midlet.intHelpCount;
						this.midlet.intGameStatus = intGameWon;
					}

				}
			}

			// The digits are redrawn only when the value differs from the one last drawn.
			if (this.midlet.intGamelevelShow != this.midlet.intGameLevel) {
				paintLevel(g);
				this.midlet.intGamelevelShow = this.midlet.intGameLevel;
			}

			if (this.midlet.intScoreShow != this.midlet.intScore) {
				paintScore(g, this.midlet.intScore);
				this.midlet.intScoreShow = this.midlet.intScore;

			}

			// Won and End both shade the play area with vertical lines every 2 pixels from x 28 to
			// 238 and then draw their image at (70, 110); End also requests the end sound on each
			// such paint.
			if (this.midlet.intGameStatus == intGameWon) {
				g.setColor(99, 99, 99);
				for (int x = 28; x < 240; x = x + 2) {
					g.drawLine(x, 0, x, 320);
				}
				g.drawImage(this.GamesImage_Won, 70, 110, Graphics.TOP
						| Graphics.LEFT);
			}

			if (this.midlet.intGameStatus == intGameEnd) {
				this.midlet.playSound(sndEnd, 1);
				g.setColor(66, 66, 66);
				for (int x = 28; x < 240; x = x + 2) {
					g.drawLine(x, 0, x, 320);
				}

				g.drawImage(this.GamesImage_End, 70, 110, Graphics.TOP | Graphics.LEFT);
			}

		}

		/**
		 * Key code 51 runs a pause and resume cycle, k_up_2 returns to the menu, k_up_1 spends a
		 * hint while any remain, and k_left_1/k_left_2 switch sound.
		 */
		protected void keyPressed(int keyCode) {
			if (keyCode == 51) {
				this.midlet.TestApp();
			}
			if (keyCode == this.midlet.k_up_2) {
				this.exitGame();
			}
			if (keyCode == this.midlet.k_up_1
					&& this.midlet.intHelpCount >= 1) {

				this.midlet.intHelpCount--;
				// A hint marks the first unfound box in order 0 to 3 and counts it as found
				// without adding score or time; with all four found, the hint is still spent.
				for (int i = 0; i <= 3; i++) {
					if (this.midlet.curGameBugPositionsCheck[i] == 0) {
						this.midlet.intGameBugCheck++;
						this.midlet.curGameBugPositionsCheck[i] = 1;
						break;
					}
				}
			}
			if (keyCode == midlet.k_left_1) {
				this.midlet.isSoundOpen = false;
				repaint();
			}
			if (keyCode == midlet.k_left_2) {
				this.midlet.isSoundOpen = true;
				this.midlet.playSound(sndSoundOn, 1);
				repaint();
			}

		}

		protected void keyReleased(int keyCode) {
		}

		protected void pointerReleased(int x, int y) {
		}

		/**
		 * Sound and exit work in any state, while panel taps and hint icons act only while
		 * Playing. In Won any tap starts the next round, and in End any tap returns to the menu.
		 * After an exit tap the status is Waiting, so none of the later branches run.
		 */
		protected void pointerPressed(int x, int y) {

			intkeyPressed = -1;

			// check key range
			for (int i = 0; i < this.keyPositions.length; i++) {

				if ((x >= this.keyPositions[i][0] && x <= this.keyPositions[i][2])
						&& (y >= this.keyPositions[i][1] && y <= this.keyPositions[i][3])) {
					intkeyPressed = i;
					break;
				}
			}
			// control here

			if (intkeyPressed == 6) {

				this.midlet.isSoundOpen = !this.midlet.isSoundOpen;

				if (this.midlet.isSoundOpen) {
					this.midlet.playSound(sndSoundOn, 1);
				}

			}
			if (intkeyPressed == 0) {
				this.exitGame();
			}

			if (this.midlet.intGameStatus == intGamePlaying) {
				// The tap is made panel-relative by subtracting the panel origin; (100, 200) on
				// the lower panel becomes (65, 35) before it is compared with the boxes.
				if (intkeyPressed == 1 || intkeyPressed == 2) {

					if (intkeyPressed == 1) {
						preX = x - Image0_X;
						preY = y - Image0_Y;
					}
					if (intkeyPressed == 2) {
						preX = x - Image0_X;
						preY = y - Image1_Y;
					}

					GamePointPressed = -1;

					// Only the first matching box counts. A box already found still counts as a
					// hit, but it adds no score, no time and no find.
					for (int i = 0; i < this.midlet.curGameBugPositions.length; i++) {
						if ((preX >= this.midlet.curGameBugPositions[i][0] && preX <= this.midlet.curGameBugPositions[i][2])
								&& (preY >= this.midlet.curGameBugPositions[i][1] && preY <= this.midlet.curGameBugPositions[i][3])) {
							GamePointPressed = i;

							if (this.midlet.curGameBugPositionsCheck[GamePointPressed] == 0) {
								this.midlet.intGameBugCheck++;
								// Every new find adds 1000 to the score and 10 to the time. Each
								// miss below takes 10 away.
								this.midlet.intScore = this.midlet.intScore + 1000;
								this.midlet.intGameTime = this.midlet.intGameTime + 10;
								this.midlet.curGameBugPositionsCheck[GamePointPressed] = 1;
							}

							break;
						}
					}
					if (GamePointPressed >= 0) {
						// 12 / 3 is 4, the number of boxes per round, so the fourth find plays the
						// won sound instead of the right one.
						if (this.midlet.intGameBugCheck == (12 / 3)) {
							this.midlet.playSound(sndWon, 1);
						} else {
							this.midlet.playSound(sndRight, 1);
						}

					} else {
						this.midlet.playSound(sndWrong, 1);
						this.midlet.intGameTime = this.midlet.intGameTime - 10;
					}

				}

				// Icon 3 works only with 3 hints left, icon 4 with at least 2 and icon 5 with at
				// least 1, so hints are spent top to bottom, in the same order in which paint dims
				// them.
				if (intkeyPressed == 3 && this.midlet.intHelpCount >= 3) {

					this.midlet.intHelpCount--;
					for (int i = 0; i <= 3; i++) {
						if (this.midlet.curGameBugPositionsCheck[i] == 0) {
							this.midlet.intGameBugCheck++;
							this.midlet.curGameBugPositionsCheck[i] = 1;
							break;
						}
					}
				}
				if (intkeyPressed == 4 && this.midlet.intHelpCount >= 2) {

					this.midlet.intHelpCount--;
					for (int i = 0; i <= 3; i++) {
						if (this.midlet.curGameBugPositionsCheck[i] == 0) {
							this.midlet.intGameBugCheck++;
							this.midlet.curGameBugPositionsCheck[i] = 1;
							break;
						}
					}

				}

				if (intkeyPressed == 5 && this.midlet.intHelpCount >= 1) {

					this.midlet.intHelpCount--;
					for (int i = 0; i <= 3; i++) {
						if (this.midlet.curGameBugPositionsCheck[i] == 0) {
							this.midlet.intGameBugCheck++;
							this.midlet.curGameBugPositionsCheck[i] = 1;
							break;
						}
					}
				}

				repaint();

			} else if (this.midlet.intGameStatus == intGameWon) {
				startNextGame();
				repaint();

			} else if (this.midlet.intGameStatus == intGameEnd) {
				exitGame();
			}

		}

	}

	static class TimeOut extends Thread {
		private final ClickXYShowMIDlet midlet;

		public TimeOut(ClickXYShowMIDlet midlet) {
			this.midlet = midlet;
		}

		/**
		 * Every 500 ms, while Playing with time not below zero, it subtracts a level-based amount
		 * and repaints the play canvas. The amount is 2 for levels 1 to 4, 4 for 5 to 9, 5 for 10
		 * to 14, then 10, 15, 20 and 25 per further five levels, and 30 from level 35. At level 1
		 * with no finds, 93 ticks take 185 to -1, about 46 seconds.
		 */
		public void run() {
			int pausedTime = 5;
			for (;;) {

				if (this.midlet.intGameStatus == intGamePlaying
						&& this.midlet.intGameTime >= 0) {

						int intReduceMillisecond;
						if (this.midlet.intGameLevel >= 35) {
							intReduceMillisecond=30;
						} else if (this.midlet.intGameLevel >= 30) {
							intReduceMillisecond=25;
						} else if (this.midlet.intGameLevel >= 25) {
							intReduceMillisecond=20;
						} else if (this.midlet.intGameLevel >= 20) {
							intReduceMillisecond=15;
						} else if (this.midlet.intGameLevel >= 15) {
							intReduceMillisecond=10;
						} else if (this.midlet.intGameLevel >=10) {
							intReduceMillisecond=5;
						} else if (this.midlet.intGameLevel >=5) {
							intReduceMillisecond=4;
						} else {
							intReduceMillisecond=2;
						}
						
						if (this.midlet.isGameMasterOpen) {
							intReduceMillisecond = 0;
						}

					this.midlet.intGameTime = this.midlet.intGameTime
							- intReduceMillisecond;

					// The repaint is where a time at or below zero turns into End, which then
					// stops this draining.
					this.midlet.PlayCanvas.repaint();

				}

				try {
					Thread.sleep(500);
				} catch (Exception e) {
					this.midlet.strError = e.getMessage();
					break;
				}
			}
		}

	}

	// /////////////////////GAMES- HELP/////////////////////////

	static class clsHelpCanvas extends Canvas {
		/**
		 * Plain help background and a full-screen variant shown while isGameMasterOpen is set.
		 */
		private Image GamesBGImage_help;
		private Image GamesBGImage_help_masteropen;

		private boolean isRepainting = false;
		private int intkeyPressed;

		private final ClickXYShowMIDlet midlet;

		/**
		 * Loads both help images; an IOException is printed and leaves the remaining image null.
		 */
		public clsHelpCanvas(ClickXYShowMIDlet midlet) {

			this.midlet = midlet;
			InputStream GamesBGImage_help_Stream = this.getClass()
					.getResourceAsStream("/image/bg_help.jpg");
			InputStream GamesBGImage_help_masteropen_Stream = this.getClass()
			.getResourceAsStream("/image/bg_help_masteropen.png");
						
			try {
				this.GamesBGImage_help = Image
						.createImage(GamesBGImage_help_Stream);
				this.GamesBGImage_help_masteropen = Image
				.createImage(GamesBGImage_help_masteropen_Stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Clears the screen and draws the background on the first paint only; every paint then
		 * draws the full-screen image chosen by isGameMasterOpen.
		 */
		protected void paint(Graphics g) {
			if (!isRepainting) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
				g.drawImage(this.GamesBGImage_help, 0, 0,Graphics.TOP | Graphics.LEFT);
				isRepainting = true;
			}
			if (this.midlet.isGameMasterOpen) {
				g.drawImage(this.GamesBGImage_help_masteropen, 0, 0,Graphics.TOP | Graphics.LEFT);				
			}
			else
			{
				g.drawImage(this.GamesBGImage_help, 0, 0,Graphics.TOP | Graphics.LEFT);
			}
		}

		/**
		 * Any key returns to the menu, building it if absent, and drops this canvas and its flag.
		 */
		protected void keyPressed(int keyCode) {
			if (!midlet.isMainCanvasLoaded) {
				this.midlet.MainCanvas = new clsMainCanvas(this.midlet);
				this.midlet.isMainCanvasLoaded = true;
			}
			this.midlet.MainCanvas.setFullScreenMode(true);
			this.midlet.display.setCurrent(this.midlet.MainCanvas);
			this.midlet.isHelpCanvasLoaded = false;
			this.midlet.HelpCanvas = null;
		}

		protected void pointerPressed(int x, int y) {
		}

		/**
		 * A release inside 132..175 by 17..60, such as (150, 40), toggles isGameMasterOpen, which
		 * freezes the round clock in TimeOut. Any other release returns to the menu and releases
		 * the images and this canvas.
		 */
		protected void pointerReleased(int x, int y) {
			
			
			if ((x >= 132 && x <= 175) && (y >= 17 && y <= 60))
			{
				this.midlet.isGameMasterOpen = !this.midlet.isGameMasterOpen;
				repaint();
			}
			else
			{
				if (!midlet.isMainCanvasLoaded) {
					this.midlet.MainCanvas = new clsMainCanvas(this.midlet);
					this.midlet.isMainCanvasLoaded = true;
				}
				this.midlet.MainCanvas.setFullScreenMode(true);
				this.midlet.display.setCurrent(this.midlet.MainCanvas);

				this.midlet.isHelpCanvasLoaded = false;
	
				GamesBGImage_help = null;
				GamesBGImage_help_masteropen = null;
				this.midlet.HelpCanvas = null;
			}

		}

	}

}
