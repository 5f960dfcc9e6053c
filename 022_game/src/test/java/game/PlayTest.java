package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** The game as Midlet starts it, its loop stepped by hand. */
public class PlayTest {

	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--device",
				"devices/240x320/device.xml", Midlet.class.getName() });
		for (int i = 0; i < 1800 && !(current() instanceof GameScreen); i++) // up to 90 s on a busy machine
			Thread.sleep(50);
		game = (GameScreen) current();
		// the loop ends with the MIDlet's instance: the tests step it by hand
		Midlet.instance = null;
		// Waits until no thread is inside GameScreen.run, so the tests' own update() calls are the
		// only ones.
		for (int i = 0; i < 1800 && java.util.Arrays.deepToString(Thread.getAllStackTraces().values().toArray()).contains("GameScreen.run("); i++)
			Thread.sleep(50);
	}

	static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	@Before
	public void play() {
		// Sprite's flags are static and outlive each test, so every test starts with them off.
		Sprite.soundOn = false;
		Sprite.hardMode = false;
		game.newGame();
		game.banner = 0;
		// No banner and nothing left to spawn, so only the enemies a test places are on the field.
		game.toSpawn = 0;
	}

	// an enemy as spawn() sets it, at a given place
	static Sprite enemy(int i, int kind, int x, int level) {
		Sprite e = game.enemies[i];
		// Row y is 150 plus 40 per level: level 0 sits at 150, level 3 at 270.
		e.init((byte) kind, x, 150 + level * 40, level);
		game.kinds[i] = (byte) kind;
		game.hp[i] = e.getHealth();
		return e;
	}

	static void aimAt(Sprite e) {
		game.aim.setPosition(e.getPosX() + 3, e.getPosY() + 3);
	}

	static void frame() {
		game.paint(Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void aDayIsPlayedWithKeysAndTheNextIsHarder() {
		game.toSpawn = 4;
		for (int i = 0; i < 25; i++)
			game.update();
		Sprite e = game.enemies[0];
		assertTrue(e.getPosX() < e.getRange());

		// the crosshair walks onto it with the arrow keys, then FIRE hits it
		game.aim.setPosition(e.getPosX() + 3 - 16, e.getPosY() + 3 + 16);
		game.keyPressed(game.getKeyCode(Canvas.RIGHT));
		game.keyPressed(game.getKeyCode(Canvas.RIGHT));
		game.keyPressed(game.getKeyCode(Canvas.UP));
		game.keyPressed(game.getKeyCode(Canvas.UP));
		assertEquals(0, game.target());
		game.keyPressed(Canvas.KEY_NUM5);
		assertEquals(Sprite.maxAmmo - 1, game.gun.getAmmo());
		assertTrue(game.hp[0] < e.getHealth());
		frame();

		// the day ends once its enemies are gone
		for (int i = 0; i < game.enemies.length; i++)
			game.enemies[i].setActive(false);
		game.toSpawn = 0;
		game.update();
		assertEquals(2, GameScreen.day);
		assertEquals(6, game.toSpawn);
		frame();
	}

	@Test
	public void aTapAimsAndFires() {
		Sprite e = enemy(0, 0, 60, 2);
		game.pointerPressed(e.getPosX() + 5, e.getPosY() + 5);
		assertEquals(Sprite.stateDie, e.getAnimIndex());
		for (int i = 0; i < 6; i++)
			game.update();
		assertFalse(e.isActive());
		// a tap on bare ground spends a round and hurts no one
		Sprite f = enemy(1, 1, 60, 0);
		game.pointerPressed(200, 300);
		assertEquals(Sprite.maxAmmo - 2, game.gun.getAmmo());
		assertEquals(f.getHealth(), game.hp[1]);
	}

	@Test
	public void hitsHurtThenKill() {
		Sprite e = enemy(0, 1, 60, 0);
		aimAt(e);
		game.shoot();
		assertEquals(100, game.hp[0]);
		assertEquals(Sprite.stateHurt, e.getAnimIndex());
		for (int i = 0; i < e.getFrames().length; i++)
			game.update();
		assertEquals(Sprite.stateWalk, e.getAnimIndex());
		game.shoot();
		assertEquals(Sprite.stateDie, e.getAnimIndex());
		// a dying enemy is no target; kind 9 has no death to play and is gone at once
		assertEquals(-1, game.target());
		Sprite big = enemy(1, 9, 60, 3);
		// Health set so that a single shot ends it.
		game.hp[1] = 100;
		aimAt(big);
		game.shoot();
		assertFalse(big.isActive());
	}

	@Test
	public void theMagazineEmptiesAndReloads() {
		for (int i = 0; i < 8; i++)
			game.shoot();
		assertEquals(0, game.gun.getAmmo());
		game.shoot();
		// The shot on an empty magazine starts a 16-frame reload: 2 frames per missing round, as 3
		// spent giving 6 shows below.
		assertEquals(16, game.gun.getDelay());
		game.update();
		game.update();
		// Rounds come back one per two updates, and a shot during the reload spends none.
		assertEquals(1, game.gun.getAmmo());
		game.shoot();
		assertEquals(1, game.gun.getAmmo());
		for (int i = 0; i < 14; i++)
			game.update();
		assertEquals(8, game.gun.getAmmo());
		assertEquals(0, game.gun.getDelay());
		// '1' reloads a part-spent magazine and nothing while full
		game.keyPressed(Canvas.KEY_NUM1);
		assertEquals(0, game.gun.getDelay());
		game.shoot();
		game.shoot();
		game.shoot();
		game.keyPressed(Canvas.KEY_NUM1);
		assertEquals(6, game.gun.getDelay());
	}

	@Test
	public void theBoostedShotCostsTwoAndHitsTwice() {
		Sprite e = enemy(0, 3, 60, 1);
		aimAt(e);
		game.shoot();
		game.keyPressed(Canvas.KEY_NUM0);
		assertTrue(Sprite.boosted);
		frame();
		game.shoot();
		// After the plain shot 7 rounds are left; the boosted one takes two, leaving 5.
		assertEquals(5, game.gun.getAmmo());
		assertEquals(100, game.hp[0]);
		game.shoot();
		game.shoot();
		// one round left: the boost goes off and a plain shot is fired
		assertEquals(1, game.gun.getAmmo());
		game.shoot();
		assertFalse(Sprite.boosted);
		assertEquals(0, game.gun.getAmmo());
	}

	@Test
	public void enemiesWalkToTheirRangeAndBreakThrough() {
		Sprite e = enemy(0, 4, 40, 0);
		for (int i = 0; i < 5; i++)
			game.update();
		assertEquals(Sprite.stateWalk, e.getAnimIndex());
		game.update();
		// Kind 4, set at x 40, stops at x 76 on the sixth update and turns to attack.
		assertEquals(76, e.getPosX());
		assertEquals(Sprite.stateAttack, e.getAnimIndex());
		for (int i = 0; i < 7; i++)
			game.update();
		// Seven updates of attack cost the wall 8 hit points.
		assertEquals(300 - 8, game.wallHp);
		// hard mode doubles their blows
		Sprite.hardMode = true;
		game.toSpawn = 1;
		game.spawn(1);
		// Base blow per kind, indexed by kind; hard mode doubles it.
		assertEquals(game.enemies[1].getDamage(), 2 * new int[] { 1, 1, 4, 3, 8, 8, 24 }[game.kinds[1]]);
		game.enemies[1].setActive(false);
		// the wall shows its damage, then falls
		game.wallHp = 101;
		for (int i = 0; i < 7; i++)
			game.update();
		// At 101 the wall's image shows damage frame 2.
		assertEquals(2, game.wall.getSubIndex());
		game.wallHp = 5;
		for (int i = 0; i < 7; i++)
			game.update();
		assertEquals(GameScreen.OVER, game.screen);
		frame();
		game.keyPressed(game.getKeyCode(Canvas.FIRE));
		assertEquals(GameScreen.MENU, game.screen);
	}

	@Test
	public void bigUnitsComeFasterOnLaterDays() {
		Sprite e = new Sprite();
		e.init((byte) 8, 0, 0, 0);
		GameScreen.day = 10;
		assertEquals(0, e.getSpeed());
		GameScreen.day = 11;
		// Speed stays 0 through day 10, is 600 from day 11 and 1200 by day 31.
		assertEquals(600, e.getSpeed());
		GameScreen.day = 31;
		assertEquals(1200, e.getSpeed());
		// every fifth day ends with one
		GameScreen.day = 5;
		game.toSpawn = 1;
		game.spawn(0);
		assertEquals(8, game.kinds[0]);
	}

	@Test
	public void soundsPlayOnlyWhenOn() {
		Sprite e = enemy(0, 1, 60, 0);
		aimAt(e);
		game.shoot();
		// Sound slots as these checks use them: 0 a hit, 1 a blow on the wall, 2 an empty
		// magazine.
		assertNull(GameScreen.players[0]);
		Sprite.soundOn = true;
		enemy(0, 1, 60, 0);
		game.shoot();
		assertNotNull(GameScreen.players[0]);
		// a blow on the wall, then an empty magazine
		enemy(1, 4, 75, 0).setAnimation(Sprite.stateAttack);
		assertNull(GameScreen.players[1]);
		for (int i = 0; i < 7; i++)
			game.update();
		assertNotNull(GameScreen.players[1]);
		for (int i = 0; i < 6; i++)
			game.shoot();
		assertNull(GameScreen.players[2]);
		game.shoot();
		assertNotNull(GameScreen.players[2]);
	}
}
