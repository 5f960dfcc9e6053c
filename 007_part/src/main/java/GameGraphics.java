/*
 * Loads the game's PNG images once into static fields and draws game screens, HUD pieces and map
 * elements from them onto a MIDP Graphics laid out for a 240 by 238 screen. Callers must run
 * loadImages first, because every draw method reads the static images it fills. Its locale id is
 * kept, and the value 2 switches the result, score and game-over screens to layouts built on the
 * eng images. Many sprites are strips of equal-size frames, and the two private clip helpers show
 * one frame by clipping to its rectangle and shifting the image by the frame offset. Numbers are
 * drawn one digit at a time from the right with a fixed digit count.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameGraphics {
	/**
	 * Shared by all draw methods; stays null until loadImages sets it, and frontPage and the eng
	 * fields are set only when the locale is 2.
	 */
	private static Image frontPage;
	private static Image flag;
	private static Image stick;
	private static Image skyBg;
	private static Image chSheet;
	private static Image maxLabel;
	private static Image maxPointerImg;
	private static Image angleDial;
	private static Image anglePointerImg;
	private static Image ballImg;
	private static Image nosDigits;
	private static Image leftRightImg;
	private static Image smallBall;
	private static Image winChar;
	private static Image noBaseImg;
	private static Image smallDigits;
	private static Image lakeTiles;
	private static Image treeTiles;
	private static Image sandTiles;
	private static Image greenTiles;
	private static Image grassFloor1;
	private static Image grassFloor2;
	private static Image grassFloor3;
	private static Image mapGrass;
	private static Image sandImg;
	private static Image lakeImg;
	private static Image treeImg;
	private static Image mapBall;
	private static Image mapBallShadow;
	private static Image ch01Sheet;
	private static Image chPointer;
	private static Image chShadow;
	private static Image startPoint;
	private static Image outBoundImg;
	private static Image ballSel;
	private static Image hitImg;
	private static Image largeDigits;
	private static Image gameOverPic;
	private static Image stageClearPic;
	private static Image engGameOver;
	private static Image engScore;
	private static Image engResult;
	private static Image engTitle;
	private static Image engTouchScreen;
	// Pointer offsets on the angle dial, one entry per 5 degrees from 0 to 180
	public static final int[][] angleOffsets = new int[][]{{4, 22}, {4, 21}, {4, 19}, {4, 16}, {5, 14}, {6, 11}, {7, 9}, {9, 7}, {10, 5}, {12, 3}, {13, 2}, {14, 1}, {15, 0}, {16, -1}, {18, -2}, {20, -3}, {22, -4}, {24, -4}, {26, -4}, {28, -4}, {31, -4}, {34, -3}, {37, -2}, {39, -1}, {40, 0}, {42, 1}, {43, 2}, {44, 3}, {46, 5}, {47, 7}, {49, 9}, {50, 11}, {51, 14}, {52, 16}, {52, 19}, {52, 21}, {52, 22}};
	/**
	 * Locale id saved by loadImages; 2 selects the eng-image layouts in the result, score and
	 * game-over screens, and any other value selects the digit-only layouts.
	 */
	private static int locale;

	/**
	 * Every member is static, so an instance carries no state of its own.
	 */
	public GameGraphics() {
	}

	/**
	 * Loads in order and stops at the first failing createImage, because the catch ignores the
	 * exception; images after the failing one keep their earlier value, null on a first call.
	 */
	public static void loadImages(int localeId) {
		try {
			locale = localeId;
			flag = Image.createImage("/flag.png");
			stick = Image.createImage("/stick.png");
			skyBg = Image.createImage("/bg02.png");
			chSheet = Image.createImage("/ch.png");
			maxLabel = Image.createImage("/max.png");
			maxPointerImg = Image.createImage("/maxPointer.png");
			angleDial = Image.createImage("/angle.png");
			anglePointerImg = Image.createImage("/anglePointer.png");
			ballImg = Image.createImage("/ball.png");
			nosDigits = Image.createImage("/nos.png");
			leftRightImg = Image.createImage("/LR.png");
			smallBall = Image.createImage("/sBall.png");
			winChar = Image.createImage("/winCH.png");
			noBaseImg = Image.createImage("/noBase.png");
			smallDigits = Image.createImage("/Smallnos.png");
			lakeTiles = Image.createImage("/alllake.png");
			treeTiles = Image.createImage("/alltree.png");
			sandTiles = Image.createImage("/allsand.png");
			greenTiles = Image.createImage("/allgreen.png");
			grassFloor1 = Image.createImage("/grassfloor01.png");
			grassFloor2 = Image.createImage("/grassfloor02.png");
			grassFloor3 = Image.createImage("/grassfloor03.png");
			mapGrass = Image.createImage("/mapgrass.png");
			sandImg = Image.createImage("/sand.png");
			lakeImg = Image.createImage("/lake.png");
			treeImg = Image.createImage("/ltree.png");
			mapBall = Image.createImage("/mapball.png");
			mapBallShadow = Image.createImage("/mapballshadow.png");
			ch01Sheet = Image.createImage("/ch01.png");
			chPointer = Image.createImage("/chpointer.png");
			chShadow = Image.createImage("/chshadow.png");
			startPoint = Image.createImage("/startpt.png");
			outBoundImg = Image.createImage("/outBound.png");
			ballSel = Image.createImage("/ballsel.png");
			hitImg = Image.createImage("/hit.png");
			largeDigits = Image.createImage("/lnos.png");
			gameOverPic = Image.createImage("/gameoverpic.png");
			stageClearPic = Image.createImage("/stageclearpic.png");
			// Only locale 2 loads the front page and the English labels, so the other locales must
			// not reach draw paths that use them.
			if (locale == 2) {
				frontPage = Image.createImage("/eng/frontpage.png");
				engGameOver = Image.createImage("/eng/gameover.png");
				engScore = Image.createImage("/eng/score.png");
				engResult = Image.createImage("/eng/result.png");
				engTitle = Image.createImage("/eng/stitle01.png");
				engTouchScreen = Image.createImage("/eng/touchscreen.png");
			}
		} catch (Exception e) {
			;
		}

	}

	public static Image getMapBall() {
		return mapBall;
	}

	public static Image getMapBallShadow() {
		return mapBallShadow;
	}

	public static Image getLakeTiles() {
		return lakeTiles;
	}

	public static Image getGreenTiles() {
		return greenTiles;
	}

	public static Image getTreeTiles() {
		return treeTiles;
	}

	public static Image getSandTiles() {
		return sandTiles;
	}

	/**
	 * Draws a black band 25 pixels high from y 96 with the out-of-bounds label centred on x 120
	 * (anchor 17 is TOP|HCENTER) and ball-select markers at x 46 and 176.
	 */
	public static void drawBoundary(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 96, 240, 25);
		graphics.drawImage(outBoundImg, 120, 104, 17);
		graphics.drawImage(ballSel, 46, 100, 20);
		graphics.drawImage(ballSel, 176, 100, 20);
	}

	/**
	 * Only the values 46, 53 and 60 draw anything; they pick the 9-pixel-wide column at 0, 9 or 18
	 * in the stick strip.
	 */
	public static void drawStick(Graphics graphics, int x, int y, int stickType) {
		if (stickType == 46) {
			drawClipped(graphics, stick, x, y, 9, 64, 0);
		} else if (stickType == 53) {
			drawClipped(graphics, stick, x, y, 9, 64, 9);
		} else if (stickType == 60) {
			drawClipped(graphics, stick, x, y, 9, 64, 18);
		}

	}

	/**
	 * Direction picks the 13-pixel column (0 to 0, 2 to 13, 3 to 26, 1 to 39) and frame picks the
	 * 17-pixel row; directions 2 and 1 also move the anchor, by -12 or by (-6, -8).
	 */
	public static void drawFlag(Graphics graphics, int x, int y, int direction, int frame) {
		if (direction == 0) {
			drawClippedOffset(graphics, flag, x, y, 13, 17, 0, frame * 17);
		} else if (direction == 2) {
			drawClippedOffset(graphics, flag, x - 12, y, 13, 17, 13, frame * 17);
		} else if (direction == 3) {
			drawClippedOffset(graphics, flag, x, y, 13, 17, 26, frame * 17);
		} else if (direction == 1) {
			drawClippedOffset(graphics, flag, x - 6, y - 8, 13, 17, 39, frame * 17);
		}

	}

	/**
	 * Type 0, 1 or 2 shows the 5 by 5 frame at column 0, 5 or 10; for type 1 the strip is drawn at
	 * x - 5 inside a 5-pixel clip, so only its pixels 5 to 9 appear. Other types draw nothing.
	 */
	public static void drawBall(Graphics graphics, int x, int y, int type) {
		if (type == 0) {
			drawClipped(graphics, ballImg, x, y, 5, 5, 0);
		} else if (type == 1) {
			drawClipped(graphics, ballImg, x, y, 5, 5, 5);
		} else if (type == 2) {
			drawClipped(graphics, ballImg, x, y, 5, 5, 10);
		}

	}

	public static void drawFrontPage(Graphics graphics) {
		graphics.drawImage(frontPage, 0, 0, 20);
	}

	public static void drawSpacer(Graphics graphics, int value) {
	}

	/**
	 * Sky index 0 to 3 shifts the 240 by 59 sky view by 3, 6, 10 or 0 pixels; any other index
	 * keeps the shift at 0.
	 */
	public static void drawSky(Graphics graphics, int stage, int skyIndex) {
		int offset;
		offset = 0;

		if (skyIndex == 0) {
			offset = 3;
		} else if (skyIndex == 1) {
			offset = 6;
		} else if (skyIndex == 2) {
			offset = 10;
		} else if (skyIndex == 3) {
			offset = 0;
		}

		drawClipped(graphics, skyBg, 0, 0, 240, 59, offset);
	}

	public static void drawGrassFloor(Graphics graphics) {
		// Tiles the first grass floor image at x 0 and 133 on rows y 59, 123 and 187.
		for(int y = 59; y < 238; y += 64) {
			for(int x = 0; x < 240; x += 133) {
				graphics.drawImage(grassFloor1, x, y, 20);
			}
		}

	}

	public static void drawCharacter(Graphics graphics, int frame) {
		graphics.drawImage(chShadow, 77, 199, 20);
		// Frame n shows the 51-pixel-wide column starting at 51 * n, drawn after the shadow so the
		// figure sits on top of it.
		drawClipped(graphics, chSheet, 77, 139, 51, 75, 51 * frame);
	}

	public static void drawScore(Graphics graphics, int shots, int hole) {
		drawNoBaseScore(graphics, shots, hole);
	}

	public static void drawAngle(Graphics graphics, int angle, int direction, int tick) {
		drawAngleDial(graphics, angle, direction, tick);
	}

	public static void drawMaxPower(Graphics graphics, int power) {
		graphics.drawImage(maxLabel, 75, 223, 20);
		// The pointer moves 3 pixels per power unit from x 77; power 10 puts it at x 107.
		graphics.drawImage(maxPointerImg, 2 + 3 * power + 75, 226, 20);
	}

	public static void drawResult(Graphics graphics, int score, boolean hasBonus, int par, int strokes, int stage) {
		if (locale == 2) {
			graphics.setColor(0, 2, 81);
			graphics.fillRect(0, 0, 240, 248);

			graphics.setColor(211, 110, 81);
			graphics.fillRect(0, 8, 240, 44);
			graphics.setColor(255, 255, 0);
			graphics.fillRect(0, 10, 240, 40);
			drawClipped(graphics, smallBall, 0, 11, 21, 37, 0);
			drawClipped(graphics, smallBall, 219, 11, 21, 37, 21);
			graphics.drawImage(engResult, 120, 19, 17);
			// Right-to-left digit loop: x starts at 109 and moves 17 left per digit, and the
			// column is the current last digit times 17. Stage 7 draws 7 at x 109 and 0 at x 92,
			// so a fixed two digits show leading zeros and drop higher digits.
			for(int value = stage, digit = 0; digit < 2; value /= 10) {
				drawClipped(graphics, largeDigits, 109 - 17 * digit++, 22, 17, 18, value % 10 * 17);
			}
			graphics.setColor(0, 0, 0);
			graphics.fillRect(143, 72, 110, 150);
			graphics.drawImage(stageClearPic, 0, 72, 20);
			drawClipped(graphics, engTitle, 185, 81, 68, 20, 68);
			drawClipped(graphics, engTitle, 160, 134, 68, 20, 0);
			// Only one digit of par is drawn, so a par of 10 or more shows just its last digit.
			for(int value = par, digit = 0; digit < 1; value /= 10) {
				drawClipped(graphics, largeDigits, 211 - 17 * digit++, 108, 17, 18, value % 10 * 17);
			}
			for(int value = strokes, digit = 0; digit < 2; value /= 10) {
				drawClipped(graphics, largeDigits, 211 - 17 * digit++, 160, 17, 18, value % 10 * 17);
			}
			graphics.setColor(0, 173, 255);
			graphics.fillRect(0, 209, 240, 50);
			drawClipped(graphics, engScore, 6, 214, 132, 25, 0);

			// Three digits only: a score of 1234 appears as 234.
			for(int value = score, digit = 0; digit < 3; value /= 10) {
				drawClipped(graphics, largeDigits, 220 - 17 * digit++, 218, 17, 18, value % 10 * 17);
			}
			graphics.drawImage(engTouchScreen, 120, 188, 17);
		} else {
			graphics.setColor(0, 0, 128);

			graphics.fillRect(0, 0, 240, 248);
			graphics.setColor(0, 251, 255);

			graphics.fillRect(0, 7, 240, 40);
			graphics.setColor(0, 120, 136);
			graphics.fillRect(0, 4, 240, 3);
			graphics.fillRect(0, 47, 240, 3);


			drawClipped(graphics, smallBall, 0, 8, 21, 37, 0);
			drawClipped(graphics, smallBall, 219, 8, 21, 37, 21);
			graphics.setColor(255, 240, 7);
			graphics.fillRect(102, 56, 240, 182);
			graphics.drawImage(winChar, 5, 59, 20);
			int value = par;
			int digit = 0;
			// The post-increment leaves x at 159 for this one digit of par, since digit is still 0
			// when the expression is evaluated.
			drawClipped(graphics, smallDigits, 159 - 12 * digit++, 78, 12, 14, value % 10 * 12);

			// Strokes over par, or zero when at or under par
			if (par - strokes < 0) {
				value = strokes - par;

				for(digit = 0; digit < 2; value /= 10) {
					drawClipped(graphics, smallDigits, 159 - 12 * digit++, 114, 12, 14, value % 10 * 12);
				}
			} else {
				value = 0;
				// value is 0 here, so the lone zero digit lands at x 159; value is only used as a
				// digit index in this expression.
				drawClipped(graphics, smallDigits, 159 - 12 * value++, 114, 12, 14, 0);
			}

			if (hasBonus) {
				value = 500;
				digit = 0;

				// Draws the fixed bonus 500 as 0 at x 159, 0 at x 147 and 5 at x 135.
				for(int digitCount = 3; digit < digitCount; value /= 10) {
					drawClipped(graphics, smallDigits, 159 - 12 * digit++, 147, 12, 14, value % 10 * 12);
				}
			} else {
				value = 0;
				drawClipped(graphics, smallDigits, 159 - 12 * value++, 147, 12, 14, 0);
			}

			// Five digits of the score, from x 80 leftwards to x 32.
			for(int total = score, totalDigit = 0; totalDigit < 5; total /= 10) {
				drawClipped(graphics, smallDigits, 80 - 12 * totalDigit++, 223, 12, 14, total % 10 * 12);
			}
		}

	}

	public static void drawScoreScreen(Graphics graphics, int score) {
		// Locale 2 shows the second 132-pixel frame of the score label and three large digits
		// ending at x 122; other locales show five 10-pixel digits from x 135 down to x 95.
		if (locale == 2) {
			graphics.setColor(0, 0, 128);
			graphics.fillRect(0, 0, 240, 238);
			graphics.setColor(255, 255, 255);
			drawClipped(graphics, engScore, 54, 30, 132, 25, 132);

			for(int value = score, digit = 0; digit < 3; value /= 10) {
				drawClipped(graphics, largeDigits, 122 - 17 * digit++, 60, 17, 18, value % 10 * 17);
			}
		} else {
			graphics.setColor(0, 0, 128);
			graphics.fillRect(0, 0, 240, 238);
			graphics.setColor(255, 255, 255);

			for(int value = score, digit = 0; digit < 5; value /= 10) {
				drawClipped(graphics, nosDigits, 135 - 10 * digit++, 60, 10, 11, value % 10 * 10);
			}

		}
	}

	/**
	 * Both layouts draw the stage score and the running total in separate rows; locale 2 uses
	 * three large digits each, the other locales five small digits each.
	 */
	public static void drawGameOver(Graphics graphics, int score, int total) {
		if (locale == 2) {
			graphics.setColor(0, 2, 81);
			graphics.fillRect(0, 0, 240, 248);
			graphics.setColor(211, 110, 81);
			graphics.fillRect(0, 8, 240, 44);
			graphics.setColor(255, 255, 0);
			graphics.fillRect(0, 10, 240, 40);

			drawClipped(graphics, smallBall, 0, 11, 21, 37, 0);
			drawClipped(graphics, smallBall, 219, 11, 21, 37, 21);
			graphics.drawImage(engGameOver, 120, 19, 17);
			graphics.setColor(0, 255, 103);
			graphics.fillRect(0, 177, 240, 25);
			graphics.setColor(0, 173, 255);
			graphics.fillRect(0, 209, 240, 50);
			drawClipped(graphics, engScore, 7, 181, 132, 25, 0);
			drawClipped(graphics, engScore, 7, 213, 132, 25, 132);

			for(int value = score, digit = 0; digit < 3; value /= 10) {
				drawClipped(graphics, largeDigits, 220 - 17 * digit++, 183, 17, 18, value % 10 * 17);
			}

			for(int value = total, digit = 0; digit < 3; value /= 10) {
				drawClipped(graphics, largeDigits, 220 - 17 * digit++, 216, 17, 18, value % 10 * 17);
			}

			graphics.drawImage(gameOverPic, 120, 64, 17);
		} else {
			graphics.setColor(0, 0, 128);
			graphics.fillRect(0, 0, 240, 248);
			graphics.setColor(0, 251, 255);
			graphics.fillRect(0, 7, 240, 40);

			graphics.setColor(0, 120, 136);
			graphics.fillRect(0, 4, 240, 3);
			graphics.fillRect(0, 47, 240, 3);

			drawClipped(graphics, smallBall, 0, 8, 21, 37, 0);
			drawClipped(graphics, smallBall, 219, 8, 21, 37, 21);

			graphics.setColor(0, 173, 255);
			graphics.fillRect(0, 156, 240, 30);
			graphics.setColor(255, 240, 7);
			graphics.fillRect(0, 188, 240, 50);

			for(int value = score, digit = 0; digit < 5; value /= 10) {
				drawClipped(graphics, smallDigits, 161 - 12 * digit++, 145, 12, 14, value % 10 * 12);
			}

			for(int value = total, digit = 0; digit < 5; value /= 10) {
				drawClipped(graphics, smallDigits, 161 - 12 * digit++, 168, 12, 14, value % 10 * 12);
			}

		}
	}

	/**
	 * Splits the screen at x 133: a light 3-pixel stripe whose last column is overdrawn dark, with
	 * the map grass drawn twice, at y 0 and y 130, to its right.
	 */
	public static void drawMapDivider(Graphics graphics) {
		graphics.drawImage(mapGrass, 136, 0, 20);
		graphics.drawImage(mapGrass, 136, 130, 20);
		graphics.setColor(230, 230, 230);
		graphics.fillRect(133, 0, 3, 238);
		graphics.setColor(123, 123, 123);
		graphics.fillRect(135, 0, 1, 238);
	}

	/**
	 * Same frames as drawBall, moved 2 right and 7 up from the given point.
	 */
	public static void drawSmallBall(Graphics graphics, int x, int y, int type) {
		if (type == 0) {
			drawClipped(graphics, ballImg, x + 2, y - 7, 5, 5, 0);
		} else if (type == 1) {
			drawClipped(graphics, ballImg, x + 2, y - 7, 5, 5, 5);
		} else if (type == 2) {
			drawClipped(graphics, ballImg, x + 2, y - 7, 5, 5, 10);
		}
	}

	public static void drawStartPoint(Graphics graphics, int x, int y) {
		graphics.drawImage(startPoint, x - 5, y - 3, 20);
	}

	public static void drawChPointer(Graphics graphics, int x, int y) {
		graphics.drawImage(chPointer, x, y, 20);
	}

	/**
	 * Feature 1 draws the lake, 2, 5 and 6 draw fixed groups of trees, 4 draws sand; 0 and any
	 * other value draw nothing.
	 */
	public static void drawMapFeatures(Graphics graphics, int feature) {
		if (feature != 0) {
			if (feature == 1) {
				graphics.drawImage(lakeImg, 0, 120, 20);
			} else if (feature == 2) {
				graphics.drawImage(treeImg, 0, 62, 20);
				graphics.drawImage(treeImg, 15, 68, 20);
				graphics.drawImage(treeImg, 35, 70, 20);
				graphics.drawImage(treeImg, 60, 75, 20);
				graphics.drawImage(treeImg, 70, 78, 20);

				graphics.drawImage(treeImg, 90, 60, 20);
				graphics.drawImage(treeImg, 120, 65, 20);
			} else if (feature == 5) {
				graphics.drawImage(treeImg, -15, 62, 20);
				graphics.drawImage(treeImg, 0, 68, 20);
				graphics.drawImage(treeImg, 15, 70, 20);
				graphics.drawImage(treeImg, 35, 75, 20);
			} else if (feature == 6) {
				graphics.drawImage(treeImg, 40, 70, 20);
				graphics.drawImage(treeImg, 50, 60, 20);
				graphics.drawImage(treeImg, 65, 65, 20);
				graphics.drawImage(treeImg, 70, 60, 20);
			} else if (feature == 4) {
				graphics.drawImage(sandImg, 0, 142, 20);
			}
		}

	}

	/**
	 * Uses the same sky-index shifts as drawSky plus 50, so index 1 shows the strip from column 56
	 * in a 133-pixel-wide view at y 57, under a blue fill of the 133 by 116 panel.
	 */
	public static void drawSkyPanel(Graphics graphics, int stage, int skyIndex, int frame) {
		int offset = 0;

		if (skyIndex == 0) {
			offset = 3;
		} else if (skyIndex == 1) {
			offset = 6;
		} else if (skyIndex == 2) {
			offset = 10;
		} else if (skyIndex == 3) {
			offset = 0;
		}

		graphics.setColor(0, 151, 255);
		graphics.fillRect(0, 0, 133, 116);
		drawClipped(graphics, skyBg, 0, 57, 133, 59, offset + 50);
	}

	public static void drawGrassFloors(Graphics graphics) {
		// Drawn in this order, so floor 2 and then floor 3 paint over floor 1 wherever they
		// overlap.
		graphics.drawImage(grassFloor1, 0, 175, 20);
		graphics.drawImage(grassFloor2, 0, 137, 20);
		graphics.drawImage(grassFloor3, 0, 116, 20);
	}

	public static void drawHitCharacter(Graphics graphics, int frame, int hitFrame) {
		// Frames above 4 are held at 4, so the hit effect appears only for frames 3 and 4.
		if (frame > 4) {
			frame = 4;
		}

		if (frame > 2) {
			// hitFrame picks the 28-pixel column; the effect is drawn before the shadow and
			// character, which cover it where they overlap.
			drawClipped(graphics, hitImg, 57, 195, 28, 16, 28 * hitFrame);
		}

		graphics.drawImage(chShadow, 27, 190, 20);
		drawClipped(graphics, ch01Sheet, 27, 130, 51, 75, 51 * frame);
	}

	public static void drawNoBaseScore(Graphics graphics, int shots, int hole) {
		graphics.drawImage(noBaseImg, 6, 3, 20);

		// Shots take two digits at x 43 and 31, the hole number two digits at x 14 and 2.
		for(int value = shots, digit = 0; digit < 2; value /= 10) {
			drawClipped(graphics, smallDigits, 43 - 12 * digit++, 15, 12, 14, value % 10 * 12);
		}

		for(int value = hole, digit = 0; digit < 2; value /= 10) {
			drawClipped(graphics, smallDigits, 14 - 12 * digit++, 4, 12, 14, value % 10 * 12);
		}
	}

	public static void drawAngleDial(Graphics graphics, int angle, int direction, int tick) {
		graphics.drawImage(angleDial, 3, 210, 20);
		// On even ticks direction 0 shows the left arrow at x 4; odd ticks, and any other
		// direction, show the right arrow at x 61, so with direction 0 the two arrows alternate
		// from tick to tick.
		if (tick % 2 == 0) {
			if (direction == 0) {
				drawClipped(graphics, leftRightImg, 4, 227, 9, 9, 0);
			} else {
				drawClipped(graphics, leftRightImg, 61, 227, 9, 9, 9);
			}
		} else {
			drawClipped(graphics, leftRightImg, 61, 227, 9, 9, 9);
		}

		// Only angles that are multiples of 5 from 0 to 180 match a step; angle 45 uses entry 9,
		// offset (12, 3), and puts the pointer at (15, 213). Other angles draw no pointer.
		for(int step = 0; step <= 180; step += 5) {
			if (step == angle) {
				graphics.drawImage(anglePointerImg, 3 + angleOffsets[step / 5][0], 210 + angleOffsets[step / 5][1], 20);
			}
		}

		// Three digits of the angle at x 36, 26 and 16.
		for(int value = angle, digit = 0; digit < 3; value /= 10) {
			drawClipped(graphics, nosDigits, 36 - 10 * digit++, 223, 10, 11, value % 10 * 10);
		}
	}

	public static void drawPlaceholder(Graphics graphics, int x, int y) {
	}

	public static void drawFlagPlaceholder(Graphics graphics, int power) {
		drawMaxPower(graphics, power);
	}

	// Draws one horizontal frame of a sprite strip, clipped to the given rectangle
	private static void drawClipped(Graphics graphics, Image image, int x, int y, int width, int height, int offsetX) {
		// Drawing the image at x - offsetX lines up column offsetX with x, and the clip hides the
		// neighbouring frames. The clip is then reset to the full 240 by 238 screen, replacing any
		// clip the caller had set.
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - offsetX, y, 20);
		graphics.setClip(0, 0, 240, 238);
	}

	// Draws one frame of a sprite sheet, clipped to the given rectangle
	private static void drawClippedOffset(Graphics graphics, Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
		graphics.setClip(x, y, width, height);
		// Same as drawClipped but also shifts up by offsetY, so a frame can be taken from any row
		// of a sheet.
		graphics.drawImage(image, x - offsetX, y - offsetY, 20);
		graphics.setClip(0, 0, 240, 238);
	}
}
