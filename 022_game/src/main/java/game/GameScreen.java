/*
 * Runs the game on one canvas. run() loops about every 100 ms: it calls update() only on the play
 * screen when not paused, then repaints and waits for the paint to finish. update() counts down
 * the gun's reload, spawns enemies into free slots once the day banner is gone, and steps each
 * active enemy through walk, attack, hurt and die. Blows are taken off wallHp. Key and pointer
 * handlers switch screens, move the crosshair and call shoot(), which uses target() to find the
 * enemy under the crosshair's centre. update(), keyPressed and pointerPressed are synchronized on
 * the canvas, so an input and a game step never interleave.
 */
package game;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The game's canvas and loop: the start menu, the days of play, pause and the end screen.
 * Enemies walk in from the left on four lanes (their level) up to their range and attack the
 * wall; the player aims the crosshair and fires the gun. The day ends when its enemies are gone,
 * the game when the wall falls.
 */
public final class GameScreen extends Canvas implements Runnable {

	// Per frame (frame number - 1): the draw offset and the 1-based number of its image.
	public static final byte[] offsetX = new byte[81];

	public static final byte[] offsetY = new byte[81];

	public static final byte[] imageOffsets = {
			1, 1, 1, 1, 1, 1, 1, 1, 1, // 1-9 kinds 2, 3
			2, 2, 2, // 10-12 falling
			3, 4, // 13-14 crosshair, on target
			5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, // 15-27 kinds 4, 5
			2, // 28
			6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, // 29-40 wall whole, damaged, broken
			9, 9, 9, // 41-43 kind 8
			2, 2, 2, // 44-46
			10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, // 47-60 kind 6
			11, 11, 11, 11, 11, 11, 11, 11, 11, // 61-69 kinds 0, 1
			12, 12, 12, 12, 12, 12, 12, 12, // 70-77 kind 9
			13, 13, // 78-79 kind 13
			14, 15 }; // 80-81 gun, firing; boosted two images on

	// The wall's strength where each of its states (kind 11) begins.
	public static final short[] maxCapacity = { 300, 200, 100, 50 };

	/**
	 * Starts at 1 in newGame() and keeps its value after the game ends. PlayTest shows that a kind
	 * 8 enemy's speed follows it.
	 */
	public static int day;

	static final byte MENU = 0;

	static final byte PLAY = 1;

	static final byte OVER = 2;

	/**
	 * Big-unit kinds taken in turn by (day / 5 - 1) % 3: day 5 gives 8, day 10 gives 13, day 15
	 * gives 9, and day 20 wraps back to 8.
	 */
	static final byte[] BIG = { 8, 13, 9 };

	static final String[] ITEMS = { "Play", "Sound", "Hard mode", "Exit" };

	/**
	 * One Player per sound id, created on first use, so the ids passed to playSound must be 0 to
	 * 2.
	 */
	static final Player[] players = new Player[3];

	/**
	 * Indexed by the number in /img/<i>.png; a slot whose file fails to load stays null.
	 */
	final Image[] images = new Image[58];

	final Sprite[] enemies = new Sprite[12];

	/**
	 * kinds and hp run parallel to enemies by slot; spawn() fills them, and only shoot() lowers
	 * hp.
	 */
	final byte[] kinds = new byte[12];

	final int[] hp = new int[12];

	final Sprite gun = new Sprite();

	final Sprite wall = new Sprite();

	final Sprite aim = new Sprite();

	final Random random = new Random();

	/**
	 * MENU, PLAY or OVER; a new canvas starts at 0, the menu.
	 */
	byte screen;

	byte menuItem;

	int wallHp;

	/**
	 * Index into maxCapacity of the wall's current look, from 0 to 3; during a game it only rises.
	 */
	byte wallState;

	int toSpawn;

	int spawnTimer;

	/**
	 * Frames that the "Day n" text shows and spawning waits; 20 frames is about two seconds at the
	 * 100 ms loop.
	 */
	int banner;

	/**
	 * Counts update() calls; MenuTest watches it to tell whether the loop is stepping.
	 */
	int tick;

	public GameScreen() {
		setFullScreenMode(true);

		// Sprite.animations run walk, attack, hurt, die; the kinds with three keep their idle one
		// third.
		Sprite.stateWalk = 0;
		Sprite.stateAttack = 1;
		Sprite.stateHurt = 2;
		Sprite.stateDie = 3;
		Sprite.stateIdle = 2;

		for (int i = 0; i < images.length; i++) {
			try {
				images[i] = Image.createImage("/img/" + i + ".png");
			} catch (IOException e) {
				// slots that no frame or effect uses stay empty
			}
		}

		// Every slot holds a Sprite from the start, so later code tests isActive() and never null.
		for (int i = 0; i < enemies.length; i++)
			enemies[i] = new Sprite();
	}

	public static final void playSound(byte id) {
		if (!Sprite.soundOn)
			return;

		try {
			// Made once from /snd/<id>.wav and reused by later calls.
			if (players[id] == null)
				players[id] = Manager.createPlayer(
						GameScreen.class.getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
			// Stopping and rewinding to 0 before start() makes a sound that is still playing
			// restart from its beginning.
			players[id].stop();
			players[id].realize();
			players[id].setMediaTime(0);
			players[id].start();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void run() {
		// The loop stops once Midlet.instance is null; PlayTest clears it so it can step update()
		// by hand.
		while (Midlet.instance != null) {
			long start = System.currentTimeMillis();

			if (screen == PLAY && !Sprite.paused)
				update();

			repaint();
			serviceRepaints();

			// Budget of 100 ms per frame: a frame that took 70 ms sleeps 30, and one that took 95
			// ms or more still sleeps 10.
			long rest = 100 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 10 ? rest : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	final void newGame() {
		day = 1;
		wallHp = maxCapacity[0];
		wallState = 0;
		wall.init((byte) 11, 205, 110, 0);
		gun.init((byte) 10, 182, 123, 0);
		aim.init((byte) 12, 100, 180, 0);
		// The Sprite flags are static, so the boost and the pause from an earlier game are cleared
		// here.
		Sprite.boosted = false;
		Sprite.paused = false;
		newDay();
		screen = PLAY;
	}

	final void newDay() {
		for (int i = 0; i < enemies.length; i++)
			enemies[i].setActive(false);

		// Day 1 brings 4 enemies and day 2 brings 6; in general day n brings 2 + 2n.
		toSpawn = 2 + day * 2;
		spawnTimer = 0;
		banner = 20;
	}

	final void spawn(int i) {
		// The day's kinds: one more each day up to kind 6; every fifth day ends with a big unit.
		byte kind = (byte) random.nextInt(day < 7 ? day : 7);

		if (toSpawn == 1 && day % 5 == 0)
			kind = BIG[(day / 5 - 1) % 3];

		// Lane 0 to 3 sets y to 150, 190, 230 or 270; each enemy starts at x -30, off the left
		// edge.
		int level = random.nextInt(4);
		Sprite e = enemies[i];
		e.init(kind, -30, 150 + level * 40, level);
		// Passes day / 5 as extra velocity: 0 on days 1 to 4, 2 on days 10 to 14.
		e.addVelocity(day / 5);

		if (Sprite.hardMode)
			e.setDamage((byte) (e.getDamage() << 1));

		kinds[i] = kind;
		hp[i] = e.getHealth();
		toSpawn--;
	}

	final synchronized void update() {
		tick++;

		if (gun.getDelay() > 0)
			gun.setDelay(gun.getDelay() - 1);

		if (gun.getFrame() < gun.getFrames().length - 1)
			gun.nextFrame();

		if (banner > 0) {
			banner--;
		} else if (toSpawn > 0 && --spawnTimer <= 0) {
			// If all 12 slots are busy nothing spawns this time, but toSpawn is kept and the timer
			// still resets.
			for (int i = 0; i < enemies.length; i++) {
				if (!enemies[i].isActive()) {
					spawn(i);
					break;
				}
			}
			// Frames between spawns: 29 on day 1, 11 on day 19, and 10 from day 20 on.
			spawnTimer = day < 20 ? 30 - day : 10;
		}

		// The day ends only when nothing is left to spawn and no slot is active, including enemies
		// still dying.
		boolean left = toSpawn > 0;

		for (int i = 0; i < enemies.length; i++) {
			Sprite e = enemies[i];

			if (!e.isActive())
				continue;

			left = true;
			byte anim = e.getAnimIndex();
			e.nextFrame();
			// Frame 0 right after nextFrame() means the animation has just finished a cycle.
			boolean ended = e.getFrame() == 0;

			if (anim == Sprite.stateDie) {
				if (ended)
					e.setActive(false);
			} else if (anim == Sprite.stateHurt) {
				if (ended)
					e.setAnimation(e.getPosX() < e.getRange() ? Sprite.stateWalk : Sprite.stateAttack);
			} else if (e.getPosX() < e.getRange()) {
				// Step per frame is velocity plus speed / 600, so a speed of 600 adds 1 and 1200
				// adds 2.
				e.moveX(e.getVelocity() + e.getSpeed() / 600);

				if (e.getPosX() >= e.getRange())
					e.setAnimation(Sprite.stateAttack);
			} else if (ended) {
				// one attack done: it hits the wall
				wallHp -= e.fire();
				wall.startEffect(kinds[i]);

				// One blow can cross several thresholds. At 210 a blow of 120 leaves 90, which is
				// at or below 200 and 100, so wallState goes from 0 to 2 in this loop. The bound
				// of 3 keeps maxCapacity[wallState + 1] inside the array.
				while (wallState < 3 && wallHp <= maxCapacity[wallState + 1])
					wall.updateState(++wallState);
			}
		}

		aim.updateState(target() >= 0 ? 1 : 0);

		// A fallen wall takes precedence over a cleared day.
		if (wallHp <= 0) {
			screen = OVER;
		} else if (!left) {
			day++;
			newDay();
		}
	}

	// The enemy under the crosshair's centre, or -1.
	final int target() {
		// Adding 7 finds the crosshair's centre, which undoes the -7 that a tap applies.
		int x = aim.getPosX() + 7;
		int y = aim.getPosY() + 7;

		// Scans from the last slot down; paint draws slots in rising order, so the enemy drawn on
		// top wins.
		for (int i = enemies.length - 1; i >= 0; i--) {
			Sprite e = enemies[i];

			// Dying enemies are never targets, and a negative frame index is skipped before images
			// is read.
			if (!e.isActive() || e.getAnimIndex() == Sprite.stateDie || e.getFrameIndex() < 0)
				continue;

			Image im = images[e.getImageIndex()];

			if (x >= e.getPosX() && y >= e.getPosY() && x < e.getPosX() + im.getWidth()
					&& y < e.getPosY() + im.getHeight())
				return i;
		}
		return -1;
	}

	final void shoot() {
		// The result is the shot's strength, 0 when nothing fired; each unit takes 100 hp, so a
		// shot worth 2 takes 200.
		int shot = gun.fire();

		if (shot == 0) {
			// an empty magazine clicks, then reloads
			if (gun.getAmmo() == 0 && gun.getDelay() == 0)
				gun.updateDelay();
			return;
		}

		// The recoil animation plays even when the shot misses.
		gun.setAnimation(Sprite.stateAttack);
		int i = target();

		if (i < 0)
			return;

		Sprite e = enemies[i];
		hp[i] -= shot * 100;
		e.startEffect((byte) 10);

		// A kind with four or fewer animations has no die animation to play, so it is freed at
		// once; this happens only once hp reaches 0.
		if (hp[i] > 0)
			e.setAnimation(Sprite.stateHurt);
		else if (Sprite.animations[kinds[i]].length > Sprite.stateDie)
			e.setAnimation(Sprite.stateDie);
		else
			e.setActive(false);
	}

	/**
	 * Item numbers follow ITEMS: 0 is Play, 1 is Sound, 2 is Hard mode and 3 is Exit.
	 */
	final void select(int item) {
		switch (item) {
		case 0:
			newGame();
			break;
		case 1:
			Sprite.soundOn = !Sprite.soundOn;
			break;
		case 2:
			Sprite.hardMode = !Sprite.hardMode;
			break;
		case 3:
			Midlet.quit();
			break;
		}
	}

	protected final synchronized void keyPressed(int key) {
		int action = getGameAction(key);

		// Order matters: on game over or pause any key only leaves that state and is not also used
		// as a play action.
		if (screen == MENU) {
			if (action == UP && menuItem > 0)
				menuItem--;
			else if (action == DOWN && menuItem < ITEMS.length - 1)
				menuItem++;
			else if (action == FIRE)
				select(menuItem);
		} else if (screen == OVER) {
			screen = MENU;
		} else if (Sprite.paused) {
			Sprite.paused = false;
		} else if (key == -6) {
			Sprite.paused = true;
		} else if (key == KEY_NUM0) {
			Sprite.boosted = !Sprite.boosted;
		} else if (key == KEY_NUM1) {
			// A manual reload starts only when none is running and the magazine is not full.
			if (gun.getDelay() == 0 && gun.getAmmo() < Sprite.maxAmmo)
				gun.updateDelay();
		} else if (action == FIRE || key == KEY_NUM5) {
			shoot();
		} else if (action == LEFT || action == RIGHT) {
			// The clamp keeps the centre (x + 7) on screen: x runs from -7 to width - 8, so the
			// centre runs from 0 to width - 1.
			int x = aim.getPosX() + (action == LEFT ? -8 : 8);
			aim.setPosition(x < -7 ? -7 : x > getWidth() - 8 ? getWidth() - 8 : x, aim.getPosY());
		} else if (action == UP || action == DOWN) {
			int y = aim.getPosY() + (action == UP ? -8 : 8);
			aim.setPosition(aim.getPosX(), y < -7 ? -7 : y > getHeight() - 8 ? getHeight() - 8 : y);
		}
		repaint();
	}

	protected final void keyRepeated(int key) {
		int action = getGameAction(key);

		// Held arrows keep moving the crosshair, a held FIRE does not repeat, and keys with no
		// game action are ignored.
		if (screen == PLAY && action != FIRE && action != 0)
			keyPressed(key);
	}

	protected final synchronized void pointerPressed(int x, int y) {
		if (screen == MENU) {
			// Items are 30 px bands from y 120: y 130 gives Play, 190 gives Hard mode and 220
			// gives Exit. The y >= 120 test is needed because y 100 would also divide to 0.
			int item = (y - 120) / 30;

			if (y >= 120 && item < ITEMS.length) {
				menuItem = (byte) item;
				select(item);
			}
		} else if (screen == OVER) {
			screen = MENU;
		} else if (Sprite.paused) {
			Sprite.paused = false;
		} else {
			// The touch point becomes the crosshair's centre and is not clamped.
			aim.setPosition(x - 7, y - 7);
			shoot();
		}
		repaint();
	}

	protected final void hideNotify() {
		// Hiding the canvas during play pauses it, and the next key or tap resumes.
		if (screen == PLAY)
			Sprite.paused = true;
	}

	protected final void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);

		if (screen == MENU) {
			g.setColor(0xffffff);
			g.drawString("DEFENCE", w / 2, 60, Graphics.TOP | Graphics.HCENTER);

			for (int i = 0; i < ITEMS.length; i++) {
				String s = ITEMS[i];

				if (i == 1)
					s += Sprite.soundOn ? ": on" : ": off";
				else if (i == 2)
					s += Sprite.hardMode ? ": on" : ": off";

				g.setColor(i == menuItem ? 0xffff00 : 0x808080);
				g.drawString(s, w / 2, 125 + i * 30, Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(0x808080);
			g.drawString("5/tap fire, 0 boost, 1 reload", w / 2, h - 22, Graphics.BOTTOM
					| Graphics.HCENTER);
			g.drawString("left soft key pause", w / 2, h - 4, Graphics.BOTTOM | Graphics.HCENTER);
			return;
		}

		g.setColor(0x305020);
		// Ground band from y 140 down; the sprites after it are drawn in order, so later ones
		// cover earlier ones.
		g.fillRect(0, 140, w, h - 140);
		wall.draw(g, images, false);

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].isActive())
				enemies[i].draw(g, images, false);
		}

		gun.draw(g, images, false);
		aim.draw(g, images, false);

		g.setColor(0xffffff);
		g.drawString("Day " + day + "  Ammo " + gun.getAmmo() + "/" + Sprite.maxAmmo + "  Wall "
				+ wallHp, 2, 2, Graphics.TOP | Graphics.LEFT);

		if (Sprite.boosted)
			g.drawString("BOOST", 2, 18, Graphics.TOP | Graphics.LEFT);

		if (gun.getDelay() > 0)
			g.drawString("RELOAD", 60, 18, Graphics.TOP | Graphics.LEFT);

		String s = null;

		// The day in progress when the wall fell is not counted; game over covers the pause and
		// banner texts.
		if (screen == OVER)
			s = "Game over - days survived: " + (day - 1);
		else if (Sprite.paused)
			s = "Paused";
		else if (banner > 0)
			s = "Day " + day;

		if (s != null)
			g.drawString(s, w / 2, 60, Graphics.TOP | Graphics.HCENTER);
	}
}
