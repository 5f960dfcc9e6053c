/*
 * Pools enemy bullets in a fixed array linked by byte indices. Spare slots form a singly linked
 * list from g.spareHead, and live ones form a doubly linked list from g.enemyHead to its tail
 * g.bulletFree. runPattern turns a unit's frameTimer into volleys through spawnBullet, which takes
 * a spare slot, appends it to the live list and sets its velocity from an angle. update then moves
 * and animates each live bullet, and it either frees the bullet through release (when culled or on
 * a hit) or draws it. Positions are divided by 10 only when drawing.
 */
package selmerio;

public class Enemy {
	// Five bytes per bullet type: source x, source y, width, height, frame count.
	static final byte[] spriteData = { 0, 0, 6, 13, 3, 18, 0, 7, 13, 3, 39, 0, 8, 13, 3, 63, 0, 8, 13, 3, 87, 0, 7, 13, 3, 0, 13, 13, 12, 3, 39, 13, 13, 11, 3, 78, 13, 13, 11, 3, 0, 26, 13, 13, 3, 39, 26, 11, 13, 3, 72, 26, 11, 13, 3, 0, 39, 10, 10, 8, 80, 39, 15, 15, 2, 0, 49, 6, 6, 8, 48, 49, 8, 8, 1, 56, 49, 8, 8, 1 };

	/**
	 * Lets a bullet drift 60 units (6 after the divide by 10 in draw) past the 0..2400 by 0..3200
	 * field before it is culled.
	 */
	static boolean isOutOfBounds(Enemy e) {
		return e.posY < -60 || e.posY > 3200 + 60 || e.posX < -60 || e.posX > 2400 + 60;
	}

	/**
	 * Patches the head when e is first and the tail g.bulletFree when e is last, then pushes e
	 * onto the spare list. e must currently be live. Afterwards e.nextIndex points into the spare
	 * list, so a loop walking live bullets must read the next index before calling update.
	 */
	static void release(Gameplay g, Enemy e) {
		if (e.prevIndex == -1) {
			g.enemyHead = e.nextIndex;
		} else {
			g.enemies[e.prevIndex].nextIndex = e.nextIndex;
		}
		if (e.nextIndex != -1) {
			g.enemies[e.nextIndex].prevIndex = e.prevIndex;
		} else {
			g.bulletFree = e.prevIndex;
		}
		e.nextIndex = g.spareHead;
		g.spareHead = e.slot;
	}

	/**
	 * Returns 0 without spawning when no slot is spare, while g.shakeTimer is positive, or when
	 * type is outside 0..15. Callers that fan shots around the return value then fan around angle
	 * 0. Mode 0 aims at the plane shifted by (dx, dy), mode 2 aims at the point (dx, dy), and
	 * other modes keep the given angle. The used angle is returned.
	 */
	static byte spawnBullet(Gameplay g, int type, int x, int y, int speed, int mode, int angle, int dx, int dy) {
		if (g.spareHead == -1 || g.shakeTimer > 0 || type < 0 || type > 15) {
			return 0;
		}
		Enemy e = g.enemies[g.spareHead];
		// The slot leaves the spare list before its nextIndex is reused as a live-list link below.
		g.spareHead = e.nextIndex;
		// Appending at the tail keeps live bullets in spawn order. A tail of -1 means the list is
		// empty, so the new slot also becomes the head.
		if (g.bulletFree != -1) {
			g.enemies[g.bulletFree].nextIndex = e.slot;
		} else {
			g.enemyHead = e.slot;
		}
		e.prevIndex = g.bulletFree;
		e.nextIndex = -1;
		g.bulletFree = e.slot;
		e.frame = 0;
		e.kind = (byte) type;
		e.posX = (short) x;
		e.posY = (short) y;
		if (mode == 0) {
			angle = MathUtil.angle(g.planeX + dx - x, g.planeY + dy - y);
		} else if (mode == 2) {
			angle = MathUtil.angle(dx - x, dy - y);
		}
		e.velX = (short) (speed * MathUtil.cos((byte) angle) / 1000);
		// The sine term is negated, so a positive sine moves the bullet toward smaller posY.
		// Integer division truncates both components toward zero.
		e.velY = (short) (-speed * MathUtil.sin((byte) angle) / 1000);
		return (byte) angle;
	}

	static void update(Gameplay g, Enemy e) {
		e.posX += e.velX;
		e.posY += e.velY;
		// Each sprite frame stays up for 6 updates, because draw shows frame/6. With 3 frames the
		// counter runs 0..17 and then wraps. Since frame is a byte, frameCount*6 must stay below
		// 128.
		if (++e.frame >= Enemy.spriteData[e.kind * 5 + 4] * 6) {
			e.frame = 0;
		}
		// Culling comes before the hit test and the draw, so a bullet that leaves the field is
		// freed without being drawn.
		if (Enemy.isOutOfBounds(e)) {
			Enemy.release(g, e);
			return;
		} else if (g.cycleTimer == 0 && MathUtil.overlaps(g.planeX, g.planeY, 80, 130, e.posX, e.posY, Enemy.spriteData[e.kind * 5 + 2] / 2, Enemy.spriteData[e.kind * 5 + 3] / 2)) {
			g.cycleTimer = 1;
			Enemy.release(g, e);
			return;
		}
		Enemy.draw(g, e);
	}

	static void draw(Gameplay g, Enemy e) {
		// The source x walks a horizontal strip: the base x plus (frame/6) times the width, so
		// frame 13 reads two widths along. The sprite is centred on posX/10, posY/10.
		SpriteDrawer.drawRegion(g.game.backGraphics, g.bulletImage, Enemy.spriteData[e.kind * 5] + e.frame / 6 * Enemy.spriteData[e.kind * 5 + 2], Enemy.spriteData[e.kind * 5 + 1], e.posX / 10 - Enemy.spriteData[e.kind * 5 + 2] / 2, e.posY / 10 - Enemy.spriteData[e.kind * 5 + 3] / 2, Enemy.spriteData[e.kind * 5 + 2], Enemy.spriteData[e.kind * 5 + 3]);
	}

	/**
	 * Fires pattern pat for unit u on this call, based on u.frameTimer. Nothing happens when
	 * frameTimer is negative or pat is outside 0..24. Patterns 8, 16 to 18 and 22 to 24 keep their
	 * own schedules and ignore force; the others fire on frameTimer 0 or whenever force is set.
	 * Each call passes u.posY as the bullet x and u.posX as the bullet y, matching the aiming in
	 * 12, 14, 16 and 24. Speeds grow with menu difficulty, so 20 + level * 10 gives 40 at level 2.
	 */
	static void runPattern(Gameplay g, Unit u, byte pat, boolean force) {
		if (u.frameTimer < 0) {
			return;
		} else if (pat < 0 || pat > 24) {
			return;
		} else if (pat == 0) {
			if (u.frameTimer == 0 || force) {
				// Patterns 0 to 4 fire one shot aimed at the plane. Patterns 1 and 2 shift the aim
				// point by -250 and 250 on y, and 3 and 4 do the same on x.
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 10, 0, 0, 0, 0);
			}
			return;
		} else if (pat == 1) {
			if (u.frameTimer == 0 || force) {
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 10, 0, 0, 0, -250);
			}
			return;
		} else if (pat == 2) {
			if (u.frameTimer == 0 || force) {
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 10, 0, 0, 0, 250);
			}
			return;
		} else if (pat == 3) {
			if (u.frameTimer == 0 || force) {
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 10, 0, 0, -250, 0);
			}
			return;
		} else if (pat == 4) {
			if (u.frameTimer == 0 || force) {
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 10, 0, 0, 250, 0);
			}
			return;
		} else if (pat == 5) {
			if (u.frameTimer == 0 || force) {
				// Patterns 5 to 7 use the fixed angle 27 instead of aiming. Pattern 6 fires two
				// shots 140 units either side of the unit.
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 10, 1, 27, 0, 0);
			}
			return;
		} else if (pat == 6) {
			if (u.frameTimer == 0 || force) {
				Enemy.spawnBullet(g, u.param, u.posY - 70 * 2, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 10, 1, 27, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY + 70 * 2, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 10, 1, 27, 0, 0);
			}
			return;
		} else if (pat == 7) {
			if (u.frameTimer == 0 || force) {
				// The outer shots use angles 24 and 30, three steps either side of the middle
				// shot, with fixed types 10 and 9.
				Enemy.spawnBullet(g, (byte) 0, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, 27, 0, 0);
				Enemy.spawnBullet(g, (byte) 10, u.posY - 50 * 2, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, 24, 0, 0);
				Enemy.spawnBullet(g, (byte) 9, u.posY + 50 * 2, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, 30, 0, 0);
			}
			return;
		} else if (pat == 8) {
			// Fires pattern 6's pair at frameTimer 0, 20 and 40, three pairs in all.
			if (u.frameTimer == 0 || u.frameTimer == 20 || u.frameTimer == 40) {
				Enemy.spawnBullet(g, u.param, u.posY - 70 * 2, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 10, 1, 27, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY + 70 * 2, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 10, 1, 27, 0, 0);
			}
			return;
		} else if (pat == 9) {
			if (u.frameTimer == 0 || force) {
				// db takes 0, 2, 4, 6 and 8, giving five shots 100 units apart from -200 to +200
				// around the unit, with angles 23 to 31.
				for (byte db = 0; db <= 8; db += 2) {
					Enemy.spawnBullet(g, u.param, u.posY - 25 * 2 * 4 + 25 * 2 * db, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, 23 + db, 0, 0);
				}
			}
			return;
		} else if (pat == 10) {
			// Fires one shot per call for frameTimer 0..17 at angle 2*frameTimer, sweeping from 0
			// to 34. Pattern 11 sweeps back from 36 to 2.
			if (u.frameTimer < 18 || force) {
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 15 + g.game.midlet.menuScene.difficultyLevel * 5, 1, u.frameTimer * 2, 0, 0);
			}
			return;
		} else if (pat == 11) {
			if (u.frameTimer < 18 || force) {
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 15 + g.game.midlet.menuScene.difficultyLevel * 5, 1, (18 - u.frameTimer) * 2, 0, 0);
			}
			return;
		} else if (pat == 12) {
			if (u.frameTimer == 0 || force) {
				// Patterns 12, 14 and 16 compute the aim themselves and fire only the side shots,
				// leaving a gap on the plane. Patterns 13, 15 and 17 fire the aimed shot and reuse
				// its returned angle for the sides.
				byte attr = MathUtil.angle(g.planeX - u.posY, g.planeY - u.posX);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr - 2, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr + 2, 0, 0);
			}
			return;
		} else if (pat == 13) {
			if (u.frameTimer == 0 || force) {
				byte attr = Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 0, 0, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr - 3, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr + 3, 0, 0);
			}
			return;
		} else if (pat == 14) {
			if (u.frameTimer == 0 || force) {
				byte attr = MathUtil.angle(g.planeX - u.posY, g.planeY - u.posX);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr - 2, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr + 2, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr - 5, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr + 5, 0, 0);
			}
			return;
		} else if (pat == 15) {
			if (u.frameTimer == 0 || force) {
				byte attr = Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 0, 0, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr - 3, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr + 3, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr - 6, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr + 6, 0, 0);
			}
			return;
		} else if (pat == 16) {
			// Repeats pattern 12's pair at frameTimer 0 and 20.
			if (u.frameTimer == 0 || u.frameTimer == 20) {
				byte attr = MathUtil.angle(g.planeX - u.posY, g.planeY - u.posX);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr - 2, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr + 2, 0, 0);
			}
			return;
		} else if (pat == 17) {
			// Repeats pattern 13's volley at frameTimer 0 and 20.
			if (u.frameTimer == 0 || u.frameTimer == 20) {
				byte attr = Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 0, 0, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr - 3, 0, 0);
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr + 3, 0, 0);
			}
			return;
		} else if (pat == 18) {
			// Runs only at frameTimer 0, 30, 60, 90 and 120. At 0 it fires one aimed shot. After
			// that, 11 + frameTimer/30 selects patterns 12 to 15 in turn, forced because
			// frameTimer is no longer 0.
			if (u.frameTimer > 30 * 4 || u.frameTimer % 30 != 0) {
				return;
			} else if (u.frameTimer == 0) {
				Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 0, 0, 0, 0);
			} else {
				Enemy.runPattern(g, u, (byte) (11 + u.frameTimer / 30), true);
			}
		} else if (pat == 19) {
			if (u.frameTimer == 0 || force) {
				// db takes 0, 3, ..., 33, giving a ring of 12 shots three angle steps apart.
				for (byte db = 0; db <= 33; db += 3) {
					Enemy.spawnBullet(g, u.param, u.posY, u.posX, 30 + g.game.midlet.menuScene.difficultyLevel * 10, 1, db, 0, 0);
				}
			}
			return;
		} else if (pat == 20) {
			// Without force, shots come at frameTimer 0, 3, ..., 21, eight in all.
			if (u.frameTimer % 3 != 0 || u.frameTimer > 21) {
				if (!force) {
					return;
				}
			}
			Enemy.spawnBullet(g, (byte) 0, u.posY, u.posX, 40 + g.game.midlet.menuScene.difficultyLevel * 10, 1, 27, 0, 0);
		} else if (pat == 21) {
			// Without force, fires at frameTimer 0, 3, ..., 39. The type, both position offsets,
			// the speed and the angle each come from a MathUtil.random call on u.step.
			if ((u.frameTimer % 3 != 0 || u.frameTimer > 13 * 3) && !force) {
				return;
			}
			Enemy.spawnBullet(g, MathUtil.random(u.step, 18), u.posY + MathUtil.random(u.step, 100) - 50, u.posX + MathUtil.random(u.step, 100) - 50, MathUtil.random(u.step, 40) + 5, 1, MathUtil.random(u.step, 36), 0, 0);
		} else if (pat == 22) {
			// In each 200-tick cycle, a ring of 12 type-14 shots fires at 0 and a ring of type-15
			// shots at 70. An aimed three-shot spread fires at every frameTimer that leaves 30 mod
			// 60, such as 30, 90 and 150.
			if (u.frameTimer % 200 == 0) {
				for (byte db = 0; db <= 33; db += 3) {
					Enemy.spawnBullet(g, (byte) 14, u.posY, u.posX, 35 + g.game.midlet.menuScene.difficultyLevel * 5, 1, db, 0, 0);
				}
			}
			if (u.frameTimer % 200 == 70) {
				for (byte db = 0; db <= 33; db += 3) {
					Enemy.spawnBullet(g, (byte) 15, u.posY, u.posX, 35 + g.game.midlet.menuScene.difficultyLevel * 5, 1, db, 0, 0);
				}
			}
			if (u.frameTimer % 60 != 60 / 2) {
				return;
			}
			byte attr = Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 0, 0, 0, 0);
			Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr - 3, 0, 0);
			Enemy.spawnBullet(g, u.param, u.posY, u.posX, 25 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr + 3, 0, 0);
		} else if (pat == 23) {
			// During the first 108 ticks of each 200, every third tick fires two shots. Their
			// angles use the raw frameTimer/3, so they mirror around 9, for example -9 and 27 at
			// frameTimer 0.
			if (u.frameTimer % 200 < 36 * 3 && u.frameTimer % 3 == 0) {
				Enemy.spawnBullet(g, (byte) 14, u.posY, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 5, 1, u.frameTimer / 3 - 9, 0, 0);
				Enemy.spawnBullet(g, (byte) 14, u.posY, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 5, 1, 9 * 3 - u.frameTimer / 3, 0, 0);
			}
			// Fires pairs 140 units apart at remainders 40, 50 and 60 of frameTimer mod 120.
			if (u.frameTimer % 120 == 20 * 2 || u.frameTimer % 120 == 25 * 2 || u.frameTimer % 120 == 30 * 2) {
				Enemy.spawnBullet(g, (byte) 15, u.posY - 70 * 2, u.posX, 30 + g.game.midlet.menuScene.difficultyLevel * 10, 1, -9, 0, 0);
				Enemy.spawnBullet(g, (byte) 15, u.posY + 70 * 2, u.posX, 30 + g.game.midlet.menuScene.difficultyLevel * 10, 1, -9, 0, 0);
			}
			if (u.frameTimer % 160 != 35) {
				return;
			}
			// At remainder 35 mod 160, fires a ring of 18 type-13 shots with db from 0 to 34 in
			// steps of 2.
			for (byte db = 0; db < 36; db += 2) {
				Enemy.spawnBullet(g, (byte) 13, u.posY, u.posX, 30 + g.game.midlet.menuScene.difficultyLevel * 10, 1, db, 0, 0);
			}
		} else if (pat == 24) {
			// Pattern 24 layers four schedules: an aimed three-shot spread at 20 mod 30, and an
			// aimed pair 200 units apart at 10 mod 40. It also fires two streams mirrored around
			// angle 9 on even ticks of the first 72 in each 200, and nine volleys of three shots
			// 180 apart at frameTimer 0, 3, ..., 24.
			if (u.frameTimer % 30 == 20) {
				byte attr = Enemy.spawnBullet(g, (byte) 12, u.posY, u.posX, 30 + g.game.midlet.menuScene.difficultyLevel * 10, 0, 0, 0, 0);
				Enemy.spawnBullet(g, (byte) 12, u.posY, u.posX, 30 + g.game.midlet.menuScene.difficultyLevel * 10, 1, attr - 3, 0, 0);
				Enemy.spawnBullet(g, (byte) 12, u.posY, u.posX, 30 + g.game.midlet.menuScene.difficultyLevel * 10, 1, attr + 3, 0, 0);
			}
			if (u.frameTimer % 40 == 10) {
				byte attr = MathUtil.angle(g.planeX - u.posY, g.planeY - u.posX);
				Enemy.spawnBullet(g, (byte) 13, u.posY - 50 * 2, u.posX, 15 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr - 2, 0, 0);
				Enemy.spawnBullet(g, (byte) 13, u.posY + 50 * 2, u.posX, 15 + g.game.midlet.menuScene.difficultyLevel * 5, 1, attr + 2, 0, 0);
			}
			if (u.frameTimer % 200 < 36 * 2 && u.frameTimer % 2 == 0) {
				Enemy.spawnBullet(g, (byte) 15, u.posY, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 5, 1, u.frameTimer / 2 + 9, 0, 0);
				Enemy.spawnBullet(g, (byte) 15, u.posY, u.posX, 20 + g.game.midlet.menuScene.difficultyLevel * 5, 1, 9 - u.frameTimer / 2, 0, 0);
			}
			if (u.frameTimer % 3 == 0 && u.frameTimer >= 0 && u.frameTimer <= 8 * 3) {
				Enemy.spawnBullet(g, (byte) 0, u.posY - 90 * 2, u.posX + 40 * 2, 40 + g.game.midlet.menuScene.difficultyLevel * 15, 1, 27, 0, 0);
				Enemy.spawnBullet(g, (byte) 0, u.posY, u.posX + 40 * 2, 40 + g.game.midlet.menuScene.difficultyLevel * 15, 1, 27, 0, 0);
				Enemy.spawnBullet(g, (byte) 0, u.posY + 90 * 2, u.posX + 40 * 2, 40 + g.game.midlet.menuScene.difficultyLevel * 15, 1, 27, 0, 0);
			}
		}
	}

	/**
	 * This is the bullet's own index in g.enemies, set once by the constructor and written into
	 * neighbours' links and the spare head.
	 */
	byte slot;
	byte kind;
	byte frame;
	short posX;
	short posY;
	short velX;
	short velY;
	/**
	 * These are byte links into g.enemies, where -1 ends a list. prevIndex matters only while the
	 * bullet is live.
	 */
	byte nextIndex;
	byte prevIndex;

	public Enemy(byte index) {
		this.slot = index;
	}
}
