/*
 * Pools homing shots in g.particles in the same way as bullets: spare slots chain from
 * g.pickupFree, and live ones run from g.particleHead to the tail g.particleFree. spawn places a
 * shot at the plane and picks a g.bullets entry as its target through findCell. step steers the
 * shot, caps its speed, moves and culls it, and calls checkHit, which damages the first
 * overlapping live entry and frees the shot.
 */
package selmerio;

public class Shot {
	static void unlink(Gameplay g, Shot h) {
		if (h.prevIndex == -1) {
			g.particleHead = h.nextIndex;
		} else {
			g.particles[h.prevIndex].nextIndex = h.nextIndex;
		}
		if (h.nextIndex != -1) {
			g.particles[h.nextIndex].prevIndex = h.prevIndex;
		} else {
			g.particleFree = h.prevIndex;
		}
		h.nextIndex = g.pickupFree;
		g.pickupFree = h.slot;
		g.spawnCount--;
	}

	static void spawn(Gameplay g, byte type, int dx, int dy) {
		if (g.pickupFree == -1) {
			return;
		}
		Shot h = g.particles[g.pickupFree];
		g.pickupFree = h.nextIndex;
		if (g.particleFree != -1) {
			g.particles[g.particleFree].nextIndex = h.slot;
		} else {
			g.particleHead = h.slot;
		}
		h.prevIndex = g.particleFree;
		h.nextIndex = -1;
		g.particleFree = h.slot;
		h.kind = type;
		h.posX = (short) (g.planeX + dx);
		h.posY = (short) (g.planeY + dy);
		h.velX = 0;
		h.velY = 0;
		h.angle = 0;
		Shot.findCell(g, h);
	}

	static void findCell(Gameplay g, Shot h) {
		if (g.wave + g.tick == 0) {
			h.cellIndex = -1;
			return;
		} else {
			// When lookup is below tick it counts into lane 2, otherwise into lane 0 after
			// subtracting tick. For example, tick 3, wave 2 and lookup 4 picks the second eligible
			// entry of lane 0.
			short lookup = (short) MathUtil.random(g.game.frame, g.tick + g.wave);
			short walk = (short) g.laneHeads[lookup < g.tick? 2 : 0];
			h.cellIndex = (short) (lookup < g.tick ? lookup : lookup - g.tick);
			do {
				// cellIndex doubles as the countdown over live, paused entries. If the walk ends
				// first, walk is -1 and the shot has no target.
				if (g.bullets[walk].health > 0 && g.bullets[walk].paused && (--h.cellIndex) < 0) {
					break;
				}
				walk = (short) g.bullets[walk].nextIndex;
			} while (walk != -1);
			h.cellIndex = walk;
		}
	}

	static boolean isOutOfBounds(Shot h) {
		return h.posY < -80 || h.posY > 3200 + 80 || h.posX < -80 || h.posX > 2400 + 80;
	}

	static void step(Gameplay g, Shot h) {
		if (h.cellIndex == -1 || g.bullets[h.cellIndex].health <= 0) {
			Shot.findCell(g, h);
		}
		if (h.cellIndex == -1) {
			// With no target, the shot speeds up toward smaller posY.
			h.velY -= 6;
		} else {
			byte attr = MathUtil.angle(h.posX - g.bullets[h.cellIndex].posY, h.posY - g.bullets[h.cellIndex].posX);
			h.velX -= MathUtil.cos(attr) / 100;
			h.velY += MathUtil.sin(attr) / 100;
		}
		byte attr = MathUtil.angle(h.velX, h.velY);
		// When the squared speed exceeds 2500, the velocity is reset along the current heading to
		// cos/20 and -sin/20.
		if (h.velX * h.velX + h.velY * h.velY > 2500) {
			h.velX = (short) (MathUtil.cos(attr) / 20);
			h.velY = (short) (-MathUtil.sin(attr) / 20);
		}
		// This maps the angle to one of 12 sprite frames: 0 and 35 give frame 0, and 2 gives frame
		// 1.
		h.angle = (byte) ((attr + 37) % 36 / 3);
		h.posX += h.velX;
		h.posY += h.velY;
		if (Shot.isOutOfBounds(h)) {
			Shot.unlink(g, h);
			return;
		}
		if (Shot.checkHit(g, h)) {
			return;
		}
	}

	static boolean checkHit(Gameplay g, Shot h) {
		for (byte db = 0; db <= 2; db += 2) {
			short walk = (short) g.laneHeads[db + 1];
			while (walk != -1) {
				// Lanes 1 and 3 are walked through prevIndex. Marking a hit entry as paused makes
				// it a target that findCell can pick.
				if (g.bullets[walk].health > 0 && MathUtil.overlaps(h.posX, h.posY, 80, 80, g.bullets[walk].posY, g.bullets[walk].posX, g.spawns[g.bullets[walk].typeId].x, g.spawns[g.bullets[walk].typeId].y)) {
					g.bullets[walk].paused = true;
					Projectile.spawn(g, (byte) 1, false, h.posX, (short) (h.posY - 100));
					g.bullets[walk].health -= 8;
					Shot.unlink(g, h);
					return true;
				}
				walk = (short) g.bullets[walk].prevIndex;
			}
		}
		return false;
	}

	static void draw(Gameplay g, Shot h) {
		SpriteDrawer.drawRegion(g.game.backGraphics, g.shotImage, h.angle * 16, 36, h.posX / 10 - 4, h.posY / 10 - 4, 16, 16);
	}

	byte slot;
	byte kind;
	byte angle;
	short cellIndex;
	short velX;
	short velY;
	short posX;
	short posY;
	byte nextIndex;
	byte prevIndex;

	public Shot(byte index) {
		this.slot = index;
	}
}
