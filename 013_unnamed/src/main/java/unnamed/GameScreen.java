package unnamed;

import code.GameProc;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameScreen extends GameCanvas implements Runnable {
	private static String resourceFile = "/itnal_mycanvas.properties";
	private static String[] textTable = TextResources.load(GameScreen.resourceFile);
	public static boolean active;
	public static boolean imagesLoaded;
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
	public static short gameState;
	public static short subState;
	public static boolean inputLocked;
	public static byte inputMode;
	public static boolean gameOver;
	public static boolean needRepaint = true;
	public static short cursorX;
	public static byte moveStep = 5;
	public static byte frameDelay = 30;
	public static int[] iconFrames;
	public static short DELTA_LINE;
	public static String[] playerNames = new String[4];
	public static byte[] playerTypes = new byte[4];
	public static byte[] playerStates = new byte[4];
	public static short playerCount;
	public static Vector pendingMessages = new Vector<>(2, 2);
	public static int[] selectedIds = {-1, -1, -1, -1, -1};
	public static StringBuffer inputBuffer = new StringBuffer();
	public static String[] chatLines = new String[10];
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
	public static GameObject selectedObject;
	public static GameObject targetObject;
	public static boolean targetLocked;
	public static GameObject hoverObject;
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
	public static TiledLayer TILE_LAYER;
	public static byte layerMode;
	public static byte zoom = 1;
	private byte keyHeld;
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
	public static String systemMessage = "";
	public int chatCursor;
	public static boolean facePickerOpen;
	public static byte facePickerState;
	public Image faceImage;
	public Image jobImage;
	public byte selectedFace = 1;
	public static byte[] chatFaces = new byte[30];
	public byte loadingFrame;

	public GameScreen() {
		try {
			int index = 0;
			int lineCount;
			// Visible chat rows: screen height less 25 and 12 pixels of margin, divided by line
			// height. With a height of 320 and a line height of 16, that gives 17 slots. Any chat
			// array read later must be indexed within this length, since it replaces the 10-slot
			// default.
			chatLines = new String[lineCount = (Ui.height - 25 - 12) / Ui.lineHeight];
			charsPerLine = (Ui.width - 20) / Ui.charWidth;
			// The y position of the input area. It moves up by one line height per input line, so
			// it must be recomputed whenever inputLines changes.
			DELTA_LINE = (short) (Ui.height - Ui.lineHeight * inputLines - 35 + 8);
			// Two extra tiles in each direction cover the partly visible columns and rows while
			// the view scrolls between whole-tile offsets. With a width of 240 and 16-pixel tiles,
			// that gives 17 columns.
			tilesAcross = (short) (Ui.width / GameConstants.tileSize + 2);
			tilesDown = (short) (Ui.height / GameConstants.tileSize + 2);
			cursorX = 0;
			// The render/update thread starts inside the constructor, so run() may execute before
			// any field set after construction.
			thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadInGameImages() {
		try {
			// The flag is set before loading, so a failed load is never retried. Images after the
			// failing one stay null.
			if (!imagesLoaded) {
				imagesLoaded = true;
				selectFrameImage = ResourceLoader.getInstance().loadImage("selectFrame.png", "/ingame.pkg");
				lifeImage = ResourceLoader.getInstance().loadImage("life.png", "/land.pkg");
				portImage = ResourceLoader.getInstance().loadImage("port.png", "/ingame.pkg");
				effectImage = ResourceLoader.getInstance().loadImage("effect.png", "/ingame.pkg");
				symbolImage = ResourceLoader.getInstance().loadImage("symbol.png", "/ingame.pkg");
				mailImage = ResourceLoader.getInstance().loadImage("mail.png", "/ingame.pkg");
				// The toolbar images exist only in clientMode 1. In any other mode the toolbar
				// fields stay null and must not be drawn.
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
				// This depends on toolbarImage, loaded under the same clientMode check above.
				// Measuring it in any other mode would throw.
				if (GameProc.clientMode == 1) {
					toolbarY = (short) (Ui.height - 30 - toolbarImage.getHeight() * 2);
					toolbarWidth = toolbarImage.getWidth() + 30;
				}
				iconFrames = new int[5];
				// The in-game handler is created only after every image has been assigned.
				// Anything it draws can rely on them being present.
				GameProc.inGameHandler = new InGameHandler();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void setTargetProgress(String label, byte target) {
		// The returned time is discarded. Only a target other than -1 changes the progress goal,
		// so -1 keeps the current one.
		System.currentTimeMillis();
		if (target != -1) {
			actionIndex = target;
		}
	}

	// Places the view around the given cell, clamped to the map edges.
	public static void centerCamera(short col, short row) {
		// Near the right edge the view is pinned so the map's last column meets the screen edge.
		// Near the left edge it is pinned at 0. In between, the player's sprite is centred, offset
		// by half the gap between tile and frame width.
		if (col >= GameConstants.mapCols - Ui.width / GameConstants.tileSize / 2) {
			GameConstants.viewX = (short) (Ui.width - GameConstants.mapPixelWidth);
		} else if (col <= Ui.width / GameConstants.tileSize / 2) {
			GameConstants.viewX = 0;
		} else {
			GameConstants.viewX = (short) (Ui.width / 2 - player.pixelX - player.frameWidth / 2
					- (GameConstants.tileSize - player.frameWidth) / 2);
		}

		// The first visible column comes from the pixel offset. viewX is zero or negative, so
		// negating it gives a non-negative index.
		GameConstants.firstCol = (short) (-GameConstants.viewX / GameConstants.tileSize);
		if (row >= GameConstants.mapRows - Ui.height / GameConstants.tileSize / 2) {
			GameConstants.viewY = (short) (Ui.height - GameConstants.mapPixelHeight);
		} else if (row <= Ui.height / GameConstants.tileSize / 2) {
			GameConstants.viewY = 0;
		} else {
			GameConstants.viewY = (short) (Ui.height / 2 - player.pixelY - player.frameHeight / 2
					- (GameConstants.tileSize - player.frameHeight) / 2);
		}

		GameConstants.firstRow = (short) (-GameConstants.viewY / GameConstants.tileSize);
	}

	public static boolean isVerticalDir(short var0) {
		return var0 == 0 || var0 == 2;
	}

	/**
	 * Direction 0 pans up, 1 down, 2 left and 3 right. The view moves only once the player has
	 * crossed the screen's midline toward that side, and each branch clamps to the map edge so no
	 * area outside the map is shown.
	 */
	public static void scrollCamera(short direction, short param2) {
		if (direction == 0) {
			// This is the player's on-screen y at the tile centre, including the sub-tile movement
			// offset.
			if (GameConstants.viewY + player.row * GameConstants.tileSize + GameConstants.tileSize / 2
					+ player.moveOffsetY < Ui.height / 2) {
				if (GameConstants.viewY < 0) {
					GameConstants.viewY += param2;
					if (GameConstants.viewY > 0) {
						GameConstants.viewY = 0;
					}
				}
			}
		} else if (direction == 1) {
			if (Ui.height - GameConstants.viewY - (player.row * GameConstants.tileSize + GameConstants.tileSize / 2
					+ player.moveOffsetY) < Ui.height / 2) {
				if (Ui.height - GameConstants.viewY < GameConstants.mapPixelHeight) {
					GameConstants.viewY -= param2;
					if (Ui.height - GameConstants.viewY > GameConstants.mapPixelHeight) {
						GameConstants.viewY = (short) (Ui.height - GameConstants.mapPixelHeight);
					}
				}
			}
		} else if (direction == 2) {
			if (GameConstants.viewX + player.col * GameConstants.tileSize + GameConstants.tileSize / 2
					+ player.moveOffsetX < Ui.width / 2) {
				if (GameConstants.viewX < 0) {
					GameConstants.viewX += param2;
					if (GameConstants.viewX > 0) {
						GameConstants.viewX = 0;
					}
				}
			}
		} else if (direction == 3) {
			if (Ui.width - GameConstants.viewX - (player.col * GameConstants.tileSize + GameConstants.tileSize / 2
					+ player.moveOffsetX) < Ui.width / 2) {
				if (Ui.width - GameConstants.viewX < GameConstants.mapPixelWidth) {
					GameConstants.viewX -= param2;
					if (Ui.width - GameConstants.viewX > GameConstants.mapPixelWidth) {
						GameConstants.viewX = (short) (Ui.width - GameConstants.mapPixelWidth);
					}
				}
			}
		}
	}

	/**
	 * The bubble rises 2 pixels per frame as bubbleTimer counts down by 2. At 15 it sits at its
	 * anchor, at 5 it is 10 pixels higher. It disappears once the timer reaches 0 or below.
	 */
	private static void drawBubbles(Graphics graphics) {
		if (bubbleTimer > 0) {
			int px = (short) (GameConstants.viewX + player.pixelX + player.labelOffsetX + 20);
			short py = (short) (GameConstants.viewY + player.pixelY + player.labelOffsetY - 20);
			// Bubbles too far right are moved to leave room for about six characters, so the text
			// is not cut off at the screen edge.
			if (px > Ui.width / 2 + 25) {
				px = Ui.width - Ui.charWidth * 6;
			}

			for (byte line = 0; line < bubbleTexts.length; line++) {
				// outline first, then the text itself
				graphics.setColor(0);
				graphics.drawString(bubbleTexts[line], px + 1, py + 1 - (15 - bubbleTimer) + Ui.lineHeight * line, 20);
				graphics.drawString(bubbleTexts[line], px - 1, py - 1 - (15 - bubbleTimer) + Ui.lineHeight * line, 20);
				graphics.drawString(bubbleTexts[line], px - 1, py + 1 - (15 - bubbleTimer) + Ui.lineHeight * line, 20);
				graphics.drawString(bubbleTexts[line], px + 1, py - 1 - (15 - bubbleTimer) + Ui.lineHeight * line, 20);
				graphics.setColor(16774824);
				graphics.drawString(bubbleTexts[line], px, py - (15 - bubbleTimer) + Ui.lineHeight * line, 20);
			}

			bubbleTimer -= 2;
		}

	}

	private void drawChatWindow(Graphics g) {
		g.setFont(Ui.font);
		g.setColor(15000781);
		g.fillRect(0, 0, Ui.width, Ui.height);
		drawSprite(g, chatBgImage, Ui.width / 2, Ui.height / 2, 3);
		g.setColor(0);
		g.setClip(5, 0, Ui.width - 10, Ui.height);
		for (int line = chatLines.length - 1; line >= 0; line--) {
			if (chatLines[line] != null && !chatLines[line].equals("")) {
				g.setColor(0);
				if (chatSelectedLine == line) {
					g.setColor(255);
					g.drawString(chatLines[line].substring(0, chatLines[line].length() - 2), 5 + chatScrollX,
							line * Ui.lineHeight + 12, 20);
					// the last two characters hold the face number, "00" for none
					if (!chatLines[line].substring(chatLines[line].length() - 2, chatLines[line].length()).equals("00")) {
						byte face;
						try {
							face = (byte) Integer.parseInt(
									chatLines[line].substring(chatLines[line].length() - 2, chatLines[line].length()));
						} catch (Exception e) {
							// An unparsable suffix gives 0, which maps to column -1 and row 0 and
							// draws a strip beside the sheet rather than failing.
							face = 0;
						}
						// Faces sit in a sheet 4 across with 14-pixel cells, numbered from 1. Face
						// 6 is column 1, row 1. A clip of one cell plus a shifted image shows just
						// that face.
						byte faceCol = (byte) ((face - 1) % 4);
						byte faceRow = (byte) ((face - 1) / 4);
						g.setClip(5 + chatScrollX
								+ Ui.font.stringWidth(chatLines[line].substring(0, chatLines[line].length() - 2)),
								line * Ui.lineHeight + 12, 14, 14);
						g.drawImage(faceImage,
								5 - faceCol * 14 + chatScrollX
										+ Ui.font.stringWidth(chatLines[line].substring(0, chatLines[line].length() - 2)),
								line * Ui.lineHeight + 12 - faceRow * 14, 20);
						g.setClip(0, 0, Ui.width, Ui.height);
					}
					// lines wider than the window scroll horizontally
					if (Ui.font.stringWidth(chatLines[line]) > Ui.width - 10) {
						// The selected line scrolls 2 pixels per frame. Once it has fully left the
						// left edge it wraps back in from the right.
						chatScrollX -= 2;
						if (chatScrollX < -Ui.font.stringWidth(chatLines[line])) {
							chatScrollX = (short) (Ui.width - 10);
						}
					} else {
						chatScrollX = 0;
					}
				} else {
					// Unselected lines are drawn without the scroll offset, so only the selected
					// line moves.
					g.drawString(chatLines[line].substring(0, chatLines[line].length() - 2), 5,
							line * Ui.lineHeight + 12, 20);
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
						g.setClip(5 + Ui.font.stringWidth(chatLines[line].substring(0, chatLines[line].length() - 2)),
								line * Ui.lineHeight + 12, 14, 14);
						g.drawImage(faceImage,
								5 - faceCol * 14
										+ Ui.font.stringWidth(chatLines[line].substring(0, chatLines[line].length() - 2)),
								line * Ui.lineHeight + 12 - faceRow * 14, 20);
						g.setClip(0, 0, Ui.width, Ui.height);
					}
				}
			}
		}
		if (systemMessage != null && !systemMessage.equals("")) {
			g.setColor(16711680);
			g.setClip(42, 0, Ui.width - 42, Ui.height);
			g.drawString(systemMessage, 42 + messageScrollX, Ui.height - Ui.lineHeight, 20);
			// The system message scrolls once across the screen, then clears itself, which ends
			// its display.
			messageScrollX -= 2;
			if (messageScrollX < -Ui.font.stringWidth(systemMessage)) {
				messageScrollX = 0;
				systemMessage = "";
			}
		}
	}

	public final void paint(Graphics g) {
		if (facePickerOpen) {
			if (facePickerState == 1) {
				g.setColor(6947638);
				g.fillRect(0, 0, Ui.width, Ui.height);
				int ix = Ui.originX + 60;
				int iy = Ui.originY + 76;
				g.drawImage(faceImage, ix, iy, 20);
				g.setColor(16309016);
				// The highlight box uses the same 4-column, 14-pixel face layout as the chat
				// window.
				g.drawRect(ix + (byte) ((selectedFace - 1) % 4) * 14, iy + (byte) ((selectedFace - 1) / 4) * 14, 14, 14);
				g.setColor(255, 255, 255);
				g.drawString(textTable[0], 0, Ui.height - Ui.lineHeight, 20);
				g.drawString(textTable[1], Ui.width, Ui.height - Ui.lineHeight, 24);
			}

		} else if (confirmShown) {
			g.setFont(Ui.font);
			g.setColor(15000781);
			g.fillRect(0, 0, Ui.width, Ui.height);
			drawSprite(g, chatBgImage, Ui.width / 2, Ui.height / 2, 3);
			g.setColor(0);
			g.drawString(textTable[2] + confirmText, Ui.width / 2, Ui.height / 2 - 20, 17);
			g.drawString(textTable[3], 0, Ui.height - Ui.lineHeight, 20);
			g.drawString(textTable[4], Ui.width, Ui.height - Ui.lineHeight, 24);
		} else {
			try {
				if (gameState == 10) {
					if (subState == 2) {
						// Client types 603 and 606 use the simple progress bar. All others use the
						// animated loading screen.
						if (GameProc.clientType != 603 && GameProc.clientType != 606) {
							drawLoadingScreen(g);
						} else {
							drawLoadingBar(g);
						}
					} else if (subState == 1) {
						// Dialog states 199 to 203 replace the map with the chat window.
						if (DialogManager.currentState >= 199 && DialogManager.currentState < 204) {
							drawChatWindow(g);
							paintScreen(g);
						} else if (!DialogManager.busy) {
							if (!DialogManager.pendingRefresh) {
								g.setFont(Ui.font);
								drawMap(g);
								drawUnits(g);
								drawScene(g);
								drawNames(g);
								drawBubbles(g);
								drawHud(g);
								if (gameOver) {
									drawRows(g);
								}

								if (!hideSprites) {
									paintScreen(g);
									if (DialogManager.currentState == 92 || DialogManager.currentState == 95
											|| DialogManager.currentState == 91) {
										drawSpinner(g);
									}
								}

								// The strips right of and below the logical screen are blacked
								// out, covering anything drawn past Ui.width and Ui.height.
								g.setClip(0, 0, Ui.width, Ui.height);
								g.setColor(0);
								g.fillRect(Ui.width, 0, 50, Ui.height + 20);
								g.fillRect(0, Ui.height, Ui.width, 50);
							} else {
								g.setColor(3549718);
								g.fillRect(0, 0, Ui.width, Ui.height);
								if (GameConstants.fontImage != null) {
									drawSprite(g, GameConstants.fontImage, (Ui.width - 128) / 2, (Ui.height - 128) / 2, 20);
								}

								if (GameProc.clientMode == 1) {
									g.setColor(16777215);
									g.drawString(textTable[5], Ui.width / 2, 235, 17);
								}

								// blinking marker on the map overview
								blinkCounter++;
								// The marker is hidden on every third frame, which makes it blink.
								if (blinkCounter % 3 != 0) {
									g.setColor(16776960);
									g.fillRect((Ui.width - 128) / 2 + GameConstants.markerX - 2,
											(Ui.height - 128) / 2 + GameConstants.markerY - 2, 5, 5);
								}

								if (gameOver) {
									drawRows(g);
								}
							}
						}
					}
				}

				if (lastEvent.equals("pauseApp")) {
					MusicPlayer.stop();
				}

				Ui.paintOverlay(g);
				// frameTime measures from frameStartMs to the end of this paint. It is set even if
				// the earlier drawing was skipped.
				frameTime = System.currentTimeMillis() - frameStartMs;
				drawDebugLog(g);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private static void drawDebugLog(Graphics g) {
		g.setColor(16776960);
		if (DebugLog.messages != null) {
			int size = DebugLog.messages.size();

			for (int i = 0; i < size; i++) {
				g.drawString((String) DebugLog.messages.elementAt(i), 5, i * Ui.lineHeight, 20);
			}
		}

	}

	private static void drawSpinner(Graphics g) {
		// The spinner sheet holds 8 frames side by side. The clip shows one frame at a time while
		// the image shifts left by frame index times frame width.
		int frameW = Ui.spinnerImage.getWidth() / 8;
		int h = Ui.spinnerImage.getHeight();
		Ui.spinnerFrame++;
		if (Ui.spinnerFrame == 8) {
			Ui.spinnerFrame = 0;
		}

		int x = (Ui.width - frameW) / 2;
		int y = (Ui.height - h) / 2;
		g.setClip(x, y, frameW, h);
		g.drawImage(Ui.spinnerImage, x - frameW * Ui.spinnerFrame, y, 20);
	}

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
		// The bar advances 4 pixels per frame but never passes the target. Its outline is 100
		// wide, so targets above about 98 overflow the frame. keyCount is a byte, so values above
		// 127 would wrap.
		if (keyCount >= actionIndex) {
			keyCount = actionIndex;
		}
		g.setColor(16777215);
		g.fillRect(0, 0, Ui.width, Ui.height);
		g.setColor(16748544);
		g.fillRect(Ui.originX + 37, Ui.originY + 129 + 30, 100, 5);
		g.setColor(16711680);
		g.fillRect(Ui.originX + 38, Ui.originY + 130 + 30, keyCount, 3);
	}

	private void drawLoadingScreen(Graphics g) {
		if (cursorImage2 == null) {
			try {
				cursorImage2 = ResourceLoader.getInstance().loadImage("loading.png", "/ingame.pkg");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		keyCount += 4;
		if (keyCount >= actionIndex) {
			keyCount = actionIndex;
		}
		g.setClip(0, 0, Ui.width, Ui.height);
		g.setColor(1186560);
		g.fillRect(0, 0, Ui.width, Ui.height);
		short x = (short) ((Ui.width - 128) / 2);
		short y = (short) ((Ui.height - 128) / 2);
		g.setClip(x, y, 128, 128);
		drawSprite(g, cursorImage2, x, y - 32, 20);
		x = (short) ((Ui.width - 110) / 2);
		short y2 = (short) ((Ui.height - 128) / 2 + 128 - 15);
		g.setClip(x, y2, 110, 10);
		// Frames of the loading sheet sit in 10-pixel rows starting 160 pixels down. Four frames
		// are cycled by loadingFrame.
		drawSprite(g, cursorImage2, x, y2 - 160 - 10 * loadingFrame, 20);
		g.setClip(0, 0, Ui.width, Ui.height);
		g.setColor(16711680);
		g.fillRect(x + 10, y2 + 4, keyCount, 2);
		x = (short) ((Ui.width - 52) / 2);
		y2 = (short) (y2 + 14);
		g.setClip(x, y2, 52, 11);
		drawSprite(g, cursorImage2, x, y2 - 200, 20);
		x = (short) ((Ui.width - 110) / 2 + 10);
		y = (short) (y2 - 43);
		// The 32-pixel runner icon is centred on the bar's current end, 16 pixels to each side.
		g.setClip(x + keyCount - 16, y, 32, 32);
		drawSprite(g, cursorImage2, x + keyCount - 16 - 32 * loadingFrame, y, 20);
		loadingFrame = (byte) (loadingFrame + 1);
		if (loadingFrame >= 4) {
			loadingFrame = 0;
		}

	}

	public static void updateMapCells() {
		// The last visible row and column are capped at the map size, so the range never runs past
		// the tile array.
		GameConstants.lastRow = (short) (GameConstants.firstRow + tilesDown > GameConstants.mapRows
				? (int) GameConstants.mapRows : GameConstants.firstRow + tilesDown);
		GameConstants.lastCol = (short) (GameConstants.firstCol + tilesAcross > GameConstants.mapCols
				? (int) GameConstants.mapCols : GameConstants.firstCol + tilesAcross);
		int count = 0;

		// Every cell of the whole map is copied, not just the visible window. The byte counters
		// limit this to maps of 127 rows and columns or fewer.
		for (byte rtr = 0; rtr < GameConstants.mapRows; rtr++) {
			for (byte chr = 0; chr < GameConstants.mapCols; chr++) {
				// Tiled layer cell 0 means empty, so map tile value n is stored as n+1. A stored
				// -1 becomes an empty cell.
				byte mapValue = (byte) (GameConstants.tiles[rtr][chr] + 1);
				TILE_LAYER.setCell(chr, rtr, mapValue);
			}
		}

	}

}
