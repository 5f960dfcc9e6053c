/*
 * Draws and drives a tile-based tower game on a full-screen MIDP canvas, keeping all game, map and
 * overlay state in public fields. The constructor sizes the map from the MIDlet's line spacing,
 * builds the buttons and images, and then creates the helper objects, each of which is handed this
 * instance. paint() shows either a title card or the game. For the game it does a full or
 * status-only repaint chosen by the inherited mode value, then incremental cursor and animation
 * updates, then at most one overlay, then the confirm dialog and the menu. The first paint starts
 * a thread that calls gameTicker.tick() every 100 ms, and key and pointer events are forwarded to
 * KeyHandler and TouchHandler.
 */
package LanroFen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * screenWidth, screenHeight, font, lineHeight and mode are used here without being declared, so
 * they come from BaseCanvas.
 */
public class GameScreen extends BaseCanvas implements Runnable{
	DemonTower midlet;

	String[] menuLabels;
	boolean menuOpen = false;
	/**
	 * Passed to drawList as the item count for the in-game menu; resetGame sets it back to 5.
	 */
	int menuCount = 5;
	/**
	 * Null until the first paint() creates and starts the ticker thread, so the thread is started
	 * once per instance.
	 */
	Thread animThread = null;
	/**
	 * The run() loop checks this before each 100 ms tick and exits once it is true.
	 */
	boolean stopped = false;
	public int floor = 0;
	public boolean titleScreen = true;
	public long startTime = 0;
	/**
	 * Indexes the second dimension of monsterImages and specialImages, which has size 2, so it
	 * must be 0 or 1; the cursor uses frame + 1, giving index 1 or 2 of cursorImages.
	 */
	public int frame = 0;
	/**
	 * The frame value last drawn by a map pass; paint compares it with frame to decide whether the
	 * animated tiles need redrawing.
	 */
	public int lastFrame = 0;
	
	/**
	 * Indexed directly by map codes below 50; index 0 fills the border around the map, 1 is
	 * painted over vacated cursor cells, and 16 and 26 decorate the top-bar buttons.
	 */
	public Image[] tileImages = new Image[31];
	/**
	 * Indexed by map code minus 50 and by frame.
	 */
	public Image[][] monsterImages = new Image[32][2];
	/**
	 * Indexed by map code minus 100 and by frame.
	 */
	public Image[][] specialImages = new Image[6][2];
	/**
	 * Indexed by cursorKind and by 0 when not selecting, or frame + 1 while selecting.
	 */
	public Image[][] cursorImages = new Image[4][3];
	public Image  background;
	/**
	 * paint indexes this with effectIndex - 2, so effectIndex must lie in 2..5 while showCursor is
	 * set.
	 */
	public Image[][] effectImages = new Image[4][2];
	public Image[] numberImages = new Image[4];
	public Image  infoBox;
	public Image  winImage;
	/**
	 * Loaded once in the constructor from /all.png; it stays null if that load fails.
	 */
	Image  digitsImage;
	public boolean pauseFlag = false;
	/**
	 * gold, attack and defense are static, so every instance shares one copy, and resetGame writes
	 * them back to 1000, 10 and 10.
	 */
	public static int gold = 1000;
	public static int attack = 10;
	public static int defense = 10;
	public int hp = 0;
	public int exp = 0;
	public int cursorKind = 2;
	public int selectFrame = 0;
	/**
	 * While true, the cursor animates with the game frame; while false, paint forces selectFrame
	 * to 0.
	 */
	public boolean selecting = false;	
	public boolean showMessage = false;
	public int lastChoice = -1;
	public String message = "";
	public boolean showCursor = false;
	public int effectIndex;
	public int effectX;
	public int effectY;
	public int spareX;
	public int spareY;
	public boolean showShop = false;
	public boolean winShown = false;
	/**
	 * A map code of 50 or more; the shop overlay looks up ItemTable values at pendingEvent - 50
	 * and draws the matching monster image.
	 */
	public int pendingEvent = -1;
	public int messageCount = 0;
	public int spareB;
	public int spareC;
	public boolean showDialog = false;
	/**
	 * Each row holds two text lines of a dialog page; dialogKinds gives the speaker of the page
	 * with the same index, and kind 2 means the dialogTarget itself speaks.
	 */
	public String dialogText[][] = new String[0][2];
	public int[] dialogKinds = new int[0];
	public int dialogIndex = 0;
	/**
	 * A map code: 100 and above picks a special image, 80 to 99 a monster image, and 16 or 26 a
	 * tile image with a taller box.
	 */
	public int dialogTarget = -1;
	
	
	public String labelSetA[][] = null;
	public int labelSetAIds[];
	public String labelSetB[][] = null;
	public int labelSetBIds[];
	public String labelSetC[][] = null;
	public int labelSetCIds[];
	public String labelSetD[][] = null;
	public int labelSetDIds[];
	public String labelSetE[][] = null;
	public int labelSetEIds[];
	public boolean showMenuBox = false;
	/**
	 * A code of 100 or more; the menu box draws specialImages[boxItem - 100] as its icon, and some
	 * choice rules test for 101 or 102.
	 */
	public int boxItem;
	public int boxLeft;
	public int boxTop;
	/**
	 * boxWidth and boxHeight are fixed in the constructor, while boxTop is recomputed on every
	 * paint that shows the box.
	 */
	public int boxWidth;
	public int boxHeight;
	public int selectedItem = 0;
	/**
	 * Set during paint to the y of the first choice row; the red selection frame is placed from
	 * it.
	 */
	public int listTop = 0;
	public boolean showSelection = false;
	public String[] boxTitles = new String[2];
	public String[] choiceLabels = new String[4];
	public boolean showLeftButton = false;
	public boolean showRightButton = false;
	/**
	 * Square buttons of tileSize + 2 pixels, placed in the top bar by the constructor and drawn
	 * with tileImages[16] and tileImages[26].
	 */
	Button leftButton = new Button();
	Button rightButton = new Button();
	public boolean spareFlag = false;
	public int spareIndex = 0;
	public int animStep = 0;
	public int spareCounter = 0;
	/**
	 * Four counters shown at the end of the status bar's second row; on floor 11, choice i of the
	 * menu box is disabled while itemCounts[i] is below 1.
	 */
	public int[] itemCounts = new int[4];
	public int cursorCol;
	public int cursorRow;
	public int lastCol;
	public int lastRow;
	/**
	 * Indexed [floor][column][row] with up to 20 floors; paint reads mapData[floor][j][i] with j
	 * as the column.
	 */
	public byte[][][] mapData = new byte[20][][];
	public static  int mapCols = 11;
	public static int mapRows = 10;
	/**
	 * Replaced in the constructor by the MIDlet's lineSpacing, so 21 applies only before
	 * construction finishes.
	 */
	public  int tileSize = 21;
	public int topBarHeight = 40;
	public int statusHeight = 42;
	/**
	 * Example: with screenWidth 240 and tileSize 21, mapWidth is 231, mapLeft is 4 and mapTop is
	 * 40 + 42 = 82.
	 */
	public int mapLeft;
	public  int mapTop;
	public int mapWidth;
	public int mapHeight;
	boolean ready = true;
	/**
	 * Becomes true in paint when a mark is set away from the cursor, and is cleared once the
	 * cursor has been redrawn.
	 */
	boolean cursorMoved = false;
	/**
	 * Hold counters for the direction and fire keys; clearInput and keyReleasee zero all of them
	 * together.
	 */
	int upHeld = 0;
	int downHeld = 0;
	int leftHeld = 0;
	int rightHeld = 0;
	int fireHeld = 0;
	boolean busy = false;
	boolean loading = false;
	/**
	 * While true, paint draws only the scrolling text and tipBox, and skips the map.
	 */
	boolean gameOver = false;
	String[] spareLabels;
	boolean confirmOpen = false;
	Button okButton;
	Button cancelButton;
	boolean dirty = false;
	String spareText = "";
	boolean spareFlag2 = false;
	ItemEffects itemEffects;
	QuestChecker questChecker;
	ItemTable itemTable;
	SpriteLoader spriteLoader;
	LevelLoader levelLoader;
	ShopHandler shopHandler;
	GameTicker gameTicker;
	PlayerMover playerMover;
	KeyHandler keyHandler;
	TouchHandler touchHandler;
				
	public int spareMode = 0;
	
	public Button menuButton;
	public Button downButton;
	
	int menuX;
	int menuY;
	int menuWidth;
	int menuHeight;
	/**
	 * markCol and markRow are -1 when no cell is marked; otherwise paint outlines that cell in
	 * red.
	 */
	int markCol = -1;
	int markRow = -1;
	Button tipBox;
	public int maxFloor = 0;
	public int choiceCount = 3;
	boolean playbackReady = false;
	int coins, keys, kills, deaths, lives;

	
	public GameScreen(DemonTower demonTower){
		this.midlet = demonTower;        	
		this.setFullScreenMode(true);
		// tileSize must be set before the map sizes below are derived from it.
		tileSize = demonTower.lineSpacing;
		mapWidth = tileSize * mapCols;
		mapHeight = tileSize * mapRows;
		mapLeft = (screenWidth - mapWidth) / 2;
		mapTop = topBarHeight + statusHeight;
		startTime = System.currentTimeMillis();
		loadFont();
		boxWidth = screenWidth;
		// Six text rows plus 15 pixels of padding; this uses lineHeight, so it comes after
		// loadFont().
		boxHeight = 6 * lineHeight + 15;
		boxLeft = (screenWidth - boxWidth) / 2;
		itemTable = new ItemTable();
		itemTable.initItemTable();

		demonTower.splashScreen.setProgress(4);
		// levelLoader must exist before resetGame(true), which calls its ensureMapLoaded.
		levelLoader = new LevelLoader(demonTower, this);
		resetGame(true);		
		// All button setup shares one try with an empty catch, so a failure here leaves every
		// later button in the block unset.
		try {
			menuButton = new Button();
			menuButton.loadImages("menu");
			menuButton.setPosition(6, (topBarHeight - menuButton.height) / 2);
			leftButton.width = leftButton.height = tileSize + 2;
			rightButton.width = rightButton.height = tileSize + 2;
			// Splits the room left of the two buttons into three equal gaps; with screenWidth 240,
			// a 40-pixel menu button and tileSize 21, space is 148 / 3 = 49, leftX is 95 and
			// rightX is 95 + 49 + 23 = 167.
			int space = (screenWidth - 6 - menuButton.width - 2 * tileSize  - 4) / 3;
			int leftX = 6 + menuButton.width + space;
			// Centres the tileSize + 2 square vertically in the top bar; with tileSize 21 this
			// gives (40 - 23) / 2 = 8.
			int leftY = (topBarHeight - tileSize -2) / 2;
			leftButton.setPosition(leftX, leftY);
			int rightX = leftX + space + tileSize + 2;
			rightButton.setPosition(rightX, leftY);
			downButton = new Button();
			downButton.loadImages("down");
			okButton = new Button();
			okButton.label = "\u786E\u5B9A";
			okButton.setOwner(this);
			okButton.width = 2 * lineHeight + 2;
			okButton.height = lineHeight + 2;
			cancelButton = new Button();
			cancelButton.label = "\u53D6\u6D88";
			cancelButton.setOwner(this);
			cancelButton.width = 2 * lineHeight + 2;
			cancelButton.height = lineHeight + 2;
		} catch (Exception e) {
		}
		try {
			digitsImage = Image.createImage("/all.png");
		} catch (Exception e) {

		}
		// The helpers are built last, after the images, buttons and initial state they can reach
		// through this instance are in place.
		spriteLoader = new SpriteLoader(demonTower, this);
		spriteLoader.loadSprites();
		itemEffects = new ItemEffects(demonTower, this);
		questChecker = new QuestChecker(demonTower, this);
		shopHandler = new ShopHandler(demonTower, this);
		gameTicker = new GameTicker(demonTower, this);
		playerMover = new PlayerMover(demonTower, this);
		keyHandler = new KeyHandler(demonTower, this);
		touchHandler = new TouchHandler(demonTower, this);
	}

	/**
	 * Ends all held-key repeats and selection; unlike keyReleasee, it leaves selectFrame
	 * unchanged.
	 */
	public void clearInput() {
		upHeld = 0;
		downHeld = 0;
		leftHeld = 0;
		rightHeld = 0;
		fireHeld = 0;
		selecting = false;
	}

	/**
	 * Restores the starting state; passing true also reloads the map through levelLoader.
	 * Everything runs inside one try, so if ensureMapLoaded throws, dirty, the mark and maxFloor
	 * are not reset.
	 */
	public void resetGame(boolean load) {
		try {
		ready = true;
		menuOpen = false;
		menuCount = 5;
		floor = 0;
		titleScreen = true;
		startTime = System.currentTimeMillis();
		frame = 0;
		gold = 1000;
		attack = 10;
		defense = 10;
		hp = 0;
		exp = 0;
		cursorKind = 2;
		selectFrame = 0;
		selecting = false;
		this.showMessage = false;
		this.lastChoice = -1;
		message = "";
		this.showCursor = false;
		this.showShop = false;
		winShown = false;
		this.pendingEvent = -1;
		messageCount = 0;
		showDialog = false;
		animStep = 0;
		spareCounter = 0;
		showLeftButton = false;
		showRightButton = false;
		this.spareFlag = false;
		spareIndex = 0;
		this.pauseFlag = false;
		showMessage = false;
		showCursor = false;
		showShop = false;
		showMenuBox = false;
		busy = false;
		loading = false;
		gameOver = false;
		itemCounts = new int[4];
		// Fresh arrays replace the old item counts and floors so that the earlier maps can be
		// collected by the System.gc() call below.
		mapData = new byte[20][][];
		itemCounts[3] = itemCounts[2] = itemCounts[1] = itemCounts[0] = 0;
		confirmOpen = false;
		if(load)
			levelLoader.ensureMapLoaded(true);
		dirty = false;
		markRow = -1;
		markCol = -1;
		maxFloor = 0;
		System.gc();
		
		}
		catch (Exception e) {
			
		}
	}

public void paint(Graphics g){
	// On game over, the scrolling text is drawn only when a repaint was requested, and mode is
	// cleared so it is not redrawn every frame.
	if (gameOver) {
		if (mode > 0) {
			midlet.drawScrollingText(g);
			mode = 0;
		}
		if (tipBox != null && animStep > 12) {
			tipBox.draw(g);
		}
		return;
	}
	
	// Keeps the requested mode before the overlay check below can zero it, so the request is still
	// consumed after this paint.
	int myMode = mode;
	
	try {
		if (titleScreen) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x00FFFFFF);
		String title = "魔塔";
		// Centres two text lines separated by 10 pixels; the second line shows floor + 1, so floor
		// 0 reads as 1.
		int y = (screenHeight - 2 * lineHeight - 10) / 2;
		g.drawString(title, (screenWidth 
				- font.stringWidth(title)) / 2, y, Graphics.TOP | Graphics.LEFT);
		String str = "第" + (floor + 1) + "层";
		g.drawString(str, (screenWidth 
				- font.stringWidth(str)) / 2, y + lineHeight + 10, Graphics.TOP | Graphics.LEFT);
		} else {
		 int i, j;
		 int x = 0;
		 int y = 0;
		// While the menu is open, the map, status bar and overlays are not drawn; only the confirm
		// dialog and the menu list are.
		if (!menuOpen) {
		// An open shop, message or confirm box suppresses full repaints so that they do not paint
		// over it.
		if (showShop || showMessage || confirmOpen) {
			mode = 0;
		}
		// mode 1 repaints only the status band, while mode 2 also repaints the top bar, the map
		// border and the whole map.
		if (mode > 0) {
			if (mode == 2) {
				g.setColor(0, 128, 64);
				g.fillRect(0, 0, screenWidth, topBarHeight);
				menuButton.draw(g);
				if (showLeftButton) {
					int imageX = leftButton.x + 1;
					int imageY = leftButton.y + 1;
					g.drawImage(tileImages[16], imageX, imageY, 20);
					leftButton.drawFrame(g);
				}
				if (showRightButton) {
					int imageX = rightButton.x + 1;
					int imageY = rightButton.y + 1;
					g.drawImage(tileImages[26], imageX, imageY, 20);
					rightButton.drawFrame(g);
				}
			}
			if (background == null) {
				try {
					background = Image.createImage("/BB.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The status band is two rows of the background image, 12 columns wide at tileSize
			// steps, clipped to statusHeight.
			g.setClip(0, topBarHeight, screenWidth, statusHeight);
			if (background != null) {
				y = topBarHeight;
				for (i = 0; i < 2; i++) {
					x = 0;
					for (j = 0; j < 12; j++) {
						g.drawImage(background, x, y, 20);
						x += tileSize;
					}
					y += tileSize;
				}
			}
			// status bar: each icon is a 15x15 cell of the digits sheet, picked by offsetting the image under a clip
			x = 0;
			y = topBarHeight;
			g.setClip(x, y, 15, lineHeight);
			g.drawImage(digitsImage, x, y + (lineHeight - 15) / 2, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x7d, 0xb9, 0xff);
			g.drawString("" + gold, x + 15, y, 20);
			x += 15 + font.stringWidth("" + gold);
			// Minimum x positions of 75, 135 and 195 keep the fields in fixed columns when the
			// numbers are short.
			if (x < 75) {
				x = 75;
			}
			g.setClip(x, y, 15, lineHeight);
			g.drawImage(digitsImage, x - 15, y + (lineHeight - 15) / 2, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x7d, 0xb9, 0xff);
			g.drawString("" + attack, x + 15, y, 20);
			x += 15 + font.stringWidth("" + attack);
			if (x < 135) {
				x = 135;
			}
			g.setClip(x, y, 15, lineHeight);
			g.drawImage(digitsImage, x - 30, y + (lineHeight - 15) / 2, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x7d, 0xb9, 0xff);
			g.drawString("" + defense, x + 15, y, 20);
			x += 15 + font.stringWidth("" + defense);
			if (x < 195) {
				x = 195;
			}
			g.setClip(x, y, 15, lineHeight);
			g.drawImage(digitsImage, x - 45, y + (lineHeight - 15) / 2, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x7d, 0xb9, 0xff);
			// The floor is shown one-based, with a 17-pixel offset instead of 15.
			g.drawString("" + (floor + 1), x + 17, y, 20);
			x = 0;
			y = y + lineHeight;
			g.setClip(x, y, 15, lineHeight);
			g.drawImage(digitsImage, x - 60, y + (lineHeight - 15) / 2, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x7d, 0xb9, 0xff);
			g.drawString("" + hp, x + 15, y, 20);
			x += 15 + font.stringWidth("" + hp);
			if (x < 55) {
				x = 55;
			}
			g.setClip(x, y, 15, lineHeight);
			g.drawImage(digitsImage, x - 75, y + (lineHeight - 15) / 2, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x7d, 0xb9, 0xff);
			g.drawString("" + exp, x + 15, y, 20);
			x += 15 + font.stringWidth("" + exp);
			if (x < 110) {
				x = 110;
			}
			int c;
			// The four item icons are strip cells 6 to 9; for c = 0 the image is shifted by 90
			// pixels. Each icon advances x by 12 pixels, and its count follows.
			for (c = 0; c < 4; ++c) {
				g.setClip(x, y, 15, lineHeight);
				g.drawImage(digitsImage, x - (6 + c) * 15, y + (lineHeight - 15) / 2, 20);
				g.setClip(0, 0, screenWidth, screenHeight);
				x += 12;
				g.drawString("" + itemCounts[c], x, y, 20);
				x += font.stringWidth("" + itemCounts[c]);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if (mode == 2) {
				int oy = 0;
				int ox = 0;
				// Fills two rows below the map and one column on each side with tileImages[0]; 12
				// columns at tileSize cover the 11 map columns plus the margins.
				if (tileImages[0] != null) {
					y = mapTop + mapHeight;
					ox = 0;
					g.setClip(0, y, screenWidth, screenHeight - mapTop - mapHeight);
					for (j = 0; j < 12; ++j) {
						g.drawImage(tileImages[0], ox, y, 20);
						ox += tileSize;
					}
					y = y + tileSize;
					x = 0;
					for (i = 0; i < 12; ++i) {
						g.drawImage(tileImages[0], x, y, 20);
						x += tileSize;
					}
					x = 0;
					y = mapTop;
					g.setClip(x, y, mapLeft, mapHeight);
					for (i = 0; i < 10; ++i) {
						g.drawImage(tileImages[0], x, y, 20);
						y += tileSize;
					}
					x = mapLeft + mapWidth;
					y = mapTop;
					g.setClip(x, y, tileSize, mapHeight);
					for (i = 0; i < 10; ++i) {
						g.drawImage(tileImages[0], x, y, 20);
						y += tileSize;
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				y = mapTop;
				for (i = 0; i < mapRows; i++) {
					x = mapLeft;
					for (j = 0; j < mapCols; j++) {
						int tile = mapData[floor][j][i];
						// Code ranges: below 50 a tile image, 50 to 99 a monster, 100 to 124 a
						// special image, and 125 the cursor, drawn only at cursorCol and
						// cursorRow. Any other code draws nothing.
						if (tile < 50) {
							if (mode == 2 && tileImages[tile] != null) {
								g.drawImage(tileImages[tile], x, y, 20);
							}
						} else if (tile < 100) {
							tile -= 50;
							if (monsterImages[tile][frame] != null) {
								g.drawImage(monsterImages[tile][frame], x, y, 20);
							}
						} else if (tile < 125) {
							tile -= 100;
							// the tile right of a 104 is covered by its wide image
							boolean disabled = false;
							if (tile == 4 && j > 0 && mapData[floor][j - 1][i] == 104) {
								disabled = true;
							}
							if (disabled == false && specialImages[tile][frame] != null) {
								g.drawImage(specialImages[tile][frame], x, y, 20);
							}
						} else if (tile == 125 && cursorCol == j && cursorRow == i) {
							if (!selecting) {
								selectFrame = 0;
							}
							int n = selectFrame;
							if (selecting) {
								n = frame + 1;
							}
							if (cursorImages[cursorKind][n] != null) {
								g.drawImage(cursorImages[cursorKind][n], x, y, 20);
							}
							// Records where the cursor was drawn so the incremental pass can erase
							// that cell after a move.
							lastCol = j;
							lastRow = i;
						}
						x += tileSize;
					}
					y += tileSize;
				}
				// Marks this frame as drawn, so the incremental pass below does not redraw it
				// again on the same paint.
				lastFrame = frame;
			}
			if (myMode > 0) {
				mode = 0;
			}
		}
		// Outside full repaints, the buttons are redrawn only when they flag needsRedraw.
		if (menuButton.needsRedraw) {
			menuButton.draw(g);
		}
		if (showLeftButton && leftButton.needsRedraw) {
			g.drawImage(tileImages[16], leftButton.x + 1, leftButton.y + 1, 20);
			leftButton.drawFrame(g);
		}
		if (showRightButton && rightButton.needsRedraw) {
			g.drawImage(tileImages[26], rightButton.x + 1, rightButton.y + 1, 20);
			rightButton.drawFrame(g);
		}
		try {
			int col = cursorCol;
			int row = cursorRow;
			// Once set, cursorMoved stays true until the redraw below clears it; here it is raised
			// only when a mark exists at a cell other than the cursor's.
			if (cursorMoved == false) {
				cursorMoved = (markCol != -1 && markRow != -1) &&
						(markCol != col || markRow != row);
			}
			if (cursorMoved) {
				if (lastCol != -1 && lastRow != -1) {
					// Paints tileImages[1] over the previous cursor cell, but only if the cursor
					// actually left it.
					if (lastCol != col || lastRow != row) {
						g.drawImage(tileImages[1],
								mapLeft + lastCol * tileSize,
								mapTop + lastRow * tileSize, 20);
					}
				}
				if (!selecting) {
					selectFrame = 0;
				}
				int n = selectFrame;
				if (selecting) {
					n = frame + 1;
				}
				if (cursorImages[cursorKind][n] != null) {
					g.drawImage(cursorImages[cursorKind][n],
							mapLeft + col * tileSize,
							mapTop + row * tileSize, 20);						
				}
				lastCol = col;
				lastRow = row;
				cursorMoved = false;
			} else if (lastFrame != frame && 
					showShop == false && 
					showMessage == false && showDialog == false) {
				// animation frame changed: redraw only the animated tiles
				y = mapTop;
				for (i = 0; i < mapRows; i++) {
					x = mapLeft;
					for (j = 0; j < mapCols; j++) {
						int tile = mapData[floor][j][i];
						if (tile >= 50) {
							if (tile < 100) {
								tile -= 50;
								if (monsterImages[tile][frame] != null) {
									g.drawImage(monsterImages[tile][frame], x, y, 20);
								} 
							} else if (tile < 125) {
								tile -= 100;
								boolean disabled = false;
								if (tile == 4 && j > 0 && mapData[floor][j - 1][i] == 104) {
									disabled = true;
								}
								if (disabled == false && specialImages[tile][frame] != null) {
									g.drawImage(specialImages[tile][frame], x, y, 20);
								} 
							} else if (tile == 125 && cursorCol == j && cursorRow == i) {
								if (!selecting) {
									selectFrame = 0;
								}
								int n = selectFrame;
								if (selecting) {
									n = frame + 1;
								}
								if (cursorImages[cursorKind][n] != null) {
									g.drawImage(cursorImages[cursorKind][n], x, y, 20);
								}
								lastCol = j;
								lastRow = i;
							}
						}
						x += tileSize;
					}
					y += tileSize;
				}
				lastFrame = frame;
			}
			if (markCol != -1 && markRow != -1) {
				g.setColor(255, 0, 0);
				// Inset to tileSize - 1 so the outline stays inside the marked cell.
				g.drawRect(mapLeft + markCol * tileSize,
						mapTop + markRow * tileSize,
						tileSize - 1, tileSize - 1);
			}
		} catch (Exception e) {
		}
		try {
		// The overlays are exclusive, checked in this order: the cell effect, the message, the
		// shop, the dialog and then the menu box.
		if (showCursor) {
			g.setClip(effectX, effectY, tileSize, tileSize);
			g.drawImage(tileImages[1], effectX, effectY, 20);
			// Two halves slide apart by 3 pixels per animStep inside one clipped cell; at animStep
			// 2 the left half is at effectX - 6 and the right half at effectX + 14.
			g.drawImage(effectImages[effectIndex - 2][0], effectX - 3 * animStep, effectY, 20);
			g.drawImage(effectImages[effectIndex - 2][1], effectX + 8 + 3 * animStep, effectY, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else if (showMessage == true) {
			// the message box opens outward from the centre
			int half = 20 * animStep * 2;
			if (half > screenWidth / 2) {
				half = screenWidth / 2;
			}
			x = screenWidth / 2 - half;
			y = (screenHeight - 30) / 2;
			g.setColor(0, 32, 0);
			g.fillRect(x, y, half * 2, 30);
			g.setColor(0, 128, 0);
			g.drawRect(x, y, half * 2 - 1, 29);
			g.setColor(0x00FFFFFF);
			g.setClip(x, y, half * 2, 30);
			g.drawString(message, (screenWidth 
			- font.stringWidth(message)) / 2, y + 1 + (30 - lineHeight) / 2, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else if (showShop) {
			// The shop panel height: with tileSize 21 and lineHeight 16 it is 3 * 37 + 13 = 124
			// pixels.
			int bw = 3 * (tileSize + lineHeight) + 13;
			g.setColor(0, 32, 0);
			g.fillRect(0, 0, screenWidth, bw);
			g.setColor(0x00FFFFFF);
			y = 4;
			int w = 15;
			// The left column shows messageCount and two ItemTable values for pendingEvent,
			// right-aligned to x + w; the right column shows gold, attack and defense.
			x = screenWidth / 2 - w - 21;
			g.setClip(x, y, w, lineHeight);
			g.drawImage(digitsImage, x, y, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			y += tileSize;
			g.drawLine(x - 15, y, x + w, y);
			++y;
			g.drawString("" + messageCount, x + w - font.stringWidth("" + messageCount), y, 20);
			y += lineHeight + 2;
			g.setClip(x, y, w, lineHeight);
			g.drawImage(digitsImage, x - 15, y, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			y += tileSize;
			g.drawLine(x - 15, y, x + w, y);
			++y;
			// Requires pendingEvent of 50 or more; a bad index throws into the overlay's catch,
			// which abandons the rest of the shop drawing.
			g.drawString("" + ItemTable.attackValue[this.pendingEvent - 50], x + w - font.stringWidth("" + ItemTable.attackValue[this.pendingEvent - 50]), y, 20);
			y += lineHeight + 2;
			g.setClip(x, y, w, lineHeight);
			g.drawImage(digitsImage, x - 30, y, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			y += tileSize;
			g.drawLine(x - 15, y, x + w, y);
			++y;
			g.drawString("" + ItemTable.attackRequirement[this.pendingEvent - 50], x + w - font.stringWidth("" + ItemTable.attackRequirement[this.pendingEvent - 50]), y, 20);
			// The infoBox image is shown until winShown is set, and winImage is shown afterwards;
			// both are loaded lazily on first use.
			if (!winShown) {
				if (infoBox == null) {
					try {
						infoBox = Image.createImage("/BVS.png");
					} catch (Exception e) {
				
					}
				}
				if (infoBox != null) {
					g.drawImage(infoBox, screenWidth / 2 - 17, (bw - 35) / 2, 20);
				}
			}
			y = 4;
			x = screenWidth / 2 + 21;
			g.setClip(x - 1, y, w, lineHeight);
			g.drawImage(digitsImage, x - 1, y, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			y += tileSize;
			g.drawLine(x - 1, y, x + 14 + w, y);
			++y;
			g.drawString("" + gold, x - 1, y, 20);
			y += lineHeight + 2;
			g.setClip(x - 1, y, w, lineHeight);
			g.drawImage(digitsImage, x - 1 - 15, y, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			y += tileSize;
			g.drawLine(x - 1, y, x + 14 + w, y);
			++y;
			g.drawString("" + attack, x - 1, y, 20);
			y += lineHeight + 2;
			g.setClip(x - 1, y, w, lineHeight);
			g.drawImage(digitsImage, x - 1 - 30, y, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			y += tileSize;
			g.drawLine(x - 1, y, x + 14 + w, y);
			++y;
			g.drawString("" + defense, x - 1, y, 20);
			y = (bw - tileSize) / 2;
			// Draws cursorImages[0][0] at the right edge inside a cyan frame with a 5-pixel
			// margin, matching the frame drawn around the monster at the left edge.
			x = screenWidth - 1 - 8 - tileSize;
			if (cursorImages[0][0] != null) {
				g.drawImage(cursorImages[0][0], x, y, 20);
			}
			g.setColor(0x00, 0xff, 0xff);
			g.drawRect(x - 5, y - 5, tileSize + 10, tileSize + 10);
			x = 8;
			try {
				// event ids above 81 skip two image slots
				int dn = pendingEvent;
				if (dn > 81) {
					// Example: code 83 becomes 81, which selects monsterImages[31], the last of
					// the 32 slots.
					--dn;
					--dn;
				}
				if (monsterImages[dn - 50][frame] != null) {
					g.drawImage(monsterImages[dn - 50][frame], x, y, 20);
				}
			} catch (Exception e) {
			}
			g.setColor(0x00, 0xff, 0xff);
			g.drawRect(x - 5, y - 5, tileSize + 10, tileSize + 10);
			if (winShown) {
			if (winImage == null) {
				try {
					winImage = Image.createImage("/BWin.png");
				} catch (Exception e) {
				
				}
			}
			if (winImage != null) {
				g.drawImage(winImage, (screenWidth - winImage.getWidth()) / 2, 
						(bw - 45) / 2, 20);
			}
			}
			g.setColor(70, 128, 0);
			g.drawRect(0, 0, screenWidth - 1, bw - 1);
			g.drawRect(1, 1, screenWidth - 3, bw - 3);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else if (showDialog == true) {
			int maxItemCount = 4;
			// The box has four text rows, or six for targets 16 and 26; with lineHeight 16 and
			// tileSize 21 this gives 79 or 111 pixels, and the box never starts above the top bar.
			if (dialogTarget == 16 || dialogTarget == 26) {
				maxItemCount = 6;
		    }
			int bh = (maxItemCount - 1) * lineHeight + tileSize + 10;
			int top = (screenHeight - bh) / 2;
			if (top < topBarHeight) {
				top = topBarHeight;
			}
			int bw = screenWidth;
			int left = 0;
			g.setColor(0, 32, 0);
			g.fillRect(left, top, bw, bh);
			x = left + 4;
			y = top + 4;
			if (dialogTarget >= 100) {
				String str = "";
				// Kind 2 shows the target's image and a label chosen by its code; any other kind
				// shows cursorImages[0][0] and a fixed label.
				if (dialogKinds[dialogIndex] == 2) {
					if (specialImages[dialogTarget - 100][frame] != null) {
						g.drawImage(specialImages[dialogTarget - 100][frame], x, y, 20);	
					}
					if (dialogTarget == 100) {
						str = "仙子：";
					} else if (dialogTarget == 101) {
						str = "老人：";
					} else if (dialogTarget == 102) {
						str = "商人：";
					} else if (dialogTarget == 103) {
						str = "公主：";
					}
				} else {
					if (cursorImages[0][0] != null) {
						g.drawImage(cursorImages[0][0], x, y, 20);
					}
					str = "勇士：";
				}
				g.setColor(255, 255, 255);
				g.drawString(str, x + 25, y, 20);
			} else if (dialogTarget >= 80) {
				String str = "";
				if (dialogKinds[dialogIndex] == 2) {
					int dn = dialogTarget;
					if (dn > 81) {
						--dn;
						--dn;
					}
					if (monsterImages[dn - 50][frame] != null) {
						g.drawImage(monsterImages[dn - 50][frame], x, y, 20);
					}
					if (dialogTarget == 80) {
						str = "\u7ea2\u8863\u9b54\u738b\uff1a";
					} else if (dialogTarget == 81 || 
							dialogTarget == 83) {
						str = "\u9ed1\u8863\u9b54\u738b\uff1a";
					}
				} else {
					if (cursorImages[0][0] != null) {
						g.drawImage(cursorImages[0][0], x, y, 20);
					}
					str = "勇士：";
				}
				g.setColor(255, 255, 255);
				g.drawString(str, x + 25, y, 20);
			} else if (dialogTarget == 16 || dialogTarget == 26) {
				g.drawImage(tileImages[dialogTarget], x + 
						(bw - tileSize) / 2 , y, 20);
			}
			// The text is indented past the speaker icon and starts one line below the label.
			x += (tileSize - 2);
			y += lineHeight;
			if (dialogTarget >= 100 || 
					dialogTarget == 80 || 
					dialogTarget == 81 || 
					dialogTarget == 83) {
				// Speaker dialogs show the two lines of the current page only.
				for (i = 0; i < 2; i++) {
					String s = dialogText[dialogIndex][i];
					if (s != null) {
						g.drawString(s, x, y, 20);
					}
					y += lineHeight;
				}
			} else if (dialogTarget == 16 || dialogTarget == 26) {
				g.setColor(255, 255, 255);
				for (i = 0; i < 2; ++i) {
					for (j = 0; j < 2; ++j) {
						if (dialogText[i][j] != null) {
							g.drawString(dialogText[i][j], x - tileSize / 2, y, 20);
						}
						y += lineHeight;
					}
				}
			}
			// Placed at the box's bottom-right corner on every paint, because the box position
			// depends on the screen height.
			x = left + bw - 4 - downButton.width;
			y = top + bh - 4 - downButton.height;
			downButton.setPosition(x, y);
			downButton.draw(g);
			g.setColor(70, 128, 0);
			g.drawRect(left, top, bw - 1, bh - 1);
			g.drawRect(left + 1, top + 1, bw - 3, bh - 3);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else if (showMenuBox == true) {
			// The box is centred, but it is never allowed above the status band: it moves just
			// below it if it fits, otherwise it is aligned to the bottom of the screen.
			boxTop = (screenHeight - boxHeight) / 2;
			if (boxTop < topBarHeight + statusHeight) {
				if (topBarHeight + statusHeight + boxHeight < screenHeight) {
					boxTop = topBarHeight + statusHeight;
				} else {
					boxTop = screenHeight - boxHeight;
				}
			}
			g.setClip(boxLeft, boxTop, 
					boxWidth, boxHeight);
			g.setColor(0, 32, 0);
			g.fillRect(boxLeft, boxTop, boxWidth, boxHeight);
			int iconX = boxLeft + 4;
			int iconY = boxTop + 8;
			g.setClip(iconX, iconY, tileSize, tileSize);
			try {
				if (boxItem == 104) {
					// Code 104 has a wide image, so it is drawn one tile to the left under the
					// icon clip, showing the part that starts one tile in.
					g.drawImage(specialImages[boxItem - 100][0], iconX - tileSize, iconY, 20);
				} else {
					g.drawImage(specialImages[boxItem - 100][0], iconX, iconY, 20);
				}
			} catch (Exception e) {
			}
			g.setClip(boxLeft, boxTop, 
					boxWidth, boxHeight);
			g.setColor(192, 192, 192);
			x = iconX + tileSize + 6;
			y = boxTop + 4;
			for (i = 0; i < boxTitles.length; i++) {
				g.drawString(boxTitles[i], x, y, 20);
				y += lineHeight;
			}
			y += 4;
			listTop = y;
			x = boxLeft;
			int maxTextWidth = 0;
			// The selection frame width is the widest label plus 30 pixels, capped at boxWidth - 8
			// below.
			for (i = 0; i < choiceLabels.length; i++) {
				String ch = choiceLabels[i];
				int rowWidth = font.stringWidth(ch);
				if (rowWidth + 30 > maxTextWidth) {
					maxTextWidth = rowWidth + 30;
				}
				// choices the player cannot afford are shown in orange; the last one is always enabled
				boolean disabled = false;
				// Thresholds depend on floor and boxItem. For example, on floor 4 with boxItem
				// 102, choice 1 is disabled while hp is below 50. Floors not listed disable
				// nothing.
				if (i < (choiceLabels.length - 1)) {
					if (floor == 2) {
						if (hp < 25) {
							disabled = true;
						}
					} else if (floor == 10) {
						if (hp < 100) {
							disabled = true;
						}
					} else if (floor == 4) {
						if (boxItem == 101) {
							if (i == 0) {
								if (exp < 100) {
									disabled = true;
								}
							} else if ((i == 1) || (i == 2)) {
								if (exp < 30) {
									disabled = true;
								}
							}
						} else if (boxItem == 102) {
							if (i == 0) {
								if (hp < 10) {
									disabled = true;
								}
							} else if (i == 1) {
								if (hp < 50) {
									disabled = true;
								}
							} else if (i == 2) {
								if (hp < 100) {
									disabled = true;
								}
							}
						}
					} else if (floor == 11) {
						if (itemCounts[i] < 1) {
							disabled = true;
						}
					} else if (floor == 12) {
						if (boxItem == 101) {
							if (i == 0) {
								if (exp < 270) {
									disabled = true;
								}
							} else if ((i == 1) || (i == 2)) {
								if (exp < 95) {
									disabled = true;
								}
							}
						}
					}
				}
				// The disabled colour wins over the selection colour, so a disabled highlighted
				// row still shows orange.
				if (disabled == true) {
					g.setColor(255, 128, 0);
				} else if (showSelection == true && i == selectedItem) {
					g.setColor(0, 255, 255);
				} else {
					g.setColor(255, 255, 255);
				}
				g.drawString(ch, x + (boxWidth - rowWidth) / 2, y, 20);
				y += lineHeight + 1;
			}
			if (maxTextWidth > boxWidth - 8) {
				maxTextWidth = boxWidth - 8;
			}
			g.setColor(255, 0, 0);
			// Uses the same row pitch, lineHeight + 1, as the label loop, so the frame lines up
			// with row selectedItem.
			g.drawRect(boxLeft + (boxWidth - maxTextWidth) / 2, listTop + selectedItem * (lineHeight + 1) - 2, 
					maxTextWidth, lineHeight + 2);
			g.setColor(70, 128, 0);
			g.drawRect(boxLeft, boxTop, boxWidth - 1, boxHeight - 1);
			g.drawRect(boxLeft + 1, boxTop + 1, boxWidth - 3, boxHeight - 3);
			g.setClip(0, 0, screenWidth, screenHeight);
		} 
		} catch (Exception e) {
			
		}
		}
		// The confirm dialog is drawn by the MIDlet after everything else on the game screen, so
		// it appears above the map.
		if (confirmOpen) {
			midlet.drawConfirmDialog(g);
		}
		if (menuOpen) {
			// The label array is built once, but entries 1 and 2 are rewritten on every paint from
			// musicEnabled and hintsEnabled.
			if (menuLabels == null) {
				menuLabels = new String[]{"\u4fdd\u5b58\u8fdb\u5ea6", "\u5173\u58f0\u97f3",
						"\u6162\u901f\u6e38\u620f\u6a21\u5f0f", "\u91cd\u65b0\u5f00\u59cb",
						"\u5173\u95ed\u83dc\u5355", "\u8fd4\u56de"};
			}
			if (midlet.musicEnabled) {
				menuLabels[1] = "\u5173\u58f0\u97f3";
			} else {
				menuLabels[1] = "\u5f00\u58f0\u97f3";
			}
			if (midlet.hintsEnabled) {
				menuLabels[2] = "\u5feb\u901f\u6e38\u620f\u6a21\u5f0f";
			} else {
				menuLabels[2] = "\u6162\u901f\u6e38\u620f\u6a21\u5f0f";
			}
		    menuX = 0;
		    // The menu is six glyphs of one character wide plus 4 pixels, and it is anchored just
		    // below the top bar.
		    menuWidth = 6 * font.stringWidth("\u5f00") + 4;
		    menuHeight = 6 * lineHeight + 4;
		    menuY = topBarHeight;
			drawList(g, menuLabels, menuCount, menuX, menuY, menuWidth);
		}
		}
	} catch (Exception e) {
	
	}
		// The ticker thread is started from the first paint, at maximum priority, and only while
		// animThread is still null.
		if (animThread == null) {
			animThread = new Thread(this);
			animThread.setPriority(Thread.MAX_PRIORITY);
			animThread.start();
		}
}
	
/**
 * Calls gameTicker.tick() about every 100 ms on this thread, not on the event thread, until
 * stopped is set; an interrupted sleep just moves on to the tick.
 */
public void run() {
	while (!stopped) {
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}
		gameTicker.tick();
	}	
}

/**
 * Key codes are converted to game actions with getGameAction before KeyHandler sees them.
 */
protected void keyPressee(int key) {
	int keys = getGameAction(key);
	keyHandler.keyPressee(keys);
}

/**
 * Forwards to PlayerMover.movePlayer().
 */
public void tick() {
	playerMover.movePlayer();
}

/**
 * Any key release clears every hold counter, so releasing one key also ends the repeat of any
 * other key still held.
 */
protected void keyReleasee(int key) {
	upHeld = 0;
	downHeld = 0;
	rightHeld = 0;
	leftHeld = 0;
	fireHeld = 0;
	selecting = false;
	selectFrame = 0;
}

/**
 * The screen coordinates are passed to TouchHandler unchanged.
 */
protected void pointerPressed(int x, int y) {
	touchHandler.pointerPressed(x, y);
}
}
