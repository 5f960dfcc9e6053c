/*
 * Runs one turn-based battle. The constructor loads images, builds one to three enemies from
 * game.stripeCount, places the player at playerOrigin and opens the command menu; runFrame then
 * renders and updates once per frame. Two counters work side by side: state picks the input
 * handling and the overlay drawn, while phase, phaseTimer and phaseIndex step the player's pose
 * through a row of phaseFrames. updateEnemyMotion watches that pose to move the player, strike and
 * hand over the turn. activeEnemy records whose turn it is and advanceEnemyTurn moves it on.
 * Player sheets 1 to 4 load on demand and each load first drops the others, so at most one of them
 * is held beside sheet 0.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class BattleScreen {
	/**
	 * Phase numbers index the rows of phaseFrames; setPhase starts a row and update plays it.
	 */
	final static byte PHASE_RUN = 0;
	final static byte PHASE_SELECT = 1;
	final static byte PHASE_ITEM = 2;
	final static byte PHASE_TARGET = 3;
	final static byte PHASE_RETURN = 4;
	final static byte PHASE_HIT = 5;
	final static byte PHASE_FALL = 6;
	final static byte PHASE_VICTORY = 7;

	/**
	 * Pose numbers per phase, each held for FRAME_COUNT updates; the last entry stays as the pose
	 * once the row ends, and -1 is a marker that update and updateEnemyMotion react to. PHASE_RUN,
	 * for example, shows pose 4 for three updates, then 5, then 6 until the phase changes.
	 * drawPlayer maps poses 0-3, 4-18, 19, 20-24 and 25-29 onto sheets 0 to 4.
	 */
	final static byte[][] phaseFrames = { 
			{ 4, 5, 6 }, 
			{ 6, 7, 8, 9, 10, 14 }, 
			{ 6, 7, 8, 9, 10, 11, 12, 13, 15 }, 
			{ 15, 16, 17, 18, -1 },
			{ -1, 1, 2, 3, 0 }, 
			{ 19, 20 }, 
			{ 22, 22, 23, 23, 24, 24, -1 }, 
			{ 0, 25, 26, 27, 28 } 
	};

	/**
	 * Width and height of one frame in player sheets 0, 1, 2 and 4; frames sit side by side, so
	 * frame n starts at x = n * 55.
	 */
	final static byte[] playerFrameSize = { 55, 52 };
	final static byte FRAME_COUNT = 3;
	/**
	 * Frame size of sheet 3, used for the hit flicker and for fall poses 20 to 24.
	 */
	final static byte[] effectFrameSize = { 37, 33 };
	/**
	 * Centre enemy slot (x, y), used for a lone enemy or the middle one of three.
	 */
	final static int[] enemyOrigin = { 103, 111 };
	/**
	 * One cell of the sword flash strip that render draws while effectTimer runs.
	 */
	final static byte EFFECT_HEIGHT = 25;
	final static byte EFFECT_WIDTH = 37;
	final static int FRAME_DELAY = 7;
	final static int TIMER_LIMIT = 15;
	final static int ACTION_DELAY = 23;

	/**
	 * The cursor index picks the action in update case 1: 0 targets, 1 defends, 2 opens items, 3
	 * flees.
	 */
	final static String[] menuItems = { "攻击", "防御", "道具", "撤退" };
	final static int MENU_X = 62;
	final static int MENU_ITEM_X = 66;
	final static int MENU_Y = 54;

	/**
	 * Two flank slots as x, y pairs: indices 0-1 for the left enemy and 2-3 for the right.
	 */
	final static int[] enemyPositions = { 99, 89, 140, 114 };

	/**
	 * drawX is the horizontal centre and drawY the bottom edge of the drawn player frame.
	 */
	final static int[] playerOrigin = { 41, 180 };
	/**
	 * Numeric states for enterState; update and render switch on the same values, mostly written
	 * as bare literals.
	 */
	final static byte STATE_ATTACK = 5;
	final static byte STATE_HIT = 7;
	final static byte STATE_DEFEND = 6;
	final static byte STATE_DEFEAT = 8;
	final static byte STATE_VICTORY = 10;

	final static byte STATE_READY = 0;
	final static byte STATE_FLEE = 4;
	final static byte STATE_MENU = 1;

	final static byte STATE_TARGET = 3;
	final static byte STATE_ITEM = 2;
	final static byte STATE_LOG = 9;

	byte[] turnOrder;
	/**
	 * render draws enemies[activeEnemy - 1] after the player so the acting enemy overlaps it, and
	 * update runs only that enemy's updateAi.
	 */
	byte activeEnemy;
	String victoryMessage;

	BattleActor[] enemies;
	/**
	 * 0 when idle; render advances it each frame from 1 to 9 and clears it at 10, showing each of
	 * the three flash cells for three frames.
	 */
	byte effectTimer;
	int effectX;
	int effectY;
	int animCounter;
	/**
	 * Each player strike adds 2 * (enemy level + 1); the log state adds the total to the player.
	 */
	int expGain;
	/**
	 * Item slot granted when the log is confirmed, or -1 for none.
	 */
	int selectedSlot;
	int bonusGold;
	/**
	 * Raw amount last passed to changePlayerHp, shown above the player with its sign.
	 */
	int hpChange;
	/**
	 * 0 when idle; update counts it from 1 to 9, while the HP number floats up one pixel per frame
	 * and item use is blocked.
	 */
	byte hpChangeTimer;
	/**
	 * Sheets by index: 0 for poses 0-3, 1 for poses 4-18, 2 for guard and pose 19, 3 for hit and
	 * poses 20-24, 4 for poses 25-29.
	 */
	Image[] sprites;
	Image[] effectSprites = new Image[FRAME_COUNT];
	Image selectArrow;
	Image background;
	Image optionFrame;
	Image optionFrameGray;
	Image physicalFrame;
	Image swordFlash;
	boolean defending;
	boolean battleWon;
	boolean messageDone;
	/**
	 * Indices of non-empty inventory slots, rebuilt on each entry to state 2; the item cursor
	 * indexes this array.
	 */
	int[] usableItems;
	static int textLines;
	String title;
	int messageY;

	GameCanvas game;
	int baseX;
	int baseY;
	Vector log;
	/**
	 * render adds one per frame up to 6 * log.size(), and one more log line shows every 6 frames.
	 */
	int logScroll;
	int cursor = 0;
	byte flagByte;
	/**
	 * Change it through enterState so the cursor, soft keys and sprites follow.
	 */
	int state;
	int drawX;
	int drawY;
	int targetIndex;
	byte phase;
	/**
	 * setPhase sets it to FRAME_COUNT, and it rests at 0 once the row's last pose is reached.
	 */
	byte phaseTimer;
	byte phaseIndex;
	byte animFrame;

	public BattleScreen(GameCanvas game) {
		this.selectedSlot = -1;
		this.log = new Vector();
		this.battleWon = false;
		this.animCounter = 0;
		// The shift binds looser than the subtraction, so this is (screenHeight - 80) / 2, the
		// frame top, plus the offset that centres one text line; with 208 and 16 that gives 64 +
		// 32 = 96.
		this.messageY = (GameConfig.screenHeight - 80 >> 1) + (80 - GameConfig.fontHeight) / 2;
		this.messageDone = false;
		this.game = game;
		// game must already be set, since loadImages and createEnemies both read it.
		this.loadImages();
		this.createEnemies();
		this.baseX = this.drawX = playerOrigin[0];
		this.baseY = this.drawY = playerOrigin[1];
		this.animFrame = 0;
		this.enterState((byte) 1);
		this.victoryMessage = "兵器交接声不绝于耳，场中只有二团身影互相交错着，时而分开、时而胶着。就在快要分不清双方的时候，两个身影倏然分开了，两人都面无表情的看着对方，一切仿佛都静止了。沈浪的脸上和身上多了几处伤痕，而那日本浪人脸上渐渐露出了狞笑，他刚待开口，突然一阵深入心骨的疼痛令他此刻的表情充满了诡异的感觉，他就这样倒下了，带着僵硬的笑容和充满了恐惧的眼神倒下了，他已经无法再夸耀自己的功夫了，留给他的只有无尽的悔恨和失败。日本浪人的倒下，为这场决斗划上了休止符。沈浪不仅证明了自己的实力，同时也告诉了所有轻视中国的人，如果他们仍然一意孤行的话，这个日本浪人的死就是他们的下场。";
	}

	/**
	 * Victory poses 25 to 28 draw from sheet 4, so it is loaded up front. Setting phaseTimer to
	 * FRAME_COUNT makes the next update apply the row's first pose at once.
	 */
	public void setPhase(byte phaseType) {
		if (phaseType == PHASE_VICTORY) {
			this.loadSprite(4);
		}
		this.phase = phaseType;
		this.phaseTimer = FRAME_COUNT;
		this.phaseIndex = 0;
	}

	public void setPose(byte frameNumber) {
		this.animFrame = frameNumber;
	}

	/**
	 * Positive values heal and negative values hurt. The result is clamped to 0..maxHp, but
	 * hpChange keeps the requested amount, so 95 of 100 HP plus 30 ends at 100 yet shows +30.
	 * Starting hpChangeTimer lets update decide, 8 updates later, whether the player fell or the
	 * item menu closes.
	 */
	public void changePlayerHp(int damage) {
		game.playerData.currentHp += damage;
		if (game.playerData.currentHp <= 0) {
			game.playerData.currentHp = 0;
		} else if (game.playerData.currentHp > game.playerData.maxHp) {
			game.playerData.currentHp = game.playerData.maxHp;
		}
		this.hpChangeTimer = 1;
		this.hpChange = damage;
	}

	/**
	 * Walks forward from the current turn, skipping enemies with hp at or below 0. With two
	 * enemies where the first is down, a turn at 0 steps to 1, finds it dead and stops at 2; from
	 * 2 it wraps to 0. Nothing changes when the walk ends where it began or when the player has no
	 * HP left. A new enemy turn starts with setCommand(5) on that enemy, and a return to the
	 * player reopens the menu.
	 */
	public void advanceEnemyTurn() {
		byte nextIdx = this.activeEnemy;
		do {
			nextIdx++;
			// Slot 0 of activeEnemy stands for the player and slots 1..length map to enemies[i-1].
			// Wrapping past the last enemy hands the turn back to the player and ends the
			// defence.
			if (nextIdx > this.enemies.length) {
				nextIdx = 0;
				this.defending = false;
			}
		} while (nextIdx > 0 && this.enemies[nextIdx - 1].hp <= 0);

		if (this.activeEnemy != nextIdx && game.playerData.currentHp > 0) {
			this.activeEnemy = nextIdx;
			if (nextIdx == 0) {
				this.enterState((byte) 1);
			} else {
				this.enemies[nextIdx - 1].setCommand((byte) 5);
			}
		}
	}

	/**
	 * Resets the cursor on every entry. Soft-key labels are set for the menu, cleared for most
	 * states and left alone for states 2 and 3, so labels set by the caller stay. The rest
	 * prepares data for the new state or loads the sheet it draws from.
	 */
	public void enterState(byte stateIndex) {
		this.cursor = 0;
		this.state = stateIndex;
		if (this.state == 1) {
			game.setSoftKeyLabels("选择", "");
		} else if (this.state != 1 && this.state != 3 && this.state != 2) {
			game.setSoftKeyLabels("", "");
		}

		// In state 6 the guard sprite is loaded. On the first entry defending is false, and the
		// state falls back to 0 while the turn passes to the enemies. The pass is one-shot,
		// because defending is set before advanceEnemyTurn clears it again on wrap.
		if (this.state == 6) {
			this.loadSprite(2);
			if (!this.defending) {
				this.state = 0;
				this.defending = true;
				this.advanceEnemyTurn();
				return;
			}
		} else {
			// Moves the cursor off dead enemies so it starts on the first living one; this loop
			// needs at least one living enemy to end.
			if (this.state == 3) {
				while (this.enemies[this.cursor].dead) {
					this.cursor = (this.cursor + 1) % this.enemies.length;
				}
				return;
			}
			if (this.state == 2) {
				// Two passes over the 16 inventory slots count the non-empty ones and then store
				// their indices, so filled slots 0 and 5 give usableItems {0, 5}.
				int count = 0;
				for (int i = 0; i < 16; i++) {
					if (game.playerData.slots[i] != 0) {
						count++;
					}
				}
				this.usableItems = new int[count];
				int idx = 0;
				for (int i = 0; i < 16; i++) {
					if (game.playerData.slots[i] != 0) {
						this.usableItems[idx] = i;
						idx++;
					}
				}
				return;
			}
			if (this.state == 9) {
				// Builds the result log. At level 99 no experience is granted, and a level-up line
				// is added when the gain reaches the GfxUtil.rowOffset threshold for the current
				// level. Experience is only applied when the log is confirmed in update.
				int lvl = game.playerData.level;
				if (lvl == 99) {
					this.expGain = 0;
				}
				int expNeeded = GfxUtil.rowOffset(lvl);

				log.addElement("获得" + this.expGain + "点经验值");

				if (game.playerData.experience + this.expGain >= expNeeded) {
					log.addElement("等级上升,现在为" + (game.playerData.level + 1) + "级");
				}

				for (int i = 0; i < this.enemies.length; i++) {
					int gold = 0;
					this.bonusGold += gold;
				}

				// On an even roll the item reward is cleared to -1; otherwise selectedSlot keeps
				// its value.
				if (game.random.nextInt() % 2 == 0) {
					this.selectedSlot = -1;
				}
				return;
			}
			// Attack poses 4 to 18 come from sheet 1; states 7 and 8 need sheet 3 for the hit and
			// fall frames.
			if (this.state == 5) {
				this.loadSprite(1);
				return;
			}
			if (this.state == 7 || this.state == 8) {
				this.loadSprite(3);
			}
		}
	}

	/**
	 * Keeps only slot 0, the base poses from loadImages, and asks for garbage collection before
	 * the next sheet loads.
	 */
	private void clearSprites() {
		int i;
		if (this.sprites != null) {
			for (i = 1; i < this.sprites.length; i++) {
				this.sprites[i] = null;
			}
		}
		System.gc();
	}

	/**
	 * Frees every image and the enemies; render and update dereference each enemy, so they must
	 * not run on this instance afterwards.
	 */
	public void releaseResources() {
		this.selectArrow = null;
		this.optionFrame = null;
		this.optionFrameGray = null;
		this.physicalFrame = null;
		this.background = null;
		int i;
		if (this.sprites != null) {
			for (i = 0; i < this.sprites.length; i++) {
				this.sprites[i] = null;
			}
		}
		if (this.effectSprites != null) {
			for (i = 0; i < this.effectSprites.length; i++) {
				this.effectSprites[i] = null;
			}
		}
		if (this.enemies != null) {
			for (i = 0; i < this.enemies.length; i++) {
				this.enemies[i].releaseImages();
				this.enemies[i] = null;
			}
		}
		System.gc();
	}

	/**
	 * Returns 1 on ordinary frames and 2, 3 or 7 on the exits below. The order is message box, HP
	 * timer, pose timer, state input, enemy ticks, then the active turn.
	 */
	public byte update() {
		// While a message box is open nothing else runs, so animations and turns freeze until one
		// of the three flags tested here clears it.
		if (game.hasMessage) {
			if (game.consumeFlag(131072, true)
					|| game.consumeFlag(4096, true)
					|| game.consumeFlag(32, true)) {
				game.setSoftKeyLabels("", "");
				game.hasMessage = false;
			}
			return 1;
		}

		// The victory row opens on pose 0, so the victory track is requested on each update of
		// that opening pose.
		if (this.phase == PHASE_VICTORY && this.animFrame == 0) {
			game.music.playTrack((byte) 4);
		}

		// After 8 updates the HP popup ends: a living player leaves the item menu for the command
		// menu, while a player at 0 HP starts the fall row and track 5. State 0 has no input case,
		// so the fall plays out untouched.
		if (this.hpChangeTimer > 0) {
			this.hpChangeTimer++;
			if (this.hpChangeTimer == 9) {
				this.hpChangeTimer = 0;
				if (game.playerData.currentHp > 0) {
					if (this.state == 2) {
						this.enterState((byte) 1);
					}
				} else {
					this.loadSprite(3);
					this.setPhase((byte) 6);
					this.enterState((byte) 0);
					game.music.playTrack((byte) 5);
				}
			}
		}

		// Each pose is applied while the timer is at FRAME_COUNT and held for three updates; after
		// the last entry the timer stays at 0 and the final pose remains.
		if (this.phaseTimer > 0) {
			if (this.phaseTimer == FRAME_COUNT) {
				this.setPose(BattleScreen.phaseFrames[this.phase][this.phaseIndex]);
			}
			this.phaseTimer--;
			if (this.phaseTimer == 0
					&& this.phaseIndex < BattleScreen.phaseFrames[this.phase].length - 1) {
				this.phaseIndex++;
				this.phaseTimer = FRAME_COUNT;
			} else if (this.phaseTimer == 0) {
			}
		}

		// In the fall phase, reaching the -1 sentinel means the pose is pinned to 24 and the
		// game switches to state 8.
		if (this.phase == PHASE_FALL && this.animFrame == -1) {
			this.animFrame = 24;
			this.enterState((byte) 8);
		}

		switch (this.state) {
		case 1:
			if (game.consumeFlag(1024, true)
					|| game.consumeFlag(4, true)) {
				// Adding the length before the modulo keeps the wrap positive: from 0 the cursor
				// goes to 3.
				this.cursor = (this.cursor - 1 + menuItems.length)
						% menuItems.length;
			} else if (game.consumeFlag(16384, true)
					|| game.consumeFlag(256, true)) {
				this.cursor = (this.cursor + 1) % menuItems.length;
			} else if (game.consumeFlag(131072, true)
					|| game.consumeFlag(4096, true)
					|| game.consumeFlag(32, true)) {
				if (this.cursor == 0) {
					this.enterState((byte) 3);
				} else if (this.cursor == 1) {
					this.enterState((byte) 6);
				} else if (this.cursor == 2) {
					game.setSoftKeyLabels("使用", "取消");
					this.enterState((byte) 2);
				} else if (this.cursor == 3) {
					// At game.stripeCount 3 a message box opens and no flight happens. At 6,
					// fleeing sets game.nextState and game.heroAttack and returns 3; otherwise it
					// returns 7.
					if (game.stripeCount == 3) {
						game.hasMessage = true;
						game.message = "不能逃走";
						game.setSoftKeyLabels("确定", "");
						return 1;
					}
					this.enterState((byte) 4);
					if (game.stripeCount == 6) {
						game.nextState = 4;
						game.heroAttack = 3;
						return 3;
					}
					return 7;
				}
			}
			break;
		case 2:
			if (game.consumeFlag(1024, true)
					|| game.consumeFlag(4, true)) {
				// The length check keeps the modulo off an empty list, where it would divide by
				// zero.
				if (this.usableItems.length > 0) {
					this.cursor = (this.cursor - 1 + this.usableItems.length)
							% this.usableItems.length;
				}
			} else if (game.consumeFlag(16384, true)
					|| game.consumeFlag(256, true)) {
				if (this.usableItems.length > 0) {
					this.cursor = (this.cursor + 1) % this.usableItems.length;
				}
			} else if (game.consumeFlag(131072, true)
					|| game.consumeFlag(4096, true)
					|| game.consumeFlag(32, true)) {
				// Use is allowed only when no HP popup is running and only for slots 0 to 2. The
				// slot count drops by one and itemData[slot][1] is applied as the HP change.
				if (this.hpChangeTimer == 0
						&& this.usableItems.length > 0
						&& this.usableItems[this.cursor] >= 0
						&& this.usableItems[this.cursor] <= 2) {
					game.playerData.slots[this.usableItems[this.cursor]]--;
					this.changePlayerHp(GameConfig.itemData[this.usableItems[this.cursor]][1]);
				}
			} else if (game.consumeFlag(262144, true)) {
				game.setSoftKeyLabels("", "");
				this.enterState((byte) 1);
			}
			break;
		case 3:
			if (game.consumeFlag(1024, true)
					|| game.consumeFlag(4, true)
					|| game.consumeFlag(2048, true)
					|| game.consumeFlag(16, true)) {
				// The do-while always moves at least once and steps over dead enemies in either
				// direction.
				do {
					this.cursor = (this.cursor - 1 + this.enemies.length)
							% this.enemies.length;
				} while (this.enemies[this.cursor].dead);
			} else if (game.consumeFlag(16384, true)
					|| game.consumeFlag(256, true)
					|| game.consumeFlag(8192, true)
					|| game.consumeFlag(64, true)) {
				do {
					this.cursor = (this.cursor + 1) % this.enemies.length;
				} while (this.enemies[this.cursor].dead);
			} else if (game.consumeFlag(131072, true)
					|| game.consumeFlag(4096, true)
					|| game.consumeFlag(32, true)) {
				// Starts PHASE_RUN and state 5; updateEnemyMotion then drives the run, strike and
				// return.
				this.setPhase((byte) 0);
				this.targetIndex = this.cursor;
				this.enterState((byte) 5);
			} else if (game.consumeFlag(262144, true)) {
				this.enterState((byte) 1);
			}
			break;
		case 8:
			if (game.consumeFlag(131072, true)
					|| game.consumeFlag(4096, true)
					|| game.consumeFlag(32, true)) {
				game.mapScreen = null;
				return 2;
			}
			break;
		case 9:
			if (game.consumeFlag(131072, true)
					|| game.consumeFlag(4096, true)
					|| game.consumeFlag(32, true)) {
				// A confirm while lines are still appearing shows them all; a confirm once all are
				// shown applies the rewards and leaves.
				if (this.logScroll >= 6 * log.size()) {
					game.playerData.experience += this.expGain;
					// At most one level is gained per battle, and experience past the threshold is
					// kept. maxHp, attack and defense are recomputed from the new level, while
					// currentHp stays as is.
					if (game.playerData.experience >= GfxUtil.rowOffset(game.playerData.level)) {
						game.playerData.experience -= GfxUtil.rowOffset(game.playerData.level);
						game.playerData.level++;
						game.playerData.maxHp = GfxUtil
								.panelWidth(game.playerData.level);
						game.playerData.attack = GfxUtil.gap(game.playerData.level);
						game.playerData.defense = GfxUtil.itemHeight(game.playerData.level);
					}
					// bonusGold is added to playerData.chapter, and the slot in selectedSlot, when
					// set, gains one item.
					game.playerData.chapter += this.bonusGold;
					if (this.selectedSlot != -1) {
						game.playerData.slots[this.selectedSlot]++;
					}
					// stripeCount 3 sets musicOn and returns 3, while 6 opens state 10 and stays
					// on this screen.
					if (game.stripeCount == 3) {
						game.playerData.musicOn = true;
						game.nextState = 5;
						game.heroAttack = 4;
						game.mapScreen = null;
						System.gc();
						return 3;
					}
					if (game.stripeCount == 6) {
						game.nextState = 4;
						game.heroAttack = 3;
						System.gc();
						this.enterState((byte) 10); // VICTORY
						break;
					}
					return 7;
				} else {
					this.logScroll = 6 * log.size();
				}
			}
			break;
		case 10:
			if (game.consumeFlag(131072, true)
					|| game.consumeFlag(4096, true)
					|| game.consumeFlag(32, true)) {
				game.mapScreen = null;
				game.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				this.battleWon = true;
				return 2;
			}
			break;
		}

		int i;
		// Every living enemy ticks each frame, whether or not it holds the turn.
		for (i = 0; i < this.enemies.length; i++) {
			if (!this.enemies[i].dead) {
				this.enemies[i].tick();
			}
		}

		// On the player's turn only state 5 moves the player; on an enemy's turn that enemy's
		// updateAi runs while it lives.
		if (this.activeEnemy == 0) {
			if (this.state == 5) {
				this.updateEnemyMotion();
			}
			return 1;
		}

		if (!this.enemies[this.activeEnemy - 1].dead) {
			this.enemies[this.activeEnemy - 1].updateAi();
		}
		return 1;
	}

	/**
	 * Drives the player's attack from phase and pose: run to the target, strike, step back, then
	 * end the turn or win. Each branch returns after acting, so only one runs per update.
	 */
	private void updateEnemyMotion() {
		int targetX;
		int targetY;
		int dist;
		// The player moves toward a spot 13 left of and 7 below the target, about 14 pixels split
		// between x and y by the remaining Manhattan distance. From (41, 180) toward (90, 118)
		// dist is 111, so x grows by 14*49/111 = 6 and y shrinks by 14*62/111 = 7. Each axis moves
		// only right or up, clamped at the target; arrival starts PHASE_ITEM.
		if (this.phase == PHASE_RUN && (this.animFrame == 5 || this.animFrame == 6)) {
			targetX = this.enemies[this.targetIndex].posX - 13;
			targetY = this.enemies[this.targetIndex].posY + 7;
			dist = Math.abs(targetY - this.drawY) + Math.abs(targetX - this.drawX);
			if (dist == 0) {
				this.setPhase((byte) 2);
				return;
			}
			byte speed = 14;
			if (targetX > this.drawX) {
				this.drawX += speed * (targetX - this.drawX) / dist;
				if (targetX < this.drawX) {
					this.drawX = targetX;
				}
			}
			if (targetY < this.drawY) {
				this.drawY += speed * (targetY - this.drawY) / dist;
				if (targetY > this.drawY) {
					this.drawY = targetY;
				}
			}
			return;
		}

		if (this.phase == PHASE_SELECT || this.phase == PHASE_ITEM) {
			// phaseTimer is 2 on a pose's first update, because update has already counted down
			// from FRAME_COUNT, so poses 8 and 12 each send setCommand(7) once.
			if (this.phaseTimer == 2 && (this.animFrame == 8 || this.animFrame == 12)) {
				this.enemies[this.targetIndex].setCommand((byte) 7);
				return;
			}
			// Pose 15 lands the blow: attack minus a fifth of the target's enemyDamageTable entry,
			// at least 1, so attack 20 against 42 deals 20 - 8 = 12. A survivor gets
			// setCommand(0), experience grows even if it fell, and PHASE_TARGET starts.
			if (this.animFrame == 15) {
				int dmg = Math.max(1, game.playerData.attack
						- GameConfig.enemyDamageTable[this.enemies[this.targetIndex].level][1] / 5);
				this.enemies[this.targetIndex].applyDamage(-dmg);
				if (this.enemies[this.targetIndex].hp > 0) {
					this.enemies[this.targetIndex].setCommand((byte) 0);
				}
				this.expGain += 2 * (this.enemies[this.targetIndex].level + 1);
				this.setPhase((byte) 3);
			}
			return;
		}

		// The -1 marker ends the strike: the player snaps back to baseX, baseY and the return row
		// starts.
		if (this.phase == PHASE_TARGET && this.animFrame == -1) {
			this.setPhase((byte) 4);
			this.drawX = this.baseX;
			this.drawY = this.baseY;
			return;
		}

		// The return row ends on pose 0: if every enemy is dead the victory row starts, otherwise
		// the turn passes on.
		if (this.phase == PHASE_RETURN && this.animFrame == 0) {
			this.animFrame = 0;
			boolean allDone = true;
			int i = 0;
			while (i < this.enemies.length) {
				if (!this.enemies[i].dead) {
					allDone = false;
					break;
				}
				i++;
			}
			if (allDone) {
				this.setPhase((byte) 7);
			} else {
				this.advanceEnemyTurn();
			}
			return;
		}

		// The victory row ends at pose 28, which opens the result log.
		if (this.phase != PHASE_VICTORY || this.animFrame != 28)
			return;
		this.enterState((byte) 9);
	}

	/**
	 * Below stripeCount 2 the layout is random: roll is 1..2 at 0 and 1..5 at 1. Roll 1 gives one
	 * centre enemy, roll 5 with musicOn gives three, and any other roll gives two flank enemies.
	 * Random levels fall in 0..stripeCount. Stripe counts 3 and 6 give the fixed levels 1, 3, 2
	 * and a single level 6.
	 */
	public void createEnemies() {
		int roll;
		if (game.stripeCount < 2) {
			roll = Math.abs(game.random.nextInt()) % (2 + game.stripeCount * 3) + 1;
			if (roll == 1) {
				this.turnOrder = new byte[] { 0, 1 };
				this.enemies = new BattleActor[1];
				this.enemies[0] = new BattleActor(this, game.stripeCount
						- Math.abs(game.random.nextInt()) % (game.stripeCount + 1),
						enemyOrigin[0], enemyOrigin[1]);
			} else if (roll == 5 && game.playerData.musicOn) {
				// Index order runs left to right: 0 and 2 take the flank slots and 1 the centre.
				this.enemies = new BattleActor[3];
				this.turnOrder = new byte[] { 0, 2, 1, 3 };
				this.enemies[1] = new BattleActor(this, game.stripeCount
						- Math.abs(game.random.nextInt()) % (game.stripeCount + 1),
						enemyOrigin[0], enemyOrigin[1]);
				this.enemies[0] = new BattleActor(this, game.stripeCount
						- Math.abs(game.random.nextInt()) % (game.stripeCount + 1),
						enemyPositions[0], enemyPositions[1]);
				this.enemies[2] = new BattleActor(this, game.stripeCount
						- Math.abs(game.random.nextInt()) % (game.stripeCount + 1),
						enemyPositions[2], enemyPositions[3]);
			} else {
				this.turnOrder = new byte[] { 0, 1, 2 };
				this.enemies = new BattleActor[2];
				this.enemies[0] = new BattleActor(this, game.stripeCount
						- Math.abs(game.random.nextInt()) % (game.stripeCount + 1),
						enemyPositions[0], enemyPositions[1]);
				this.enemies[1] = new BattleActor(this, game.stripeCount
						- Math.abs(game.random.nextInt()) % (game.stripeCount + 1),
						enemyPositions[2], enemyPositions[3]);
			}
		} else if (game.stripeCount == 3) {
			this.enemies = new BattleActor[3];
			this.turnOrder = new byte[] { 0, 2, 1, 3 };
			this.enemies[1] = new BattleActor(this, 3, enemyOrigin[0], enemyOrigin[1]);
			this.enemies[0] = new BattleActor(this, 1, enemyPositions[0], enemyPositions[1]);
			this.enemies[2] = new BattleActor(this, 2, enemyPositions[2], enemyPositions[3]);
		} else if (game.stripeCount == 6) {
			this.turnOrder = new byte[] { 0, 1 };
			this.enemies = new BattleActor[1];
			this.enemies[0] = new BattleActor(this, game.stripeCount,
					enemyOrigin[0], enemyOrigin[1]);
		}
	}

	/**
	 * Returns at once when the sheet is present. Otherwise the other extra sheets are dropped
	 * first, so a failed load leaves none of sheets 1 to 4 held; exceptions are printed, not
	 * passed on.
	 */
	private void loadSprite(int index) {
		if (this.sprites[index] != null)
			return;
		this.clearSprites();
		String path;
		try {
			if (index == 1) {
				path = "/res/playerAct2.png";
				this.sprites[1] = Image.createImage(path);
			} else if (index == 2) {
				path = "/res/playerRec.png";
				this.sprites[2] = Image.createImage(path);
			} else if (index == 3) {
				path = "/res/playerDie.png";
				this.sprites[3] = Image.createImage(path);
			} else if (index == 4) {
				path = "/res/playerVictory.png";
				this.sprites[4] = Image.createImage(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The background follows stripeCount 6 or the map's levelIndex (0-2 or 3-4). All loads share
	 * one try block, so an exception skips every later load, including the creation of the sprites
	 * array.
	 */
	public void loadImages() {
		try {
			if (game.stripeCount == 6) {
				this.background = Image.createImage("/res/battlebg3.png");
			} else if (game.mapScreen.levelIndex == 0
					|| game.mapScreen.levelIndex == 1
					|| game.mapScreen.levelIndex == 2) {
				this.background = Image.createImage("/res/battlebg1.png");
			} else if (game.mapScreen.levelIndex == 3
					|| game.mapScreen.levelIndex == 4) {
				this.background = Image.createImage("/res/battlebg2.png");
			}
			this.optionFrame = Image.createImage("/res/optionFrame.png");
			this.optionFrameGray = Image.createImage("/res/optionFrameGray.png");
			this.physicalFrame = Image.createImage("/res/phyFrame.png");
			this.selectArrow = Image.createImage("/res/selArrow.png");
			this.swordFlash = Image.createImage("/res/sword_flash.png");
			this.sprites = new Image[5];
			this.sprites[0] = Image.createImage("/res/playerAct1.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws back to front: background, idle living enemies, player, acting enemy, sword flash, HP
	 * bar, then the state's overlay. Some overlays also advance counters such as logScroll and
	 * messageY, so these move only while render runs.
	 */
	public void render() {
		int i;
		// Anchor 20 is Graphics.TOP | Graphics.LEFT; 17 below is TOP | HCENTER and 36 is BOTTOM |
		// LEFT.
		game.graphics.drawImage(this.background, 0, 0, 20);
		for (i = 0; i < this.enemies.length; i++) {
			if (!this.enemies[i].dead && i != this.activeEnemy - 1) {
				this.enemies[i].draw();
			}
		}
		this.drawPlayer();
		if (this.activeEnemy != 0) {
			this.enemies[this.activeEnemy - 1].draw();
		}

		if (this.effectTimer > 0) {
			// The cell x is ((effectTimer - 1) / 3) * 37, so timer values 1-3, 4-6 and 7-9 show
			// cells 0, 1 and 2.
			GfxUtil.drawImageClipped(game.graphics, this.swordFlash,
					((this.effectTimer - 1) / 3) * EFFECT_WIDTH, 0,
					this.effectX, this.effectY, EFFECT_WIDTH, EFFECT_HEIGHT);
			this.effectTimer++;
			if (this.effectTimer == 10) {
				this.effectTimer = 0;
			}
		}

		this.drawHud();

		switch (this.state) {
		case 1:
			game.graphics.setColor(0x222222);
			// Entries sit on a diagonal at x = 66 + 7i and y = 54 + 15i; the unselected ones are
			// drawn first so the highlight lands on top, and cursor 2 puts its frame at (49, 73).
			// The hand shifts 2 pixels every 3 ticks.
			for (i = menuItems.length - 1; i >= 0; i--) {
				if (i != this.cursor) {
					game.graphics.drawImage(this.optionFrameGray, 66 + i * 7 - 31,
							MENU_Y + i * 15 - 11, 20);
					game.graphics.drawString(menuItems[i], 66 + i * 7, MENU_Y + i
							* 15 - GameConfig.fontHeight / 2, 17);
				}
			}
			game.graphics.drawImage(this.optionFrame, 66 + this.cursor * 7 - 31, MENU_Y
					+ this.cursor * 15 - 11, 20);
			game.graphics.drawString(menuItems[this.cursor], 66 + this.cursor * 7,
					MENU_Y + this.cursor * 15 - GameConfig.fontHeight / 2, 17);
			game.graphics.drawImage(game.handImageAlt, 66 + this.cursor * 7 - 31
					- game.handImageAlt.getWidth()
					- (int) (game.frameTicks / 3L) % 2 * 2, MENU_Y + this.cursor
					* 15
					- game.handImageAlt.getHeight() / 2, 20);
			break;
		case 2:
			// The list hides while an HP popup runs. Row k sits at y = 25 + 24(k + 1), and the
			// hand uses the same formula with the cursor.
			if (this.hpChangeTimer == 0) {
				int width = 152;
				game.drawTexturedFrame(game.graphics, (GameConfig.screenWidth - width) / 2, 9, width, 136, (byte) 0);
				game.graphics.setColor(0x222222);
				int xPositionS = (GameConfig.screenWidth - GameConfig.font.stringWidth("道具")) / 2;
				int[] rowXs = { 20, 40, 65, 135 };
				int rowYStart = 25;
				int rowHeight = 24;
				game.graphics.drawString("道具", xPositionS, rowYStart - GameConfig.fontHeight / 2, 20);
				game.graphics.drawImage(game.handImage, rowXs[0] - (int) (game.frameTicks / 3L) % 2 * 2, rowYStart
						+ (this.cursor + 1) * rowHeight - game.handImage.getHeight() / 2,
						20);
				if (this.usableItems.length > 0) {
					for (i = 0; i < this.usableItems.length; i++) {
						rowYStart += rowHeight;
						game.drawIcon(this.usableItems[i], rowXs[1], rowYStart - 8);
						game.graphics.drawString(GameConfig.itemInfo[this.usableItems[i]][0], rowXs[2], rowYStart
								- GameConfig.fontHeight / 2, 20);
						game.graphics.drawString("X"
								+ game.playerData.slots[this.usableItems[i]],
								rowXs[3], rowYStart - GameConfig.fontHeight / 2, 20);
					}
					game.graphics.drawImage(game.dialogFrame, 0, GameConfig.screenHeight, 36);
					game.graphics.setColor(0x222222);
					game.graphics.drawString(GameConfig.itemInfo[this.usableItems[this.cursor]][0] + ": "
							+ GameConfig.itemInfo[this.usableItems[this.cursor]][1],
							16, GameConfig.screenHeight - (46 + GameConfig.fontHeight) / 2, 20);
				}
			}
			break;
		case 3:
			this.enemies[this.cursor].drawShadow();
			break;
		case 8:
			game.graphics.setColor(0);
			game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			game.graphics.setColor(16777215);
			game.graphics.drawString("游 戏 失 败", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
			break;
		case 9:
			int boxW = GameConfig.screenWidth - 20;
			int boxH = GameConfig.panelMargins[0] + GameConfig.panelMargins[1] + log.size()
					* (GameConfig.fontHeight + 4);
			// Box height grows by fontHeight + 4 per line; the shift binds looser than the
			// subtraction, so the box starts a quarter of the free height down.
			int boxTop = GameConfig.screenHeight - boxH >> 2;
			int boxX = GameConfig.screenWidth - boxW >> 1;
			game.drawFilledFrame(game.graphics, boxX, boxTop, boxW, boxH, GameConfig.frameColors[0]);
			// With two lines, both are shown after 12 frames.
			this.logScroll++;
			if (this.logScroll > 6 * log.size()) {
				this.logScroll = 6 * log.size();
			}
			game.graphics.setColor(0x222222);
			for (i = 0; i < this.logScroll / 6; i++) {
				game.graphics.drawString((String) log.elementAt(i),
						GameConfig.screenWidth >> 1, boxTop + GameConfig.panelMargins[0] + 2
								+ i * (GameConfig.fontHeight + 4), 17);
			}
			break;
		case 10:
			game.graphics.setColor(0);
			game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			game.graphics.setColor(16777215);
			// The text climbs 2 pixels every second frame inside a clip of four lines centred in
			// the 80-pixel frame, or the whole frame once battleWon is set. Scrolling stops when
			// messageY passes endY, the centred line raised by textLines lines; only the short
			// closing frame is drawn after that.
			if (!this.messageDone) {
				this.animCounter++;
				if (this.animCounter % 2 == 0) {
					this.messageY -= 2;
				}
				int frameW = 140;
				int frameH = 80;
				int frameX = 18;
				int frameY = GameConfig.screenHeight - frameH >> 1;
				game.drawFilledFrame(game.graphics, frameX, frameY, frameW, frameH, 16777215);
				int textAreaH = 4 * GameConfig.fontHeight;
				int clipY;
				int clipH;
				if (!this.battleWon) {
					clipY = frameY + (frameH - textAreaH) / 2;
					clipH = textAreaH;
				} else {
					clipY = frameY;
					clipH = frameH;
				}
				game.graphics.setClip(frameX, clipY, frameW, clipH);
				GfxUtil.drawWrappedText(game.graphics, this.victoryMessage,
						GameConfig.screenWidth >> 1, this.messageY, 120, 17, 16711680);
				int endY = frameY + (frameH - GameConfig.fontHeight) / 2
						- textLines * GameConfig.fontHeight;
				if (this.messageY < endY) {
					game.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					this.messageDone = true;
					this.messageY = 0;
					this.animCounter = 0;
				}
			} else if (this.messageDone) {
				int frameW = 140;
				int frameH = 24;
				int frameX = 18;
				int frameY = GameConfig.screenHeight - frameH >> 1;
				game.drawFilledFrame(game.graphics, frameX, frameY, frameW, frameH, 16777215);
				game.graphics.drawString("恭喜通关", GameConfig.screenWidth / 2, frameY
						+ (frameH - GameConfig.fontHeight) / 2, 17);
				game.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			}
			break;
		}
	}

	/**
	 * The HP bar is 56 pixels wide and ends at x = 170; a black strip covers the missing share
	 * from the right. At 90 of 120 HP the strip is 56*30/120 = 14 pixels, from 156 to 170.
	 */
	public void drawHud() {
		game.graphics.drawImage(this.physicalFrame, 83, 173, 20);
		game.graphics.setColor(0);
		int diff = 56 * (game.playerData.maxHp - game.playerData.currentHp) / game.playerData.maxHp;
		game.graphics.fillRect(170 - diff, 189, diff, 2);
		int hpX = 115;
		int hpY = 189 - 6;
		game.drawNumber(hpX, hpY, game.playerData.currentHp, 3);
		game.drawDigit(hpX + 24, hpY, 10);
		game.drawNumber(hpX + 32, hpY, game.playerData.maxHp, 3);
	}

	/**
	 * In state 4 the player drifts 3 left and 1 down on each draw. States 7 and 6 override the
	 * pose: hit flickers between two cells of sheet 3 every 4 ticks, and defend jitters one pixel
	 * on sheet 2. Otherwise the pose range picks the sheet and column, so pose 10 takes column 6
	 * of sheet 1.
	 */
	public void drawPlayer() {
		if (this.state == STATE_FLEE) {
			this.drawX += -3;
			this.drawY++;
		}

		int drawCenterX = this.drawX;
		if (this.state == STATE_HIT) {
			GfxUtil.drawImageClipped(game.graphics, this.sprites[3],
					((int) Math.abs(game.frameTicks / 4L) % 2) * effectFrameSize[0],
					0, drawCenterX - effectFrameSize[0] / 2, drawY - effectFrameSize[1],
					effectFrameSize[0], effectFrameSize[1]);
		} else if (this.state == STATE_DEFEND) {
			drawCenterX += 1 * (int) (Math.abs(game.frameTicks / 4L) % 2L);
			GfxUtil.drawImageClipped(game.graphics, this.sprites[2], 0, 0,
					drawCenterX - playerFrameSize[0] / 2, drawY - playerFrameSize[1],
					playerFrameSize[0], playerFrameSize[1]);
		} else if (this.animFrame <= 3) {
			GfxUtil.drawImageClipped(game.graphics, this.sprites[0],
					animFrame * playerFrameSize[0], 0, drawCenterX - playerFrameSize[0] / 2, drawY
					- playerFrameSize[1], playerFrameSize[0], playerFrameSize[1]);
		} else if (this.animFrame <= 18) {
			GfxUtil.drawImageClipped(game.graphics, this.sprites[1],
					(animFrame - 4) * playerFrameSize[0], 0, drawCenterX - playerFrameSize[0] / 2, drawY
					- playerFrameSize[1], playerFrameSize[0], playerFrameSize[1]);
		} else if (this.animFrame == 19) {
			GfxUtil.drawImageClipped(game.graphics, this.sprites[2],
					(animFrame - 19) * playerFrameSize[0], 0, drawCenterX - playerFrameSize[0] / 2, drawY
					- playerFrameSize[1], playerFrameSize[0], playerFrameSize[1]);
		} else if (this.animFrame <= 24) {
			GfxUtil.drawImageClipped(game.graphics, this.sprites[3],
					(animFrame - 20) * effectFrameSize[0], 0, drawCenterX - effectFrameSize[0] / 2, drawY
					- effectFrameSize[1], effectFrameSize[0], effectFrameSize[1]);
		} else if (this.animFrame <= 29) {
			GfxUtil.drawImageClipped(game.graphics, this.sprites[4],
					(animFrame - 25) * playerFrameSize[0], 0, drawCenterX - playerFrameSize[0] / 2, drawY
					- playerFrameSize[1], playerFrameSize[0], playerFrameSize[1]);
		}

		// The sign of hpChange picks the signPositions row: 0 for no change, 2 for a gain, 1 for a
		// loss.
		if (this.hpChangeTimer > 0) {
			String text = "";
			int color = 0;
			if (this.hpChange == 0) {
				text = "0";
			} else if (this.hpChange > 0) {
				text = "+" + this.hpChange;
				color = 2;
			} else {
				text = "-" + Math.abs(this.hpChange);
				color = 1;
			}
			int tx = GameConfig.signPositions[color][0];
			int ty = GameConfig.signPositions[color][1];
			GfxUtil.drawOutlinedString(game.graphics, tx, ty, text, this.drawX - 8, drawY
					- playerFrameSize[1] - 5 - this.hpChangeTimer, 20);
		}
	}

	public void setPaused(boolean paused) {
	}

	public byte runFrame() {
		// The music is started only once while it is not already playing, and never during
		// the end sequences or the fall and victory phases.
		if (game.playerData.enabled && this.state != STATE_DEFEAT
				&& this.phase != PHASE_FALL && this.phase != PHASE_VICTORY
				&& this.state != STATE_LOG && this.state != STATE_VICTORY
				&& !game.music.isReady((byte) 7)) {
			game.music.playTrack((byte) 7);
		}
		// Render always runs, but update and its input are skipped while game.transitionPhase is
		// above 0.
		this.render();
		if (game.transitionPhase > 0) {
			return 1;
		}
		return this.update();
	}
}
