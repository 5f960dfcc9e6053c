package LanroFen;

import javax.microedition.lcdui.Image;

/**
 * Loads the map sprites into the GameScreen arrays: /tN.png terrain and items, /mN.png monsters
 * and /sN.png specials as two animation frames side by side, /hN.png the hero's three poses per
 * direction, /eN.png the two halves of an opening door, and four number icons from /all.png.
 */
public class SpriteLoader {
	public DemonTower midlet;
	public GameScreen state;

	public SpriteLoader(DemonTower midlet, GameScreen state) {
		this.midlet = midlet;
		this.state = state;
	}

	/**
	 * A file that fails to load leaves its slot null; cut skips a null strip, so those frames keep
	 * their earlier value.
	 */
	public void loadSprites() {
		int i;
		for (i = 0; i < state.tileImages.length; i++) {
			state.tileImages[i] = load("/t" + i + ".png");
		}
		for (i = 0; i < state.monsterImages.length; i++) {
			cut(load("/m" + i + ".png"), state.monsterImages[i]);
		}
		for (i = 0; i < state.specialImages.length; i++) {
			cut(load("/s" + i + ".png"), state.specialImages[i]);
		}
		for (i = 0; i < state.cursorImages.length; i++) {
			cut(load("/h" + i + ".png"), state.cursorImages[i]);
		}
		for (i = 0; i < state.effectImages.length; i++) {
			cut(load("/e" + i + ".png"), state.effectImages[i]);
		}
		Image icons = load("/all.png");
		// The icons in /all.png are 15x15 cells side by side, so icon i starts at x = 15 * i; the
		// third starts at 30.
		for (i = 0; icons != null && i < state.numberImages.length; i++) {
			state.numberImages[i] = Image.createImage(icons, 15 * i, 0, 15, 15, 0);
		}
	}

	Image load(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Splits a strip into frames.length frames of equal width.
	 */
	void cut(Image strip, Image[] frames) {
		if (strip == null) {
			return;
		}
		// Integer division: a strip whose width is not a multiple of the frame count loses the
		// leftover columns on the right.
		int w = strip.getWidth() / frames.length;
		for (int f = 0; f < frames.length; f++) {
			frames[f] = Image.createImage(strip, f * w, 0, w, strip.getHeight(), 0);
		}
	}
}
