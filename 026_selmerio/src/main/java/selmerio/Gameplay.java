/*
 * Runs one level of play. The constructor reads up to 60 spawn records of 21 bytes from /prom.out
 * and builds fixed-size object pools. reset relinks those pools and repositions the plane, and
 * render is the per-frame entry that calls update and then steps and draws the pools in a set
 * order. Pool elements chain by byte index, with -1 ending a chain, and the static helpers of
 * Unit, Shot2, Shot, Food, Enemy and Projectile receive this object to reach them. Plane
 * coordinates are ten times finer than screen pixels and are divided by 10 when drawn.
 */
package selmerio;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Gameplay {
	/**
	 * Six flash frames of four values each; drawEffects halves the third to centre the frame on
	 * flashX and subtracts the fourth from flashY, e.g. frame 0 (18 by 8) is placed at flashX - 9,
	 * flashY - 8.
	 */
	final short[] frameSizes = {100, 8, 18, 8, 118, 8, 37, 10, 112, 0, 13, 8, 125, 0, 13, 8, 138, 0, 17, 8, 155, 0, 17, 8};
	/**
	 * Lane indices in the order render updates them; its later state-0 drawing pass uses only the
	 * first three.
	 */
	final byte[] laneOrder = {4, 2, 6, 0};

	/**
	 * Pool sizes; each must stay below 128 because slot indices are held in bytes and -1 ends a
	 * chain.
	 */
	final byte spawnSlots = 60;
	final byte bulletSlots = 20;
	final byte enemySlots = 100;
	final byte shotSlots = 50;
	final byte particleSlots = 16;
	final byte pickupSlots = 15;
	final byte balloonSlots = 40;

	GameScreen game;
	WaveController hud;
	Spawn[] spawns;
	Unit[] bullets;
	Enemy[] enemies;
	Shot2[] shots;
	Shot[] particles;
	Food[] pickups;
	Projectile[] balloons;
	byte enemyHead;
	byte spareHead;
	byte bulletFree;
	byte shotHead;
	byte spawnFree;
	byte shotFree;
	byte particleHead;
	byte pickupFree;
	byte particleFree;
	byte balloonHead;
	byte spareFree;
	byte enemyFree;
	byte pickupHead;
	byte laneFree;
	byte laneHead;
	/**
	 * Heads of eight unit chains threaded through bullets[].nextIndex; reset sets all to -1 and
	 * render walks lanes 0, 2, 4 and 6.
	 */
	byte[] laneHeads;
	byte laneIndex;
	Image playerImage;
	Image bulletImage;
	Image shotImage;
	Image foodImage;
    Image[] enemyImages;	// for store different stage enemy
	Image bombImage;
	Image seImage;
	Image infoImage;
	Image numImage;
	Image pauseImage;
	short planeX;
	short planeY;
	short levelSpeed;
	short bossLevel;
	short maxCharge;
	short bombs;
	short shotTimer;
	short spawnTimer;

	short spawnCount;
	short tick;
	short wave;
	/**
	 * Player phase: 0 is normal play, 1 to 23 count up through a loss, and values above 24 count
	 * down to 24 and then jump to 0 after a respawn or bomb.
	 */
	byte cycleTimer;
	byte velX;
	byte velY;
	int score;
	byte frameIndex;
	byte flashTimer;
	short flashX;
	short flashY;
	byte shakeTimer;
	byte lives;
	/**
	 * 0 while playing; respawnPlayer sets it to 1 when lives run out, and update then counts it
	 * past 200 before leaving for the menu.
	 */
	int gameOverTimer;
	/**
	 * Bomb request held until the start of the next update, which applies it through triggerBomb.
	 */
	boolean pendingBomb;
	int lastScore;

	public Gameplay(GameScreen gameScreen) {
		laneHeads = new byte[8];
        enemyImages = new Image[6];
        spawns = new Spawn[spawnSlots];
		bullets = new Unit[bulletSlots];
		enemies = new Enemy[enemySlots];
		shots = new Shot2[shotSlots];
		particles = new Shot[particleSlots];
		pickups = new Food[pickupSlots];
		balloons = new Projectile[balloonSlots];
		game = gameScreen;
		hud = new WaveController(this);

		for (byte i = 0; i < spawnSlots; i++)
			spawns[i] = new Spawn(this);

		try {
			// A missing resource or a read error ends loading early with the message below,
			// leaving the remaining spawns unfilled.
			byte[] resource = new byte[21];
			InputStream inputstream = getClass().getResourceAsStream("/prom.out");
			// Reads repeat until a whole record is in the buffer; a partial record at end of stream
			// is not parsed.
			for (byte i = 0; i < spawnSlots && readRecordBytes(inputstream, resource); i++)
				Spawn.readRecord(spawns[i], resource, 0);
			inputstream.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("j-g error again: ").append(e.getMessage()).toString());
		}
		Unit.loadMoveData(this);

		for (byte i = 0; i < bulletSlots; i++)
			bullets[i] = new Unit(i);
		for (byte i = 0; i < enemySlots; i++)
			enemies[i] = new Enemy(i);
		for (byte i = 0; i < pickupSlots; i++)
			pickups[i] = new Food(i);
		for (byte i = 0; i < shotSlots; i++)
			shots[i] = new Shot2(i);
		for (byte i = 0; i < particleSlots; i++)
			particles[i] = new Shot(i);
		for (byte i = 0; i < balloonSlots; i++)
			balloons[i] = new Projectile(i);
	}

	/**
	 * Returns true only once buf is completely filled; because in.read may return fewer bytes than
	 * asked, each read resumes at the offset reached so far.
	 */
	static boolean readRecordBytes(InputStream in, byte[] buf) throws IOException {
		int n = 0;
		while (n < buf.length) {
			int r = in.read(buf, n, buf.length - n);
			if (r == -1)
				return false;
			n += r;
		}
		return true;
	}

	/**
	 * Each pool is chained in slot order 0, 1, ... ending at -1, and its active-list head is set
	 * to -1. Beside each chain, one more index is set to -1 and another to 0, the chain's first
	 * slot.
	 */
	void reset() {
		spawnCount = 0;
		pendingBomb = false;
		gameOverTimer = 0;
		hud.state = 0;
		for (byte i = 0; i < 8; i++)
			laneHeads[i] = -1;
		laneIndex = 0;
		for (byte i = 0; i < bulletSlots; i++)
			bullets[i].nextIndex = (byte)(i + 1);
		bullets[bulletSlots - 1].nextIndex = -1;
		for (byte i = 0; i < enemySlots; i++)
			enemies[i].nextIndex = (byte)(i + 1);
		enemies[enemySlots - 1].nextIndex = -1;
		bulletFree = -1;
		enemyHead = -1;
		spareHead = 0;
		for (byte i = 0; i < pickupSlots; i++)
			pickups[i].nextIndex = (byte)(i + 1);
		pickups[pickupSlots - 1].nextIndex = -1;
		laneFree = -1;
		pickupHead = -1;
		laneHead = 0;
		for (byte i = 0; i < shotSlots; i++)
			shots[i].next = (byte)(i + 1);
		shots[shotSlots - 1].next = -1;
		shotFree = -1;
		shotHead = -1;
		spawnFree = 0;
		for (byte i = 0; i < particleSlots; i++)
			particles[i].nextIndex = (byte)(i + 1);
		particles[particleSlots - 1].nextIndex = -1;
		particleFree = -1;
		particleHead = -1;
		pickupFree = 0;
		for (byte i = 0; i < balloonSlots; i++)
			balloons[i].next = (byte)(i + 1);
		balloons[balloonSlots - 1].next = -1;
		enemyFree = -1;
		balloonHead = -1;
		spareFree = 0;
		// At level 1 this passes true, so a life is spent and the firing level, charge limit and
		// bombs are reset from the difficulty; on later levels the plane is only repositioned.
		respawnPlayer(game.levelNum == 1 ? true : false);
		wave = 0;
		tick = 0;
		shakeTimer = 0;
	}

	/**
	 * With nextLevel true a life is spent first, and going below 0 ends the game instead. The
	 * plane then starts at 1200, 3280, below the 3040 clamp, with cycleTimer 100. update moves it
	 * up 20 per tick while the count is above 75, so it reaches 2800 after 24 ticks.
	 */
	void respawnPlayer(boolean nextLevel) {
		if (nextLevel) { 
			if (--lives < 0) {
				gameOverTimer = 1;
				planeY = planeX = -1000;
				// Load step 100 puts the game-over picture into playerImage, which render draws
				// while gameOverTimer is above 0.
				game.midlet.transition.requestLoad((byte)100);
				return;
			}
			// At difficulty 1 these give firing level 1, an extra-shot limit of 2 and 3 bombs.
			bossLevel = (short)game.midlet.menuScene.difficultyLevel;
			maxCharge = (short)(game.midlet.menuScene.difficultyLevel * 2);
			bombs = (short)(byte)(game.midlet.menuScene.difficultyLevel + 2);
		}
		GameScreen game_ = game;
		GameScreen game2 = game;
		game2.targetY = -1;
		game_.targetX = -1;
		planeX = 1200;
		planeY = 3280;
		levelSpeed = 2;
		velY = velX = 0;
		shotTimer = spawnTimer = 0;
		cycleTimer = 100;
		frameIndex = flashTimer = 0;
	}
	
	void checkExtraLife() {
		// An extra life each time score crosses a multiple of 20000, e.g. 19990 -> 20010
		// gives one; a jump past two multiples still gives only one.
		if (gameOverTimer == 0 && score / 20000 > lastScore / 20000)
			lives++;
		// Updated on every call, even after the game ends, so the next comparison starts from the
		// current score.
		lastScore = score;
	}

	/**
	 * Enemy.release must remove the enemy from the enemyHead list, or this loop never ends.
	 */
	void clearEnemies() {
		while (enemyHead != -1)
			Enemy.release(this, enemies[enemyHead]);
	}

	/**
	 * Column 21 is used when not moving sideways or outside phase 0, 0 when moving left and 42
	 * when moving right; planeX 1200 and planeY 3040 place it at (135, 314).
	 */
	void drawPlayer() {
        SpriteDrawer.drawRegion(
			game.backGraphics,
			playerImage,
			(velX == 0 || cycleTimer > 0) ? 21 : ((velX < 0) ? 0 : 42),
			0,
			(planeX - 105) / 10 + 26,
			planeY / 10 + 10,
			14,
			21
		);
	}

	void drawEffects() {
		// && binds first, so the sprite shows below 8, and above 24 only on even frames, which
		// makes it flash; from 8 to 24 it is hidden.
		if (cycleTimer < 8 || cycleTimer > 24 && (game.frame & 1) == 0)
            SpriteDrawer.drawRegion(
				game.backGraphics,
				playerImage,
				(velX == 0 || cycleTimer > 0) ? 21 : ((velX < 0) ? 0 : 42),
				21,
				(planeX - 105) / 10,
				planeY / 10 - 16,
				21,
				32
			);
		// On even counts from 2 to 22 of the loss sequence, a Projectile is added at random
		// offsets around the plane.
		if (cycleTimer > 0 && cycleTimer < 24 && cycleTimer % 2 == 0)
			Projectile.spawn(
				this,
				(byte)(3 + MathUtil.random(1981, 2)), 
				true,
				(short)(planeX - 120 + MathUtil.random(12, 240)),
				(short)(planeY - 160 + MathUtil.random(12, 320))
			);
		// flashX and flashY are used without dividing by 10, unlike the plane's position.
		if (flashTimer > 0) {
            SpriteDrawer.drawRegion(
				game.backGraphics, 
				foodImage, 
				frameSizes[frameIndex * 4], 
				frameSizes[frameIndex * 4 + 1], 
				flashX - frameSizes[frameIndex * 4 + 2] / 2, 
				flashY - frameSizes[frameIndex * 4 + 3], 
				frameSizes[frameIndex * 4 + 2], 
				frameSizes[frameIndex * 4 + 3]
			);
			flashTimer--;
		}
	}

	/**
	 * Refused with no bombs or during the loss sequence. Otherwise cycleTimer is set to 70, which
	 * update counts down to 24 and then resets to 0 after 46 ticks. During that time the plane
	 * flashes and skips the clamp, without the fly-in that only runs above 75.
	 */
	void triggerBomb() {
		if (bombs == 0 || (cycleTimer > 0 && cycleTimer < 24))
			return;
		bombs--;
		clearEnemies();
		cycleTimer = 70;
		// Columns 120, 360, ..., 2280 make ten shots across the plane's x range. Each gets the
		// column and 3200 minus the plane's position, the plane-relative form the regular volley
		// uses.
		for (int i = 120; i <= 2280; i += 240) {
			Shot2.spawn(
				this, 						
				(byte)(MathUtil.random(i, 7) + 10), 
				(short)(i - planeX), 
				(short)(3200 - planeY)
			);
		}
		shakeTimer = 30;
		if (game.midlet.menuScene.vibrateEnabled == 1)
			game.midlet.display.vibrate(200);
	}

	/**
	 * A non-zero gameOverTimer bypasses everything else. Otherwise the steps run in order: the
	 * pending bomb, shake decay, the loss or flashing phase, movement, clamping, the volley and
	 * extra shots.
	 */
	void update() {
		if (gameOverTimer > 0) {
			gameOverTimer++;
			// These calls repeat on every later tick, and requestLoad ignores the repeated step 0.
			if (gameOverTimer > 200) {
				game.midlet.menuScene.beginScoreEntry(score);
				game.midlet.screen = 0;
				game.midlet.pendingStart = false;
				game.midlet.transition.requestLoad((byte)0);
			}
			return;
		}
		
		if (pendingBomb) {
			triggerBomb();
			pendingBomb = false;
		}
		if (shakeTimer > 0)
			shakeTimer--;
		
		// Loss sequence, returning early so the plane neither moves nor fires. At 8 it drops kind
		// 0 if the firing level exceeds the difficulty and kind 1 if bombs are at least difficulty
		// + 2, then empties bombs. At 24 it respawns, spending a life.
		if (cycleTimer > 0 && cycleTimer < 24) {
			cycleTimer++;
			if (game.midlet.menuScene.vibrateEnabled == 1 && cycleTimer == 4)
				game.midlet.display.vibrate(200);
			if (cycleTimer == 8) {
				if (bossLevel > game.midlet.menuScene.difficultyLevel)
					Food.spawn(this, (byte)0, planeX, (short)(planeY - 40), (byte)MathUtil.random(cycleTimer, 36));
				if (bombs > (game.midlet.menuScene.difficultyLevel + 1))
					Food.spawn(this, (byte)1, planeX, (short)(planeY + 30), (byte)MathUtil.random(cycleTimer + 10, 36));
				bombs = 0;
			}
			if (cycleTimer == 24)
				respawnPlayer(true);
			return;
		} else if (cycleTimer > 24) {
			cycleTimer--;
			if (cycleTimer == 24)
				cycleTimer = 0;
			if (cycleTimer > 75) {
				planeY -= 20;
				return;
			}
		}
		planeX += velX;
		planeY += velY;

		// The clamp applies only in phase 0, so the fly-in can start below the 3040 limit.
		if (cycleTimer == 0 && !game.quitRequested) {
			if (planeX < 120)
				planeX = 120;
			if (planeX > 2280)
				planeX = 2280;
			if (planeY < 160)
				planeY = 160;
			if (planeY > 3040)
				planeY = 3040;
		}
		if (game.quitRequested)
			return;

		// Every fifth tick a volley fires by bossLevel: 0 and 1 give one shot, 2 gives two at ±50,
		// and 3 to 5 give a centre shot plus two at ±80 or ±90. Higher levels fire nothing.
		shotTimer++;
		if (shotTimer == 5) {
			shotTimer = 0;
			if (bossLevel < 2)
				Shot2.spawn(this, (byte)(1 - bossLevel), (short)0, (short)-180);
			else if (bossLevel == 2) {
				Shot2.spawn(this, (byte)1, (short)50, (short)-180);
				Shot2.spawn(this, (byte)1, (short)-50, (short)-180);
			} else if (bossLevel == 3) {
				Shot2.spawn(this, (byte)0, (short)0, (short)-180);
				Shot2.spawn(this, (byte)2, (short)80, (short)-160);
				Shot2.spawn(this, (byte)2, (short)-80, (short)-160);
			} else if (bossLevel == 4) {
				Shot2.spawn(this, (byte)0, (short)0, (short)-180);
				Shot2.spawn(this, (byte)1, (short)80, (short)-160);
				Shot2.spawn(this, (byte)1, (short)-80, (short)-160);
			} else if (bossLevel == 5) {
				Shot2.spawn(this, (byte)0, (short)0, (short)-180);
				Shot2.spawn(this, (byte)0, (short)90, (short)-160);
				Shot2.spawn(this, (byte)0, (short)-90, (short)-160);
			}
		}
		// spawnTimer cycles 5 then 0, so extra Shots alternate between x 120 and -190 every 5
		// ticks. spawnCount is cleared only by reset, so the maxCharge limit covers the whole
		// level.
		spawnTimer++;
		if (spawnTimer % 5 == 0) {
			if (spawnTimer == 10)
				spawnTimer = 0;
			if (spawnCount < maxCharge) {
				spawnCount++;
				Shot.spawn(this, (byte)0, spawnTimer == 0 ? -190 : 120, 100);
			}
		}
	}

	/**
	 * Later draws cover earlier ones, so the pass order sets the layering. f records the last pass
	 * started, so a failure prints where the frame stopped, along with the particle chain, and
	 * skips the rest of the frame.
	 */
	void render() {
		byte f = 0;
		try {
			update();
			f = 1;
			hud.update();
			f = 2;

			for (byte i = 0; i < 4; i++)
				for (byte j = laneHeads[laneOrder[i]]; j != -1;) {
					byte k = bullets[j].nextIndex;
					Unit.update(this, bullets[j]);
					j = k;
				}

			f = 3;
			if (game.frame % 2 == 0) {
				drawPlayer();
				for (byte i = laneHeads[0]; i != -1; i = bullets[i].nextIndex)
					if (bullets[i].visible)
						Unit.drawShadow(this, bullets[i]);
			}
			f = 4;

			for (byte i = shotHead; i != -1;) {
				byte j = shots[i].next;
				Shot2.step(this, shots[i]);
				i = j;
			}
			f = 5;

			for (byte i = particleHead; i != -1;) {
				byte j = particles[i].nextIndex;
				Shot.step(this, particles[i]);
				i = j;
			}
			f = 6;

			// Lane 2 units with state above 0 are drawn here, beneath the kind-2 pickups and the
			// state-0 pass that follows.
			for (byte i = laneHeads[2]; i != -1; i = bullets[i].nextIndex) {
				if (bullets[i].state > 0) {
					if (bullets[i].visible)
						Unit.drawUnit(this, bullets[i]);
				}
			}
			f = 7;

			// Pickups are updated in two passes: kind 2 before the ground units, kinds 0 and 1
			// after, so kind 2 lies underneath.
			for (byte i = pickupHead; i != -1;) {
				byte j = pickups[i].nextIndex;
				if (pickups[i].kindIndex == 2)
					Food.update(this, pickups[i]);
				i = j;
			}
			f = 8;

			for (byte i = 0; i < 3; i++) {
				for (byte j = laneHeads[laneOrder[i]]; j != -1; j = bullets[j].nextIndex) {
					if (bullets[j].state == 0) {
						if (bullets[j].visible)
							Unit.drawUnit(this, bullets[j]);
					}
				}
			}
			f = 9;
			for (byte i = pickupHead; i != -1;) {
				byte j = pickups[i].nextIndex;
				if (pickups[i].kindIndex < 2)
					Food.update(this, pickups[i]);
				i = j;
			}
			f = 10;

			for (byte i = laneHeads[0]; i != -1; i = bullets[i].nextIndex)
				if (bullets[i].visible)
					Unit.drawUnit(this, bullets[i]);
			f = 11;

			hud.idle();
			f = 12;

			for (byte i = shotHead; i != -1; i = shots[i].next)
				Shot2.draw(this, shots[i]);
			f = 13;

			for (byte i = particleHead; i != -1; i = particles[i].nextIndex)
				Shot.draw(this, particles[i]);
			f = 14;

			// Enemies and balloons are stepped after the shots are drawn, so they appear above
			// them.
			for (byte i = enemyHead; i != -1;) {
				byte j = enemies[i].nextIndex;
				Enemy.update(this, enemies[i]);
				i = j;
			}
			f = 15;

			for (byte i = balloonHead; i != -1;) {
				byte j = balloons[i].next;
				Projectile.step(this, balloons[i]);
				i = j;
			}
			f = 16;

			drawEffects();
			f = 17;
			drawHudCounters();

			f = 18;

			if (gameOverTimer > 0)
                SpriteDrawer.drawRegion(game.backGraphics, playerImage, 0, 0, 72, 128, 97, 24);
			else if (planeY < -1200 && planeY > -5800)
                SpriteDrawer.drawRegion(game.backGraphics, playerImage, 0, 24, 82, 130, 77, 19);
			f = 19;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("updateframe in gameplay error, fxxx=").append(f).append(" countx=").append(spawnCount).toString());
			for (byte i = particleHead; i != -1; i = particles[i].nextIndex)
				System.out.print(new StringBuffer().append("").append(i).append(":").append(particles[i].cellIndex).append(" ").toString());
			System.out.println("");
		}
	}

	void drawHudCounters() {
		// Bomb icons run along the bottom, 20 pixels apart, and life icons along the top, 16
		// apart; the third life sits at x 50.
		for (int i = 0; i < bombs; i++)
            SpriteDrawer.drawRegion(game.backGraphics, infoImage, 0, 0, 18 + i * 20, 300, 15, 9);
		for (int i = 0; i < lives; i++)
            SpriteDrawer.drawRegion(game.backGraphics, infoImage, 0, 9, 18 + i * 16, 18, 11, 16);
        SpriteDrawer.drawNumber(game.backGraphics, numImage, 8, 10, 1, score, 80, 4, true);
        SpriteDrawer.drawRegion(game.backGraphics, infoImage, 0, 25, 214, 15, 12, 11);
	}

	/**
	 * speedLevel 0 multiplies step and cycle by 3/2, level 2 by 2/3, e.g. 30 becomes 45 or
	 * 20; the step is negated before the spawn.
	 */
	void spawnUnit(int rid, int posY, int posX, int step, int cycle, int kind, int param) {
		// Integer division truncates: step 5 becomes 7 at speedLevel 0 and 3 at speedLevel 2, and
		// any other speedLevel leaves both unchanged.
		if (game.midlet.menuScene.speedLevel == 0) {
			step = step * 3 / 2;
			cycle = cycle * 3 / 2;
		} else if (game.midlet.menuScene.speedLevel == 2) {
			step = step * 2 / 3;
			cycle = cycle * 2 / 3;
		}
		// posY precedes posX in both parameter lists; the casts keep only the low 16 or 8 bits of
		// each value.
		Unit.spawn(this, (short)rid, (short)posY, (short)posX, (short)-step, (short)cycle, (byte)kind, (byte)param);
	}
}
