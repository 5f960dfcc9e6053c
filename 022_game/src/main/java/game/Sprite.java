/*
 * Holds the state of one game entity whose kind number selects its stats, animation set and
 * drawing rules. init must run first to set the kind, position and per-kind stats, and updateState
 * then retunes damage, duration, capacity or animation for some kinds. nextFrame steps through a
 * row of the static animations table, and draw turns the current entry into an image through
 * GameScreen's offset and image tables, then overlays and advances any hit effect begun by
 * startEffect. fire spends ammo and setDelay refills it, against maxAmmo and boosted, which are
 * static and so shared by every Sprite.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	private boolean active = false;

	public static byte stateWalk;

	public static byte stateAttack;

	public static byte stateHurt;

	public static byte stateDie;

	public static byte stateIdle;

	/**
	 * init copies this into damage for kind 8, and baseStep below into damage for kind 13.
	 */
	public static byte baseDamage = 1;

	public static byte baseStep = 4;

	public static boolean soundOn;

	public static boolean hardMode;

	public static boolean paused;

	/**
	 * For kind 10, draw uses the image two slots further on, and fire spends two ammo for double
	 * damage; fire clears it when fewer than two remain.
	 */
	public static boolean boosted;

	public static boolean godMode;

	public static boolean debugMode;

	private byte kind;

	private short health;

	private byte damage;

	private byte interval;

	private byte duration;

	private short speed;

	private byte delay;

	private short range;

	private short velocity;

	private byte[] frames;

	private byte frame;

	private short posX;

	private short posY;

	private short ammo;

	private byte capacity;

	/**
	 * Set to 8 by init for kind 10 and shared by all sprites; setDelay refills ammo to it and
	 * updateDelay measures missing ammo from it.
	 */
	public static byte maxAmmo;

	static {
		// Indexed [kind][animIndex][frame]; each entry is a 1-based frame number, so an entry of 0
		// gives frame index -1 and draw skips the sprite for that frame.
		animations = (new byte[][][] {

		{ { 61, 62, 63, 64, 65, 66 }, { 67, 67, 67, 68, 69 },
				{ 10, 10, 10, 11, 11, 11, 11, 12, 12 },
				{ 10, 10, 10, 10, 10, 10 } },

		{ { 61, 62, 63, 64, 65, 66 }, { 67, 67, 67, 68, 69 },
				{ 10, 10, 11, 11, 12, 12 }, { 10, 10, 10, 10 } },

		{ { 1, 2, 3, 4, 5, 6 }, { 7, 7, 7, 8, 9 },
				{ 10, 10, 11, 11, 12, 12 }, { 10, 10, 10, 10, 10, 10 } },

		{ { 1, 2, 3, 4, 5, 6 }, { 7, 7, 7, 8, 9 },
				{ 10, 10, 11, 11, 12, 12 }, { 10, 10, 10, 10 } },

		{ { 15, 16, 17, 18, 19, 20 }, { 21, 22, 23, 24, 25, 26, 27 },
				{ 10, 10, 11, 11, 12, 12 }, { 17, 17, 17, 17, 17, 17 } },

		{ { 15, 16, 17, 18, 19, 20 }, { 21, 22, 23, 24, 25, 26, 27 },
				{ 10, 10, 11, 11, 12, 12 }, { 17, 17, 17, 17 } },

		{ { 47, 48, 47, 48 }, { 49, 50, 51, 52, 54 },
				{ 55, 56, 57, 58, 59, 60 }, { 54, 54, 54, 54, 50, 50 } },

		{},

		{ { 41, 41, 41, 41 }, { 41, 42, 43, 41 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 } },

		{ { 70, 70, 71, 71, 72, 72, 72, 72, 71, 71, 70, 70 },
				{ 73, 74, 75, 76, 77, 72, 72, 72, 72, 72 }, { 70, 70, 70, 70 } },

		{ { 80, 80, 80, 80 }, { 81, 81, 80, 80 }, { 5, 6, 5, 6 } },

		{ { 29, 30, 31, 32 }, { 33, 34, 35, 36 }, { 37, 38, 39, 40 },
				{ 37, 38, 39, 40 } },

		{ { 13, 13, 13, 13 }, { 14, 14, 14, 14 }, { 13, 13, 13, 13 } },

		{ { 0, 0, 0, 0 }, { 78, 78, 79, 79, 78, 78, 79, 79 },
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },

		});

	}

	/**
	 * init reads frameSizes[kind][level] as the range of kinds 0 to 6, one row each, so level
	 * picks a column from 0 to 3; kind 2 at level 1 gets range 140.
	 */
	public static final short[][] frameSizes = {

	{ 136, 172, 136, 172 }, { 132, 168, 132, 168 }, { 113, 140, 113, 140 },
			{ 108, 135, 108, 135 }, { 75, 103, 75, 103 }, { 70, 98, 70, 98 },
			{ 12, 35, 12, 35 }, };

	private byte level;

	public static final byte[][][] animations;

	/**
	 * kind is still 0 here, so frames starts as animations[0][0] until init sets the real kind.
	 */
	public Sprite() {
		setAnimation((byte) 0);
	}

	public final void addVelocity(int i) {
		velocity += i;
	}

	/**
	 * In player view the sprite sits at a fixed base of 182, 123 plus the frame offset; otherwise
	 * it sits at its own position plus that offset.
	 */
	public final void draw(Graphics g, Image images[], boolean playerView) {
		byte frameIndex = 0;
		byte imageIndex = 0;

		frameIndex = getFrameIndex();

		if (frameIndex < 0)
			return;

		imageIndex = (byte) (getImageIndex());

		if (imageIndex < 0)
			return;

		if (playerView) {
			g.drawImage(images[imageIndex], 182 + GameScreen.offsetX[frameIndex],
					123 + GameScreen.offsetY[frameIndex], 0);
		} else {

			if (kind == 10 && boosted) {
				imageIndex = (byte) (imageIndex + 2);
			}

			g.drawImage(images[imageIndex],
					this.getPosX() + GameScreen.offsetX[frameIndex],
					this.getPosY() + GameScreen.offsetY[frameIndex], 0);
		}

		// The effect counter starts at 42 or 52 in startEffect and rises by one per draw until it
		// draws 44 or 57, giving three or six overlay frames; it advances for any kind, but only
		// the listed kinds draw the overlay.
		if (this.effectFrame != 0) {
			switch (this.kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 10:
				g.drawImage(images[effectFrame], this.getPosX()
						+ GameScreen.offsetX[frameIndex] + 3, this.getPosY()
						+ GameScreen.offsetY[frameIndex] + 4, 0);
				break;
			case 6:
			case 11:
				g.drawImage(images[effectFrame], this.getPosX()
						+ GameScreen.offsetX[frameIndex] + 8, this.getPosY()
						+ GameScreen.offsetY[frameIndex] + 4, 0);
				break;
			}

			if (effectFrame == 44 || effectFrame == 57) {
				effectFrame = 0;
				return;
			}
			effectFrame++;
		}
	}

	public final byte getCapacity() {
		return capacity;
	}

	public final short getRange() {
		return range;
	}

	public final byte getDamage() {
		return damage;
	}

	public final boolean isActive() {
		return active;
	}

	public final short getAmmo() {
		return ammo;
	}

	public final byte getFrame() {
		return frame;
	}

	public final byte[] getFrames() {
		return frames;
	}

	public final byte getAnimIndex() {
		return animIndex;
	}

	/**
	 * Speed grows with GameScreen.day: none through day 10, half through day 30, full after; speed
	 * 1200 on day 20 returns 600.
	 */
	public final short getSpeed() {

		if (GameScreen.day <= 10)
			return 0;
		else if (GameScreen.day <= 30)
			return (short) (speed >> 1);
		else
			return speed;
	}

	public final short getVelocity() {
		return velocity;
	}

	public final byte getDuration() {
		return duration;
	}

	public final short getHealth() {
		return health;
	}

	public final byte getSubIndex() {
		return subIndex;
	}

	public final byte getImageIndex() {
		// Two lookups: the frame number minus 1 indexes imageOffsets, and that value minus 1 is
		// the image slot; a negative result makes draw skip the sprite.
		return (byte) (GameScreen.imageOffsets[frames[getFrame()] - 1] - 1);
	}

	public final byte getDelay() {
		return delay;
	}

	public final byte getLevel() {
		return level;
	}

	public final byte getInterval() {
		return interval;
	}

	public final byte getFrameIndex() {
		return (byte) (frames[getFrame()] - 1);
	}

	public final short getPosX() {
		return posX;
	}

	public final short getPosY() {
		return posY;
	}

	private byte animIndex;

	private byte subIndex;

	private byte effectFrame;

	/**
	 * kind is stored before setAnimation because the animation row depends on it; ammo 32767 is
	 * the largest short, so those kinds never run dry in practice.
	 */
	public final void init(byte kind, int x, int y, int level) {

		this.kind = kind;

		setAnimation((byte) 0);
		setPosition(x, y);
		this.level = (byte) level;
		setActive(true);

		switch (kind) {
		case 0:
			velocity = 2;
			interval = 2;
			damage = 1;
			range = frameSizes[kind][level];
			health = 100;
			speed = 0;
			setDuration(4);
			setCapacity(4);
			ammo = 32767;
			delay = 0;
			effectFrame = 0;
			break;

		case 1:
			velocity = 1;
			interval = 4;
			damage = 1;
			range = frameSizes[kind][level];
			health = 200;
			speed = 0;
			setDuration(2);
			setCapacity(2);
			ammo = 32767;
			delay = 0;
			effectFrame = 0;
			break;

		case 2:
			velocity = 4;
			interval = 2;
			damage = 4;
			range = frameSizes[kind][level];
			health = 300;
			speed = 0;
			setDuration(4);
			setCapacity(4);
			ammo = 32767;
			delay = 0;
			effectFrame = 0;
			break;

		case 3:
			velocity = 3;
			interval = 3;
			damage = 3;
			range = frameSizes[kind][level];
			health = 400;
			speed = 0;
			setDuration(2);
			setCapacity(2);
			ammo = 32767;
			delay = 0;
			effectFrame = 0;
			break;

		case 4:
			velocity = 6;
			interval = 1;
			damage = 8;
			range = frameSizes[kind][level];
			health = 500;
			speed = 0;
			setDuration(8);
			setCapacity(8);
			ammo = 32767;
			delay = 0;
			effectFrame = 0;
			break;

		case 5:
			velocity = 4;
			interval = 2;
			damage = 8;
			range = frameSizes[kind][level];
			health = 600;
			speed = 0;
			setDuration(4);
			setCapacity(4);
			ammo = 32767;
			delay = 0;
			effectFrame = 0;
			break;

		case 6:
			velocity = 16;
			interval = 2;
			damage = 24;
			range = frameSizes[kind][level];
			health = 800;
			speed = 0;
			setDuration(16);
			setCapacity(16);
			ammo = 32767;
			delay = 0;
			effectFrame = 0;
			break;

		case 8:
			velocity = 2;
			interval = 0;
			damage = baseDamage;
			range = 0;
			health = 3000;
			speed = 1200;
			ammo = 32767;
			delay = 0;
			effectFrame = 0;
			break;

		case 9:
			velocity = 16;
			interval = 0;
			health = 30000;
			speed = 1800;
			ammo = 32767;
			delay = 0;
			// For kind 9 this sets damage 6, duration and capacity 64, and animation 2.
			updateState(0);
			effectFrame = 0;
			break;

		case 10:
			velocity = 0;
			interval = 0;
			range = 0;
			health = 0;
			speed = 0;
			setCapacity(0);
			// Writes the shared static, so it changes the refill target of every sprite.
			maxAmmo = 8;
			ammo = maxAmmo;
			delay = 0;
			updateState(1);
			effectFrame = 0;
			break;

		case 11:
			updateState(0);
			interval = 0;
			damage = 0;
			range = 0;
			setCapacity(0);
			ammo = 32767;
			delay = 0;
			effectFrame = 0;
			break;

		case 12:
			updateState(0);
			break;

		case 13:
			velocity = 2;
			interval = 0;
			damage = baseStep;
			range = 0;
			health = 5000;
			speed = 1400;
			ammo = 32767;
			delay = 0;
			updateState(0);
			effectFrame = 0;
			break;
		}
	}

	public final void moveX(int i) {
		posX += i;
	}

	/**
	 * Wraps to the first entry after the last, so animations loop.
	 */
	public final void nextFrame() {
		frame++;

		if (frame == frames.length)
			frame = 0;

	}

	/**
	 * Delay is twice the missing ammo, capped at 16: maxAmmo 8 with ammo 3 gives 10, and an empty
	 * clip gives 16.
	 */
	public final void updateDelay() {
		int a = ((maxAmmo - ammo) << 1);

		if (a > 16)
			a = 16;

		delay = (byte) a;

	}

	public final void setCapacity(int capacity) {
		this.capacity = (byte) capacity;
	}

	public final void setDamage(byte damage) {
		this.damage = damage;
	}

	/**
	 * Deactivating also cancels any running hit effect, so a reused sprite starts without one.
	 */
	public final void setActive(boolean active) {

		this.active = active;

		if (this.active == false)
			effectFrame = 0;
	}

	/**
	 * Out-of-range frame numbers are ignored rather than clamped.
	 */
	public final void setFrame(int frame) {

		if (frame < 0 || frame >= frames.length)
			return;

		this.frame = (byte) frame;
	}

	public final void setAnimation(byte animIndex) {
		this.animIndex = animIndex;
		this.frames = animations[kind][animIndex];
		this.frame = 0;
	}

	public final void setVelocity(int velocity) {
		this.velocity = (short) velocity;
	}

	/**
	 * Duration is kept at least 1; capacity is then copied from it in updateState.
	 */
	public final void setDuration(int duration) {

		if (duration < 1)
			duration = 1;

		this.duration = (byte) duration;

	}

	public final void setPosition(int x, int y) {
		posX = (short) x;
		posY = (short) y;
	}

	/**
	 * The state is kept in subIndex; kind 8 gets duration 48 minus state, kind 13 gets 64 minus
	 * state, and kind 9 gets 64 minus twice state, so state 5 gives kind 9 a duration of 54 and
	 * animation 0.
	 */
	public final void updateState(int state) {

		subIndex = (byte) state;

		switch (kind) {
		case 8:
			setDuration(48 - state);
			setCapacity(duration);
			return;

		case 9:
			damage = 6;
			range = 0;
			setDuration(64 - state * 2);
			setCapacity(duration);

			if (state == 0) {
				setAnimation((byte) 2);
			} else {
				setAnimation((byte) 0);
			}
			return;

		case 10:
			damage = subIndex;
			return;

		// Velocity comes from GameScreen.maxCapacity and the animation row from the state, so the
		// state must be a valid index into both.
		case 11:
			velocity = GameScreen.maxCapacity[getSubIndex()];
			setAnimation(subIndex);
			return;

		case 12:
			setAnimation(subIndex);
			return;

		case 13:
			setDuration(64 - state);
			setCapacity(duration);
			break;
		}
	}

	/**
	 * Each even delay adds one ammo; a delay of 0 refills to maxAmmo and plays sound 2, overriding
	 * that increment.
	 */
	public final void setDelay(int delay) {
		this.delay = (byte) delay;

		if ((this.delay & 1) == 0)
			ammo++;

		if (this.delay == 0) {
			ammo = maxAmmo;
			GameScreen.playSound((byte) 2);
		}

	}

	/**
	 * Levels outside 0 to 3 are ignored, matching the four columns of frameSizes.
	 */
	public final void setLevel(int level) {
		if (level < 0 || level >= 4)
			return;

		this.level = (byte) level;
	}

	/**
	 * Returns the damage dealt, or 0 if there is no ammo or delay is still running; kind 10
	 * boosted with damage 3 and ammo 5 spends two and returns 6, while with one ammo left it
	 * clears boosted and fires normally.
	 */
	public final byte fire() {
		if (ammo > 0 && delay == 0) {

			if (kind == 10 && boosted) {
				if (ammo >= 2) {
					ammo -= 2;
					return (byte) (damage << 1);
				} else {
					boosted = false;
				}
			}

			ammo--;
			return damage;
		}

		// An empty kind 10 plays sound 2 on a failed shot.
		if (ammo == 0) {
			if (kind == 10) {
				GameScreen.playSound((byte) 2);
			}
		}

		return 0;
	}

	/**
	 * Ignored while an effect is running; types below 5 start at 42 with sound 1, others at 52
	 * with sound 0.
	 */
	public final void startEffect(byte type) {

		if (this.effectFrame != 0)
			return;

		if (type < 5) {
			effectFrame = 42;
			GameScreen.playSound((byte) 1);
		} else {
			effectFrame = 52;
			GameScreen.playSound((byte) 0);
		}
	}
}
