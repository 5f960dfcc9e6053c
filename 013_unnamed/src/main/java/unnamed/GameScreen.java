/*
 * Runs the in-game screen of a networked tile-map game. It paints the loading bar, the tiled map
 * with its units, names, HUD and message banner, the stacked dialog layers and the chat window. It
 * turns key presses and pointer taps into menu-state changes, character states and outgoing
 * packets built through NetClient. The constructor sizes text and tile counts from GameScreen2's
 * screen metrics and starts a thread on run(), which does one frame of logic, requests a repaint,
 * sleeps toward a 110 ms period and re-queues itself with callSerially. Nearly all state is static
 * and shared with GameBoard (camera, map layers), MenuState (current state, dialog layouts,
 * selections) and the actors table, so drawing, input and frame logic read and write the same
 * fields. loadInGameImages runs when loading finishes and must come before the subState 1 drawing
 * that uses its images, and an exception in run() before callSerially ends the loop.
 */
package unnamed;

import code.GameProc;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import java.util.Enumeration;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;

/**
 * Implements Runnable so that one object is both the body of the thread started in the constructor
 * and the task handed to callSerially at the end of every run().
 */
public final class GameScreen extends GameCanvas implements Runnable {
	private static String resourceFile = "/itnal_mycanvas.properties";
	/**
	 * Filled once at class load from the properties resource named above. The code reads fixed
	 * indices 0 to 31, so the resource must keep at least that many entries in this order, or the
	 * draws and string comparisons that use them throw or match the wrong text.
	 */
	private static String[] textTable = PropertyLoader.readPropertyArray(GameScreen.resourceFile);
	public static boolean active;
	public static boolean imagesLoaded;
	/**
	 * Tile counts that cover the screen, set in the constructor as screen size divided by
	 * GameBoard.tileSize plus two, so a partly scrolled view still has whole tiles at both edges.
	 * For example, a 176-pixel width with 16-pixel tiles gives 13 columns. drawMap clamps the
	 * window they give to the map size.
	 */
	public static short tilesAcross;
	public static short tilesDown;
	public static Image tilesImage;
	public static Image spritesImage;
	public static Image selectFrameImage;
	public static Image lifeImage;
	public static Image portImage;
	public static Image effectImage;
	public static Image symbolImage;
	public static Image mailImage;
	public static Image menuImage;
	public static Image iconsImage;
	public static Image buttonsImage;
	public static Image popupImage;
	public static Image cursorImage2;
	public static Image arrowImage;
	public Image messageBgImage;
	public Image bottomBarImage;
	/**
	 * gameState 10 is play. Within it, subState 2 is loading and subState 1 is the running game;
	 * run() switches from 2 to 1 when loading completes.
	 */
	public static short gameState;
	public static short subState;
	public static boolean inputLocked;
	public static byte inputMode;
	public static boolean gameOver;
	public static boolean needRepaint = true;
	/**
	 * Counts frames for the message banner rather than holding a position. updateGameState
	 * advances the banner each time it passes lineHeight and then resets it to 0.
	 */
	public static short cursorX;
	public static byte moveStep = 5;
	public static byte frameDelay = 30;
	public static int[] iconFrames;
	/**
	 * Set in the constructor with the formula that advanceMessageQueue uses for bottomY, using
	 * inputLines as the line count.
	 */
	public static short DELTA_LINE;
	public static String[] playerNames = new String[4];
	public static byte[] playerTypes = new byte[4];
	public static byte[] playerStates = new byte[4];
	public static short playerCount;
	public static Vector pendingMessages = new Vector<>(2, 2);
	public static int[] selectedIds = {-1, -1, -1, -1, -1};
	public static String inputBuffer = "";
	/**
	 * Replaced in the constructor by an array sized to the screen height. addRecentLine fills it
	 * from index 0 and scrolls it up once the last slot holds text. Each entry keeps a
	 * two-character face suffix, which drawChatWindow strips off and reads.
	 */
	public static String[] chatLines = new String[10];
	/**
	 * The local player's character. Most drawing, movement and packet code dereferences it without
	 * a null check, so it must be set before subState 1 starts running.
	 */
	public static PlayerEntity player = null;
	public static String playerName;
	public static short playerId;
	public static String statusText;
	public static String titleText;
	public static String infoText;
	public static String hintText;
	public static short mapId;
	public static byte roomId;
	public static byte teamId;
	public static short score;
	public static byte level;
	public static byte rank;
	public static boolean connected = false;
	public static short turnCount;
	public static long frameTime;
	public static long frameStartMs;
	public static long lastTick;
	public static Hashtable imageCache = new Hashtable<>(3);
	public static Vector objects = new Vector<>(8, 2);
	public static byte objectCount;
	public static int[] buttonStates = new int[5];
	public static GameCharacter selectedObject;
	public static GameCharacter targetObject;
	public static boolean targetLocked;
	public static GameCharacter hoverObject;
	public static byte direction;
	public static String dialogTitle;
	public static String dialogText;
	public static byte[] slotItems = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	public static boolean dialogOpen;
	public static byte menuIndex;
	public static byte menuCount;
	public static byte menuTop;
	public static long lastKeyTime;
	public static long lastSendTime;
	public static boolean running;
	public static Thread thread;
	public static byte actionIndex;
	public static byte keyCount;
	public static String loadingText;
	public static int selectedIndex = -1;
	public static int selectedValue;
	public static long waitStart;
	public static byte waitState;
	public static byte pendingAction = -1;
	public static int pendingTarget = -1;
	public static short blinkCounter;
	public static boolean hideSprites;
	public static String[] menuItems;
	public static byte layerMode;
	public static byte zoom = 1;
	private byte keyHeld;
	/**
	 * Set only while releaseTapKey runs, so that keyReleased still calls handleKey even though no
	 * keyPressed recorded lastKey.
	 */
	private boolean tapRelease;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static byte popupType;
	public static int popupTimer;
	public static String popupText;
	public static int[] statValues;
	public static byte[][] stateGrid;
	public static String[][] helpPages;
	public static byte helpPage;
	public static byte helpLine;
	public static short listOffset;
	public static short listSize;
	public static boolean[][] visited;
	public static String noticeText;
	public static short noticeX;
	public static short noticeY;
	public static byte noticeType;
	public static byte noticeTimer;
	private Image toolbarImage;
	private Image handImage;
	private Image toolbarLeftImage;
	private Image toolbarRightImage;
	private boolean toolbarOpen;
	private int toolbarWidth;
	public short toolbarY;
	public boolean toolbarVisible;
	public int toolbarIndex;
	public boolean touchDown;
	public boolean touchMoved;
	public static int touchX;
	public static String lastEvent = "";
	public static int charsPerLine;
	public static byte inputLines = 1;
	public static byte maxInputLines = 3;
	public static String[] bubbleTexts;
	public static int bubbleTimer;
	public static Image bubbleImage;
	public Image panelImage;
	public Image chatBgImage;
	public static int chatTimer;
	public static byte[] chatSettings = {2, 0, 0};
	public short chatScrollX;
	public short chatSelectedLine;
	public short messageScrollX;
	public static byte chatMode;
	public boolean confirmShown;
	public String confirmText;
	/**
	 * Red line scrolled along the bottom of the chat window. drawChatWindow empties it once it has
	 * moved fully off the left edge, so each message is shown once.
	 */
	public static String systemMessage = "";
	public int chatCursor;
	public static boolean facePickerOpen;
	public static byte facePickerState;
	public Image faceImage;
	public Image jobImage;
	public static byte[] chatFaces = new byte[30];
	/**
	 * Cycles 0 to 3, one step per drawLoadingScreen call. It chooses the animation row of the
	 * loading bar and the frame of the marker riding on it.
	 */
	public byte loadingFrame;

	/**
	 * Works out layout counts from GameScreen2's screen metrics, which must already be set, then
	 * starts the frame loop. Any exception is printed and the object is still returned.
	 */
	public GameScreen() {
		try {
			int index = 0;
			int lineCount;
			// Number of chat rows that fit below a 12-pixel top margin and above a 25-pixel bottom
			// strip. With a 208-pixel height and 15-pixel lines, (208 - 37) / 15 gives 11 rows.
			chatLines = new String[lineCount = (GameScreen2.screenHeight - 25 - 12) / GameScreen2.lineHeight];
			// Characters per banner line after a 10-pixel margin on each side. enqueueMessage
			// divides by this value, so labelWidth must be positive and no wider than the screen
			// minus 20, or the result is 0. Example: (176 - 20) / 12 gives 13.
			charsPerLine = (GameScreen2.screenWidth - 20) / GameScreen2.labelWidth;
			DELTA_LINE = (short) (GameScreen2.screenHeight - GameScreen2.lineHeight * inputLines - 35 + 8);
			tilesAcross = (short) (GameScreen2.screenWidth / GameBoard.tileSize + 2);
			tilesDown = (short) (GameScreen2.screenHeight / GameBoard.tileSize + 2);
			cursorX = 0;
			// The new thread runs run() once. Each run() then re-queues itself through
			// callSerially, so the loop continues that way from the first frame on.
			thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the in-game images once, guarded by imagesLoaded, which is set before the first load.
	 * An IOException stops the remaining loads and leaves those fields as they were, and later
	 * calls return at once. run() calls this when loading finishes, just before switching to
	 * subState 1.
	 */
	private void loadInGameImages() {
		try {
			if (!imagesLoaded) {
				imagesLoaded = true;
				selectFrameImage = ResourceLoader.getInstance().loadImage("selectFrame.png", "/ingame.pkg");
				lifeImage = ResourceLoader.getInstance().loadImage("life.png", "/land.pkg");
				portImage = ResourceLoader.getInstance().loadImage("port.png", "/ingame.pkg");
				effectImage = ResourceLoader.getInstance().loadImage("effect.png", "/ingame.pkg");
				symbolImage = ResourceLoader.getInstance().loadImage("symbol.png", "/ingame.pkg");
				mailImage = ResourceLoader.getInstance().loadImage("mail.png", "/ingame.pkg");
				// The toolbar, hand and quick-slot images are loaded only in clientMode 1.
				// paintScreen, pointerPressed and pointerDragged use them only under the same
				// test.
				if (GameProc.clientMode == 1) {
					toolbarImage = ResourceLoader.getInstance().loadImage("toolbar.png", "/ingame.pkg");
					handImage = ResourceLoader.getInstance().loadImage("hand.png", "/ingame.pkg");
					toolbarLeftImage = ResourceLoader.getInstance().loadImage("tbl.png", "/ingame.pkg");
					toolbarRightImage = ResourceLoader.getInstance().loadImage("tbr.png", "/ingame.pkg");
				}
				arrowImage = ResourceLoader.getInstance().loadImage("iarr.png", "/land.pkg");
				messageBgImage = ResourceLoader.getInstance().loadImage("msgbg.png", "/ingame.pkg");
				bottomBarImage = ResourceLoader.getInstance().loadImage("bot.png", "/ingame.pkg");
				panelImage = ResourceLoader.getInstance().loadImage("p1.png", "/ingame.pkg");
				chatBgImage = ResourceLoader.getInstance().loadImage("chat.png", "/ingame.pkg");
				faceImage = ResourceLoader.getInstance().loadImage("face.png", "/ingame.pkg");
				jobImage = ResourceLoader.getInstance().loadImage("jobimg.png", "/ingame.pkg");
				if (GameProc.clientMode == 1) {
					// Lowest top edge for the toolbar: two toolbar heights plus 30 pixels above
					// the screen bottom. pointerDragged applies the same limit to scrollOffset.
					toolbarY = (short) (GameScreen2.screenHeight - 30 - toolbarImage.getHeight() * 2);
					toolbarWidth = toolbarImage.getWidth() + 30;
				}
				iconFrames = new int[5];
				// GameProc.overlay is given a new SkillData at this point.
				GameProc.overlay = new SkillData();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the width that the loading bar grows toward in drawLoadingBar and drawLoadingScreen; -1
	 * keeps the current target, and the label is not used. actionIndex is the same field the trade
	 * panel uses as its selected slot, so a call made during a trade moves that selection too.
	 */
	public static void setTargetProgress(String label, byte target) {
		System.currentTimeMillis();
		if (target != -1) {
			actionIndex = target;
		}
	}

	// Places the view around the given cell, clamped to the map edges.
	public static void centerCamera(short col, short row) {
		// Near the right end of the map, the camera is pinned so the map's right edge meets the
		// screen's; near the left end it is pinned at 0. Otherwise it centres on the player's
		// pixel position rather than on col. With a 176-pixel screen and 16-pixel tiles the margin
		// is 5 columns, so on a 40-column map col 35 or more pins right and col 5 or less pins
		// left.
		if (col >= GameBoard.mapCols - GameScreen2.screenWidth / GameBoard.tileSize / 2) {
			GameBoard.cameraX = (short) (GameScreen2.screenWidth - GameBoard.mapPixelWidth);
		} else if (col <= GameScreen2.screenWidth / GameBoard.tileSize / 2) {
			GameBoard.cameraX = 0;
		} else {
			GameBoard.cameraX = (short) (GameScreen2.screenWidth / 2 - player.screenX - player.frameWidth / 2
					- (GameBoard.tileSize - player.frameWidth) / 2);
		}

		// First visible column. The camera offset is zero or negative, so -cameraX / tileSize
		// counts the columns scrolled past; for example, -100 gives 100 / 16 = 6.
		GameBoard.viewX = (short) (-GameBoard.cameraX / GameBoard.tileSize);
		// The same three cases for rows, using mapRows, the screen height and the player's y
		// position.
		if (row >= GameBoard.mapRows - GameScreen2.screenHeight / GameBoard.tileSize / 2) {
			GameBoard.cameraY = (short) (GameScreen2.screenHeight - GameBoard.mapPixelHeight);
		} else if (row <= GameScreen2.screenHeight / GameBoard.tileSize / 2) {
			GameBoard.cameraY = 0;
		} else {
			GameBoard.cameraY = (short) (GameScreen2.screenHeight / 2 - player.screenY - player.frameHeight / 2
					- (GameBoard.tileSize - player.frameHeight) / 2);
		}

		GameBoard.viewY = (short) (-GameBoard.cameraY / GameBoard.tileSize);
	}

	/**
	 * True only for direction codes 0 and 2.
	 */
	public static boolean isVerticalDir(short var0) {
		return var0 == 0 || var0 == 2;
	}

	/**
	 * Moves the camera param2 pixels in one of four directions, but only while the player is past
	 * the screen centre on that side, and never past the map edge. The player's pixel position is
	 * the cell times tileSize, plus half a tile, plus a sub-cell offset: column with moveDir for
	 * y, and row with animTimer for x. Codes other than 0 to 3 do nothing.
	 */
	public static void scrollCamera(short direction, short param2) {
		if (direction == 0) {
			// Direction 0: the player is above the centre line, so cameraY grows toward 0 and
			// shows more of the map above. For example, cameraY -40 with param2 16 becomes -24,
			// while -8 would become 8 and is clamped to 0.
			if (GameBoard.cameraY + player.column * GameBoard.tileSize + GameBoard.tileSize / 2
					+ player.moveDir < GameScreen2.screenHeight / 2) {
				if (GameBoard.cameraY < 0) {
					GameBoard.cameraY += param2;
					if (GameBoard.cameraY > 0) {
						GameBoard.cameraY = 0;
					}
				}
			}
		} else if (direction == 1) {
			// Direction 1: the player is below the centre, so cameraY drops. This happens only
			// while the map still extends past the screen bottom, and cameraY stops at
			// screenHeight - mapPixelHeight.
			if (GameScreen2.screenHeight - GameBoard.cameraY - (player.column * GameBoard.tileSize + GameBoard.tileSize / 2
					+ player.moveDir) < GameScreen2.screenHeight / 2) {
				if (GameScreen2.screenHeight - GameBoard.cameraY < GameBoard.mapPixelHeight) {
					GameBoard.cameraY -= param2;
					if (GameScreen2.screenHeight - GameBoard.cameraY > GameBoard.mapPixelHeight) {
						GameBoard.cameraY = (short) (GameScreen2.screenHeight - GameBoard.mapPixelHeight);
					}
				}
			}
		} else if (direction == 2) {
			// Directions 2 and 3 repeat the same tests horizontally, using cameraX, the screen
			// width and mapPixelWidth.
			if (GameBoard.cameraX + player.row * GameBoard.tileSize + GameBoard.tileSize / 2
					+ player.animTimer < GameScreen2.screenWidth / 2) {
				if (GameBoard.cameraX < 0) {
					GameBoard.cameraX += param2;
					if (GameBoard.cameraX > 0) {
						GameBoard.cameraX = 0;
					}
				}
			}
		} else if (direction == 3) {
			if (GameScreen2.screenWidth - GameBoard.cameraX - (player.row * GameBoard.tileSize + GameBoard.tileSize / 2
					+ player.animTimer) < GameScreen2.screenWidth / 2) {
				if (GameScreen2.screenWidth - GameBoard.cameraX < GameBoard.mapPixelWidth) {
					GameBoard.cameraX -= param2;
					if (GameScreen2.screenWidth - GameBoard.cameraX > GameBoard.mapPixelWidth) {
						GameBoard.cameraX = (short) (GameScreen2.screenWidth - GameBoard.mapPixelWidth);
					}
				}
			}
		}
	}

	/**
	 * Draws the floating text lines above the player while bubbleTimer is positive. The timer
	 * drops by 2 per call, and the y offset -(15 - bubbleTimer) lifts the text 2 pixels per frame.
	 * A timer started at 15 therefore draws at the base position first and rises until the timer
	 * runs out.
	 */
	private static void drawBubbles(Graphics graphics) {
		if (bubbleTimer > 0) {
			int px = (short) (GameBoard.cameraX + player.screenX + player.offsetX + 20);
			short py = (short) (GameBoard.cameraY + player.screenY + player.offsetY - 20);
			// A bubble that would start more than 25 pixels right of centre is moved to six label
			// widths from the right edge, so its text stays on screen.
			if (px > GameScreen2.screenWidth / 2 + 25) {
				px = GameScreen2.screenWidth - GameScreen2.labelWidth * 6;
			}

			for (byte line = 0; line < bubbleTexts.length; line++) {
				// outline first, then the text itself
				graphics.setColor(0);
				// Four black copies, each offset one pixel diagonally, form an outline before the
				// coloured copy is drawn on top.
				graphics.drawString(bubbleTexts[line], px + 1, py + 1 - (15 - bubbleTimer) + GameScreen2.lineHeight * line, 20);
				graphics.drawString(bubbleTexts[line], px - 1, py - 1 - (15 - bubbleTimer) + GameScreen2.lineHeight * line, 20);
				graphics.drawString(bubbleTexts[line], px - 1, py + 1 - (15 - bubbleTimer) + GameScreen2.lineHeight * line, 20);
				graphics.drawString(bubbleTexts[line], px + 1, py - 1 - (15 - bubbleTimer) + GameScreen2.lineHeight * line, 20);
				graphics.setColor(16774824);
				graphics.drawString(bubbleTexts[line], px, py - (15 - bubbleTimer) + GameScreen2.lineHeight * line, 20);
			}

			bubbleTimer -= 2;
		}

	}

	/**
	 * Fills the screen, centres the chat background, and draws every non-empty chat row at y = row
	 * * lineHeight + 12, the inverse of the row pick in pointerPressed. Each stored row ends in
	 * two digits. The text is drawn without them and, unless they are "00", the face they name is
	 * cut from faceImage.
	 */
	private void drawChatWindow(Graphics g) {
		g.setFont(GameScreen2.smallFont);
		g.setColor(15000781);
		g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
		drawSprite(g, chatBgImage, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 3);
		g.setColor(0);
		g.setClip(5, 0, GameScreen2.screenWidth - 10, GameScreen2.screenHeight);
		for (int line = chatLines.length - 1; line >= 0; line--) {
			if (chatLines[line] != null && !chatLines[line].equals("")) {
				g.setColor(0);
				// The row chosen by scrollPos2 is drawn in blue. When it is wider than the window
				// it scrolls horizontally 2 pixels per frame, and once it has moved its full width
				// off the left it restarts from the right edge. A row that fits is held at offset
				// 0.
				if (scrollPos2 == line) {
					g.setColor(255);
					g.drawString(chatLines[line].substring(0, chatLines[line].length() - 2), 5 + chatScrollX,
							line * GameScreen2.lineHeight + 12, 20);
					// the last two characters hold the face number, "00" for none
					if (!chatLines[line].substring(chatLines[line].length() - 2, chatLines[line].length()).equals("00")) {
						byte face;
						try {
							face = (byte) Integer.parseInt(
									chatLines[line].substring(chatLines[line].length() - 2, chatLines[line].length()));
						} catch (Exception e) {
							face = 0;
						}
						// Faces sit four to a row in 14-pixel cells, numbered from 1. Face 6 gives
						// column 1 and row 1, so the image is shifted 14 pixels left and up under
						// a 14 by 14 clip placed just after the text.
						byte faceCol = (byte) ((face - 1) % 4);
						byte faceRow = (byte) ((face - 1) / 4);
						g.setClip(5 + chatScrollX
								+ GameScreen2.smallFont.stringWidth(chatLines[line].substring(0, chatLines[line].length() - 2)),
								line * GameScreen2.lineHeight + 12, 14, 14);
						g.drawImage(faceImage,
								5 - faceCol * 14 + chatScrollX
										+ GameScreen2.smallFont.stringWidth(chatLines[line].substring(0, chatLines[line].length() - 2)),
								line * GameScreen2.lineHeight + 12 - faceRow * 14, 20);
						g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
					}
					// lines wider than the window scroll horizontally
					if (GameScreen2.smallFont.stringWidth(chatLines[line]) > GameScreen2.screenWidth - 10) {
						chatScrollX -= 2;
						if (chatScrollX < -GameScreen2.smallFont.stringWidth(chatLines[line])) {
							chatScrollX = (short) (GameScreen2.screenWidth - 10);
						}
					} else {
						chatScrollX = 0;
					}
				} else {
					g.drawString(chatLines[line].substring(0, chatLines[line].length() - 2), 5,
							line * GameScreen2.lineHeight + 12, 20);
					if (!chatLines[line].substring(chatLines[line].length() - 2, chatLines[line].length()).equals("00")) {
						byte face;
						try {
							face = (byte) Integer.parseInt(
									chatLines[line].substring(chatLines[line].length() - 2, chatLines[line].length()));
						} catch (Exception e) {
							face = 0;
						}
						byte faceCol = (byte) ((face - 1) % 4);
						byte faceRow = (byte) ((face - 1) / 4);
						g.setClip(5 + GameScreen2.smallFont.stringWidth(chatLines[line].substring(0, chatLines[line].length() - 2)),
								line * GameScreen2.lineHeight + 12, 14, 14);
						g.drawImage(faceImage,
								5 - faceCol * 14
										+ GameScreen2.smallFont.stringWidth(chatLines[line].substring(0, chatLines[line].length() - 2)),
								line * GameScreen2.lineHeight + 12 - faceRow * 14, 20);
						g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
					}
				}
			}
		}
		// System message in red, starting at x 42 and scrolling 2 pixels per frame. Once it has
		// scrolled past its own width it is emptied and the offset reset.
		if (systemMessage != null && !systemMessage.equals("")) {
			g.setColor(16711680);
			g.setClip(42, 0, GameScreen2.screenWidth - 42, GameScreen2.screenHeight);
			g.drawString(systemMessage, 42 + messageScrollX, GameScreen2.screenHeight - GameScreen2.lineHeight, 20);
			messageScrollX -= 2;
			if (messageScrollX < -GameScreen2.smallFont.stringWidth(systemMessage)) {
				messageScrollX = 0;
				systemMessage = "";
			}
		}
	}

	/**
	 * Chooses one of three exclusive views: the face picker, the confirmation prompt, or the game
	 * itself. The game view depends on gameState, subState, MenuState.currentState and the
	 * overview toggle. Frame time for run() is measured here.
	 */
	public final void paint(Graphics g) {
		if (facePickerOpen) {
			// Only picker state 1 draws anything; in any other state the screen is left as it was.
			if (facePickerState == 1) {
				g.setColor(6947638);
				g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
				int ix = GameScreen2.offsetX + 60;
				int iy = GameScreen2.offsetY + 76;
				g.drawImage(faceImage, ix, iy, 20);
				g.setColor(16309016);
				// Highlight box for faceIndex 1 to 16 on the 4 by 4 grid. Face 7 gives column 2
				// and row 1, so the box sits 28 pixels right and 14 pixels down.
				g.drawRect(ix + (byte) ((faceIndex - 1) % 4) * 14, iy + (byte) ((faceIndex - 1) / 4) * 14, 14, 14);
				g.setColor(255, 255, 255);
				// Anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT, which puts the two soft-key
				// captions in the bottom corners.
				g.drawString(textTable[0], 0, GameScreen2.screenHeight - GameScreen2.lineHeight, 20);
				g.drawString(textTable[1], GameScreen2.screenWidth, GameScreen2.screenHeight - GameScreen2.lineHeight, 24);
			}

		} else if (awaitingInput) {
			// Confirmation prompt opened by handleKey, which sets promptText; keyPressed then
			// sends or drops it.
			g.setFont(GameScreen2.smallFont);
			g.setColor(15000781);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			drawSprite(g, chatBgImage, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 3);
			g.setColor(0);
			g.drawString(textTable[2] + promptText, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 - 20, 17);
			g.drawString(textTable[3], 0, GameScreen2.screenHeight - GameScreen2.lineHeight, 20);
			g.drawString(textTable[4], GameScreen2.screenWidth, GameScreen2.screenHeight - GameScreen2.lineHeight, 24);
		} else {
			try {
				// gameState 10 is the in-game state. subState 2 is loading, with a plainer bar for
				// client types 603 and 606; subState 1 is play.
				if (gameState == 10) {
					if (subState == 2) {
						if (GameProc.clientType != 603 && GameProc.clientType != 606) {
							drawLoadingScreen(g);
						} else {
							drawLoadingBar(g);
						}
					} else if (subState == 1) {
						// Chat states 199 to 203 replace the map with the chat window, with the
						// dialog layers drawn on top.
						if (MenuState.currentState >= 199 && MenuState.currentState < 204) {
							drawChatWindow(g);
							paintScreen(g);
						} else if (!MenuState.busy) {
							// pendingRefresh, flipped by the '#' key, switches between the live
							// map and the overview image.
							if (!MenuState.pendingRefresh) {
								g.setFont(GameScreen2.smallFont);
								// The order matters: map tiles first, then units, overlay tiles
								// and the bottom bar, then names, bubbles and HUD. The message
								// banner and the dialog layers come last so they cover the scene.
								drawMap(g);
								drawUnits(g);
								drawScene(g);
								drawNames(g);
								drawBubbles(g);
								drawHud(g);
								// enqueueMessage sets gameOver and advanceMessageQueue clears it
								// when the queue empties, so here it means the message banner has
								// lines to show.
								if (gameOver) {
									drawRows(g);
								}

								if (!hideSprites) {
									paintScreen(g);
									// States 91, 92 and 95 add the spinner in the middle of the
									// screen, unless hideSprites is set.
									if (MenuState.currentState == 92 || MenuState.currentState == 95
											|| MenuState.currentState == 91) {
										drawSpinner(g);
									}
								}

								// The strips right of and below the logical screen are blacked
								// out, covering anything drawn past GameScreen2.screenWidth and GameScreen2.screenHeight.
								g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
								g.setColor(0);
								g.fillRect(GameScreen2.screenWidth, 0, 50, GameScreen2.screenHeight + 20);
								g.fillRect(0, GameScreen2.screenHeight, GameScreen2.screenWidth, 50);
							} else {
								g.setColor(3549718);
								g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
								if (GameBoard.fontImage != null) {
									// Centres a 128 by 128 overview image; the marker below uses
									// the same origin.
									drawSprite(g, GameBoard.fontImage, (GameScreen2.screenWidth - 128) / 2, (GameScreen2.screenHeight - 128) / 2, 20);
								}

								if (GameProc.clientMode == 1) {
									g.setColor(16777215);
									g.drawString(textTable[5], GameScreen2.screenWidth / 2, 235, 17);
								}

								// blinking marker on the map overview
								blinkCounter++;
								// The marker shows on two frames out of every three, as a 5 by 5
								// square centred on markerX, markerY.
								if (blinkCounter % 3 != 0) {
									g.setColor(16776960);
									g.fillRect((GameScreen2.screenWidth - 128) / 2 + GameBoard.markerX - 2,
											(GameScreen2.screenHeight - 128) / 2 + GameBoard.markerY - 2, 5, 5);
								}

								if (gameOver) {
									drawRows(g);
								}
							}
						}
					}
				}

				// Music is stopped on any frame where lastEvent holds "pauseApp".
				if (lastEvent.equals("pauseApp")) {
					MusicPlayer.stop();
				}

				GameScreen2.drawIndicators(g);
				// Time spent since run() stored frameStartMs. run() reads this value right after
				// requesting a repaint to size its sleep, so the value it reads can be the one
				// left by the previous paint.
				frameTime = System.currentTimeMillis() - frameStartMs;
				drawDebugLog(g);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Draws every DebugLog message from the top of the screen in yellow, one per line.
	 */
	private static void drawDebugLog(Graphics g) {
		g.setColor(16776960);
		if (DebugLog.messages != null) {
			int size = DebugLog.messages.size();

			for (int i = 0; i < size; i++) {
				g.drawString((String) DebugLog.messages.elementAt(i), 5, i * GameScreen2.lineHeight, 20);
			}
		}

	}

	/**
	 * runningIcon is an 8-frame horizontal strip. Each call advances the frame, clips to one frame
	 * width and shifts the image left. With a 160-pixel strip the frame is 20 wide, so frame 3 is
	 * drawn from x - 60.
	 */
	private static void drawSpinner(Graphics g) {
		int frameW = GameScreen2.runningIcon.getWidth() / 8;
		int h = GameScreen2.runningIcon.getHeight();
		GameScreen2.runningFrame++;
		if (GameScreen2.runningFrame == 8) {
			GameScreen2.runningFrame = 0;
		}

		int x = (GameScreen2.screenWidth - frameW) / 2;
		int y = (GameScreen2.screenHeight - h) / 2;
		g.setClip(x, y, frameW, h);
		g.drawImage(GameScreen2.runningIcon, x - frameW * GameScreen2.runningFrame, y, 20);
	}

	/**
	 * Simple loading bar for client types 603 and 606: a 100 by 5 orange track at fixed offsets
	 * from GameScreen2.offsetX and offsetY, and a red fill keyCount pixels wide inside it.
	 */
	private static void drawLoadingBar(Graphics g) {
		if (cursorImage2 == null) {
			try {
				cursorImage2 = ResourceLoader.getInstance().loadImage("loading.png", "/ingame.pkg");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// the bar grows towards the target set by setTargetProgress
		keyCount += 4;
		if (keyCount >= actionIndex) {
			keyCount = actionIndex;
		}
		g.setColor(16777215);
		g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
		g.setColor(16748544);
		g.fillRect(GameScreen2.offsetX + 37, GameScreen2.offsetY + 129 + 30, 100, 5);
		g.setColor(16711680);
		g.fillRect(GameScreen2.offsetX + 38, GameScreen2.offsetY + 130 + 30, keyCount, 3);
	}

	/**
	 * Full loading screen cut from the loading.png sheet held in cursorImage2. It draws the
	 * 128-pixel art, a 110 by 10 bar whose animation row is chosen by loadingFrame, a red fill
	 * keyCount wide, a 52 by 11 caption, and a 32-pixel marker riding on the fill's tip. Each
	 * sheet region is picked by clipping and drawing the whole sheet at a negative offset.
	 */
	private void drawLoadingScreen(Graphics g) {
		if (cursorImage2 == null) {
			try {
				cursorImage2 = ResourceLoader.getInstance().loadImage("loading.png", "/ingame.pkg");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Same growth rule as drawLoadingBar: 4 pixels per frame, capped at actionIndex.
		keyCount += 4;
		if (keyCount >= actionIndex) {
			keyCount = actionIndex;
		}
		g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
		g.setColor(1186560);
		g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
		short x = (short) ((GameScreen2.screenWidth - 128) / 2);
		short y = (short) ((GameScreen2.screenHeight - 128) / 2);
		g.setClip(x, y, 128, 128);
		drawSprite(g, cursorImage2, x, y - 32, 20);
		x = (short) ((GameScreen2.screenWidth - 110) / 2);
		short y2 = (short) ((GameScreen2.screenHeight - 128) / 2 + 128 - 15);
		g.setClip(x, y2, 110, 10);
		// The bar strip starts 160 pixels down the sheet, one 10-pixel row per loadingFrame, so
		// frame 2 reads from y 180.
		drawSprite(g, cursorImage2, x, y2 - 160 - 10 * loadingFrame, 20);
		g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
		g.setColor(16711680);
		g.fillRect(x + 10, y2 + 4, keyCount, 2);
		x = (short) ((GameScreen2.screenWidth - 52) / 2);
		y2 = (short) (y2 + 14);
		g.setClip(x, y2, 52, 11);
		drawSprite(g, cursorImage2, x, y2 - 200, 20);
		x = (short) ((GameScreen2.screenWidth - 110) / 2 + 10);
		y = (short) (y2 - 43);
		// The marker's clip is centred on the fill tip. With keyCount 40 it starts 24 pixels right
		// of the fill's start, and loadingFrame picks which 32-pixel frame shows.
		g.setClip(x + keyCount - 16, y, 32, 32);
		drawSprite(g, cursorImage2, x + keyCount - 16 - 32 * loadingFrame, y, 20);
		loadingFrame = (byte) (loadingFrame + 1);
		if (loadingFrame >= 4) {
			loadingFrame = 0;
		}

	}

	/**
	 * Recomputes the visible window bounds and loads every mapA cell into mapLayer, adding 1
	 * because TiledLayer treats cell 0 as empty and numbers its tiles from 1. It writes the whole
	 * map, not just the window; drawMap later swaps in animated cells.
	 */
	public static void updateMapCells() {
		GameBoard.viewHeight = (short) (GameBoard.viewY + tilesDown > GameBoard.mapRows
				? (int) GameBoard.mapRows : GameBoard.viewY + tilesDown);
		GameBoard.viewWidth = (short) (GameBoard.viewX + tilesAcross > GameBoard.mapCols
				? (int) GameBoard.mapCols : GameBoard.viewX + tilesAcross);
		int count = 0;

		for (byte rtr = 0; rtr < GameBoard.mapRows; rtr++) {
			for (byte chr = 0; chr < GameBoard.mapCols; chr++) {
				byte mapValue = (byte) (GameBoard.mapA[rtr][chr] + 1);
				mapLayer.setCell(chr, rtr, mapValue);
			}
		}

	}


   public static short sceneY;
   public static Image frameImage;
   public static Image cardImage;
   public static byte difficulty;
   /**
    * Units on the map, keyed by Integer id; handleKey looks entries up by targetId. The draw and
    * update passes enumerate this table, so the drawing order within a row follows the Hashtable's
    * order.
    */
   public static Hashtable actors = new Hashtable(3);
   public static byte animFrame2;
   public static byte cursorCol;
   public static byte cursorRow;
   /**
    * Alternates between 0 and 2 every other frame in state 101, pushing the cursor corners out and
    * back in.
    */
   public static byte blinkPhase;
   /**
    * Tiled map drawn by drawMap. updateMapCells fills it, and drawMap rewrites the animated cells
    * each frame.
    */
   public static TiledLayer mapLayer;
   /**
    * Chooses the bottom status text in drawScene: 0 is GameBoard.versionText, 1 is
    * NetClient.elapsedText, 2 is NetClient.positionText. The '7' key cycles it.
    */
   public static byte dialogType;
   public static Image avatarImage;
   /**
    * Read by drawPanel. Entries 0 to 2 are nudge codes (1 down, 2 up, 3 right, 4 left, 6 pixels
    * each); setting entry 2 to -1 skips all of them; entry 0 also picks the avatar row.
    */
   public static byte[] bubbleLayout = new byte[]{2, 0, 0};
   /**
    * Clears to black, paints the tiled layer at the camera offset, then draws the port image on
    * each cellMap entry that lies inside the visible window.
    */
   private void drawMap(Graphics gfx) {
      gfx.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      gfx.setColor(0);
      gfx.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      // Clamp the visible window's bottom edge to the map height (mapRows), so the row
      // range viewY..viewHeight never runs past the map; for example viewY 10, tilesDown 8 on a
      // 15-row map gives 15.
      GameBoard.viewHeight = (short)(GameBoard.viewY + tilesDown > GameBoard.mapRows ? GameBoard.mapRows : GameBoard.viewY + tilesDown);
      // Same clamp for columns: the right edge is viewX plus tilesAcross, capped at the map width
      // mapCols.
      GameBoard.viewWidth = (short)(GameBoard.viewX + tilesAcross > GameBoard.mapCols ? GameBoard.mapCols : GameBoard.viewX + tilesAcross);
      // Animated tiles, only when GameBoard.playerCount is positive. A cell whose mapA value
      // equals the first frame of a pageTable entry is set to that entry's current frame,
      // tempBuffer[page], with the same +1 offset as updateMapCells. Matching against mapA, which
      // this method never changes, finds the cell again every frame, whatever frame it currently
      // shows.
      if(GameBoard.playerCount > 0) {
         int index = 0;

         // swap animated tiles to their current frame
         for(byte row = 0; row < GameBoard.mapRows; ++row) {
            for(byte col = 0; col < GameBoard.mapCols; ++col) {
               byte tile = (byte)(GameBoard.mapA[row][col] + 1);

               for(byte page = 0; page < GameBoard.byteBuffer.length; ++page) {
                  if(tile == GameBoard.pageTable[page][0] + 1) {
                     byte frameTile = (byte)(GameBoard.pageTable[page][GameBoard.tempBuffer[page]] + 1);
                     mapLayer.setCell(col, row, frameTile);
                     break;
                  }
               }
            }
         }
      }

      // The camera offset is zero or negative, so the layer moves up and left as the view scrolls.
      mapLayer.setPosition(GameBoard.cameraX, GameBoard.cameraY);
      mapLayer.paint(gfx);

      // GameBoard.gameMode is used as the count of cellMap entries. Each entry holds a cell column
      // and row, and entries outside viewX..viewWidth-1 and viewY..viewHeight-1 are skipped.
      for(short obj = 0; obj < GameBoard.gameMode; ++obj) {
         if(GameBoard.cellMap[obj][0] >= GameBoard.viewX && GameBoard.cellMap[obj][0] < GameBoard.viewWidth && GameBoard.cellMap[obj][1] >= GameBoard.viewY && GameBoard.cellMap[obj][1] < GameBoard.viewHeight) {
            short objX = (short)(GameBoard.cameraX + GameBoard.cellMap[obj][0] * GameBoard.tileSize);
            short objY = (short)(GameBoard.cameraY + GameBoard.cellMap[obj][1] * GameBoard.tileSize);
            this.drawSprite(gfx, portImage, objX, objY, 20);
         }
      }

      gfx.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
   }

   /**
    * Draws every unit row by row, with its sprite parts, floating number, skill effect and stance
    * card. animFrame2 cycles 0 to 2 once per paint and picks the avatar frame.
    */
   private void drawUnits(Graphics gfx) {
      ++animFrame2;
      if(animFrame2 >= 3) {
         animFrame2 = 0;
      }

      // draw row by row so lower units overlap upper ones
      for(byte y = 0; y < GameBoard.mapRows; ++y) {
         // The table is re-enumerated for every row, so a unit is drawn only on the pass whose row
         // equals its column field; a unit whose column is outside 0..mapRows-1 is never drawn.
         Enumeration unitEnum = actors.elements();

         while(unitEnum.hasMoreElements()) {
            GameCharacter unit;
            if((unit = (GameCharacter)unitEnum.nextElement()).column == y) {
               // The player's panel is drawn just before the player's own sprite, so the sprite
               // covers it.
               if(unit == player) {
                  drawPanel(gfx);
               }

               short actorX = (short)(GameBoard.cameraX + unit.screenX);
               short actorY = (short)(GameBoard.cameraY + unit.screenY);
               byte tileW = 0;

               // Looks up the unit's level in TileCache.slotKeys to get a size for culling; if
               // nothing matches, slot 0 is used.
               for(byte slot = 0; slot < 5; ++slot) {
                  if(TileCache.slotKeys[slot] == unit.level) {
                     tileW = slot;
                     break;
                  }
               }

               // Units entirely off screen are skipped, using the slot's width and height as the
               // left and top limits.
               if(actorX > -TileCache.slotWidths[tileW] && actorY > -TileCache.slotHeights[tileW] && actorX < GameScreen2.screenWidth && actorY < GameScreen2.screenHeight) {
                  // Avatar frame: a 26 by 14 cut of frameImage at column animFrame2.
                  if(unit.showAvatar) {
                     short avatarX = (short)(actorX + unit.offsetX - 5);
                     short avatarY = (short)(actorY + unit.offsetY - 3);
                     gfx.setClip(actorX + unit.offsetX - 5, actorY + unit.offsetY - 3, 26, 14);
                     this.drawSprite(gfx, frameImage, avatarX - animFrame2 * 26, avatarY, 20);
                  }

                  // A kind 0 unit named textTable[7] is drawn as a fixed TileCache image with the
                  // mail icon 26 pixels above it, instead of from its part list.
                  if(unit.name.equals(textTable[7]) && unit.kind == 0) {
                     gfx.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                     this.drawSprite(gfx, TileCache.getImage((short)0), actorX, actorY, 20);
                     this.drawSprite(gfx, mailImage, actorX + 1, actorY - 26, 20);
                  } else {
                     // frames[frame][score] lists the parts of the current pose. Each record holds
                     // the image id, x and y offsets from the unit, source x and y, width, height
                     // and a mode. Mode 0 draws through a clip, mode 1 through drawClipped, and
                     // any other mode through drawClippedSmall.
                     byte partCount = unit.frameSet[unit.frame][unit.score];

                     for(byte p = 0; p < partCount; ++p) {
                        short partX = (short)(actorX + unit.frames[unit.frame][unit.score][p][1]);
                        short partY = (short)(actorY + unit.frames[unit.frame][unit.score][p][2]);
                        Image partImg;
                        // Taken together, this test draws a part only when its id is not -100 and
                        // TileCache returned an image for it.
                        if(((partImg = TileCache.getImage((short)unit.frames[unit.frame][unit.score][p][0])) != null || unit.frames[unit.frame][unit.score][p][0] == -100) && unit.frames[unit.frame][unit.score][p][0] != -100) {
                           if(unit.frames[unit.frame][unit.score][p][7] == 0) {
                              gfx.setClip(partX, partY, unit.frames[unit.frame][unit.score][p][5], unit.frames[unit.frame][unit.score][p][6]);
                              this.drawSprite(gfx, partImg, partX - unit.frames[unit.frame][unit.score][p][3], partY - unit.frames[unit.frame][unit.score][p][4], 20);
                           } else if(unit.frames[unit.frame][unit.score][p][7] == 1) {
                              drawClipped(gfx, partX, partY, partImg, unit.frames[unit.frame][unit.score][p][3], unit.frames[unit.frame][unit.score][p][4], unit.frames[unit.frame][unit.score][p][5], unit.frames[unit.frame][unit.score][p][6]);
                           } else {
                              drawClippedSmall(gfx, partX, partY, partImg, unit.frames[unit.frame][unit.score][p][3], unit.frames[unit.frame][unit.score][p][4], unit.frames[unit.frame][unit.score][p][5], unit.frames[unit.frame][unit.score][p][6]);
                           }
                        }
                     }

                     gfx.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                  }

                  // alive marks a floating number. It shows experience, or "miss" when experience
                  // is 0, in blue for the player and red for others. power is its y offset: it
                  // falls by 1 on each paint while the unit is on screen, and the number goes away
                  // once power drops below -15.
                  if(unit.alive) {
                     if(unit == player) {
                        gfx.setColor(255);
                     } else {
                        gfx.setColor(16711680);
                     }

                     short textX = (short)(GameBoard.cameraX + unit.screenX + unit.offsetX);
                     short textY = (short)(GameBoard.cameraY + unit.screenY + unit.offsetY);
                     if(unit.experience != 0) {
                        gfx.drawString(String.valueOf(unit.experience), textX + 22, textY + unit.power, 20);
                     } else {
                        gfx.drawString("miss", textX + 22, textY + unit.power, 20);
                     }

                     // floating number rises until it fades out
                     --unit.power;
                     if(unit.power < -15) {
                        unit.alive = false;
                     }
                  }

                  // A skill effect runs while dirty is set. drawAnimation advances unit.delay
                  // after drawing, and once delay reaches SkillData.widths[state] the effect is
                  // cleared and state is set to -1.
                  if(unit.dirty && unit.state != -1) {
                     this.drawAnimation(gfx, unit, (short)(GameBoard.cameraX + unit.screenX + unit.offsetX), (short)(GameBoard.cameraY + unit.screenY + unit.offsetY));
                     if(unit.delay >= SkillData.widths[unit.state]) {
                        unit.dirty = false;
                        unit.state = -1;
                     }
                  }

                  // Stance 1 adds the card image 10 pixels right of and 29 pixels above the unit's
                  // anchor.
                  if(unit.stance == 1) {
                     gfx.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                     short cardX = (short)(GameBoard.cameraX + unit.screenX + unit.offsetX);
                     short cardY = (short)(GameBoard.cameraY + unit.screenY + unit.offsetY);
                     this.drawSprite(gfx, cardImage, cardX + 10, cardY - 29, 20);
                  }
               }
            }
         }
      }

   }

   /**
    * Draws the player's avatar marker: the panel image underneath and a 25 by 25 avatar cell.
    * Nothing is drawn until avatarImage is set. The base point is the player's anchor moved 5
    * pixels left and 20 pixels up.
    */
   private void drawPanel(Graphics gfx) {
      if(avatarImage == null) {
         return;
      }

      // avatarImage holds four rows, so this is the height of one row.
      int rowHeight = avatarImage.getHeight() / 4;
      int panelX = GameBoard.cameraX + player.screenX + player.offsetX - 5;
      int panelY = GameBoard.cameraY + player.screenY + player.offsetY - 20;
      // Applies the bubbleLayout codes from entry 2 down to entry 0. With {2, 0, 0} only entry 0
      // acts, moving the panel 6 pixels up.
      if(bubbleLayout[2] != -1) {
         for(byte step = 2; step >= 0; --step) {
            if(bubbleLayout[step] == 1) {
               panelY += 6;
            } else if(bubbleLayout[step] == 2) {
               panelY -= 6;
            } else if(bubbleLayout[step] == 3) {
               panelX += 6;
            } else if(bubbleLayout[step] == 4) {
               panelX -= 6;
            }
         }
      }

      gfx.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      this.drawSprite(gfx, panelImage, panelX + 7, panelY + rowHeight - 2, 20);
      gfx.setClip(panelX, panelY, 25, 25);
      // The avatar column comes from player.score. Scores 0 and 1 use columns 0 and 1. From 2 on,
      // (score - 2) % 4 cycles through columns 2, 0, 3, 0, which is a shift of 50, 0, 75 and 0
      // pixels.
      if(player.score < 2) {
         panelX = (short)(panelX - 25 * player.score);
      } else {
         int phase;
         if((phase = (player.score - 2) % 4) == 0) {
            panelX = (short)(panelX - 50);
         } else if(phase == 1) {
            panelX = (short)(panelX - 0);
         } else if(phase == 2) {
            panelX = (short)(panelX - 75);
         } else if(phase == 3) {
            panelX = (short)(panelX - 0);
         }
      }

      // The avatar row is bubbleLayout[0] - 1. With entry 0 set to 2, the image rises 25 pixels to
      // show row 1.
      panelY -= 25 * (bubbleLayout[0] - 1);
      this.drawSprite(gfx, avatarImage, panelX, panelY, 20);
      gfx.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
   }

   /**
    * Draws frame unit.delay of a skill effect for the unit, then advances delay. A negative delay
    * draws nothing but still counts up, which holds the effect back for that many paints.
    */
   private void drawAnimation(Graphics gfx, GameCharacter unit, short originX, short originY) {
      if(unit.delay >= 0) {
         byte partCount = SkillData.levelTable[unit.state][unit.delay];
         int flip = 0;
         int scaleX = 0;
         int scaleY = 0;

         // levelTable gives the frame's part count. Each frameData record holds a cell index into
         // skillData, x and y offsets, and a mode: 0 draws plainly through a clip, other values go
         // through drawClipped. Each skillData row holds the source x, y, width and height in
         // skillImage.
         for(byte p = 0; p < partCount; ++p) {
            short partX = (short)(originX + SkillData.frameData[unit.state][unit.delay][p][1]);
            short partY = (short)(originY + SkillData.frameData[unit.state][unit.delay][p][2]);
            byte cell = SkillData.frameData[unit.state][unit.delay][p][0];
            if(SkillData.frameData[unit.state][unit.delay][p][3] == 0) {
               gfx.setClip(partX, partY, SkillData.skillData[cell][2], SkillData.skillData[cell][3]);
               this.drawSprite(gfx, SkillData.skillImage, partX - SkillData.skillData[cell][0], partY - SkillData.skillData[cell][1], 20);
            } else {
               drawClipped(gfx, partX, partY, SkillData.skillImage, SkillData.skillData[cell][0], SkillData.skillData[cell][1], SkillData.skillData[cell][2], SkillData.skillData[cell][3]);
            }
         }
      }

      ++unit.delay;
   }

   /**
    * Draws the mapB overlay tiles over the visible window, the cursor in state 101, the bottom bar
    * and the status line.
    */
   private void drawScene(Graphics gfx) {
      for(short tileY = GameBoard.viewY; tileY < GameBoard.viewHeight; ++tileY) {
         for(short tileX = GameBoard.viewX; tileX < GameBoard.viewWidth; ++tileX) {
            // Cells outside mapB's own bounds are skipped, whatever range the view window gives.
            if(tileY >= 0 && tileX >= 0 && tileY < GameBoard.mapB.length && tileX < GameBoard.mapB[0].length) {
               if(GameBoard.mapB[tileY][tileX] != 0) {
                  this.drawTile(gfx, tileX, tileY, GameBoard.mapB, (short)51);
               }

               // four cursor corners around the selected tile
               if(cursorCol == tileX && cursorRow == tileY && MenuState.currentState == 101) {
                  // The corners are 5 by 5 cuts of selectFrameImage: top left from (0,0), top
                  // right from (5,0), bottom left from (0,5), bottom right from (5,5). The top
                  // corners sit 20 pixels above the cell and the bottom ones 10 pixels above the
                  // cell's bottom edge, and blinkPhase pushes each corner 2 pixels outward on
                  // alternate frames.
                  gfx.setColor(16711935);
                  short cx = (short)(GameBoard.cameraX + tileX * GameBoard.tileSize - 1);
                  short cy = (short)(GameBoard.cameraY + tileY * GameBoard.tileSize - 20);
                  short px = (short)(cx - blinkPhase);
                  short py = (short)(cy - blinkPhase);
                  gfx.setClip(px, py, 5, 5);
                  this.drawSprite(gfx, selectFrameImage, px, py, 20);
                  px = (short)(cx + GameBoard.tileSize + blinkPhase - 3);
                  gfx.setClip(px, py, 5, 5);
                  this.drawSprite(gfx, selectFrameImage, px - 5, py, 20);
                  px = (short)(cx - blinkPhase);
                  py = (short)(cy + GameBoard.tileSize + blinkPhase + 10);
                  gfx.setClip(px, py, 5, 5);
                  this.drawSprite(gfx, selectFrameImage, px, py - 5, 20);
                  px = (short)(cx + GameBoard.tileSize + blinkPhase - 3);
                  gfx.setClip(px, py, 5, 5);
                  this.drawSprite(gfx, selectFrameImage, px - 5, py - 5, 20);
               }
            }
         }
      }

      gfx.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

      // The bottom bar is tiled in 176-pixel strips, width / 176 + 1 of them, so a 240-pixel
      // screen takes 2.
      for(byte strip = 0; strip < GameScreen2.screenWidth / 176 + 1; ++strip) {
         gfx.drawImage(this.bottomBarImage, 176 * strip, GameScreen2.screenHeight - 23, 20);
      }

      String status = null;
      // dialogType values outside 0 to 2 would leave status null; the '7' key only ever cycles 0
      // to 2.
      if(dialogType == 0) {
         status = GameBoard.versionText;
      } else if(dialogType == 1) {
         status = NetClient.elapsedText;
      } else if(dialogType == 2) {
         status = NetClient.positionText;
      }

      gfx.setColor(16777215);
      gfx.drawString(status, GameScreen2.screenWidth / 2, GameScreen2.screenHeight - GameScreen2.lineHeight - 3, 17);
   }

   /**
    * Draws one cell of tileMap from GameBoard.bgImage, using GameBoard.tileMap[value] as the
    * source x and y. Type 50 first swaps an animated value for its current pageTable frame,
    * without the +1 that mapLayer uses. Type 51 draws the stored value as it is, and any other
    * type draws nothing.
    */
   private void drawTile(Graphics gfx, short tileX, short tileY, byte[][] tileMap, short tileType) {
      if(tileType == 50) {
         short screenX = (short)(GameBoard.cameraX + tileX * GameBoard.tileSize);
         short screenY = (short)(GameBoard.cameraY + tileY * GameBoard.tileSize);
         byte tileValue = tileMap[tileY][tileX];
         if(GameBoard.playerCount > 0) {
            for(byte pageIndex = 0; pageIndex < GameBoard.byteBuffer.length; ++pageIndex) {
               if(tileValue == GameBoard.pageTable[pageIndex][0]) {
                  tileValue = GameBoard.pageTable[pageIndex][GameBoard.tempBuffer[pageIndex]];
                  break;
               }
            }
         }

         gfx.setClip(screenX, screenY, GameBoard.tileSize, GameBoard.tileSize);
         this.drawSprite(gfx, GameBoard.bgImage, screenX - GameBoard.tileMap[tileValue][0], screenY - GameBoard.tileMap[tileValue][1], 20);
      } else if(tileType == 51) {
         short screenX = (short)(GameBoard.cameraX + tileX * GameBoard.tileSize);
         short screenY = (short)(GameBoard.cameraY + tileY * GameBoard.tileSize);
         byte tileValue = tileMap[tileY][tileX];
         gfx.setClip(screenX, screenY, GameBoard.tileSize, GameBoard.tileSize);
         this.drawSprite(gfx, GameBoard.bgImage, screenX - GameBoard.tileMap[tileValue][0], screenY - GameBoard.tileMap[tileValue][1], 20);
      }

   }


   public static short screenId;
   public static Image bgImage;
   public static Image itemImage;
   public static Image dealOkImage;
   public static Image buttonImage;
   public static boolean paused;
   public static boolean enabled = true;
   public static short tickCount;
   /**
    * Pixels per frame that the trade hint text scrolls left.
    */
   public static byte frameRate = 5;
   /**
    * Frames between banner advances, minus one: cursorX must exceed this value, so 30 means one
    * advance every 31 frames. This field is separate from GameScreen2.lineHeight.
    */
   public static byte lineHeight = 30;
   public static String[] menuLabels = new String[4];
   public static byte[] levels = new byte[4];
   public static byte[] costs = new byte[4];
   /**
    * Frame counter for tile animation; tempBuffer steps every fourth frame.
    */
   public static short counter;
   /**
    * Message banner lines, oldest first, appended by enqueueMessage and removed by
    * advanceMessageQueue. logBuffer holds one digit per line in the same order, naming the
    * messageColors slot for that line, and lineDurations holds each line's face number at the same
    * index.
    */
   public static Vector messageLines = new Vector(2, 2);
   /**
    * Five colour slots shared by all queued lines, with -1 meaning free. A slot is taken the first
    * time its colour appears, and this class never releases it.
    */
   public static int[] messageColors = new int[] { -1, -1, -1, -1, -1 };
   public static StringBuffer logBuffer = new StringBuffer();
   public static String currentText;
   public static short scrollPos;
   public static String subtitleText;
   public static String statusText2;
   public static String modeName;
   public static short markerX;
   public static byte markerType;
   public static byte markerState;
   public static short markerY;
   public static short markerTimer;
   /**
    * Time of the last position check. run() sets it when loading ends, and updateGameState
    * compares it against NetClient.timeoutMs.
    */
   public static long elapsed;
   public static long lastUpdateMs;
   /**
    * Characters waiting for a route; processMoveQueue handles the first entry every tenth frame.
    */
   public static Vector bubbleList = new Vector(8, 2);
   /**
    * Number of other units found on the cursor cell in state 101. It keeps counting past the five
    * ids that animFrames can hold.
    */
   public static byte nearbyCount;
   public static int[] slotValues = new int[5];
   /**
    * The currently selected unit, marked as claimed. releaseSelection clears both, and
    * updateActors calls it when a claimed unit goes off screen.
    */
   public static GameCharacter leftFrame;
   public static GameCharacter anchorUnit;
   public static boolean menuOpen;
   public static GameCharacter targetCharacter;
   /**
    * Status icon columns in symbolImage, drawn in a row by drawHud up to the first -1.
    */
   public static byte[] flagBits = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public static String pendingText;
   public static byte[] slotOrder = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
   /**
    * While set, quick slots with a nonzero flag refuse to start and show a message instead.
    */
   public static boolean animating;
   public static byte cursorPage;
   public static long actionNowMs;
   /**
    * Set when an action starts from a slot or the keypad, so further starts are refused. run()
    * clears it 3000 ms after actionStartMs and resetState clears it at once. While it is set,
    * paintScreen draws the keypad labels in red.
    */
   public static boolean actionBusy;
   /**
    * Time of the last auto-repeat in non-map states. keyPressed sets it to 0 so the first repeat
    * comes on the next frame.
    */
   public static long deadline;
   /**
    * Selects variants of the 121 and 144 packets; the values 8, 9, 100 and 102 are tested.
    */
   public static byte hotkeyIndex;
   /**
    * Pending key for state 70. When it is not -1, the select key sends packet 130 with it, adds
    * extraId when that is set, and then resets both.
    */
   public static byte lastKey2 = -1;
   public static int extraId = -1;
   public static String[] descriptions;
   /**
    * Name label mode for drawNames, 0 to 3, cycled by the '9' key.
    */
   public static byte defaultLevel = 1;
   public static boolean mapLoaded;
   /**
    * Trade panel mode. While it is set, paintScreen draws the trade layer, handleKey moves focus
    * among its five parts, and updateGameState scrolls its hint.
    */
   public static boolean dealMode;
   public static byte pageState;
   public static String mapName;
   public static int[] cellValues;
   public static byte[][] tileData;
   /**
    * Trade focus: 0 is the top field, 1 the top slot row, 2 the bottom field, 3 the bottom slot
    * row, 4 the OK button. In rows 1 and 3, actionIndex picks slot 0 to 3.
    */
   public static byte actionType;
   public static short actionX;
   public static short actionY;
   /**
    * For each row and slot, true when the trade slot holds an item. Drawing a row stops at its
    * first false slot.
    */
   public static boolean[][] blockedCells;
   /**
    * Label of the focused trade slot, scrolled in a strip. hintTimer is its x position, reset to
    * offsetX + 172 whenever focus changes.
    */
   public static String hintText2;
   public static short hintTimer;
   public static short mapOriginY;
   public static byte alignMode;
   /**
    * Toolbar slide state. When open, sidePanelWidth shrinks toward 0 and the toolbar slides in;
    * when closed, it grows until past the toolbar width plus 30 and the toolbar slides out. Each
    * step is 6 pixels.
    */
   private boolean sidePanelOpen;
   private int sidePanelWidth;
   /**
    * Top edge of the toolbar, set by dragging after the hand has been tapped.
    */
   public short scrollOffset;
   /**
    * Scroll arrow highlight: 4 after an up press, 9 after a down press. paintScreen shows the half
    * chosen by value / 5 and counts down until it reaches a multiple of 5. So 4 lights the up
    * arrow for four frames (4 to 1), and 9 lights the down arrow for four frames (9 to 6).
    */
   public int blinkCounter2;
   /**
    * Frame counter for the dialog image's 0, 1, 2, 1 cycle.
    */
   public static int animTick2;

    /**
     * Draws the dialog layers above the scene. Layer 0 (stateFlags[1]) is either the trade panel
     * or a list dialog. Layer 1 (stateFlags[2]) is a message with a picture (type 5), a list (type
     * 2) or the 12-key keypad (type 3). The toolbar and the soft-key captions come last.
     */
    private void paintScreen(Graphics g) {
        short index;
        if (MenuState.stateFlags[1]) {
            if (dealMode) {
                // trade panel images are loaded lazily on first draw
                if (bgImage == null) {
                    // Each trade image is loaded on first use and kept until the trade is
                    // cancelled or resetState drops it.
                    try {
                        bgImage = ResourceLoader.getInstance().loadImage("deal.png", "/ingame.pkg");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (itemImage == null) {
                    try {
                        itemImage = ResourceLoader.getInstance().loadImage("item.png", "/ingame.pkg");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (dealOkImage == null) {
                    try {
                        dealOkImage = ResourceLoader.getInstance().loadImage("dealok.png", "/ingame.pkg");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (buttonImage == null) {
                    try {
                        buttonImage = ResourceLoader.getInstance().loadImage("dealS.png", "/ingame.pkg");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The trade panel is 168 pixels wide starting at offsetX + 4. The map name is
                // centred near its top and the player's name at y 113.
                this.drawSprite(g, bgImage, GameScreen2.offsetX + 4, GameScreen2.offsetY, 20);
                g.setColor(65280);
                g.drawString(mapName, GameScreen2.offsetX + 4 + (168 - GameScreen2.smallFont.stringWidth(mapName)) / 2, GameScreen2.offsetY + 16, 20);
                g.drawString(player.name, GameScreen2.offsetX + 4 + (168 - GameScreen2.smallFont.stringWidth(player.name)) / 2, GameScreen2.offsetY + 113, 20);
                g.setColor(16777215);
                g.drawString(String.valueOf(cellValues[0]), GameScreen2.offsetX + 4 + 40, GameScreen2.offsetY + 29, 20);
                g.drawString(String.valueOf(cellValues[1]), GameScreen2.offsetX + 4 + 40, GameScreen2.offsetY + 129, 20);
                g.setColor(16711680);

                short itemX;
                // Item boxes of the first row, 28 pixels apart, each showing its tileData number.
                // The loop ends at the first empty slot, so filled slots must start at index 0.
                // The next loop does the same for row 1.
                for(index = 0; index < 4 && blockedCells[0][index]; ++index) {
                    itemX = (short)(GameScreen2.offsetX + 4 + 40 + index * 28);
                    short itemY = (short)(GameScreen2.offsetY + 46);
                    this.drawSprite(g, itemImage, itemX, itemY, 20);
                    g.drawString(String.valueOf(tileData[0][index]), itemX + 2, itemY + 2, 20);
                }

                for(index = 0; index < 4 && blockedCells[1][index]; ++index) {
                    itemX = (short)(GameScreen2.offsetX + 4 + 40 + index * 28);
                    short itemY = (short)(GameScreen2.offsetY + 145);
                    this.drawSprite(g, itemImage, itemX, itemY, 20);
                    g.drawString(String.valueOf(tileData[1][index]), itemX + 2, itemY + 2, 20);
                }

                // pageState 1 shows the confirm image in the middle of the panel.
                if (pageState == 1) {
                    actionX = (short)(GameScreen2.offsetX + 4 + 62);
                    actionY = (short)(GameScreen2.offsetY + 73);
                    this.drawSprite(g, dealOkImage, actionX, actionY, 20);
                }

                // Clips the scrolling hint to a 134 by 16 strip; updateGameState moves hintTimer.
                if (hintText2 != null) {
                    mapOriginY = (short)(GameScreen2.offsetY + 92);
                    g.setColor(16776960);
                    g.setClip(GameScreen2.offsetX + 4 + 17, GameScreen2.offsetY + 92, 134, 16);
                    g.drawString(hintText2, hintTimer, mapOriginY, 20);
                    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                }

                // highlight of the currently focused element of the trade panel
                if (actionType == 0) {
                    // Each focus case also stores actionX and actionY, the position of the
                    // highlighted part.
                    actionX = (short)(GameScreen2.offsetX + 4 + 40);
                    actionY = (short)(GameScreen2.offsetY + 28);
                    short boxWidth = 106;
                    short boxHeight = (short)(GameScreen2.lineHeight + 1);
                    g.setColor(64767);
                    g.drawRect(actionX, actionY, boxWidth, boxHeight);
                } else if (actionType == 1) {
                    actionX = (short)(GameScreen2.offsetX + 4 + 39 + actionIndex * 28);
                    actionY = (short)(GameScreen2.offsetY + 45);
                    this.drawSprite(g, buttonImage, actionX, actionY, 20);
                } else if (actionType == 2) {
                    actionX = (short)(GameScreen2.offsetX + 4 + 40);
                    actionY = (short)(GameScreen2.offsetY + 127);
                    short boxWidth = 106;
                    short boxHeight = (short)(GameScreen2.lineHeight + 1);
                    g.setColor(64767);
                    g.drawRect(actionX, actionY, boxWidth, boxHeight);
                } else if (actionType == 3) {
                    actionX = (short)(GameScreen2.offsetX + 4 + 39 + actionIndex * 28);
                    actionY = (short)(GameScreen2.offsetY + 144);
                    this.drawSprite(g, buttonImage, actionX, actionY, 20);
                } else if (actionType == 4) {
                    actionX = (short)(GameScreen2.offsetX + 4 + 62);
                    actionY = (short)(GameScreen2.offsetY + 179);
                    this.drawSprite(g, dealOkImage, actionX, actionY, 20);
                }
            } else if (MenuState.stateValues[0] == 2) {
                // List dialog frame: 18 pixels added on each side, 11 above and 9 below the
                // content rectangle, drawn with frame style 1.
                this.drawPanel(g, (short)(MenuState.dialogX[0] - 18), (short)(MenuState.dialogY[0] - 11), (short)(MenuState.dialogWidth[0] + 36), (short)(MenuState.dialogHeight[0] + 20), (byte)1);
                g.setColor(0);
                if (MenuState.titles[0] != null) {
                    g.setFont(GameScreen2.boldFont);
                    g.setColor(0);
                    // The title is drawn without its last character, the trailing newline that
                    // titles carry: first in black, then in green one pixel lower, which gives a
                    // shadow.
                    g.drawSubstring(MenuState.titles[0], 0, MenuState.titles[0].length() - 1, MenuState.titleX[0], MenuState.titleY[0], 20);
                    g.setColor(65280);
                    g.drawSubstring(MenuState.titles[0], 0, MenuState.titles[0].length() - 1, MenuState.titleX[0], MenuState.titleY[0] + 1, 20);
                }

                g.setFont(GameScreen2.smallFont);
                short line;
                short drawn;
                if (MenuState.bodies[0] != null) {
                    drawn = 0;

                    // Body rows from scrollStart to scrollEnd - 1, each taken from a start and
                    // length pair in titleLayout, drawn in white and then in red one pixel to the
                    // right.
                    for(line = MenuState.scrollStart[0]; line < MenuState.scrollEnd[0]; ++line) {
                        g.setColor(16777215);
                        g.drawSubstring(MenuState.bodies[0], MenuState.titleLayout[line][0], MenuState.titleLayout[line][1], MenuState.textX[0] - 1, MenuState.textY[0] + drawn * (MenuState.lineHeight + MenuState.linePadding), 20);
                        g.setColor(16711680);
                        g.drawSubstring(MenuState.bodies[0], MenuState.titleLayout[line][0], MenuState.titleLayout[line][1], MenuState.textX[0], MenuState.textY[0] + drawn * (MenuState.lineHeight + MenuState.linePadding), 20);
                        ++drawn;
                    }
                }

                g.setColor(0);
                // Notes go below the body, with a filled bar noteGap pixels high above them as a
                // separator.
                if (MenuState.notes[0] != null) {
                    for(index = 0; index < MenuState.noteRows[0]; ++index) {
                        g.drawSubstring(MenuState.notes[0], MenuState.noteLayout[index][0], MenuState.noteLayout[index][1], MenuState.textX[0], MenuState.scrollEndY[0] + index * (MenuState.lineHeight + MenuState.linePadding), 20);
                    }

                    g.fillRect(MenuState.dialogX[0], MenuState.scrollEndY[0] - MenuState.linePadding - MenuState.noteGap, MenuState.dialogWidth[0], MenuState.noteGap);
                }

                // arrowImage has 15-pixel-wide columns, 36 pixels high, with the up arrow in the
                // top half and the down arrow in the bottom half. The plain first column is drawn,
                // then the second column for the half that blinkCounter2 / 5 picks.
                if (MenuState.scrollable[0]) {
                    g.setClip(MenuState.scrollbarX[0] + 2, GameScreen2.screenHeight / 2 - 18, 15, 36);
                    this.drawSprite(g, arrowImage, MenuState.scrollbarX[0] + 2, GameScreen2.screenHeight / 2 - 18, 20);
                    if (this.blinkCounter2 % 5 != 0) {
                        g.setClip(MenuState.scrollbarX[0] + 2, GameScreen2.screenHeight / 2 - 18 + this.blinkCounter2 / 5 * 18, 15, 18);
                        this.drawSprite(g, arrowImage, MenuState.scrollbarX[0] + 2 - 15, GameScreen2.screenHeight / 2 - 18, 20);
                        --this.blinkCounter2;
                    }

                    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    g.setColor(10066329);
                    // Grey track and yellow thumb, with positions taken from MenuState.
                    g.fillRect(MenuState.scrollbarX[0], MenuState.scrollTrackTop[0], 4, MenuState.scrollTrackHeight[0]);
                    g.setColor(16776960);
                    g.fillRect(MenuState.scrollThumbX[0], MenuState.scrollThumbY[0], 2, MenuState.scrollThumbHeight[0]);
                }

                // An option can span several rows: lineLengths[lineIndexCounter] rows starting at
                // selectedIndex. Its highlight is filled while layer 1 is closed and only outlined
                // when layer 1 covers the dialog, and its rows are drawn in white.
                if (MenuState.options[0] != null) {
                    if (!MenuState.stateFlags[2]) {
                        g.setColor(255);
                        g.fillRect(MenuState.optionClipX[0], MenuState.optionClipY[0], MenuState.optionClipWidth[0], MenuState.lineHeight * MenuState.lineLengths[MenuState.lineIndexCounter]);
                    } else {
                        g.setColor(255);
                        g.drawRect(MenuState.optionClipX[0], MenuState.optionClipY[0], MenuState.optionClipWidth[0], MenuState.lineHeight * MenuState.lineLengths[MenuState.lineIndexCounter]);
                    }

                    g.setColor(0);
                    drawn = 0;

                    for(line = (short)MenuState.scrollFrom[0]; line < MenuState.scrollTo[0]; ++line) {
                        if (line >= MenuState.selectedIndex[0] && line <= MenuState.selectedIndex[0] + MenuState.lineLengths[MenuState.lineIndexCounter] - 1) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(0);
                        }

                        g.drawSubstring(MenuState.options[0], MenuState.optionLayout[line][0], MenuState.optionLayout[line][1], MenuState.textX[0], MenuState.optionsY[0] + drawn * (MenuState.lineHeight + MenuState.linePadding), 20);
                        ++drawn;
                    }
                }
            }
        }

        // Layer 1 is drawn over layer 0 when stateFlags[2] is set.
        if (MenuState.stateFlags[2]) {
            if (MenuState.stateValues[1] == 5) {
                // Type 5 adds 60 pixels below the body for the picture, and draws the title
                // centred with a one-pixel shadow.
                this.drawPanel(g, (short)(MenuState.dialogX[1] - 18), (short)(MenuState.dialogY[1] - 11), (short)(MenuState.dialogWidth[1] + 36), (short)(MenuState.dialogHeight[1] + 20 + 60), (byte)0);
                g.setColor(0);
                g.drawString(MenuState.titles[1], GameScreen2.screenWidth / 2 + 1, MenuState.dialogY[1] + 1, 17);
                g.setColor(0, 255, 0);
                g.drawString(MenuState.titles[1], GameScreen2.screenWidth / 2, MenuState.dialogY[1], 17);
                if (MenuState.bodies[1] != null) {
                    g.setColor(0);
                    short drawn = 0;

                    for(short line = MenuState.scrollStart[1]; line < MenuState.scrollEnd[1]; ++line) {
                        // Body rows start one lineHeight plus 2 pixels below textY, leaving room
                        // for the title.
                        g.drawSubstring(MenuState.bodies[1], MenuState.bodyLayout[line][0], MenuState.bodyLayout[line][1], MenuState.textX[1], MenuState.textY[1] + drawn * (MenuState.lineHeight + MenuState.linePadding) + GameScreen2.lineHeight + 2, 20);
                        ++drawn;
                    }
                }

                if (MenuState.scrollable[1]) {
                    g.setClip(MenuState.scrollbarX[1] + 2, GameScreen2.screenHeight / 2 - 18, 15, 36);
                    this.drawSprite(g, arrowImage, MenuState.scrollbarX[1] + 2, GameScreen2.screenHeight / 2 - 18, 20);
                    if (this.blinkCounter2 % 5 != 0) {
                        g.setClip(MenuState.scrollbarX[1] + 2, GameScreen2.screenHeight / 2 - 18 + this.blinkCounter2 / 5 * 18, 15, 18);
                        this.drawSprite(g, arrowImage, MenuState.scrollbarX[1] + 2 - 15, GameScreen2.screenHeight / 2 - 18, 20);
                        --this.blinkCounter2;
                    }

                    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    g.setColor(10066329);
                    g.fillRect(MenuState.scrollbarX[1], MenuState.scrollTrackTop[1] + GameScreen2.lineHeight, 4, MenuState.scrollTrackHeight[1]);
                    g.setColor(16711680);
                    g.fillRect(MenuState.scrollThumbX[1], MenuState.scrollThumbY[1] + GameScreen2.lineHeight, 2, MenuState.scrollThumbHeight[1]);
                }

                if (MenuState.dialogImage != null) {
                    // animated icon: frames 0,1,2,1 of a horizontal strip, two ticks each
                    byte frameSize = MenuState.dialogMode;
                    int frame = 0;
                    if (animTick2 % 8 < 2) {
                        frame = 0;
                    } else if (animTick2 % 8 < 4) {
                        frame = 1;
                    } else if (animTick2 % 8 < 6) {
                        frame = 2;
                    } else if (animTick2 % 8 < 8) {
                        frame = 1;
                    }

                    ++animTick2;
                    // dialogMode is read as the square frame size. The frame is centred
                    // horizontally and placed in a 40-pixel band below the body.
                    g.setClip(GameScreen2.screenWidth / 2 - frameSize / 2, MenuState.dialogY[1] - 11 + MenuState.dialogHeight[1] + GameScreen2.lineHeight + 2 + 5 + (40 - frameSize) / 2, frameSize, frameSize);
                    g.drawImage(MenuState.dialogImage, GameScreen2.screenWidth / 2 - frameSize / 2 - frame * frameSize, MenuState.dialogY[1] - 11 + MenuState.dialogHeight[1] + GameScreen2.lineHeight + 5 + 2 + (40 - frameSize) / 2, 20);
                }
            } else if (MenuState.stateValues[1] == 2) {
                this.drawPanel(g, (short)(MenuState.dialogX[1] - 18), (short)(MenuState.dialogY[1] - 11), (short)(MenuState.dialogWidth[1] + 36), (short)(MenuState.dialogHeight[1] + 20), (byte)0);
                short line;
                short drawn;
                if (MenuState.bodies[1] != null) {
                    g.setColor(0);
                    drawn = 0;

                    for(line = MenuState.scrollStart[1]; line < MenuState.scrollEnd[1]; ++line) {
                        g.drawSubstring(MenuState.bodies[1], MenuState.bodyLayout[line][0], MenuState.bodyLayout[line][1], MenuState.textX[1], MenuState.textY[1] + drawn * (MenuState.lineHeight + MenuState.linePadding), 20);
                        ++drawn;
                    }
                }

                if (MenuState.options[1] != null) {
                    g.setColor(255);
                    g.fillRect(MenuState.optionClipX[1], MenuState.optionClipY[1], MenuState.optionClipWidth[1], MenuState.lineHeight);
                    drawn = 0;
                    // Options are indented so that a label two characters wide is centred. With a
                    // 100-pixel dialog and 12-pixel labels, (100 - 24) / 2 - 1 gives 37.
                    byte optionIndent = (byte)((MenuState.dialogWidth[1] - 2 * GameScreen2.labelWidth) / 2 - 1);

                    for(line = (short)MenuState.scrollFrom[1]; line < MenuState.scrollTo[1]; ++line) {
                        if (line == MenuState.selectedIndex[1]) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(0);
                        }

                        g.drawSubstring(MenuState.options[1], MenuState.optionOnlyLayout[line][0], MenuState.optionOnlyLayout[line][1], MenuState.dialogX[1] + optionIndent, MenuState.optionsY[1] + drawn * (MenuState.lineHeight + MenuState.linePadding), 20);
                        ++drawn;
                    }

                    // State 19 marks row alignMode with a small dot to the left of the options.
                    if (MenuState.currentState == 19) {
                        g.setColor(10040166);
                        g.fillArc(MenuState.dialogX[1] + optionIndent - 8, MenuState.optionsY[1] + alignMode * (MenuState.lineHeight + MenuState.linePadding) + 5, 5, 5, 0, 360);
                    }
                }

                // When centered[1] is set, a green box is drawn with the footer rows inside it.
                if (MenuState.centered[1]) {
                    g.setColor(65280);
                    g.drawRect(MenuState.bodyClipX[1], MenuState.bodyClipY[1], MenuState.bodyClipWidth[1], MenuState.footerRows[1] * (MenuState.lineHeight + MenuState.linePadding));
                    drawn = 0;

                    for(line = MenuState.footerScrollStart[1]; line < MenuState.footerScrollEnd[1]; ++line) {
                        g.drawSubstring(MenuState.footers[1], MenuState.footerLayout[line][0], MenuState.footerLayout[line][1], MenuState.bodyClipX[1], MenuState.bodyBottomY[1] + drawn * (MenuState.lineHeight + MenuState.linePadding), 20);
                        ++drawn;
                    }
                }

                if (MenuState.scrollable[1]) {
                    g.setClip(MenuState.scrollbarX[1] + 2, GameScreen2.screenHeight / 2 - 18, 15, 36);
                    this.drawSprite(g, arrowImage, MenuState.scrollbarX[1] + 2, GameScreen2.screenHeight / 2 - 18, 20);
                    if (this.blinkCounter2 % 5 != 0) {
                        g.setClip(MenuState.scrollbarX[1] + 2, GameScreen2.screenHeight / 2 - 18 + this.blinkCounter2 / 5 * 18, 15, 18);
                        this.drawSprite(g, arrowImage, MenuState.scrollbarX[1] + 2 - 15, GameScreen2.screenHeight / 2 - 18, 20);
                        --this.blinkCounter2;
                    }

                    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    g.setColor(10066329);
                    g.fillRect(MenuState.scrollbarX[1], MenuState.scrollTrackTop[1], 4, MenuState.scrollTrackHeight[1]);
                    g.setColor(16711680);
                    g.fillRect(MenuState.scrollThumbX[1], MenuState.scrollThumbY[1], 2, MenuState.scrollThumbHeight[1]);
                }
            } else if (MenuState.stateValues[1] == 3) {
                // 12-key keypad: digits 1-9, '*', '0', '#'
                byte padX = (byte)((MenuState.slotWidth - 32) / 2);
                // padX and padY centre the 32 by 28 key image in its slot, and the four fills
                // paint the margins around it white.
                byte padY = (byte)((MenuState.slotHeight - 28) / 2);

                for(short key = 0; key < 12; ++key) {
                    g.setColor(16777215);
                    g.setClip(MenuState.slotX[key] + padX, MenuState.slotY[key] + padY, 32, 28);
                    this.drawSprite(g, GameScreen2.uiImage, MenuState.slotX[key] + padX - 33, MenuState.slotY[key] + padY - 42, 20);
                    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    g.fillRect(MenuState.slotX[key], MenuState.slotY[key], padX, MenuState.slotHeight - padY);
                    g.fillRect(MenuState.slotX[key] + padX, MenuState.slotY[key], MenuState.slotWidth - padX, padY);
                    g.fillRect(MenuState.slotX[key] + padX + 32, MenuState.slotY[key] + padY, padX, MenuState.slotHeight - padY);
                    g.fillRect(MenuState.slotX[key], MenuState.slotY[key] + padY + 28, MenuState.slotWidth - padX, padY);
                    g.setColor(0);
                    // The grid shows keys 1 to 9, then '*', '0' and '#'. slotLabels is indexed by
                    // key value, with '*' at 10 and '#' at 11, the same indices handleKey uses in
                    // state 32. So grid slots 0 to 9 show labels 1 to 10, slot 10 shows label 0,
                    // and slot 11 shows label 11.
                    if (key != 10) {
                        if (key == 9) {
                            g.drawString("*", MenuState.slotX[key] + (MenuState.slotWidth - GameScreen2.smallFont.stringWidth("2")) / 2, MenuState.slotY[key] + 2, 20);
                        } else if (key == 11) {
                            g.drawString("#", MenuState.slotX[key] + (MenuState.slotWidth - GameScreen2.smallFont.stringWidth("2")) / 2, MenuState.slotY[key] + 2, 20);
                        } else {
                            g.drawString(String.valueOf(key + 1), MenuState.slotX[key] + (MenuState.slotWidth - GameScreen2.smallFont.stringWidth("2")) / 2, MenuState.slotY[key] + 2, 20);
                        }

                        if (actionBusy) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(0);
                        }

                        if (key == 11) {
                            g.drawString(MenuState.slotLabels[key], MenuState.slotX[key] + (MenuState.slotWidth - GameScreen2.smallFont.stringWidth(MenuState.slotLabels[key])) / 2, MenuState.slotY[key] + MenuState.slotHeight - GameScreen2.smallFont.getHeight(), 20);
                        } else {
                            g.drawString(MenuState.slotLabels[key + 1], MenuState.slotX[key] + (MenuState.slotWidth - GameScreen2.smallFont.stringWidth(MenuState.slotLabels[key + 1])) / 2, MenuState.slotY[key] + MenuState.slotHeight - GameScreen2.smallFont.getHeight(), 20);
                        }
                    } else if (key == 10) {
                        g.drawString("0", MenuState.slotX[key] + (MenuState.slotWidth - GameScreen2.smallFont.stringWidth("2")) / 2, MenuState.slotY[key] + 2, 20);
                        if (actionBusy) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(0);
                        }

                        g.drawString(MenuState.slotLabels[0], MenuState.slotX[key] + (MenuState.slotWidth - GameScreen2.smallFont.stringWidth(MenuState.slotLabels[0])) / 2, MenuState.slotY[key] + MenuState.slotHeight - GameScreen2.smallFont.getHeight(), 20);
                    }
                }
            }
        }

        // soft keys of the topmost active dialog layer
        for(index = 2; index >= 0; --index) {
            // This runs inside the loop, so the toolbar slides once for every layer index checked
            // before the return below, up to three 6-pixel steps per frame. The toolbar is drawn
            // at its resting place plus sidePanelWidth, clipped to that resting place.
            if (GameProc.clientMode == 1 && (MenuState.currentState < 199 || MenuState.currentState >= 204)) {
                if (this.sidePanelOpen) {
                    if (this.sidePanelWidth > 0) {
                        this.sidePanelWidth -= 6;
                    }

                    if (this.sidePanelWidth < 0) {
                        this.sidePanelWidth = 0;
                    }
                } else if (this.sidePanelWidth <= this.toolbarImage.getWidth() + 30) {
                    this.sidePanelWidth += 6;
                }

                g.setClip(GameScreen2.screenWidth - this.toolbarImage.getWidth() - this.handImage.getWidth(), this.scrollOffset, this.toolbarImage.getWidth(), this.toolbarImage.getHeight());
                this.drawSprite(g, this.toolbarImage, this.sidePanelWidth + GameScreen2.screenWidth - this.toolbarImage.getWidth() - this.handImage.getWidth(), this.scrollOffset, 20);
            }

            // The first set flag from index 2 down is the topmost layer. Its captions are drawn
            // and the method returns, so the captions of lower layers never show.
            // MenuState.inputLocked goes to drawNameBar with the left caption and redrawPending
            // with the right one.
            if (MenuState.stateFlags[index]) {
                if (MenuState.leftSoftKeyCode[index] != 0) {
                    GameScreen2.drawNameBar(g, MenuState.originX, MenuState.bottomY, MenuState.leftSoftKeyText[index], MenuState.inputLocked);
                }

                if (MenuState.rightSoftKeyCode[index] != 0) {
                    GameScreen2.drawNameBar(g, MenuState.rightX, MenuState.menuY, MenuState.rightSoftKeyText[index], MenuState.redrawPending);
                    if (GameProc.clientMode == 1 && (MenuState.currentState < 199 || MenuState.currentState >= 204)) {
                        this.drawSprite(g, this.handImage, GameScreen2.screenWidth - this.handImage.getWidth(), this.scrollOffset, 20);
                        // When the selected unit has a nonzero kind and no action is running,
                        // toolbarLeftImage and toolbarRightImage are drawn at y 50, the band that
                        // pointerPressed tests for quick slots.
                        if (leftFrame != null && leftFrame.kind != 0 && !actionBusy) {
                            this.drawSprite(g, this.toolbarLeftImage, 0, 50, 20);
                            this.drawSprite(g, this.toolbarRightImage, GameScreen2.screenWidth - this.toolbarRightImage.getWidth(), 50, 20);
                        }
                    }
                }
                return;
            }
        }

    }

   public static short bottomY;
   public static byte bannerMode = 1;
   public Image badgeImage;
   public static byte[] lineDurations = new byte[30];

   /**
    * Draws a nine-slice frame from GameScreen2.uiImage over the given rectangle. Style 0 takes its
    * fill from a 33-pixel column at x 0, style 1 from a 32-pixel column at x 33, and fill tiles
    * are 28 pixels high from sheet y 42. The fill starts 18 pixels in from each side and 11 from
    * the top, and ends 9 above the bottom.
    */
   private void drawPanel(Graphics graphics, short left, short top, short width, short height, byte type) {
      int tileWidth = 0;
      int tileSrcX = 0;
      if(type == 0) {
         tileSrcX = 0;
         tileWidth = 33;
      } else if(type == 1) {
         tileSrcX = 33;
         tileWidth = 32;
      }

      // Example: style 0 with width 136 and height 80 gives 100 / 33 = 3 full columns with 1 pixel
      // left over, and 60 / 28 = 2 full rows with 4 pixels left over.
      byte fullRows = (byte)((height - 20) / 28);
      byte fullCols = (byte)((width - 36) / tileWidth);

      byte remHeight = 0;
      short remRowY = 0;

      byte remWidth = 0;
      short remRightX = 0;

      boolean hasLastPatch = false;

      // interior: whole tiles first, then the partial last row and column
      for(byte r = 0; r < fullRows; ++r) {
         for(byte c = 0; c < fullCols; ++c) {
            short x = (short)(left + 18 + c * tileWidth);
            short y = (short)(top + 11 + r * 28);
            graphics.setClip(x, y, tileWidth, 28);
            drawImage(graphics, GameScreen2.uiImage, x - tileSrcX, y - 42, 20);
         }
      }

      // The leftover row and column are drawn as partial tiles clipped from the same source.
      if((height - 20) % 28 != 0) {
         hasLastPatch = true;
         remHeight = (byte)((height - 20) % 28);
         remRowY = (short)(height - 20 - remHeight);
         short y = (short)(top + 11 + remRowY);

         for(byte i = 0; i < fullCols; ++i) {
            short x = (short)(left + 18 + i * tileWidth);
            graphics.setClip(x, y, tileWidth, remHeight);
            drawImage(graphics, GameScreen2.uiImage, x - tileSrcX, y - 42, 20);
         }
      }

      if((width - 36) % tileWidth != 0) {
         hasLastPatch = true;
         remWidth = (byte)((width - 36) % tileWidth);
         remRightX = (short)(width - 36 - remWidth);

         for(byte i = 0; i < fullRows; ++i) {
            short x = (short)(left + 18 + remRightX);
            short y = (short)(top + 11 + i * 28);
            graphics.setClip(x, y, remWidth, 28);
            drawImage(graphics, GameScreen2.uiImage, x - tileSrcX, y - 42, 20);
         }
      }

      // The corner where the partial row and partial column meet. When only one remainder is
      // nonzero the other size is still 0, so this clip is empty.
      if(hasLastPatch) {
         short x = (short)(left + 18 + remRightX);
         short y = (short)(top + 11 + remRowY);
         graphics.setClip(x, y, remWidth, remHeight);
         drawImage(graphics, GameScreen2.uiImage, x - tileSrcX, y - 42, 20);
      }

      // top and bottom borders
      if(width > 66) {
         // The top and bottom edges fill the span between the 33-pixel corners with 33 by 6 tiles
         // from sheet y 36 (x 0 for the top, x 33 for the bottom), with the last tile cut short.
         short edgeLength = (short)(width - 66);
         byte tileCount = (byte)(edgeLength / 33);

         for(byte i = 0; i < tileCount; ++i) {
            short x = (short)(left + 33 + i * 33);
            short y = (short)(top + 5);
            graphics.setClip(x, y, 33, 6);
            drawImage(graphics, GameScreen2.uiImage, x - 0, y - 36, 20);
            short bottom = (short)(top + height - 9);
            graphics.setClip(x, bottom, 33, 6);
            drawImage(graphics, GameScreen2.uiImage, x - 33, bottom - 36, 20);
         }

         if(edgeLength % 33 != 0) {
            byte tileW = (byte)(edgeLength % 33);
            short x = (short)(left + 33 + tileCount * 33);
            short y = (short)(top + 5);
            graphics.setClip(x, y, tileW, 6);
            drawImage(graphics, GameScreen2.uiImage, x - 0, y - 36, 20);
            short bottom = (short)(top + height - 9);
            graphics.setClip(x, bottom, tileW, 6);
            drawImage(graphics, GameScreen2.uiImage, x - 33, bottom - 36, 20);
         }
      }

      // left and right borders
      if(height > 36) {
         // The side edges run from 20 pixels below the top to 16 above the bottom, in 6 by 16
         // tiles from sheet (3, 20) on the left and (57, 20) on the right.
         short edgeLength = (short)(height - 36);
         byte tileCount = (byte)(edgeLength / 16);

         for(byte i = 0; i < tileCount; ++i) {
            short x = (short)(left + 12);
            short y = (short)(top + 20 + i * 16);
            graphics.setClip(x, y, 6, 16);
            drawImage(graphics, GameScreen2.uiImage, x - 3, y - 20, 20);
            short right = (short)(left + width - 18);
            graphics.setClip(right, y, 6, 16);
            drawImage(graphics, GameScreen2.uiImage, right - 57, y - 20, 20);
         }

         if(edgeLength % 16 != 0) {
            byte tileH = (byte)(edgeLength % 16);
            short x = (short)(left + 12);
            short y = (short)(top + 20 + tileCount * 16);
            graphics.setClip(x, y, 6, tileH);
            drawImage(graphics, GameScreen2.uiImage, x - 3, y - 20, 20);
            short right = (short)(left + width - 18);
            graphics.setClip(right, y, 6, tileH);
            drawImage(graphics, GameScreen2.uiImage, right - 57, y - 20, 20);
         }
      }

      // corners
      short cornerX = left;
      // The corners are drawn last so they cover the ends of the edges: top left 33 by 20 from (0,
      // 0), bottom left 24 by 16 from (9, 20), top right 33 by 20 from (33, 0), bottom right 24 by
      // 16 from (33, 20).
      short cornerY = top;
      graphics.setClip(cornerX, cornerY, 33, 20);
      drawImage(graphics, GameScreen2.uiImage, cornerX, cornerY, 20);
      short lowerLeftX = (short)(left + 9);
      short lowerLeftY = (short)(top + height - 16);
      graphics.setClip(lowerLeftX, lowerLeftY, 24, 16);
      drawImage(graphics, GameScreen2.uiImage, lowerLeftX - 9, lowerLeftY - 20, 20);
      short rightX = (short)(left + width - 33);
      short upperRightY = top;
      graphics.setClip(rightX, upperRightY, 33, 20);
      drawImage(graphics, GameScreen2.uiImage, rightX - 33, upperRightY, 20);
      short lowerRightY = (short)(top + height - 16);
      graphics.setClip(rightX, lowerRightY, 24, 16);
      drawImage(graphics, GameScreen2.uiImage, rightX - 33, lowerRightY - 20, 20);
      graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
   }

   /**
    * Draws a label 45 pixels above each unit according to defaultLevel. Mode 0 draws none and mode
    * 1 draws every name. Mode 2 shows names for kind 0, monsterPath and effectChance for kind 1,
    * and effectChance for kind 2. Mode 3 shows names for kind 0 and stateName for kind 1, and
    * skips kind 2. A label is skipped when its point lies outside -20 to the screen size.
    */
   private static void drawNames(Graphics graphics) {
      if(defaultLevel == 0) {
         return;
      }

      if(defaultLevel == 1) {
         Enumeration e = actors.elements();

         while(e.hasMoreElements()) {
            GameCharacter c = (GameCharacter)e.nextElement();
            short cx = (short)(GameBoard.cameraX + c.screenX);
            short cy = (short)(GameBoard.cameraY + c.screenY);
            short px = (short)(cx + c.offsetX);
            short py = (short)(cy + c.offsetY - 45);
            // Colour by kind: 0 yellow, 1 white, 2 the cyan-like 0x00FFFC; other kinds stay black.
            // Each label is drawn in black first and then in colour one pixel lower.
            int pc = 0;
            if(c.kind == 0) {
               pc = 16776960;
            } else if(c.kind == 1) {
               pc = 16777215;
            } else if(c.kind == 2) {
               pc = 65532;
            }

            if(px >= -20 && px <= GameScreen2.screenWidth && py >= -20 && py <= GameScreen2.screenHeight) {
               graphics.setColor(0);
               graphics.drawString(c.name, px, py, 20);
               graphics.setColor(pc);
               graphics.drawString(c.name, px, py + 1, 20);
            }
         }
         return;
      }

      if(defaultLevel == 2) {
         Enumeration e = actors.elements();
         String s = "";

         while(e.hasMoreElements()) {
            GameCharacter c = (GameCharacter)e.nextElement();
            int pc = 0;
            if(c.kind == 1) {
               s = new StringBuffer().append(c.monsterPath).append(" ").append(c.effectChance).toString();
               pc = 16777215;
            } else if(c.kind == 2) {
               s = String.valueOf(c.effectChance);
               pc = 65532;
            }

            short cx = (short)(GameBoard.cameraX + c.screenX);
            short cy = (short)(GameBoard.cameraY + c.screenY);
            short px = (short)(cx + c.offsetX);
            short py = (short)(cy + c.offsetY - 45);
            if(px >= -20 && px <= GameScreen2.screenWidth && py >= -20 && py <= GameScreen2.screenHeight) {
               if(c.kind == 0) {
                  int nameColor = 16776960;
                  graphics.setColor(0);
                  graphics.drawString(c.name, px, py, 20);
                  graphics.setColor(nameColor);
                  graphics.drawString(c.name, px, py + 1, 20);
                  continue;
               }

               graphics.setColor(0);
               graphics.drawString(s, px, py, 20);
               graphics.setColor(pc);
               graphics.drawString(s, px, py + 1, 20);
            }
         }
         return;
      }

      if(defaultLevel == 3) {
         Enumeration e = actors.elements();
         String s = "";

         while(e.hasMoreElements()) {
            GameCharacter c = (GameCharacter)e.nextElement();
            int pc = 0;
            if(c.kind == 1) {
               s = c.stateName;
               pc = 16777215;
            } else if(c.kind == 2) {
               continue;
            }

            short cx = (short)(GameBoard.cameraX + c.screenX);
            short cy = (short)(GameBoard.cameraY + c.screenY);
            short px = (short)(cx + c.offsetX);
            short py = (short)(cy + c.offsetY - 45);
            if(px >= -20 && px <= GameScreen2.screenWidth && py >= -20 && py <= GameScreen2.screenHeight) {
               if(c.kind == 0) {
                  int nameColor = 16776960;
                  graphics.setColor(0);
                  graphics.drawString(c.name, px, py, 20);
                  graphics.setColor(nameColor);
                  graphics.drawString(c.name, px, py + 1, 20);
                  continue;
               }

               if(s != null) {
                  graphics.setColor(0);
                  graphics.drawString(s, px, py, 20);
                  graphics.setColor(pc);
                  graphics.drawString(s, px, py + 1, 20);
               }
            }
         }
      }
   }

   /**
    * Draws the player's frame at the top left, the selected unit's frame at the top right, the
    * status icons, and up to four labelled rows below them.
    */
   private void drawHud(Graphics graphics) {
      graphics.setClip(5, 5, 47, 37);
      drawImage(graphics, lifeImage, 5, 5, 20);
      if(player != null) {
         // The job icon's column in jobImage depends on two string tests, player.text against
         // textTable[8] and player.description against textTable[9], giving four source offsets.
         if(player.text.equals(textTable[8])) {
            if(player.description.equals(textTable[9])) {
               graphics.setClip(8, 4, 31, 29);
               drawImage(graphics, jobImage, -24, 4, 20);
            } else {
               graphics.setClip(8, 4, 31, 29);
               drawImage(graphics, jobImage, -55, 4, 20);
            }
         } else if(player.description.equals(textTable[9])) {
            graphics.setClip(7, 4, 31, 29);
            drawImage(graphics, jobImage, 7, 4, 20);
         } else {
            graphics.setClip(7, 4, 31, 29);
            drawImage(graphics, jobImage, -87, 4, 20);
         }

         // Two bars over 35-pixel tracks. The fill clip widths are player.rank and player.grade,
         // so those fields are read directly as pixel lengths.
         graphics.setClip(52, 15, 35, 5);
         drawImage(graphics, lifeImage, 52, -22, 20);
         graphics.setClip(49, 16, player.rank, 3);
         drawImage(graphics, lifeImage, 49, -26, 20);
         graphics.setClip(52, 30, 29, 5);
         drawImage(graphics, lifeImage, 52, -7, 20);
         graphics.setClip(82, 30, 5, 5);
         drawImage(graphics, lifeImage, 47, -7, 20);
         graphics.setClip(49, 31, player.grade, 3);
         drawImage(graphics, lifeImage, 49, -14, 20);
      }

      // Right-hand frame for the selected unit. It shows the mail icon for a kind 0 unit named
      // textTable[7], a job icon for kind 1, and otherwise the head parts of pose 1 for kind 0 or
      // pose 2 for kind 2 (pose 0 for any other kind), taken from the unit's sprite record.
      if(leftFrame != null) {
         short frameX = (short)(GameScreen2.screenWidth - 43);
         graphics.setClip(frameX, 5, 38, 37);
         drawImage(graphics, lifeImage, frameX, 5, 20);
         if(leftFrame == null) {
            return;
         }

         if(leftFrame.name.equals(textTable[7]) && leftFrame.kind == 0) {
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            drawImage(graphics, mailImage, frameX + 11, 4, 20);
         } else if(leftFrame.kind == 1) {
            if(leftFrame.text.equals(textTable[8])) {
               if(leftFrame.description.equals(textTable[9])) {
                  graphics.setClip(frameX + 3, 4, 31, 29);
                  drawImage(graphics, jobImage, frameX + 3 - 32, 4, 20);
               } else {
                  graphics.setClip(frameX + 3, 4, 31, 29);
                  drawImage(graphics, jobImage, frameX + 3 - 63, 4, 20);
               }
            } else if(leftFrame.description.equals(textTable[9])) {
               graphics.setClip(frameX + 2, 4, 31, 29);
               drawImage(graphics, jobImage, frameX + 2, 4, 20);
            } else {
               graphics.setClip(frameX + 2, 4, 31, 29);
               drawImage(graphics, jobImage, frameX + 2 - 94, 4, 20);
            }
         } else {
            int pose = 0;
            if(leftFrame.kind == 0) {
               pose = 1;
            } else if(leftFrame.kind == 2) {
               pose = 2;
            }

            byte partCount = leftFrame.frameSet[pose][0];
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            short headX = (short)(GameScreen2.screenWidth - 32 - leftFrame.offsetX);
            short headY = (short)(29 - leftFrame.offsetY);

            for(byte part = 0; part < partCount; ++part) {
               short x = (short)(leftFrame.frames[pose][0][part][1] + headX);
               short y = (short)(leftFrame.frames[pose][0][part][2] + headY);
               // Part 0 is skipped and only modes 0 and 1 are drawn; id -100 prints an error
               // instead.
               if(part != 0) {
                  Image partImage = TileCache.getImage((short)leftFrame.frames[pose][0][part][0]);
                  if(leftFrame.frames[pose][0][part][0] != -100) {
                     if(leftFrame.frames[pose][0][part][7] == 0) {
                        graphics.setClip(x, y, leftFrame.frames[pose][0][part][5], leftFrame.frames[pose][0][part][6]);
                        drawImage(graphics, partImage, x - leftFrame.frames[pose][0][part][3], y - leftFrame.frames[pose][0][part][4], 20);
                     } else if(leftFrame.frames[pose][0][part][7] == 1) {
                        // mirrored part: draw one pixel column at a time
                        for(byte col = 0; col < leftFrame.frames[pose][0][part][5]; ++col) {
                           // Mode 1 draws one-pixel columns with the source reversed: screen
                           // column col shows source column srcX + width - 1 - col. With width 10,
                           // the first screen column shows srcX + 9.
                           graphics.setClip(x + col, y, 1, leftFrame.frames[pose][0][part][6]);
                           drawImage(graphics, partImage, x - leftFrame.frames[pose][0][part][3] - leftFrame.frames[pose][0][part][5] + 2 * col + 1,
                                 y - leftFrame.frames[pose][0][part][4], 20);
                        }
                     }
                  } else {
                     System.err.println("head paint error");
                  }
               }
            }
         }

         short edgeX = (short)(GameScreen2.screenWidth - 52);
         graphics.setClip(edgeX, 9, 8, 32);
         drawImage(graphics, lifeImage, edgeX - 47, 5, 20);
         short hpBarX = (short)(GameScreen2.screenWidth - 80);
         graphics.setClip(hpBarX, 15, 28, 5);
         drawImage(graphics, lifeImage, hpBarX, -22, 20);
         short hpJoinX = (short)(hpBarX - 1);
         graphics.setClip(hpJoinX, 15, 1, 5);
         drawImage(graphics, lifeImage, hpJoinX - 28, -22, 20);
         short hpCapX = (short)(hpJoinX - 6);
         graphics.setClip(hpCapX, 15, 5, 5);
         drawImage(graphics, lifeImage, hpCapX - 30, -22, 20);
         // The bars on this side are mirrored: the fill's right end stays at screen width - 49,
         // and rank or grade sets how far it reaches left.
         short hpFillX = (short)(GameScreen2.screenWidth - 80 + 31 - leftFrame.rank);
         graphics.setClip(hpFillX, 16, leftFrame.rank, 3);
         drawImage(graphics, lifeImage, hpFillX, -26, 20);
         short mpBarX = (short)(GameScreen2.screenWidth - 80);
         graphics.setClip(mpBarX, 30, 28, 5);
         drawImage(graphics, lifeImage, mpBarX, -7, 20);
         short mpJoinX = (short)(mpBarX - 1);
         graphics.setClip(mpJoinX, 30, 1, 5);
         drawImage(graphics, lifeImage, mpJoinX - 28, -7, 20);
         short mpCapX = (short)(mpJoinX - 6);
         graphics.setClip(mpCapX, 30, 5, 5);
         drawImage(graphics, lifeImage, mpCapX - 35, -7, 20);
         short mpFillX = (short)(GameScreen2.screenWidth - 80 + 31 - leftFrame.grade);
         graphics.setClip(mpFillX, 31, leftFrame.grade, 3);
         drawImage(graphics, lifeImage, mpFillX, -14, 20);
      }

      // Icons are 10 pixels wide at a 12-pixel pitch, 45 pixels below offsetY.
      short rowY = (short)(GameScreen2.offsetY + 45);
      for(byte i = 0; i < 10; ++i) {
         if(flagBits[i] == -1) {
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            break;
         }

         short x = (short)(GameScreen2.offsetX + 7 + i * 10 + i * 2);
         graphics.setClip(x, rowY, 10, 10);
         drawImage(graphics, symbolImage, x - flagBits[i] * 10, rowY, 20);
      }

      graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      short labelX = (short)(GameScreen2.offsetX + 2);

      // Up to four rows, stopping at the first null label. Each row draws a 14-pixel badge from
      // column costs[row] of badgeImage, then the label in white and again one pixel lower,
      // coloured by levels: 0 red, 1 yellow, anything else green.
      for(byte row = 0; row < 4 && menuLabels[row] != null; ++row) {
         short ny = (short)(rowY + 14 + row * (GameScreen2.lineHeight + 2));
         graphics.setColor(16777215);
         graphics.setClip(labelX, ny + GameScreen2.lineHeight - 14, 14, 14);
         graphics.drawImage(badgeImage, labelX - costs[row] * 14, ny + GameScreen2.lineHeight - 14, 20);
         graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
         graphics.drawString(menuLabels[row], labelX + 16, ny, 20);
         if(levels[row] == 0) {
            graphics.setColor(16711680);
         } else if(levels[row] == 1) {
            graphics.setColor(16776960);
         } else {
            graphics.setColor(65280);
         }

         graphics.drawString(menuLabels[row], labelX + 16, ny + 1, 20);
      }
   }

   /**
    * Draws the message banner at bottomY with bannerMode lines, only when difficulty is 0.
    */
   private void drawRows(Graphics graphics) {
      if (difficulty == 0) {
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            if (messageLines.size() > 0) {
               graphics.setClip(5, bottomY - 8, GameScreen2.screenWidth - 10, 8);

               byte rowSpacing = 12;
               // Background rows are 12 pixels high, and the last one is clipped to the banner's
               // height. Example: lineHeight 15 with two lines gives 30 / 12 + 1 = 3 rows of 12,
               // 12 and 6 pixels.
               byte rowCount = (byte) (GameScreen2.lineHeight * bannerMode / rowSpacing + 1);

               for (byte k = 0; k < rowCount; ++k) {
                  if (bottomY + k * rowSpacing + rowSpacing < bottomY + GameScreen2.lineHeight * bannerMode) {
                     graphics.setClip(5, bottomY + k * rowSpacing, GameScreen2.screenWidth - 10, rowSpacing);
                  } else {
                     graphics.setClip(5, bottomY + k * rowSpacing, GameScreen2.screenWidth - 10, bottomY + GameScreen2.lineHeight * bannerMode - (bottomY + k * rowSpacing));
                  }

                  // tile the background horizontally across the screen
                  for (byte tile = 0; tile < GameScreen2.screenWidth / 168 + 1; ++tile) {
                     // messageBgImage is tiled every 168 pixels; width / 168 + 1 copies cover each
                     // row.
                     graphics.drawImage(this.messageBgImage, 168 * tile + 5, bottomY + k * rowSpacing, 20);
                  }
               }

               graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

               // Draws up to bannerMode lines, oldest first, each in its slot colour.
               for (int line = 0; line < bannerMode; ++line) {
                  if (line < messageLines.size()) {
                     // The line's colour digit from logBuffer. The digit '5', written when all
                     // five slots were taken by other colours, falls back to slot 0.
                     int colorIndex = logBuffer.charAt(line) - 48;
                     if (colorIndex < 0 || colorIndex > 4) {
                        colorIndex = 0;
                     }
                     graphics.setColor(messageColors[colorIndex]);

                     String text = (String) messageLines.elementAt(line);
                     graphics.drawString(text, 9, bottomY + GameScreen2.lineHeight * line + 1, 20);

                     // A nonzero number draws a face just after the text, from the same 4-per-row
                     // grid of 14-pixel cells the chat window uses.
                     if (lineDurations[line] > 0) {
                        byte iconCol = (byte) ((lineDurations[line] - 1) % 4);
                        byte iconRow = (byte) ((lineDurations[line] - 1) / 4);
                        graphics.setClip(9 + GameScreen2.smallFont.stringWidth(text), bottomY + GameScreen2.lineHeight * line + 1, 14, 14);

                        graphics.drawImage(this.faceImage, 5 - iconCol * 14 + 4 + GameScreen2.smallFont.stringWidth(text), bottomY + GameScreen2.lineHeight * line + 1 - iconRow * 14, 20);
                        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                     }
                  }
               }
            }
      }
   }

   /**
    * Resets the clip to the whole screen, because earlier parts leave narrow clips, then draws the
    * region through drawRegionImage with transform value 2. drawClippedSmall does the same with
    * value 1.
    */
   public static void drawClipped(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height) {
      graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      drawRegionImage(graphics, x, y, image, srcX, srcY, width, height, 2, 20);
   }

   private static void drawClippedSmall(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height) {
      graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      drawRegionImage(graphics, x, y, image, srcX, srcY, width, height, 1, 20);
   }

   public static Image overlayImage;
   public static boolean messageScrollEnabled = true;
   /**
    * Frame counter advanced once per updateGameState call; its remainders set when key repeat, the
    * animation counters and the move queue run.
    */
   public static short offsetX;
   /**
    * animFrame cycles 0 to 1 and animCycle 0 to 3, both advanced on every other frame in
    * updateGameState and copied into unit poses by updateActors.
    */
   public static byte animFrame;
   public static byte animCycle;
   public static short animTick;
   /**
    * Cell last sent in the position packet, as row and column.
    */
   public static byte lastSentR;
   public static byte colCount;
   /**
    * True while a key is held in play. In map states the player walks each frame while it is set;
    * in other states the key auto-repeats.
    */
   public static boolean fireHeld = false;
   /**
    * Game action of the last press, which sendSoftKey uses while the key is held. keyReleased
    * keeps it only in state 100.
    */
   public static short lastAction;
   public static long actionStartMs;
   public static byte selectedSlot2;
   /**
    * run() leaves loading only when this value is 88 and PacketHandler.loaded is set.
    */
   public static byte selectedSlot;
   /**
    * Code of the last key press seen in play, 0 when none. keyReleased clears it, and calls
    * handleKey only when it is set or a tap stands in for it.
    */
   public static int lastKey;
   /**
    * Number of consecutive frames spent with paused set.
    */
   private byte idleTicks;
   /**
    * Trade hint texts per row and slot, shown when a slot gains focus.
    */
   public static String[][] labelRows;
   public static byte hintTimer2;
   /**
    * Set when the hand is tapped. While it is set, pointerDragged moves the toolbar, and
    * pointerReleased clears it.
    */
   public boolean dimmed;
   /**
    * A held scroll arrow repeats through repeatHeldKeys every eighth frame until the pointer is
    * released.
    */
   public boolean upArrowHeld;
   public boolean downArrowHeld;
   /**
    * The largest number of banner lines shown at once.
    */
   public static byte maxLevel = 3;
   /**
    * Highlighted chat row, from 0 to infoType.
    */
   public short scrollPos2;
   /**
    * Index of the chat row addRecentLine wrote last; the chat cursor cannot go below it.
    */
   public static byte infoType;
   /**
    * Prompt is open. While it is set, paint, keyPressed and keyReleased switch to prompt handling.
    */
   public boolean awaitingInput;
   /**
    * Selected face, 1 to 16.
    */
   public byte faceIndex = 1;


   // ═══ GAME LOOP ═══

   public final void run() {
      // One frame of logic: idle shutdown, finishing the loading stage or the per-frame updates of
      // play, then the action timeout. After that it requests a repaint, sleeps toward a 110 ms
      // period and re-queues itself through callSerially.
      try {

         frameStartMs = System.currentTimeMillis();
         if (gameState == 10) {
            // Forty frames in a row with paused set, about 4.4 seconds at the 110 ms period, shut
            // the program down; any unpaused frame resets the count.
            if (paused) {
               idleTicks++;
               if (idleTicks >= 40) {
                  GameProc.getInstance().shutdown();
               }
            } else {
               idleTicks = 0;
            }

            // ── Loading logic ──
            if (subState == 2) {
               // During loading, each frame also sleeps an extra 110 ms.
               sleepBriefly();
               if (PacketHandler.loaded && selectedSlot == 88) {
                  loadInGameImages();
                  // Switches to the map state and to play. cursorImage2 is dropped; only the
                  // loading screens draw it, and they reload it when it is null.
                  MenuState.showState((short) 100);
                  subState = 1;
                  selectedSlot2 = 0;
                  selectedSlot = 0;
                  active = true;
                  elapsed = System.currentTimeMillis();
                  if (cursorImage2 != null) {
                     cursorImage2 = null;
                  }
               }
            } else if (subState == 1) {
               // Actors advance every frame and the move queue every tenth frame; offsetX itself
               // is advanced inside updateGameState.
               updateActors();
               if (offsetX % 10 == 0) {
                  processMoveQueue();
               }
               updateGameState();
            }
            // ── Action busy timeout logic ──
            if (actionBusy) {
               actionNowMs = System.currentTimeMillis();
               int elapsedMs = (int)(actionNowMs - actionStartMs);
               if (elapsedMs > 3000) {
                  actionBusy = false;
               }
            }
         }
         // ── Settings form flag clears after four frames ──
         if (SettingsForm.formShown) {
            // formShown is cleared on the fourth frame after it is seen set.
            hintTimer2++;
            if (hintTimer2 == 4) {
               SettingsForm.formShown = false;
               hintTimer2 = 0;
            }
         }

         repaint();
         // Sleeps for whatever remains of 110 ms; a frame that took longer goes straight on.
         if (frameTime < 110L) {
            Thread.sleep(110L - frameTime);
         }
         // Schedules the next frame. Any exception before this call skips it, and nothing else
         // here restarts the loop.
         GameProc.display.callSerially(this);
      } catch (Exception err) {
         err.printStackTrace();
      }
   }

   /**
    * Extra 110 ms pause used during loading.
    */
   private static void sleepBriefly() {
      try {

         Thread.sleep(110L);
      } catch (Exception err) {
         err.printStackTrace();
      }
   }

   /**
    * Called each time the banner timer runs out. While more lines are queued than shown, it grows
    * the banner by one line, up to maxLevel. Otherwise it drops the oldest line along with its
    * face number and colour digit. When the queue empties it clears gameOver and goes back to one
    * line.
    */
   private static void advanceMessageQueue() {
      if (bannerMode < maxLevel && messageLines.size() > bannerMode) {
         bannerMode++;
         // bottomY sits above a 27-pixel strip. With height 208, lineHeight 15 and two lines, 208
         // - 30 - 35 + 8 gives 151.
         bottomY = (short)(GameScreen2.screenHeight - GameScreen2.lineHeight * bannerMode - 35 + 8);
      } else {

         messageLines.removeElementAt(0);


         // Face numbers shift up along with the lines, so their indices keep matching
         // messageLines.
         for (byte index = 0; index < 29; index++) {
            lineDurations[index] = lineDurations[index + 1];
         }

         lineDurations[29] = 0;

         logBuffer.deleteCharAt(0);
         if (messageLines.size() == 0) {
            gameOver = false;
            bannerMode = 1;
            bottomY = (short)(GameScreen2.screenHeight - GameScreen2.lineHeight * bannerMode - 35 + 8);
         }
      }
   }

   /**
    * Per-frame logic in play: banner timing, trade hint scroll, unit updates and held keys,
    * position packets, and animation counters. An exception is printed and the rest of that
    * frame's logic is skipped.
    */
   private void updateGameState() {
      try {
         // cursorX counts frames while the banner has lines; each time it passes lineHeight it
         // resets and the banner advances.
         if (gameOver && messageScrollEnabled) {
            cursorX++;
            if (cursorX > lineHeight) {
               cursorX = 0;
               advanceMessageQueue();
            }
         }
         if (dealMode && (actionType == 1 || actionType == 3)) {
            int table = 0;
            if (actionType == 3) {
               table = 1;
            }
            // The focused slot's hint scrolls only when that slot holds an item. It wraps back to
            // offsetX + 172 once its whole width has passed offsetX.
            if (blockedCells[table][actionIndex] && hintText2 != null) {

               hintTimer = (short)(hintTimer - frameRate);
               if (hintTimer < GameScreen2.offsetX - GameScreen2.smallFont.stringWidth(hintText2)) {
                  hintTimer = (short)(GameScreen2.offsetX + 172);
               }
            }
         }
         // Map states: every visible unit updates, and a held key walks the player by one step
         // state per frame through sendSoftKey.
         if (MenuState.currentState == 100
            || MenuState.currentState == 102
            || MenuState.currentState == 103
            || MenuState.currentState == 104) {
            Enumeration enumeration = actors.elements();


            while (enumeration.hasMoreElements()) {
               GameCharacter buddy;
               if ((buddy = (GameCharacter)enumeration.nextElement()).visible) {
                  buddy.update();
               }
            }

            if (fireHeld) {
               sendSoftKey(lastAction);
            }

         } else if (System.currentTimeMillis() - deadline > 300L) {
            // Other states: at most once every 300 ms, a held arrow repeats through handleKey, but
            // only in states 0 to 99. This is where those states get their arrow handling.
            deadline = System.currentTimeMillis();
            if (fireHeld) {
               short action = 0;
               // 0xFFFFFFFB, 0xFFFFFFFA and 0xFFFFFFF9 are -5, -6 and -7 as ints, the codes that
               // are never treated as arrows. For those codes, or when no key is set, action stays
               // 0.
               if (lastKey != 0
                  && translateKey(lastKey) != 0xFFFFFFFB
                  && translateKey(lastKey) != 0xFFFFFFFA
                  && translateKey(lastKey) != 0xFFFFFFF9) {
                  action = (short)getGameAction(lastKey);
               }
               if (MenuState.currentState >= 0
                  && MenuState.currentState < 100
                  && (action == 1
                     || action == 6
                     || action == 2
                     || action == 5)) {
                  handleKey(lastKey);
               }
            }
         }

         // Every NetClient.timeoutMs ms, if fewer than three packets are waiting, the player's
         // cell is sent as packet 154 when it has changed since the last send or when the flag is
         // pending.
         if (System.currentTimeMillis() - elapsed > NetClient.timeoutMs) {

            elapsed = System.currentTimeMillis();
            if (NetClient.queue.size() < 3) {

               if (player.row != lastSentR ||
                  player.column != colCount || player.invincible) {
                  lastSentR = player.row;
                  colCount = player.column;
                  try {
                     DataOutputStream stream;
                     (stream = NetClient.beginPacket((short)154)).writeByte(
                        player.row);
                     stream.writeByte(player.column);
                     // invincible, set by sendMoveCommand when the target was another unit, goes
                     // out as 1 once and is then cleared.
                     if (player.invincible) {
                        stream.writeByte(1);
                        player.invincible = false;
                     } else {
                        stream.writeByte(0);
                     }
                     NetClient.enqueuePacket();
                  } catch (IOException ex) {
                     ex.printStackTrace();
                  }
               }
            }
         }

         offsetX++;

         // Every eighth frame, held scroll arrows repeat.
         if (offsetX % 8 == 0) {
            repeatHeldKeys();
         }

         if (offsetX % 2 == 0) {
            animFrame++;
            animTick++;
            if (animFrame >= 2) {
               animFrame = 0;
            }

            // animTick climbs to 20 over 40 frames with animCycle at 0. animCycle then steps to 1,
            // 2 and 3 on the next three even frames, and both reset. Poses that follow it rest on
            // 0 and briefly run 1 to 3 once every 46 frames.
            if (animTick >= 20) {
               animCycle++;
               if (animCycle >= 4) {
                  animCycle = 0;
                  animTick = 0;
               }
            }

            if (MenuState.currentState == 101) {

               if (blinkPhase == 0) {

                  blinkPhase = 2;
               } else {
                  blinkPhase = 0;
               }
            }
         }
         counter++;
         // Every fourth frame, each animated tile group steps to its next frame and wraps after
         // byteBuffer[i]; with byteBuffer 2 the frame index runs 0, 1, 2, 0.
         if (counter % 4 == 0) {
            for (byte index = 0;
                  index < GameBoard.byteBuffer.length;
                  index++) {
               GameBoard.tempBuffer[index]++;
               if (GameBoard.tempBuffer[index]
                  >= GameBoard.byteBuffer[index] + 1) {
                  GameBoard.tempBuffer[index] = 0;
               }
            }
         }
      } catch (Exception err) {
         err.printStackTrace();
      }
   }

   /**
    * text must end in a two-digit duration suffix, and "00" means none. An input shorter than two
    * chars throws. charsPerLine must be nonzero before this is called.
    */
   public static void enqueueMessage(String text, int color) {
      // Dropped while the chat screen is up or when more than 25 lines are already queued.
      // Otherwise the body is split into charsPerLine chunks, each with a colour slot digit, and
      // the banner is marked active.
      if (MenuState.currentState >= 199 && MenuState.currentState < 204) {
         return;
      }

      if (messageLines.size() > 25) {
         return;
      }

      gameOver = true;
      // Example: with charsPerLine 10, a 23-char body plus "05" gives three lines of 10, 10 and 3
      // chars. Only the last line gets duration 5.
      String suffix = text.substring(text.length() - 2, text.length());
      String body;
      int length = (body = text.substring(0, text.length() - 2)).length();


      int chunks = length / charsPerLine;
      int index;
      for (index = 0; index < chunks; index++) {
         messageLines.addElement(body.substring(index * charsPerLine, (index + 1)
                                                * charsPerLine));
         byte slot;
         // Finds the slot that already holds this colour, or else the first free one. When all
         // five hold other colours the digit written is 5, which drawRows draws in slot 0's
         // colour.
         for (slot = 0; slot < 5
               && messageColors[slot] != color; slot++) {
            ;
         }

         if (slot == 5) {
            for (slot = 0; slot < 5; slot++) {
               if (messageColors[slot] == -1) {
                  messageColors[slot] = color;
                  break;
               }
            }
         }

         logBuffer.append(slot);
      }

      if (index * charsPerLine < body.length()) {
         messageLines.addElement(body.substring(index * charsPerLine, body
                                                .length()));
         byte slot;
         for (slot = 0; slot < 5
               && messageColors[slot] != color; slot++) {
            ;
         }

         if (slot == 5) {
            for (slot = 0; slot < 5; slot++) {
               if (messageColors[slot] == -1) {
                  messageColors[slot] = color;
                  break;
               }
            }
         }

         logBuffer.append(slot);
      }

      if (!suffix.equals("00")) {
         try {
            lineDurations[messageLines.size() - 1] = (byte)Integer.parseInt(suffix);
         } catch (Exception ex) {
            ex.printStackTrace();
            lineDurations[messageLines.size() - 1] = 0;
         }
      }
   }

   public static void addRecentLine(String text) {
      int indexOf;
      if ((indexOf = text.indexOf("\uff1a(")) >= 0 && indexOf <= 6) {
         if (chatLines[chatLines.length - 1] != null && !chatLines[chatLines.length - 1].equals("")) {

            byte index;
            for (index = 0; index < chatLines.length - 1; index++) {
               chatLines[index] = chatLines[index + 1];
            }
            chatLines[index] = text;
            infoType = index;
         } else {
            for (byte index = 0; index < chatLines.length; index++) {
               if (chatLines[index] == null || chatLines[index].equals("")) {
                  chatLines[index] = text;
                  infoType = index;
                  return;
               }
            }
         }
         return;
      }
      inputBuffer = new StringBuffer().append(inputBuffer).append("            ").append(text.substring(0, text.length() - 2)).toString();
   }

   public final void pointerPressed(int x, int y) {
      byte spinCount;
      if (GameProc.clientMode == 1) {
         short msgRow;
         if (gameState == 10 && subState == 1) {
            if (MenuState.currentState >= 199) {

               msgRow = (short)((y - 12) / GameScreen2.lineHeight);

               if (msgRow < chatLines.length) {
                  if (chatLines[msgRow] != null) {
                     scrollPos2 = msgRow;
                  }
               }
            }
         }
         if (awaitingInput) {
            if (x > 0
               && x < GameScreen2.labelWidth * 2
               && y < GameScreen2.screenHeight
               && y > GameScreen2.screenHeight - GameScreen2.lineHeight) {
               keyPressed(GameProc.spareInt);

            } else {
               if (x > GameScreen2.screenWidth - GameScreen2.labelWidth * 2
                  && x < GameScreen2.screenWidth
                  && y < GameScreen2.screenHeight
                  && y > GameScreen2.screenHeight - GameScreen2.lineHeight) {
                  keyPressed(GameProc.spareValue);
               }

            }
            return;
         } else if (facePickerOpen) {
            int gridX = GameScreen2.offsetX + 60;
            int gridY = GameScreen2.offsetY + 76;

            int col = (x - gridX) / 14;
            int row = (y - gridY) / 14;
            if (col >= 0 && col < 4 && row >= 0 && row < 4) {
               faceIndex = (byte)(row * 4 + col + 1);
            }

            if (x > 0
               && x < GameScreen2.labelWidth * 2
               && y < GameScreen2.screenHeight
               && y > GameScreen2.screenHeight - GameScreen2.lineHeight) {
               keyPressed(GameProc.spareInt);
               keyReleased(GameProc.spareInt);
            } else if (x > GameScreen2.screenWidth - GameScreen2.labelWidth * 2
                       && x < GameScreen2.screenWidth && y < GameScreen2.screenHeight
                       && y > GameScreen2.screenHeight - GameScreen2.lineHeight) {
               keyPressed(GameProc.spareValue);
               keyReleased(GameProc.spareValue);
            }
            return;
         } else if (MenuState.ignoreNextTap) {
            MenuState.ignoreNextTap = false;
            return;
         } else {
            int mapTap = 1;
            int spare1 = 0;
            int spare2 = 0;
            int spare3 = 0;

            if (y >= 50 && y <= 70) {


               SPIN_TAG:
               do {
                  int leftSlot;
                  if (x >= 20 && x <= 40) {
                     leftSlot = 1;
                  } else if (x >= 20 && x <= 60) {
                     leftSlot = 2;
                  } else if (x >= 20 && x <= 80) {
                     leftSlot = 3;
                  } else {
                     spinCount = -1;
                     break;
                  }
                  mapTap = 0;
                  spinCount = (byte)leftSlot;
                  break;
               } while (true);

               if (spinCount > -1
                  && MenuState.currentState != 32
                  && MenuState.slotItemIds[spinCount] != -1
                  && !actionBusy) {
                  mapTap = 0;
                  if (player.active && !player.visible) {

                     if (MenuState.slotFlags[spinCount] == 0) {

                        selectedValue = MenuState.slotItemIds[spinCount];
                        actionBusy = true;
                        actionStartMs = System.currentTimeMillis();
                        if (leftFrame == null) {
                           resolveMove(player, player);
                        } else {
                           resolveMove(player, leftFrame);
                        }
                        MenuState.resumeState();
                     } else
                     if (animating) {
                        enqueueMessage(textTable[10], 16711680);
                     } else if (leftFrame != null &&
                                Math.abs(player.row - leftFrame.row) + Math.abs(player.column - leftFrame.column) <=
                                MenuState.slotStates[spinCount]) {

                        selectedValue = MenuState.slotItemIds[spinCount];
                        actionBusy = true;
                        actionStartMs = System.currentTimeMillis();

                        resolveMove(player, leftFrame);
                        MenuState.showState((short) 104);
                     }

                  } else {

                     if (!actionBusy) {
                        actionBusy = true;
                        actionStartMs = System.currentTimeMillis();
                        player.mode = MenuState.slotStates[spinCount];


                        player.targetType = MenuState.slotLevels[spinCount];
                        selectedValue = MenuState.slotItemIds[spinCount];
                     }

                  }
               }
            }

            // ── Right-side quick slots: send the slot's id to the server ──
            int rightBase = GameScreen2.screenWidth - toolbarRightImage.getWidth();

            if (y >= 50 && y <= 70) {
               int rightSlot;
               SPIN_TAG2:
               do {
                  // The right slots are laid out from the edge of toolbarRightImage in the same way
                  // as the left ones. A sent packet returns at once, so the tap is not handled any
                  // further.
                  if (x >= rightBase && x <= rightBase + 20) {
                     rightSlot = 1;

                  } else if (x >= rightBase && x <= rightBase + 40) {
                     rightSlot = 2;

                  } else if (x >= rightBase && x <= rightBase + 60) {
                     rightSlot = 3;

                  } else {
                     spinCount = -1;
                     break;
                  }
                  mapTap = 0;
                  spinCount = (byte)rightSlot;
                  break;
               } while (true);


               if (spinCount > -1
                  && MenuState.currentState != 32 && MenuState.slotTargetIds[spinCount] != -1) {

                  if (!actionBusy) {
                     actionBusy = true;
                     actionStartMs = System.currentTimeMillis();
                     try {
                        DataOutputStream stream;


                        (stream = NetClient.beginPacket((short)145)).writeInt(MenuState.slotTargetIds[spinCount]);
                        NetClient.enqueuePacket();
                        return;

                     } catch (IOException ex) {
                        ex.printStackTrace();
                     }

                  }
               }
            }

            if (sidePanelOpen) {
               if (MenuState.currentState != 32) {

                  // Calculate number key grid position
                  int toggleX = GameScreen2.screenWidth - toolbarImage.getWidth() - handImage.getWidth();
                  short offset = scrollOffset;


                  if (y >= offset) {
                     if (y <= offset + 20) {

                        // Keys 7, 9, 1, 3, #, *, 0
                        if (x >= toggleX && x <= toggleX + 20) {
                           keyReleased(55); // 7
                           return;
                        } else if (x >= toggleX && x <= toggleX + 40) {
                           keyReleased(57); // 9
                           return;
                        } else if (x >= toggleX && x <= toggleX + 60) {
                           releaseTapKey(49); // 1
                           return;
                        } else if (x >= toggleX && x <= toggleX + 80) {
                           releaseTapKey(51); // 3
                           return;
                        } else if (x >= toggleX && x <= toggleX + 100) {
                           keyReleased(35); // #
                           return;
                        } else if (x >= toggleX && x <= toggleX + 120) {
                           keyReleased(42); // *
                           return;
                        } else if (x >= toggleX && x <= toggleX + 140) {
                           keyReleased(48); // 0
                           return;
                        }
                     }
                  }
               }
            }

            int sideX = GameScreen2.screenWidth - handImage.getWidth();
            int sideY = scrollOffset - 7;

            if (y >= sideY && y <= sideY + toolbarImage.getHeight()) {
               if (x >= sideX && x <= sideX + handImage.getWidth()) {

                  dimmed = true;
                  sidePanelOpen = !sidePanelOpen;

                  if (sidePanelOpen) {
                     sidePanelWidth = toolbarImage.getWidth();
                  } else {

                     sidePanelWidth = 0;
                  }
                  mapTap = 0;
               }
            }

            if (x > GameScreen2.leftBtnX
               && x < GameScreen2.leftBtnWidth
               && y > GameScreen2.leftBtnY
               && y < GameScreen2.leftBtnHeight) {
               keyPressed(GameProc.spareInt);

            } else {
               if (x > GameScreen2.rightBtnX
                  && x < GameScreen2.rightBtnWidth
                  && y > GameScreen2.rightBtnY
                  && y < GameScreen2.rightBtnHeight) {
                  keyPressed(GameProc.spareValue);

               } else {
                  if (MenuState.currentState == 33) {

                     if (y > GameScreen2.offsetY + 27 &&
                         y < GameScreen2.offsetY + 27 + 18) {
                        if (x > GameScreen2.offsetX + 4 + 15 &&
                            x < GameScreen2.offsetX + 4 + 15 + 130) {
                           actionType = 0;
                           actionIndex = 0;
                        }
                     } else if (y > GameScreen2.offsetY + 45 &&
                                y < GameScreen2.offsetY + 45 + 22) {
                        byte index = 0;



                        while (index < 4) {
                           if (x > GameScreen2.offsetX + 4 + 39 + index * 28 &&
                               x < GameScreen2.offsetX + 4 + 39 + index * 28 + 22) {
                              actionType = 1;
                              actionIndex = index;
                              if (actionType == 1 || actionType == 3) {
                                 int tableIdx = 0;
                                 if (actionType == 3) {
                                    tableIdx = 1;
                                 }
                                 hintText2 = labelRows[tableIdx][actionIndex];
                                 hintTimer = (short)(GameScreen2.offsetX + 172);
                              }
                              break;
                           }
                           index++;
                        }
                     } else if (y > GameScreen2.offsetY + 126 &&
                                y < GameScreen2.offsetY + 126 + 18) {
                        if (x > GameScreen2.offsetX + 4 + 15 &&
                            x < GameScreen2.offsetX + 4 + 15 + 130) {
                           actionType = 2;
                           actionIndex = 0;

                        }
                     } else if (y > GameScreen2.offsetY + 144 &&
                                y < GameScreen2.offsetY + 144 + 22) {
                        byte index = 0;


                        while (index < 4) {
                           if (x > GameScreen2.offsetX + 4 + 39 + index * 28 &&
                               x < GameScreen2.offsetX + 4 + 39 + index * 28 + 22) {
                              actionType = 3;
                              actionIndex = index;
                              if (actionType == 1 || actionType == 3) {
                                 int tableIdx = 0;
                                 if (actionType == 3) {
                                    tableIdx = 1;
                                 }
                                 hintText2 = labelRows[tableIdx][actionIndex];

                                 hintTimer = (short)(GameScreen2.offsetX + 172);
                              }
                              break;
                           }
                           index++;
                        }
                     } else if (y > GameScreen2.offsetY + 177 &&
                                y < GameScreen2.offsetY + 177 + 19 &&
                                x > GameScreen2.offsetX + 4 + 60 &&
                                x < GameScreen2.offsetX + 4 + 60 + 48) {
                        actionType = 4;
                        actionIndex = 0;

                     }
                  } else if (MenuState.currentState == 32) {
                     int spare4 = 0;
                     int spare5 = 0;

                     for (byte slot = 0; slot < 12; slot++) {
                        if (x > MenuState.slotX[slot] &&
                            x < MenuState.slotX[slot] + 50 &&
                            y > MenuState.slotY[slot] &&
                            y < MenuState.slotY[slot] + 36) {
                           switch (slot) {
                              case 0:
                                 handleKey(49);
                                 break;
                              case 1:
                                 handleKey(50);
                                 break;
                              case 2:
                                 handleKey(51);
                                 break;
                              case 3:
                                 handleKey(52);
                                 break;
                              case 4:
                                 handleKey(53);
                                 break;
                              case 5:
                                 handleKey(54);
                                 break;
                              case 6:
                                 handleKey(55);
                                 break;
                              case 7:
                                 handleKey(56);
                                 break;
                              case 8:
                                 handleKey(57);
                                 break;
                              case 9:
                                 handleKey(42);
                                 break;
                              case 10:
                                 handleKey(48);
                                 break;
                              case 11:
                                 handleKey(35);
                           }



                           break;
                        }


                     }


                  } else if (MenuState.currentState == 100
                             || MenuState.currentState == 102
                             || MenuState.currentState == 103
                             || MenuState.currentState == 104) {
                     if (mapTap != 0) {

                        player.resetTimer = 110;

                        player.clearBuffer();

                        // Convert tap coords to map cell (each cell is 16px)
                        short tileX = (short)((x - GameBoard.cameraX) / 16);
                        short tileY = (short)((y - GameBoard.cameraY) / 16);

                        // Ignore tap on same tile
                        if (tileX != player.row || tileY != player.column) {
                           computeRoute(player, (short)player.row,
                                        (short)player.column, tileX, tileY);
                        }
                     }
                  } else if (MenuState.currentState == 101) {

                     cursorCol = (byte)((x - GameBoard.cameraX) / 16);
                     cursorRow = (byte)((y - GameBoard.cameraY) / 16);
                  }
               }
            }
         }

         byte scrollIdx = -1;


         if (MenuState.stateFlags[2] && MenuState.scrollable[1]) {
            scrollIdx = 1;
         }

         if (!MenuState.stateFlags[2] && MenuState.stateFlags[1] &&
             MenuState.scrollable[0]) {
            scrollIdx = 0;
         }

         if (scrollIdx != -1) {
            if (x > MenuState.scrollbarX[scrollIdx] + 2 &&
                x < MenuState.scrollbarX[scrollIdx] + 2 + 15 &&
                y > GameScreen2.screenHeight / 2 - 18 &&
                y < GameScreen2.screenHeight / 2) {
               upArrowHeld = true;

               blinkCounter2 = 4;
               releaseTapKey( -1);

            } else if (x > MenuState.scrollbarX[scrollIdx] + 2 &&
                       x < MenuState.scrollbarX[scrollIdx] + 2 + 15 &&
                       y > GameScreen2.screenHeight / 2 &&
                       y < GameScreen2.screenHeight / 2 + 18) {
               downArrowHeld = true;
               blinkCounter2 = 9;
               releaseTapKey( -2);

            }
         }
      }

      handleTap(x, y);
   }



	public static boolean cardsShown;

	public static GameCharacter centerPanel;

	public static String caption;

	public static int currentRoomId = -1;

	public static boolean confirmRequired;

	public short cursorPos;

	public int infoIndex;


	private void drawSprite(final Graphics g, final Image img, final int sx, final int sy, final int frame)
	{
		if (img == GameScreen2.uiImage || img == messageBgImage || img == bottomBarImage)
		{
			drawImage(g, img, sx, sy, frame);
		}
		else
		{
			drawImageAt(g, img, sx, sy, frame);
		}
	}

	private void repeatHeldKeys() {
		if (upArrowHeld) {
			blinkCounter2 = 4;
			releaseTapKey(-1);
		}
		if (downArrowHeld) {
			blinkCounter2 = 9;
			releaseTapKey(-2);
		}
	}

	/**
	 * Sends a release for a key that a tap stands in for, which had no key press before it.
	 */
	private void releaseTapKey(final int keyCode) {
		tapRelease = true;
		try {
			keyReleased(keyCode);
		} finally {
			tapRelease = false;
		}
	}

	public final void pointerDragged(final int x, final int y)
	{
		if (GameProc.clientMode == 1 && dimmed && y > 0 && y < GameScreen2.screenHeight - 30 - toolbarImage.getHeight() * 2)
		{
			scrollOffset = (short) y;
		}
	}

	public final void pointerReleased(final int x, final int y)
	{
		if (GameProc.clientMode == 1)
		{
			dimmed = false;
			upArrowHeld = false;
			downArrowHeld = false;

		}
	}

	private static boolean isInside(final int x, final int y, final int left, final int top, final int width, final int height)
	{
		if (x > left && x < left + width && y > top && y < top + height)
		{
			return true;
		}
		return false;
	}

	private void handleTap(final int x, final int y) {
		if (GameProc.clientMode == 1) {
			final short lineHeight = GameScreen2.lineHeight;

			if (isInside(x, y, 0, GameScreen2.screenHeight - 22, 34, 22)) {
				keyReleased(GameProc.spareInt);
				return;
			}
			if (isInside(x, y, GameScreen2.screenWidth - 34, GameScreen2.screenHeight - 22, 34, 22)) {
				keyReleased(GameProc.spareValue);
				return;
			}

			if (MenuState.stateFlags[2]) {
				if (MenuState.options[1] != null) {
					// Hit-testing uses the visible row times lineHeight, but the clip position adds
					// linePadding. With padding > 0, rows lower down get hit a little above where
					// they are drawn.
					for (int i = MenuState.scrollFrom[1]; i < MenuState.scrollTo[1]; ++i) {
						if (x > MenuState.optionClipX[1] && x < MenuState.optionClipX[1] + MenuState.optionClipWidth[1] && y > MenuState.optionsY[1] + (i - MenuState.scrollFrom[1]) * lineHeight && y < MenuState.optionsY[1] + (i - MenuState.scrollFrom[1]) * lineHeight + lineHeight) {
							MenuState.selectedIndex[1] = (byte) i;
							MenuState.optionClipY[1] = (short) (MenuState.optionsY[1] + (MenuState.selectedIndex[1] - MenuState.scrollFrom[1]) * (GameScreen2.lineHeight + MenuState.linePadding));
							return;
						}
					}
				}
			} else if (MenuState.stateFlags[1] && !MenuState.stateFlags[2]) {
				if (MenuState.options[0] != null) {
					for (int i = MenuState.scrollStart[0]; i < MenuState.scrollTo[0]; ++i) {
						if (x > MenuState.optionClipX[0] && x < MenuState.optionClipX[0] + MenuState.optionClipWidth[0] && y > MenuState.optionsY[0] + i * lineHeight && y < MenuState.optionsY[0] + i * lineHeight + lineHeight) {
							byte row = (byte) (i + MenuState.scrollFrom[0]);
							if (MenuState.findLineAt((short) row) == -1 || (byte) MenuState.getLineStart(MenuState.findLineAt((short) row)) == -1) {
								return;
							}
							MenuState.lineIndexCounter = MenuState.findLineAt((short) row);
							MenuState.selectedIndex[0] = (byte) MenuState.getLineStart(MenuState.lineIndexCounter);
							MenuState.optionClipY[0] = (short) (MenuState.optionsY[0] + (MenuState.selectedIndex[0] - MenuState.scrollFrom[0]) * (GameScreen2.lineHeight + MenuState.linePadding));
							return;
						}
					}
				}
			}
		}
	}

	public final void keyPressed(final int keyCode) {
		if (facePickerOpen) {
			// Marks a press the picker took, so that only its release closes the picker.
			lastKey = keyCode;
			if (facePickerState == 1) {
				if (translateKey(keyCode) == -6) {
					if (faceIndex > 9) {
						SettingsForm.sendMessage(String.valueOf(faceIndex));
					} else {
						SettingsForm.sendMessage("0" + String.valueOf(faceIndex));
					}
					return;
				}
				if (translateKey(keyCode) == -7) {
					SettingsForm.sendMessage("00");
					return;
				}

				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					faceIndex -= 4;
					if (faceIndex <= 0) {
						faceIndex += 4;
						return;
					}
					break;
				case Canvas.RIGHT:
					if (faceIndex < 16) {
						faceIndex++;
					}
					break;
				case Canvas.DOWN:
					faceIndex += 4;
					if (faceIndex > 16) {
						faceIndex -= 4;
						return;
					}
					break;
				case Canvas.LEFT:
					if (faceIndex > 1) {
						faceIndex--;
					} else {
						return;
					}
					break;
				}
			}
		} else {
			if (awaitingInput) {
				if (translateKey(keyCode) == -6) {
					try {
						if (infoIndex == 121) {
							DataOutputStream msgOut = NetClient.beginPacket((short) 121);
							msgOut.writeByte(3);
							msgOut.writeInt(currentRoomId);
							if (hotkeyIndex == 8) {
								msgOut.writeUTF(MenuState.lastMessage + "#" + MenuState.lineIndexCounter + "#" + (MenuState.selectedIndex[1] - 1));
							} else {
								msgOut.writeUTF("" + MenuState.lineIndexCounter + "#" + (MenuState.selectedIndex[1] - 1));
							}
							NetClient.enqueuePacket();
						} else if (infoIndex == 142) {
							DataOutputStream msgOut = NetClient.beginPacket((short) 142);
							msgOut.writeByte(MenuState.dialogKind);
							msgOut.writeByte(MenuState.defaultKind);
							msgOut.writeByte(MenuState.lineIndexCounter);
							msgOut.writeByte(MenuState.selectedIndex[1] - 1);
							NetClient.enqueuePacket();
							MenuState.resumeState();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					awaitingInput = false;
				} else if (translateKey(keyCode) == -7) {
					awaitingInput = false;
				}
				return;
			}
			short action = 0;
			if (translateKey(keyCode) == -5 || translateKey(keyCode) == -6 || translateKey(keyCode) == -7) {
				action = 0;
			} else {
				action = (short) getGameAction(keyCode);
			}
			switch (action) {
			case Canvas.UP:
				blinkCounter2 = 4;
				break;
			case Canvas.DOWN:
				blinkCounter2 = 9;
				break;
			}
			try {
				if (gameState == 10) {
					if (subState == 1) {
						fireHeld = true;
						switch (translateKey(keyCode)) {
						case -7:
							MenuState.inputLocked = true;
							break;
						case -6:
						case -5:
							MenuState.redrawPending = true;
							break;
						}
						GameScreen.lastKey = keyCode;
						deadline = 0;
						lastAction = action;
					}
				}
				repaint();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void keyReleased(final int keyCode) {
		if (!awaitingInput && !facePickerOpen) {
			if (gameState == 10) {
				if (subState == 1) {
					switch (translateKey(keyCode)) {
					case -7:
						MenuState.inputLocked = false;
						break;
					case -6:
					case -5:
						MenuState.redrawPending = false;
						break;
					case '*':
						if (MenuState.currentState == 100 || MenuState.currentState == 102 || MenuState.currentState == 103) {
							MenuState.showState((short) 199);
							cursorPos = 0;
							inputBuffer = "";
							return;
						}
						break;
					case '0':
						if (MenuState.currentState == 100 || MenuState.currentState == 102 || MenuState.currentState == 103) {
							MenuState.showState((short) 23);
							if (leftFrame != null) {
								leftFrame.claimed = false;
								leftFrame = null;
							}
						}
						break;
					case '#':
						if (MenuState.currentState != 32) {
							MenuState.pendingRefresh = !MenuState.pendingRefresh;
						}
						break;
					case '7':
						if (MenuState.currentState != 32) {
							dialogType++;
							if (dialogType == 3) {
								dialogType = 0;
							}
						}
						break;
					case '9':
						if (MenuState.currentState != 32) {
							defaultLevel++;
							if (defaultLevel == 4) {
								defaultLevel = 0;
							}
						}
						break;
					}
					fireHeld = false;
					if (MenuState.currentState != 100) {
						lastAction = 0;
					}
					short action = 0;
					if (lastKey == 0) {
						// nothing
					} else if (translateKey(lastKey) == -5 || translateKey(lastKey) == -6 || translateKey(lastKey) == -7) {
						action = 0;
					} else {
						action = (short) getGameAction(lastKey);
					}
					// In states 0..99, a released arrow key does nothing more, since those states
					// handle arrows elsewhere. pendingRefresh also blocks handleKey, and so does a
					// press that a prompt took (lastKey left 0).
					if ((MenuState.currentState >= 0 && MenuState.currentState < 100)
							&& (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT)) {
					} else if (!MenuState.pendingRefresh && (lastKey != 0 || tapRelease)) {
						handleKey(keyCode);
					}
					lastKey = 0;
				}
			}
		} else if (facePickerOpen && lastKey != 0 &&
				(translateKey(keyCode) == -6
				|| translateKey(keyCode) == -7)) {
			facePickerOpen = false;
			lastKey = 0;
		}
	}

	public static void resolveMove(final GameCharacter from, final GameCharacter to)
	{
		centerPanel = to;
		if (GameBoard.mode == 2 && centerPanel.kind == 1)
		{
			enqueueMessage(textTable[11], 0xff0000);
			releaseSelection();
			return;
		}
		if (GameBoard.mode == 1 && centerPanel.kind == 1 && !centerPanel.description.equals(player.description))
		{
			enqueueMessage(textTable[12], 0xff0000);
			releaseSelection();
			return;
		}
		if (from.row <= to.row)
		{
			if (from.column == to.column)
			{
				sendMoveCommand(from);
				if (from.frame == 3)
				{
					return;
				}
				from.setState((byte) 14);
			}
			else if (from.column < to.column)
			{
				if (from.moveDir <= 0)
				{
					sendMoveCommand(from);
					if (from.frame == 1)
					{
						return;
					}
					from.setState((byte) 12);
				}
				else
				{
					sendMoveCommand(from);
					if (from.frame == 3)
					{
						return;
					}
					from.setState((byte) 14);
				}
			}
			else if (from.column > to.column)
			{
				if (from.moveDir > 0)
				{
					sendMoveCommand(from);
					if (from.frame == 0)
					{
						return;
					}
					from.setState((byte) 11);
				}
				else
				{
					sendMoveCommand(from);
					if (from.frame == 3)
					{
						return;
					}
					from.setState((byte) 14);
				}
			}
		}
		else if (from.row > to.row)
		{
			if (from.column == to.column)
			{
				sendMoveCommand(from);
				if (from.frame == 2)
				{
					return;
				}
				from.setState((byte) 13);
			}
			else if (from.column < to.column)
			{
				if (from.moveDir <= 0)
				{
					sendMoveCommand(from);
					if (from.frame == 1)
					{
						return;
					}
					from.setState((byte) 12);
				}
				else
				{
					sendMoveCommand(from);
					if (from.frame == 2)
					{
						return;
					}
					from.setState((byte) 13);
				}
			}
			else if (from.column > to.column)
			{
				if (from.moveDir > 0)
				{
					sendMoveCommand(from);
					if (from.frame == 0)
					{
						return;
					}
					from.setState((byte) 11);
				}
				else
				{
					sendMoveCommand(from);
					if (from.frame == 2)
					{
						return;
					}
					from.setState((byte) 13);
				}
			}
		}
	}

	private static void sendMoveCommand(final GameCharacter from)
	{
		if (from.equals(player) && centerPanel != null)
		{
			try
			{
				int command = 123;
				if (cardsShown && anchorUnit.targetId == centerPanel.targetId)
				{
					command = 127;
				}
				DataOutputStream msgOut = NetClient.beginPacket((short) command);
				msgOut.writeByte(centerPanel.kind);
				msgOut.writeInt(centerPanel.targetId);
				msgOut.writeShort(selectedValue);
				msgOut.writeByte(player.row);
				msgOut.writeByte(player.column);
				NetClient.enqueuePacket();
				if (centerPanel.targetId != player.targetId)
				{
					player.invincible = true;
				}
				selectedValue = 0;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	public static int[] cacheIndices;
	public static int[] animFrames = new int[5];
	public static boolean anchorActive;
	public static String lastMessage;
	public static String pendingCommand;
	public static boolean navigating;
	public static byte soundChoice;
	public static int chatScroll;
	public String promptText;

	// Handles a key press for the current menu state.
	private void handleKey(int keyCode) {
		int k;
		if (translateKey(keyCode) == -5 || translateKey(keyCode) == -6
				|| translateKey(keyCode) == -7) {
			k = 0;
		} else {
			k = getGameAction(keyCode);
		}
		if ((MenuState.currentState >= 0 && MenuState.currentState < 100)
				|| (MenuState.currentState >= 199 && MenuState.currentState < 204)) {
			switch (k) {
			case 6:
				if (!MenuState.stateFlags[2]) {
					navigating = true;
					if (MenuState.options[0] != null) {
						MenuState.lineIndexCounter++;
						if (MenuState.lineIndexCounter < MenuState.newlineCount) {
							MenuState.selectedIndex[0] += MenuState.lineLengths[MenuState.lineIndexCounter - 1];
							if (MenuState.selectedIndex[0] >= MenuState.scrollTo[0]) {
								MenuState.scrollFrom[0] += MenuState.lineLengths[MenuState.lineIndexCounter];
								MenuState.scrollTo[0] += MenuState.lineLengths[MenuState.lineIndexCounter];
							} else if (MenuState.selectedIndex[0] + MenuState.lineLengths[MenuState.lineIndexCounter] >= MenuState.scrollTo[0]) {
								byte difference = (byte) (MenuState.selectedIndex[0]
										+ MenuState.lineLengths[MenuState.lineIndexCounter] - MenuState.scrollTo[0]);
								MenuState.scrollFrom[0] += difference;
								MenuState.scrollTo[0] += difference;
							}
						} else {
							MenuState.lineIndexCounter = 0;
							int display_rows = MenuState.scrollTo[0] - MenuState.scrollFrom[0];
							MenuState.scrollTo[0] = (byte) display_rows;
							MenuState.scrollFrom[0] = 0;
							MenuState.selectedIndex[0] = 0;
						}
						if (MenuState.scrollableOptions[0]) {
							MenuState.updateScrollThumb((byte) 0);
						}
						MenuState.optionClipY[0] = (short) (MenuState.optionsY[0]
								+ (MenuState.selectedIndex[0] - MenuState.scrollFrom[0]) * (MenuState.lineHeight + MenuState.linePadding));
					} else if (MenuState.scrollableBody[0]) {
						MenuState.scrollEnd[0]++;
						if (MenuState.scrollEnd[0] <= MenuState.visibleRowCount[0]) {
							MenuState.scrollStart[0]++;
							MenuState.updateScrollThumb((byte) 0);
						} else {
							MenuState.scrollEnd[0]--;
						}
					}
					if (dealMode) {
						actionType++;
						if (actionType > 4) {
							actionType = 0;
						}
						if (actionType == 1 || actionType == 3) {
							int labelRow = 0;
							if (actionType == 3) {
								labelRow = 1;
							}
							hintText2 = labelRows[labelRow][actionIndex];
						}
					}
					navigating = false;
				} else {
					if (MenuState.options[1] != null) {
						MenuState.selectedIndex[1]++;
						if (MenuState.selectedIndex[1] >= MenuState.scrollTo[1]) {
							if (MenuState.scrollTo[1] < MenuState.visibleRowCount[1]) {
								MenuState.scrollFrom[1]++;
								MenuState.scrollTo[1]++;
							} else {
								MenuState.scrollTo[1] -= MenuState.scrollFrom[1];
								MenuState.scrollFrom[1] = 0;
								MenuState.selectedIndex[1] = 0;
							}
						}
						if (MenuState.scrollableOptions[1]) {
							MenuState.updateScrollThumb((byte) 1);
						}
						MenuState.optionClipY[1] = (short) (MenuState.optionsY[1]
								+ (MenuState.selectedIndex[1] - MenuState.scrollFrom[1]) * (MenuState.lineHeight + MenuState.linePadding));
						break;
					}
					if (MenuState.scrollableBody[1]) {
						MenuState.scrollEnd[1]++;
						if (MenuState.scrollEnd[1] <= MenuState.visibleRowCount[1]) {
							MenuState.scrollStart[1]++;
							MenuState.updateScrollThumb((byte) 1);
						} else {
							MenuState.scrollEnd[1]--;
						}
					}
				}
				break;
			case 2:
				if (dealMode) {
					if (actionType == 1 || actionType == 3) {
						actionIndex--;
						if (actionIndex < 0) {
							actionIndex = 3;
						}
						byte k2 = 0;
						if (actionType == 3) {
							k2 = 1;
						}
						hintText2 = labelRows[k2][actionIndex];
						hintTimer = (short) (GameScreen2.offsetX + 172);
					}
				}
				break;
			case 1:
				if (!MenuState.stateFlags[2]) {
					navigating = true;
					if (MenuState.options[0] != null) {
						MenuState.lineIndexCounter--;
						if (MenuState.lineIndexCounter >= 0) {
							MenuState.selectedIndex[0] -= MenuState.lineLengths[MenuState.lineIndexCounter];
							if (MenuState.selectedIndex[0] < MenuState.scrollFrom[0]) {
								byte k2;
								if ((k2 = (byte) (MenuState.scrollFrom[0]
										- MenuState.lineLengths[MenuState.lineIndexCounter])) >= 0) {
									MenuState.scrollFrom[0] -= MenuState.lineLengths[MenuState.lineIndexCounter];
									MenuState.scrollTo[0] -= MenuState.lineLengths[MenuState.lineIndexCounter];
								} else {
									MenuState.selectedIndex[0] = 0;
									k2 = (byte) (MenuState.scrollTo[0] - MenuState.scrollFrom[0]);
									MenuState.scrollFrom[0] = 0;
									MenuState.scrollTo[0] = k2;
								}
							}
						} else {
							MenuState.lineIndexCounter = (byte) (MenuState.newlineCount - 1);
							int difference = MenuState.scrollTo[0] - MenuState.scrollFrom[0];
							MenuState.scrollTo[0] = MenuState.visibleRowCount[0];
							MenuState.scrollFrom[0] = (byte) (MenuState.scrollTo[0] - difference);
							MenuState.selectedIndex[0] = (byte) (MenuState.scrollTo[0] - MenuState.lineLengths[MenuState.lineIndexCounter]);
						}
						if (MenuState.scrollableOptions[0]) {
							MenuState.updateScrollThumb((byte) 0);
						}
						MenuState.optionClipY[0] = (short) (MenuState.optionsY[0]
								+ (MenuState.selectedIndex[0] - MenuState.scrollFrom[0]) * (MenuState.lineHeight + MenuState.linePadding));
					} else if (MenuState.scrollableBody[0]) {
						MenuState.scrollStart[0]--;
						if (MenuState.scrollStart[0] >= 0) {
							MenuState.scrollEnd[0]--;
							MenuState.updateScrollThumb((byte) 0);
						} else {
							MenuState.scrollStart[0]++;
						}
					}
					if (dealMode) {
						actionType--;
						if (actionType < 0) {
							actionType = 4;
						}
						if (actionType == 1 || actionType == 3) {
							int labelRow = 0;
							if (actionType == 3) {
								labelRow = 1;
							}
							hintText2 = labelRows[labelRow][actionIndex];
						}
					}
					navigating = false;
				} else {
					if (MenuState.options[1] != null) {
						MenuState.selectedIndex[1]--;
						if (MenuState.selectedIndex[1] < MenuState.scrollFrom[1]) {
							if (MenuState.scrollFrom[1] > 0) {
								MenuState.scrollFrom[1]--;
								MenuState.scrollTo[1]--;
							} else {
								int difference = MenuState.scrollTo[1] - MenuState.scrollFrom[1];
								MenuState.scrollTo[1] = MenuState.visibleRowCount[1];
								MenuState.scrollFrom[1] = (byte) (MenuState.scrollTo[1] - difference);
								MenuState.selectedIndex[1] = (byte) (MenuState.scrollTo[1] - 1);
							}
						}
						if (MenuState.scrollableOptions[1]) {
							MenuState.updateScrollThumb((byte) 1);
						}
						MenuState.optionClipY[1] = (short) (MenuState.optionsY[1]
								+ (MenuState.selectedIndex[1] - MenuState.scrollFrom[1]) * (MenuState.lineHeight + MenuState.linePadding));
						break;
					}
					if (MenuState.scrollableBody[1]) {
						MenuState.scrollStart[1]--;
						if (MenuState.scrollStart[1] >= 0) {
							MenuState.scrollEnd[1]--;
							MenuState.updateScrollThumb((byte) 1);
						} else {
							MenuState.scrollStart[1]++;
						}
					}
				}
				break;
			case 5:
				if (dealMode) {
					if (actionType == 1 || actionType == 3) {
						actionIndex++;
						if (actionIndex > 3) {
							actionIndex = 0;
						}
						byte k2 = 0;
						if (actionType == 3) {
							k2 = 1;
						}
						hintText2 = labelRows[k2][actionIndex];
						hintTimer = (short) (GameScreen2.offsetX + 172);
					}
				}
				break;
			default:
				break;
			}
		} else if (MenuState.currentState == 101) {
			if (k == 2) {
				cursorCol--;
				if (cursorCol < GameBoard.viewX) {
					cursorCol = (byte) GameBoard.viewX;
				}
			} else if (k == 5) {
				cursorCol++;
				if (cursorCol == GameBoard.viewWidth) {
					cursorCol--;
				}
			} else if (k == 1) {
				cursorRow--;
				if (cursorRow < GameBoard.viewY) {
					cursorRow = (byte) GameBoard.viewY;
				}
			} else if (k == 6) {
				cursorRow++;
				if (cursorRow == GameBoard.viewHeight) {
					cursorRow--;
				}
			}
		}
		if (MenuState.currentState == 199) {
			if (keyCode == 42) {
				MenuState.resumeState();
				return;
			}
			if (k == 6) {
				if (scrollPos2 < infoType) {
					scrollPos2++;
					chatScrollX = 0;
				}
			} else if (k == 1) {
				if (scrollPos2 > 0) {
					scrollPos2--;
					chatScrollX = 0;
				}
			} else {
				switch (translateKey(keyCode)) {
				case -6:
					MenuState.showState((short) 200);
					break;
				case -7:
					MenuState.resumeState();
					break;
				}
			}
		} else if (MenuState.currentState == 200) {
			if (keyCode == 42) {
				MenuState.showState((short) 199);
				MenuState.resumeState();
				return;
			}
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				if (MenuState.selectedIndex[1] == 0) {
					MenuState.showState((short) 199);
					GameProc.startScreen.showScreen((short) 8);
					return;
				}
				if (chatLines[scrollPos2] == null)
					break;
				int k2;
				if ((k2 = chatLines[scrollPos2].indexOf("：(")) < 0)
					break;
				String name = chatLines[scrollPos2].substring(0, k2);
				if (MenuState.selectedIndex[1] == 1) {
					MenuState.showState((short) 199);
					GameProc.startScreen.showScreen((short) 8);
					SettingsForm.typeChoice.setSelectedIndex(1, true);
					SettingsForm.nickField.setString(name);
				} else if (MenuState.selectedIndex[1] == 2) {
					try {
						MenuState.showState((short) 199);
						DataOutputStream dos = NetClient
								.beginPacket((short) 155);
						dos.writeUTF(name);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
				}
				break;
			case -7:
				MenuState.showState((short) 199);
				break;
			}
		} else if (MenuState.currentState == 91) {
			switch (translateKey(keyCode)) {
			case -7:
				NetClient.retryPending = false;
				NetClient.reset();
				MenuState.resumeState();
				break;
			}
		} else if (MenuState.currentState == 100) {
			switch (translateKey(keyCode)) {
			case -7:
				MenuState.showState((short) 8);
				break;
			case 51:
				MenuState.setSelectionMode((short) 32,
						(byte) 1);
				break;
			case -5:
			case -6:
				MenuState.showState((short) 101);
				cursorCol = (byte) ((-GameBoard.cameraX + GameScreen2.screenWidth / 2) / GameBoard.tileSize);
				cursorRow = (byte) ((-GameBoard.cameraY + GameScreen2.screenHeight / 2) / GameBoard.tileSize);
				break;
			case 49:
				MenuState.setSelectionMode((short) 32,
						(byte) 0);
				break;
			}
		} else if (MenuState.currentState == 101) {
			switch (translateKey(keyCode)) {
			case -6:
			case -5:
				releaseSelection();
				Enumeration actorsEnum = actors.elements();
				byte i = 0;
				nearbyCount = 0;
				while (actorsEnum.hasMoreElements()) {
					GameCharacter buddy;
					if (!(buddy = (GameCharacter) actorsEnum.nextElement())
							.equals(player)) {
						if ((buddy.row == cursorCol)
								&& (buddy.column == cursorRow)) {
							animFrames[i] = buddy.targetId;
							i++;
							nearbyCount++;
							if (i == 5) {
								i--;
							}
						}
					}
				}
				if (nearbyCount == 0) {
					caption = "\n";
					return;
				}
				caption = "";
				for (short j = 0; j < nearbyCount && j < animFrames.length; j++) {
					GameCharacter buddy = (GameCharacter) actors.get(new Integer(animFrames[j]));
					if (buddy.name.length() <= 2) {
						caption = new StringBuffer()
								.append(caption)
								.append(buddy.name)
								.toString();
					} else {
						caption = new StringBuffer()
								.append(caption)
								.append(buddy.name.substring(0, 2)).toString();
					}
					caption = new StringBuffer().append(caption)
							.append("\n").toString();
				}
				MenuState.showMessageState((short) 80, caption);
				break;
			case -7:
				MenuState.showState((short) 100);
				break;
			}
		} else if (MenuState.currentState == 102) {
			switch (translateKey(keyCode)) {
			case -6:
			case -5:
				if (leftFrame == null) {
					MenuState.showState((short) 100);
					return;
				}
				if (leftFrame.kind == 0) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 121);
						dos.writeByte(2);
						dos.writeInt(leftFrame.targetId);
						NetClient.enqueuePacket();
					} catch (IOException error) {
						error.printStackTrace();
					}
				} else if ((leftFrame.kind == 1)
						&& (leftFrame.description.equals(player.description))) {
					MenuState.showMessageState(
							(short) 80,
							new StringBuffer().append(textTable[13])
									.append("\n").append(textTable[14])
									.append("\n").append(textTable[15])
									.append("\n").append(textTable[16])
									.append("\n").toString());
				} else if (leftFrame.kind == 2
						|| !(leftFrame.kind == 1 && leftFrame.description.equals(player.description))) {
					MenuState.showState((short) 103);
				}
				break;
			case -7:
				releaseSelection();
				MenuState.showState((short) 100);
				break;
			case 51:
				MenuState.setSelectionMode((short) 32,
						(byte) 1);
				break;
			case 49:
				MenuState.setSelectionMode((short) 32,
						(byte) 0);
				break;
			}
		} else if (MenuState.currentState == 103) {
			switch (translateKey(keyCode)) {
			case -6:
			case -5:
				if (leftFrame == null) {
					resetState();
					return;
				}
				// An action starts only if the player is ready and the target is within
				// player.mode by Manhattan tile distance. Example: dx 2, dy 1 needs a range of at
				// least 3.
				if ((player.active) && (!player.visible)
						&& (leftFrame != null)
						&& (Math.abs(player.row - leftFrame.row)
								+ Math.abs(player.column - leftFrame.column) <= player.mode)) {
					resolveMove(player, leftFrame);
					MenuState.showState((short) 104);
				}
				break;
			case -7:
				releaseSelection();
				MenuState.showState((short) 100);
				break;
			case 51:
				MenuState.setSelectionMode((short) 32,
						(byte) 1);
				break;
			case 49:
				MenuState.setSelectionMode((short) 32,
						(byte) 0);
				break;
			}
		} else if (MenuState.currentState == 104) {
			switch (translateKey(keyCode)) {
			case -7:
				releaseSelection();
				MenuState.showState((short) 100);
				break;
			case 51:
				MenuState.setSelectionMode((short) 32,
						(byte) 1);
				break;
			case 49:
				MenuState.setSelectionMode((short) 32,
						(byte) 0);
			}
		} else if (MenuState.currentState == 33) {
			switch (translateKey(keyCode)) {
			case -7:
				try {
					DataOutputStream dos = NetClient.beginPacket((short) 144);
					dos.writeInt(mapId);
					dos.writeByte(4);
					NetClient.enqueuePacket();
				} catch (Exception error) {
					error.printStackTrace();
				}
				bgImage = null;
				itemImage = null;
				dealOkImage = null;
				buttonImage = null;
				tileData = null;
				labelRows = null;
				hintText2 = null;
				blockedCells = null;

				actionType = 0;
				actionIndex = 0;
				pageState = 0;

				if (leftFrame == null) {
					MenuState.showState((short) 100);
				} else {
					MenuState.showState((short) 102);
				}
				break;
			case -5:
			case -6:
				if (pageState == 0) {
					if (actionType == 2) {
						try {
							DataOutputStream dos = NetClient.beginPacket((short) 144);
							dos.writeInt(mapId);
							dos.writeByte(1);
							NetClient.enqueuePacket();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ((actionType == 3) && (!blockedCells[1][actionIndex])) {
						try {
							DataOutputStream dos = NetClient.beginPacket((short) 144);
							dos.writeInt(mapId);
							dos.writeByte(2);
							NetClient.enqueuePacket();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (actionType != 4)
					break;
				try {
					DataOutputStream dos = NetClient.beginPacket((short) 144);
					dos.writeInt(mapId);
					dos.writeByte(3);
					NetClient.enqueuePacket();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		} else if (MenuState.currentState == 70) {
			switch (translateKey(keyCode)) {
			case -6:
			case -5:
				try {
					if (lastKey2 != -1) {
						DataOutputStream dos = NetClient.beginPacket((short) 130);
						dos.writeByte(lastKey2);
						dos.writeByte(MenuState.lineIndexCounter);
						if (extraId != -1) {
							dos.writeInt(extraId);
							extraId = -1;
						}

						NetClient.enqueuePacket();
						lastKey2 = -1;
					} else {
						DataOutputStream dos = NetClient.beginPacket((short) 121);
						dos.writeByte(3);
						if (currentRoomId != -1)
							dos.writeInt(currentRoomId);
						else {
							dos.writeInt(leftFrame.targetId);
						}
						dos.writeUTF(String.valueOf(MenuState.lineIndexCounter));
						NetClient.enqueuePacket();
						if ((leftFrame != null)
								&& (leftFrame.name.equals("信箱"))
								&& (MenuState.lineIndexCounter == 0)) {
							GameProc.startScreen
									.showScreen((short) 6);
						}
					}
					if (leftFrame != null) {
						MenuState.showState((short) 102);
					} else
						MenuState.showState((short) 100);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case -7:
				if (hotkeyIndex == 8)
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 121);
						dos.writeByte(3);
						dos.writeInt(currentRoomId);
						dos.writeUTF("quit");
						NetClient.enqueuePacket();
					} catch (Exception e) {
						e.printStackTrace();
					}
				if (leftFrame != null) {
					MenuState.showState((short) 102);
				} else
					MenuState.showState((short) 100);
				break;
			}
		} else if (MenuState.currentState == 71) {
			switch (translateKey(keyCode)) {
			case -6:
			case -5:
				if (pendingCommand != null) {
					MenuState.showMessageState((short) 80, pendingCommand);
					break;
				}
				try {
					DataOutputStream dos = NetClient.beginPacket((short) 121);
					dos.writeByte(3);
					if (currentRoomId != -1)
						dos.writeInt(currentRoomId);
					dos.writeUTF(String.valueOf(MenuState.lineIndexCounter));
					NetClient.enqueuePacket();
				} catch (Exception e) {
					e.printStackTrace();
				}
				MenuState.resumeState();
				break;
			case -7:
				if (MenuState.currentState == 71) {
					if (hotkeyIndex == 8)
						try {
							DataOutputStream dos = NetClient
									.beginPacket((short) 121);
							dos.writeByte(3);
							dos.writeInt(currentRoomId);
							dos.writeUTF("quit");
							NetClient.enqueuePacket();
						} catch (Exception e) {
							e.printStackTrace();
						}
					else if (hotkeyIndex == 9) {
						if (confirmRequired) {
							confirmRequired = false;
							try {
								DataOutputStream dos = NetClient.beginPacket((short) 144);
								dos.writeInt(mapId);
								dos.writeByte(4);
								NetClient.enqueuePacket();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				if (leftFrame != null) {
					MenuState.showState((short) 102);
				} else
					MenuState.showState((short) 100);
				break;
			}
		} else if (MenuState.currentState == 72) {
			switch (translateKey(keyCode)) {
			case -6:
			case -5:
				if (leftFrame != null)
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 121);
						dos.writeByte(3);
						dos.writeInt(leftFrame.targetId);
						dos.writeUTF(String.valueOf(cacheIndices[MenuState.lineIndexCounter]));
						NetClient.enqueuePacket();
					} catch (Exception e) {
						e.printStackTrace();
					}
				else {
					MenuState.showMessageState((short) 81,
							new StringBuffer().append(textTable[17])
									.append("\n").toString());
				}
				MenuState.resumeState();
				break;
			case -7:
				MenuState.showState((short) 102);
			}
		} else if (MenuState.currentState == 77) {
			switch (translateKey(keyCode)) {
			case -6:
			case -5:
				if ((ServiceList.entries == null)
						|| (ServiceList.entries.length == 0)) {
					break;
				}
				MenuState.showMessageState(
						(short) 80,
						new StringBuffer().append(textTable[29])
								.append("\n").append(textTable[30])
								.append("\n").append(textTable[31])
								.append("\n").toString());
				break;
			case -7:
				MenuState.showState((short) 100);
				break;
			}
		} else if (MenuState.currentState == 32) {
			int index;
			switch (translateKey(keyCode)) {
			case -7:
				MenuState.resumeState();
				return;
			case 48:
				index = 0;
				break;
			case 49:
				index = 1;
				break;
			case 50:
				index = 2;
				break;
			case 51:
				index = 3;
				break;
			case 52:
				index = 4;
				break;
			case 53:
				index = 5;
				break;
			case 54:
				index = 6;
				break;
			case 55:
				index = 7;
				break;
			case 56:
				index = 8;
				break;
			case 57:
				index = 9;
				break;
			case 42:
				index = 10;
				break;
			case 35:
				index = 11;
				break;
			default:
				return;
			}
			if (!MenuState.stateFlags[1]) {
				if (MenuState.selectionMode == 0) {
					if ((MenuState.slotItemIds[index] != -1)
							&& (!actionBusy)) {
						if ((player.active) && (!player.visible)) {
							if (MenuState.slotFlags[index] == 0) {
								selectedValue = MenuState.slotItemIds[index];
								actionBusy = true;
								actionStartMs = System.currentTimeMillis();
								if (leftFrame == null) {
									resolveMove(player, player);
								} else {
									resolveMove(player, leftFrame);
								}
								MenuState.resumeState();
								return;
							}
							if (animating) {
								enqueueMessage(
										textTable[18],
										16711680);
								return;
							}
							if ((leftFrame != null)
									&& (Math.abs(player.row - leftFrame.row)
											+ Math.abs(player.column - leftFrame.column) <= MenuState.slotStates[index])) {
								selectedValue = MenuState.slotItemIds[index];
								actionBusy = true;
								actionStartMs = System.currentTimeMillis();
								resolveMove(player, leftFrame);
								MenuState.showState((short) 104);
								return;
							}
						} else if (!actionBusy) {
							actionBusy = true;
							actionStartMs = System.currentTimeMillis();
							player.mode = MenuState.slotStates[index];
							player.targetType = MenuState.slotLevels[index];
							selectedValue = MenuState.slotItemIds[index];
							MenuState.resumeState();
							return;
						}
					}
				} else if ((MenuState.slotTargetIds[index] != -1)
						&& (!actionBusy)) {
					actionBusy = true;
					actionStartMs = System.currentTimeMillis();
					try {
						DataOutputStream dos = NetClient
								.beginPacket((short) 145);
						dos.writeInt(MenuState.slotTargetIds[index]);
						NetClient.enqueuePacket();
					} catch (IOException error) {
						error.printStackTrace();
					}
					MenuState.resumeState();
				}
				return;
			}
			if (index != -1) {
				if (MenuState.selectionMode == 0)
					MenuState.slotLabels[index] = "";
				else if (MenuState.selectionMode == 1)
					MenuState.slotLabels[index] = "";
				try {
					DataOutputStream dos = NetClient
							.beginPacket((short) 143);
					dos.writeByte(MenuState.selectionMode);
					dos.writeByte(index);
					if (MenuState.selectionMode == 0)
						dos.writeByte(MenuState.lineIndexCounter);
					else if (MenuState.selectionMode == 1) {
						dos.writeByte(MenuState.lineIndexCounter);
					}
					NetClient.enqueuePacket();
				} catch (IOException ioError) {
					ioError.printStackTrace();
				}
			}
			MenuState.resumeState();
		} else if (MenuState.currentState == 80) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				// The message box acts according to the state that opened it (MenuState.pendingState).
				if (MenuState.pendingState == 101) {
					if (!caption.equals("\n")) {
						int selectedId = animFrames[MenuState.selectedIndex[1]];
						Enumeration actorsEnum = actors.elements();
						while (actorsEnum.hasMoreElements()) {
							GameCharacter buddy = (GameCharacter) actorsEnum.nextElement();
							if (buddy.targetId != selectedId) {
								continue;
							}
							if (leftFrame != null) {
								leftFrame.needsRedraw = true;
								leftFrame = null;
							}
							leftFrame = buddy;
							buddy.needsRedraw = true;
							break;
						}
						if (anchorActive && anchorUnit != null && anchorUnit.targetId == leftFrame.targetId
								|| leftFrame.kind == 2
										&& (leftFrame.kind != 1 || !leftFrame.description.equals(player.description))) {
							MenuState.showState((short) 103);
						} else {
							MenuState.showState((short) 102);
						}
					}
				} else if (MenuState.pendingState == 102) {
					if (leftFrame.kind == 0) {
						try {
							DataOutputStream dos = NetClient
									.beginPacket((short) 121);
							dos.writeByte(3);
							dos.writeInt(leftFrame.targetId);
							dos.writeUTF(String
									.valueOf(MenuState.selectedIndex[1]));
							NetClient.enqueuePacket();
						} catch (IOException e) {
							e.printStackTrace();
						}
						MenuState.showState((short) 102);
					} else if (leftFrame.kind == 1) {
						if (MenuState.selectedIndex[1] == 0) {
							SettingsForm.messageField.setLabel(textTable[19]);
							GameProc.startScreen
									.showScreen((short) 5);
						} else if (MenuState.selectedIndex[1] == 1) {
							try {
								if (leftFrame != null) {
									DataOutputStream dos = NetClient
											.beginPacket((short) 144);
									dos.writeInt(leftFrame.targetId);
									dos.writeByte(0);
									NetClient.enqueuePacket();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							MenuState.resumeState();
						} else if (MenuState.selectedIndex[1] == 2) {
							try {
								if (leftFrame != null) {
									DataOutputStream dos = NetClient
											.beginPacket((short) 165);
									dos.writeInt(leftFrame.targetId);
									NetClient.enqueuePacket();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							MenuState.resumeState();
						} else if (MenuState.selectedIndex[1] == 3) {
							try {
								if (leftFrame != null) {
									DataOutputStream dos = NetClient
											.beginPacket((short) 125);
									dos.writeInt(leftFrame.targetId);
									NetClient.enqueuePacket();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							enqueueMessage(
									textTable[20],
									16711680);
							anchorUnit = leftFrame;
						}
					}
				} else if (MenuState.pendingState == 18) {
					if ((MenuState.titles[0]
							.equals(new StringBuffer()
									.append(textTable[21])
									.append("\n").toString()))
							&& (MenuState.selectedIndex[1] == 1)) {
						MenuState.setSelectionMode(
								(short) 32, (byte) 0);
					} else if ((MenuState.titles[0]
							.equals(new StringBuffer()
									.append(textTable[22])
									.append("\n").toString()))
							&& (MenuState.selectedIndex[1] == 3)) {
						MenuState.setSelectionMode(
								(short) 32, (byte) 1);
					} else if (MenuState.selectedIndex[1] == 0) {
						String description = null;
						if (descriptions == null)
							description = "\n";
						else if ((descriptions != null)
								&& (descriptions[MenuState.lineIndexCounter] == null))
							description = "\n";
						else {
							description = new StringBuffer()
									.append(descriptions[MenuState.lineIndexCounter])
									.append("\n").toString();
						}
						MenuState.showMessageState((short) 81,
								description);
					} else {
						try {
							String new_gold;
							if ((new_gold = 
							(MenuState.options[1]).substring(
							MenuState.optionOnlyLayout[MenuState.selectedIndex[1]][0],
							MenuState.optionOnlyLayout[MenuState.selectedIndex[1]][0]
									+ MenuState.optionOnlyLayout[MenuState.selectedIndex[1]][1]))
									.equals(textTable[23])) {
								infoIndex = 142;
								awaitingInput = true;
								String product_name;
								if ((product_name = 
								(MenuState.options[0]).substring(
								MenuState.optionLayout[MenuState.lineIndexCounter][0],
								MenuState.optionLayout[MenuState.lineIndexCounter][0]
										+ MenuState.optionLayout[MenuState.lineIndexCounter][1]))
										.indexOf(" ") > 0) {
									product_name = product_name
											.substring(
													0,
													product_name
															.indexOf(" "));
								}
								promptText = new StringBuffer()
										.append(textTable[23]).append(" ")
										.append(product_name)
										.append(" ?").toString();
							} else {
								DataOutputStream dos = NetClient
										.beginPacket((short) 142);
								dos.writeByte(MenuState.dialogKind);
								dos.writeByte(MenuState.defaultKind);
								dos.writeByte(MenuState.lineIndexCounter);
								dos.writeByte(MenuState.selectedIndex[1] - 1);
								NetClient.enqueuePacket();
								MenuState.resumeState();
								MenuState.resumeState();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (MenuState.pendingState == 16) {
					if (MenuState.selectedIndex[1] == 0) {
						if ((chatLines[0] != null)
								&& (!chatLines[0].equals(""))) {
							String old_gold = MenuState
									.getSelectedOption();
							short index = (short) old_gold
									.indexOf("：");
							if ((index != -1) && (index <= 4)) {
								String name = old_gold.substring(0,
										index);
								SettingsForm.typeChoice.setSelectedIndex(1, true);
								SettingsForm.nickField.setString(name);
								GameProc.startScreen
										.showScreen(
												(short) 8);
							}
						}
					} else if ((MenuState.selectedIndex[1] == 1) && (chatLines[0] != null)
							&& (!chatLines[0].equals(""))) {
						String old_gold = MenuState
								.getSelectedOption();
						short index = (short) old_gold
								.indexOf("：");
						if ((index != -1) && (index <= 4)) {
							String name = old_gold.substring(0,
									index);
							try {
								DataOutputStream dos = NetClient
										.beginPacket((short) 155);
								dos.writeUTF(name);
								NetClient.enqueuePacket();
								MenuState.resumeState();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else if (MenuState.pendingState == 71) {
					if (hotkeyIndex == 100) {
						if ((MenuState.selectedIndex[1]) == 0) {
							try {
								DataOutputStream dos = NetClient
										.beginPacket((short) 170);
								dos.writeByte(1);
								dos.writeByte(MenuState.lineIndexCounter);
								NetClient.enqueuePacket();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								DataOutputStream dos = NetClient
										.beginPacket((short) 170);
								dos.writeByte(2);
								dos.writeByte(MenuState.lineIndexCounter);
								NetClient.enqueuePacket();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if ((MenuState.selectedIndex[1]) == 0) {
						String description = null;
						if (descriptions == null)
							description = "\n";
						else if ((descriptions != null)
								&& (descriptions[MenuState.lineIndexCounter] == null))
							description = "\n";
						else {
							description = new StringBuffer()
									.append(descriptions[MenuState.lineIndexCounter])
									.append("\n").toString();
						}
						MenuState.showMessageState((short) 81,
								description);
					} else {
						if (hotkeyIndex == 102) {
							try {
								DataOutputStream dos = NetClient
										.beginPacket((short) 170);
								dos.writeByte(3);
								dos.writeByte(MenuState.lineIndexCounter);
								NetClient.enqueuePacket();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								String new_gold;
								if ((new_gold = 
								(MenuState.options[1]).substring(
								MenuState.optionOnlyLayout[MenuState.selectedIndex[1]][0],
								MenuState.optionOnlyLayout[MenuState.selectedIndex[1]][0]
										+ MenuState.optionOnlyLayout[MenuState.selectedIndex[1]][1]))
										.equals(textTable[24])) {
									infoIndex = 121;
									awaitingInput = true;

									String product_name;
									if ((product_name = 
									(MenuState.options[0]).substring(
									MenuState.optionLayout[MenuState.lineIndexCounter][0],
									MenuState.optionLayout[MenuState.lineIndexCounter][0]
											+ MenuState.optionLayout[MenuState.lineIndexCounter][1]))
											.indexOf(" ") > 0) {
										product_name = product_name
												.substring(
														0,
														product_name
																.indexOf(" "));
									}
									promptText = new StringBuffer()
											.append(textTable[24]).append(" ")
											.append(product_name)
											.append(" ?").toString();
								} else {
									DataOutputStream dos = NetClient
											.beginPacket((short) 121);
									dos.writeByte(3);
									dos.writeInt(currentRoomId);
									if (hotkeyIndex == 8)
										dos.writeUTF(new StringBuffer()
												.append(MenuState.dialogMode).append("#")
												.append(MenuState.lineIndexCounter).append("#")
												.append(MenuState.selectedIndex[1] - 1)
												.toString());
									else {
										dos.writeUTF(new StringBuffer()
												.append("").append(MenuState.lineIndexCounter)
												.append("#")
												.append(MenuState.selectedIndex[1] - 1)
												.toString());
									}
									NetClient.enqueuePacket();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (!awaitingInput) {
							MenuState.resumeState();
						}
					}
				} else if (MenuState.pendingState == 23) {
					byte selected = MenuState.selectedIndex[0];
					byte line = 0;
					int lineEnd = MenuState.options[0].indexOf("\n");
					int lineStart = 0;
					String gold = null;

					for (; lineEnd != -1; lineEnd = MenuState.options[0].indexOf("\n", lineStart + 1)) {
						if ((line == selected) && (selected != 0)) {
							gold = MenuState.options[0].substring(lineStart + 1, lineEnd);
							break;
						}
						if ((line == selected) && (selected == 0)) {
							gold = MenuState.options[0].substring(0, lineEnd);
							break;
						}
						line++;
						lineStart = lineEnd;
					}
					GameCharacter buddy = null;
					Enumeration actorsEnum = actors.elements();
					while (actorsEnum.hasMoreElements()) {
						GameCharacter buddy2 = (GameCharacter) actorsEnum.nextElement();
						if (buddy2.name.equals(gold)) {
							buddy = buddy2;
						}
					}
					if (MenuState.selectedIndex[1] == 0) {
						if ((buddy != null)
								&& (!buddy.name.equals(player.name))) {
							GameProc.startScreen
									.showScreen((short) 8);
							SettingsForm.typeChoice.setSelectedIndex(1, true);
							SettingsForm.nickField.setString(gold);
						}
					} else if (MenuState.selectedIndex[1] == 1) {
						if ((buddy != null)
								&& (!buddy.name.equals(player.name))) {
							try {
								DataOutputStream dos = NetClient
										.beginPacket((short) 155);
								dos.writeUTF(gold);
								NetClient.enqueuePacket();
								MenuState.resumeState();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if ((MenuState.selectedIndex[1] == 2) && (buddy != null)
							&& (!buddy.name.equals(player.name))) {
						try {
							DataOutputStream dos = NetClient
									.beginPacket((short) 165);
							dos.writeInt(buddy.targetId);
							NetClient.enqueuePacket();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (MenuState.pendingState == 77) {
					byte index = MenuState.selectedIndex[0];
					if (MenuState.selectedIndex[1] == 0) {
						switch (ServiceList.entries[index].type) {
						case 1:
							SmsDispatcher.sendSms(
									ServiceList.entries[index].args[1],
									ServiceList.entries[index].args[0], (byte) 0);
							MenuState.resumeState();
							break;
						case 2:
							SmsDispatcher.dispatch(GameProc.getInstance(),
									SmsDispatcher.MODE_LINK, ServiceList.entries[index].args);
							MenuState.resumeState();
							break;
						case 3:
							SmsDispatcher.dispatch(GameProc.getInstance(),
									SmsDispatcher.MODE_PLATFORM, ServiceList.entries[index].args);
							MenuState.resumeState();
						}

					} else if (MenuState.selectedIndex[1] == 1) {
						MenuState.showMessageState((short) 81,
								new StringBuffer()
										.append(ServiceList.entries[index].alias)
										.append("\n").toString());
					} else if (MenuState.selectedIndex[1] == 2) {
						MenuState.showMessageState((short) 81,
								new StringBuffer()
										.append(ServiceList.entries[index].message)
										.append("\n").toString());
					}
				} else {
					MenuState.resumeState();
				}
				break;
			case -7:
				MenuState.resumeState();
			}

		} else if (MenuState.currentState == 23) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				MenuState.showMessageState(
						(short) 80,
						new StringBuffer()
								.append(textTable[13])
								.append("\n")
								.append(textTable[25])
								.append("\n")
								.append(textTable[15])
								.append("\n")
								.toString());
				break;
			case -7:
				if (leftFrame != null) {
					MenuState.showState((short) 102);
				} else
					MenuState.showState((short) 100);
				break;
			}
		} else if (MenuState.currentState == 27) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				if (leftFrame != null)
					try {
						DataOutputStream dos = NetClient
								.beginPacket((short) 121);
						dos.writeByte(3);
						dos.writeInt(leftFrame.targetId);
						dos.writeUTF("0");
						NetClient.enqueuePacket();

					} catch (Exception e) {
						e.printStackTrace();
					}
				else {
					MenuState.showState((short) 100);
					break;
				}
				MenuState.showState((short) 102);
				break;
			case -7:
				if (leftFrame != null) {
					MenuState.showState((short) 102);
				} else
					MenuState.showState((short) 100);
				break;
			}
		} else if (MenuState.currentState == 74) {
			switch (translateKey(keyCode)) {
			case -7:
				MenuState.resumeState();
				break;
			}
		} else if (MenuState.currentState == 81) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				break;
			case -7:
				MenuState.resumeState();
				break;
			}
		} else if (MenuState.currentState == 84) {
			switch (translateKey(keyCode)) {
			case -6:
			case -5:
				SettingsForm.typeChoice.setSelectedIndex(1, true);
				SettingsForm.nickField.setString(lastMessage);
				GameProc.startScreen.showScreen((short) 8);
			case -7:
				MenuState.resumeState();
				break;
			}
		} else if (MenuState.currentState == 83) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				if (MenuState.pendingState == 100) {
					dialogOpen = false;
					try {
						DataOutputStream dos = NetClient
								.beginPacket((short) 120);
						dos.writeShort(chatScroll);
						NetClient.enqueuePacket();
					} catch (Exception e) {
						e.printStackTrace();
					}
					MenuState.showMessageState((short) 91,
							new StringBuffer()
									.append(textTable[26])
									.append("\n").toString());
				} else if (MenuState.stateFlags[1]) {
					MenuState.showState((short) 8);
				}
				break;
			case -7:
				MenuState.resumeState();
				break;
			}
		} else if (MenuState.currentState == 8) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				if (MenuState.selectedIndex[1] == 0) {
					MenuState.showState((short) 60);
				} else if (MenuState.selectedIndex[1] == 1) {
					MenuState.showState((short) 26);
				} else if (MenuState.selectedIndex[1] == 2) {
					MenuState.showState((short) 9);
				} else if (MenuState.selectedIndex[1] == 3) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 121);
						dos.writeByte(2);
						dos.writeInt(101);
						NetClient.enqueuePacket();
					} catch (IOException error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				} else if (MenuState.selectedIndex[1] == 4) {
					MenuState.showState((short) 10);
				} else if (MenuState.selectedIndex[1] == 5) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte(7);
						dos.writeByte(0);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				} else if (MenuState.selectedIndex[1] == 6) {
					MenuState.showState((short) 12);
				} else if (MenuState.selectedIndex[1] == 7) {
					MenuState.showState((short) 13);
				}
				break;
			case -7:
				MenuState.showState((short) 100);
				break;
			}
		} else if (MenuState.currentState == 60) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				try {
					DataOutputStream dos = NetClient.beginPacket((short) 180);
					dos.writeByte(MenuState.selectedIndex[1]);
					NetClient.enqueuePacket();
				} catch (IOException error) {
					error.printStackTrace();
				}
				MenuState.showState((short) 100);

				break;
			case -7:
				MenuState.showState((short) 8);
				break;
			}
		} else if (MenuState.currentState == 26) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				if (MenuState.selectedIndex[1] == 0) {
					GameProc.startScreen.showScreen((short) 8);
				} else if (MenuState.selectedIndex[1] == 1) {
					MenuState.showState((short) 199);
					cursorPos = 0;
					inputBuffer = "";
				} else if (MenuState.selectedIndex[1] == 2) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 168);
						dos.writeByte(1);
						NetClient.enqueuePacket();
					} catch (IOException error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				}
				break;
			case -7:
				MenuState.showState((short) 8);
				break;
			}
		} else if (MenuState.currentState == 16) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				MenuState.showMessageState(
						(short) 80,
						new StringBuffer()
								.append(textTable[13])
								.append("\n").append(textTable[25])
								.append("\n").toString());
				break;
			case -7:
				MenuState.showState((short) 26);
				break;
			}
		} else if (MenuState.currentState == 9) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				if (MenuState.selectedIndex[1] == 0) {
					try {
						NetClient.beginPacket((short) 140);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				} else if (MenuState.selectedIndex[1] == 1) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte(2);
						dos.writeByte(0);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				} else if (MenuState.selectedIndex[1] == 2) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte(0);
						dos.writeByte(0);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				} else if (MenuState.selectedIndex[1] == 3) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte(1);
						dos.writeByte(0);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				} else if (MenuState.selectedIndex[1] == 4) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte(3);
						dos.writeByte(0);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				} else if (MenuState.selectedIndex[1] == 5) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte(4);
						dos.writeByte(0);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				} else if (MenuState.selectedIndex[1] == 6) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte(5);
						dos.writeByte(0);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				} else if (MenuState.selectedIndex[1] == 7) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 170);
						dos.writeByte(0);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
				} else if (MenuState.selectedIndex[1] == 8) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte(11);
						dos.writeByte(0);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				}
				break;
			case -7:
				MenuState.showState((short) 8);
				break;
			}
		} else if (MenuState.currentState == 10) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				if (MenuState.selectedIndex[1] == 0) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte(6);
						dos.writeByte(0);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				} else if (MenuState.selectedIndex[1] == 1) {
					try {
						DataOutputStream dos = NetClient.beginPacket((short) 141);
						dos.writeByte(10);
						dos.writeByte(1);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
					MenuState.showState((short) 100);
				} else if (MenuState.selectedIndex[1] == 2) {
					try {
						NetClient.beginPacket((short) 128);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
				} else if (MenuState.selectedIndex[1] == 3) {
					MenuState.showState((short) 23);
				} else if (MenuState.selectedIndex[1] == 4) {
					try {
						NetClient.beginPacket((short) 132);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
				}
				break;
			case -7:
				MenuState.showState((short) 8);
				break;
			}
		} else if (MenuState.currentState == 12) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				if (MenuState.selectedIndex[1] == 0) {
					GameProc.startScreen.showScreen((short) 14);
				} else if (MenuState.selectedIndex[1] == 1) {
					GameProc.startScreen.showScreen((short) 12);
				} else if (MenuState.selectedIndex[1] == 2) {
					MenuState.showState((short) 19);
					soundChoice = (byte) (RecordStores.loadLevel() == 1 ? 0 : 1);
				} else if (MenuState.selectedIndex[1] == 3) {
					GameProc.startScreen.showScreen((short) 9);
				} else if (MenuState.selectedIndex[1] == 4) {
					resetState();
				} else if (MenuState.selectedIndex[1] == 5) {
					try {
						NetClient.beginPacket((short) 200);
						NetClient.enqueuePacket();
					} catch (Exception error) {
						error.printStackTrace();
					}
					MenuState.showMessageState((short) 81,
							new StringBuffer()
									.append(textTable[27])
									.append("\n").toString());
					paused = true;
				}
				break;
			case -7:
				MenuState.showState((short) 8);
				break;
			}
		} else if (MenuState.currentState == 19) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				if (MenuState.selectedIndex[1] == 0) {
					RecordStores.saveLevel("1");
					MusicPlayer.play((byte) 1);
				} else if (MenuState.selectedIndex[1] == 1) {
					RecordStores.saveLevel("0");
					MusicPlayer.stop();
				} else if (MenuState.selectedIndex[1] == 2) {
					byte j = RecordStores.loadLevel();
					if (j == 1)
						MenuState.showState((short) 20);
				}
				MenuState.showState((short) 12);
				break;
			case -7:
				MenuState.showState((short) 12);
			}
		} else if (MenuState.currentState == 13) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				MenuState.showState((short) 15);
				break;
			case -7:
				MenuState.showState((short) 8);
			}
		} else if (MenuState.currentState == 15) {
			switch (translateKey(keyCode)) {
			case -7:
				MenuState.showState((short) 13);
			}
		} else if (MenuState.currentState == 14) {
			switch (translateKey(keyCode)) {
			case -7:
				MenuState.showState((short) 9);
			}
		} else if (MenuState.currentState == 18) {
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				if (pendingCommand != null) {
					MenuState.showMessageState((short) 80, pendingCommand);
					return;
				}
				break;
			case -7:
				if ((MenuState.dialogKind == 6) || (MenuState.titles[0].equals(new StringBuffer().append(textTable[28]).append("\n").toString()))) {
					MenuState.showState((short) 10);
				} else if (MenuState.dialogKind == 7) {
					MenuState.showState((short) 8);
				} else if (MenuState.dialogKind == 10) {
					MenuState.defaultKind = 1;
					MenuState.showState((short) 10);
				} else {
					MenuState.showState((short) 9);
				}
			}
		} else if (MenuState.currentState == 25)
			switch (translateKey(keyCode)) {
			case -5:
			case -6:
				break;
			case -7:
				MenuState.showState((short) 10);
			}
	}

    public static String lastOverlay1;  // 最近的生命周期事件

    /** 按方向键为主角加入移动动作 */
    private static void sendSoftKey(int type) {
        if (gameState == 10 && player.active && MenuState.currentState != 32) {
            if (type == 1) {
                player.setState((byte)11);
            } else if (type == 6) {
                player.setState((byte)12);
            } else if (type == 2) {
                player.setState((byte)13);
            } else if (type == 5) {
                player.setState((byte)14);
            }
        }
    }

    // —— A* 寻路 ——
    private static void computeRoute(GameCharacter actor, short startX, short startY, short endX, short endY) {
        if (GameBoard.mapC[endY][endX] == 1) return;

        Vector openList = new Vector();
        Vector closeList = new Vector();
        PathNode start = new PathNode(startX, startY, startX, startY, endX,  endY);
        PathNode end   = new PathNode(endX,   endY, startX, startY, endX,  endY);
        openList.addElement(start);
        int pathLen = 0;
        // Sized once the target is reached, to hold every cell from the start to the target
        // inclusive.
        int[][] path = null;
        while (openList.size() != 0) {
            PathNode current = (PathNode) openList.firstElement();
            openList.removeElementAt(0);
            if (PathNode.getPosX(current) == PathNode.getPosX(end) && PathNode.getPosY(current) == PathNode.getPosY(end)) {
                // 到达终点，反向构建路径
                int cells = 1;
                for (PathNode n = current; !n.equals(start); n = PathNode.getParent(n)) {
                    ++cells;
                }
                path = new int[cells][2];
                Vector nodes = new Vector();
                path[0][0] = PathNode.getPosX(current); path[0][1] = PathNode.getPosY(current);
                ++pathLen;
                PathNode back = PathNode.getParent(current);
                nodes.addElement(current);
                while (!back.equals(start)) {
                    nodes.addElement(back);
                    path[pathLen][0] = PathNode.getPosX(back);
                    path[pathLen][1] = PathNode.getPosY(back);
                    ++pathLen;
                    back = PathNode.getParent(back);
                }
                path[pathLen][0] = PathNode.getPosX(back);
                path[pathLen][1] = PathNode.getPosY(back);
                int lastX = path[pathLen][0];
                int lastY = path[pathLen][1];

                // 首次转向
                int turnFlag = 1;
                byte prevDir = actor.animTimer;
                byte facing = actor.moveDir;
                byte lastDir = actor.frame;
                while (pathLen > 0) {
                    pathLen--;
                    if (lastX < path[pathLen][0]) { // 向右
                        if (turnFlag == 1) { turnFlag = 0; lastDir = emitTurns(actor, prevDir, facing, lastDir); }
                        emitMoves(actor, lastDir, (byte)3);
                        lastDir = 3;
                    } else if (lastX > path[pathLen][0]) { // 向左
                        if (turnFlag == 1) { turnFlag = 0; lastDir = emitTurns(actor, prevDir, facing, lastDir); }
                        emitMoves(actor, lastDir, (byte)2);
                        lastDir = 2;
                    } else if (lastY < path[pathLen][1]) { // 向下
                        if (turnFlag == 1) { turnFlag = 0; lastDir = emitTurns(actor, prevDir, facing, lastDir); }
                        emitMoves(actor, lastDir, (byte)1);
                        lastDir = 1;
                    } else if (lastY > path[pathLen][1]) { // 向上
                        if (turnFlag == 1) { turnFlag = 0; lastDir = emitTurns(actor, prevDir, facing, lastDir); }
                        emitMoves(actor, lastDir, (byte)0);
                        lastDir = 0;
                    }
                    lastX = path[pathLen][0];
                    lastY = path[pathLen][1];
                }
                return;
            }

            // 邻居评估
            short nbrX = 0, nbrY = 0;
            boolean inBounds = false;
            boolean bounded = false;
            boolean inOpen = false;
            boolean inClose = false;
            for (int dir = 0; dir < 4; dir++) {
                if (dir == 0) {
                    nbrX = PathNode.getPosX(current);
                    nbrY = (short)(PathNode.getPosY(current) - 1);
                } else if (dir == 1) {
                    nbrX = (short)(PathNode.getPosX(current) + 1);
                    nbrY = PathNode.getPosY(current);
                } else if (dir == 2) {
                    nbrX = PathNode.getPosX(current);
                    nbrY = (short)(PathNode.getPosY(current) + 1);
                } else if (dir == 3) {
                    nbrX = (short)(PathNode.getPosX(current) - 1);
                    nbrY = PathNode.getPosY(current);
                }
                inBounds = (nbrX >= 0 && nbrX < GameBoard.mapCols && nbrY >= 0 && nbrY < GameBoard.mapRows);
                bounded = ((inBounds && GameBoard.mapC[nbrY][nbrX] != 1) ? true:false);
                if (!bounded) { continue; }

                PathNode otherNode = null;
                inOpen = false;
                for (Enumeration e1 = openList.elements(); e1.hasMoreElements();) {
                    PathNode tmp;
                    if (PathNode.getPosX(tmp = (PathNode)e1.nextElement()) == nbrX
                            && PathNode.getPosY(tmp) == nbrY) {
                        otherNode = tmp;
                        inOpen = true;
                        break;
                    }
                }
                inClose = false;
                if (!inOpen) {
                    for (Enumeration e2 = closeList.elements(); e2.hasMoreElements();) {
                        PathNode tmp2;
                        if (PathNode.getPosX(tmp2 = (PathNode)e2.nextElement()) == nbrX
                                && PathNode.getPosY(tmp2) == nbrY) {
                            otherNode = tmp2;
                            inClose = true;
                            break;
                        }
                    }
                }
                PathNode neighbour = new PathNode(nbrX, nbrY, startX, startY, endX, endY);
                neighbour.parent = current;
                if (inOpen || inClose) {
                    if (inOpen && otherNode.computeG() > neighbour.computeG()) {
                        otherNode.parent = PathNode.getParent(neighbour);
                    }
                } else {
                    boolean inserted = false;
                    short idx = 0;
                    for (Enumeration e3 = openList.elements(); e3.hasMoreElements();) {
                        PathNode node = (PathNode) e3.nextElement();
                        if (neighbour.computeF() <= PathNode.getF(node)) {
                            openList.insertElementAt(neighbour, idx);
                            inserted = true;
                            break;
                        }
                        ++idx;
                    }
                    if (!inserted) {
                        openList.addElement(neighbour);
                    }
                }
            }
            closeList.addElement(current);
        }
    }

    /** 先按格内偏移补齐移动，返回最后的朝向 */
    private static byte emitTurns(GameCharacter actor, byte prev1, byte prev2, byte targetDir) {
        byte nextDir = -1;
        if (prev2 == -8) {
            nextDir = emitTurnTo(actor, targetDir, (byte)1);
            actor.setState((byte)12);
            actor.setState((byte)12);
        } else if (prev2 == -4) {
            nextDir = emitTurnTo(actor, targetDir, (byte)1);
            actor.setState((byte)12);
        } else if (prev2 == 4) {
            nextDir = emitTurnTo(actor, targetDir, (byte)0);
            actor.setState((byte)11);
        }

        if (prev1 == -8) {
            nextDir = emitTurnTo(actor, targetDir, (byte)3);
            actor.setState((byte)14);
            actor.setState((byte)14);
        } else if (prev1 == -4) {
            nextDir = emitTurnTo(actor, targetDir, (byte)3);
            actor.setState((byte)14);
        } else if (prev1 == 4) {
            nextDir = emitTurnTo(actor, targetDir, (byte)2);
            actor.setState((byte)13);
        }
        return nextDir;
    }

    /** 朝向不同时加入转向动作 */
    private static byte emitTurnTo(GameCharacter actor, byte fromDir, byte toDir) {
        if (fromDir != toDir) {
            int code = 0;
            switch (toDir) {
                case 0: code = 11; break;
                case 1: code = 12; break;
                case 2: code = 13; break;
                case 3: code = 14; break;
            }
            actor.setState((byte)code);
        }
        return toDir;
    }

    /** 转向后加入四步移动 */
    private static void emitMoves(GameCharacter actor, byte fromDir, byte targetDir) {
        emitTurnTo(actor, fromDir, targetDir);
        int code = -1;
        switch (targetDir) {
            case 0: code = 11; break;
            case 1: code = 12; break;
            case 2: code = 13; break;
            case 3: code = 14; break;
        }
        actor.setState((byte)code);
        actor.setState((byte)code);
        actor.setState((byte)code);
        actor.setState((byte)code);
    }


    // —— 关闭选中 ——
    public static void releaseSelection() {
        if (leftFrame != null) { leftFrame.claimed = false; leftFrame = null; }
        if (centerPanel != null) centerPanel = null;
    }

    /** 重置状态 */
    private static void resetState() {
        actionBusy = false; confirmRequired = false;
        bgImage = null; itemImage = null; dealOkImage = null;
        buttonImage = null; tileData = (byte[][])null;
        labelRows = (String[][])null; lastOverlay1 = null;
        blockedCells = (boolean[][])null; actionType = 0;
        actionIndex = 0; pageState = 0;

        player.clearBuffer();
        player.resetTimer = 110;
        player.active = true;
        player.visible = false;
        bubbleList.removeAllElements();
        NetClient.reset();
        player.placeAt(GameBoard.homeX, GameBoard.homeY, (byte)1);
        MenuState.showState((short)100);
    }

    /** 更新所有角色的动作和动画 */
    private static void updateActors() {
        GameCharacter buddy;
        for (Enumeration en = actors.elements(); en.hasMoreElements();) {

            if ((buddy = (GameCharacter) en.nextElement()).active) {
                if (buddy.canAct()) {
                    // 取出下一个动作并执行
                    buddy.currentAction = buddy.getState();
                    if (buddy.currentAction == 5) {
                        if (buddy.paused) {
                            buddy.screenX = buddy.maxX;
                            buddy.screenY = buddy.maxY;
                            buddy.frame = buddy.weaponType;
                            buddy.row = buddy.armorType;
                            buddy.column = buddy.armorLevel;
                            buddy.animTimer = buddy.comboCount;
                            buddy.moveDir = buddy.gearSlot;
                            buddy.paused = false;
                        } else {
                            buddy.screenX = buddy.minX;
                            buddy.screenY = buddy.minY;
                            buddy.frame = buddy.weaponLevel;
                            buddy.row = buddy.itemCount;
                            buddy.column = buddy.skillPoint;
                            buddy.animTimer = buddy.ringSlot;
                            buddy.moveDir = buddy.hatSlot;
                        }

                        buddy.resetTimer = 110; buddy.visible = false; buddy.active = true;
                    } else if (buddy.currentAction == 11) {
                        buddy.setMode((byte)11); buddy.active = true;
                    } else if (buddy.currentAction == 14) {
                        buddy.setMode((byte)14); buddy.active = true;
                    } else if (buddy.currentAction == 12) {
                        buddy.setMode((byte)12); buddy.active = true;
                    } else if (buddy.currentAction == 13) {
                        buddy.setMode((byte)13); buddy.active = true;
                    } else if (buddy.currentAction == 15) {
                        buddy.actionStartTime = System.currentTimeMillis();
                        buddy.visible = true; buddy.flipped = false; buddy.score = 0; buddy.resetTimer = 100;
                    } else if (buddy.currentAction == 10) {
                        buddy.paused = false; buddy.visible = false; buddy.resetTimer = 110; buddy.active = true;
                    }
                } else {
                    buddy.tick();
                }
            }

            short drawX = (short)(GameBoard.cameraX + buddy.screenX);
            short drawY = (short)(GameBoard.cameraY + buddy.screenY);
            if (drawX > -GameBoard.spriteWidths[0] && drawY > -GameBoard.spriteHeights[0]
                    && drawX < GameScreen2.screenWidth && drawY < GameScreen2.screenHeight) {
                if (buddy.resetTimer == 110) {
                    if (buddy.animType == 1) {
                        buddy.score = (short)animFrame;
                    } else if (buddy.animType == 0) {
                        buddy.score = (short)animCycle;
                    } else {
                        buddy.score = 0;
                    }
                }
            } else if (buddy.claimed) {
                // 屏幕外自动关闭选中
                releaseSelection();
                MenuState.showState((short)100);
            }
        }
    }

    /** 处理移动队列 */
    private static void processMoveQueue() {
        if (bubbleList.size() == 0) return;
        GameCharacter buddy = (GameCharacter) bubbleList.firstElement();
        // 未到达目标时寻路
        if (buddy.row != buddy.animFrame || buddy.column != buddy.animSpeed) {
            computeRoute(buddy, (short)buddy.row, (short)buddy.column, (short)buddy.animFrame, (short)buddy.animSpeed);
        }

        if (buddy.invincible) {
            buddy.setState((byte)15);
            buddy.invincible = false;
        }
        if (bubbleList.size() != 0) bubbleList.removeElementAt(0);
    }

    // —— 生命周期回调 ——
    public final void showNotify() {
        lastEvent = "showNotify";
        byte intensity;
        if ((intensity = RecordStores.loadLevel()) == 1) MusicPlayer.play((byte)1);
    }

    public final void hideNotify() {
        lastEvent = "hideNotify";
    }

    /** 按键映射兼容 */
    private static int translateKey(int keyCode) {
        int result = keyCode;
        switch (GameProc.clientVersion) {
            case 101: case 102: case 103: case 104:
            case 111: case 120: case 121: case 122: case 800:
                result = keyCode;
                break;
            case 110:
                if (keyCode == GameProc.spareInt) { result = -6; }
                else if (keyCode == GameProc.spareValue) { result = -7; }
                break;
            case 112:
                if (keyCode == GameProc.keyFallback) { result = -5; }
                else if (keyCode == GameProc.spareInt) { result = -6; }
                else if (keyCode == GameProc.spareValue) { result = -7; }
                break;
            case 123:
                if (keyCode == GameProc.spareInt) { result = -6; }
                else if (keyCode == GameProc.spareValue) { result = -7; }
                break;
        }
        // 日志
        DebugLog.log("key:" + keyCode);
        return result;
    }
}
