/*
 * Runs per-mover sprite animation from one of five fixed frame tables chosen by the pattern
 * string. The constructor fills the table, and an unrecognised string leaves it empty, so advance
 * and draw then return at once. Each row is {a, b, frame count, base frame, ping-pong flag}. It is
 * looked up through the mover's patternKey. advance moves the mover's frameIndex on, and draw
 * turns that index into a sprite frame.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class PatternLoader {
	public String pattern;
	private Hashtable patterns = new Hashtable();

	public PatternLoader(String pattern) {
		this.pattern = pattern;

		if (pattern.equals("1*1*1")) {
			addPattern(new short[]{0, 0, 1, 0, 0});
			addPattern(new short[]{1, 0, 1, 0, 0});
			addPattern(new short[]{2, 0, 1, 0, 0});
			addPattern(new short[]{3, 0, 1, 0, 0});
			addPattern(new short[]{0, 1, 1, 0, 0});
			addPattern(new short[]{1, 1, 1, 0, 0});
			addPattern(new short[]{2, 1, 1, 0, 0});
			addPattern(new short[]{3, 1, 1, 0, 0});
		} else if (pattern.equals("1*1*2")) {
			addPattern(new short[]{0, 0, 2, 0, 0});
			addPattern(new short[]{1, 0, 2, 0, 0});
			addPattern(new short[]{2, 0, 2, 0, 0});
			addPattern(new short[]{3, 0, 2, 0, 0});
			addPattern(new short[]{0, 1, 2, 0, 0});
			addPattern(new short[]{1, 1, 2, 0, 0});
			addPattern(new short[]{2, 1, 2, 0, 0});
			addPattern(new short[]{3, 1, 2, 0, 0});
		} else if (pattern.equals("4*1*1")) {
			addPattern(new short[]{0, 0, 1, 0, 0});
			addPattern(new short[]{1, 0, 1, 1, 0});
			addPattern(new short[]{2, 0, 1, 2, 0});
			addPattern(new short[]{3, 0, 1, 3, 0});
			addPattern(new short[]{0, 1, 1, 0, 0});
			addPattern(new short[]{1, 1, 1, 1, 0});
			addPattern(new short[]{2, 1, 1, 2, 0});
			addPattern(new short[]{3, 1, 1, 3, 0});
		} else if (pattern.equals("4*2*2")) {
			addPattern(new short[]{0, 0, 2, 0, 0});
			addPattern(new short[]{1, 0, 2, 2, 0});
			addPattern(new short[]{2, 0, 2, 4, 0});
			addPattern(new short[]{3, 0, 2, 6, 0});
			addPattern(new short[]{0, 1, 2, 0, 0});
			addPattern(new short[]{1, 1, 2, 2, 0});
			addPattern(new short[]{2, 1, 2, 4, 0});
			addPattern(new short[]{3, 1, 2, 6, 0});
		} else if (pattern.equals("4*2*3")) {
			addPattern(new short[]{0, 0, 1, 1, 0});
			addPattern(new short[]{1, 0, 1, 4, 0});
			addPattern(new short[]{2, 0, 1, 7, 0});
			addPattern(new short[]{3, 0, 1, 10, 0});
			addPattern(new short[]{0, 1, 3, 0, 1});
			addPattern(new short[]{1, 1, 3, 3, 1});
			addPattern(new short[]{2, 1, 3, 6, 1});
			addPattern(new short[]{3, 1, 3, 9, 1});
		}
	}

	/**
	 * Keys combine the first two row values as frame[0] * 100 + frame[1], so row {3, 1, ...} is
	 * stored under 301.
	 */
	private void addPattern(short[] frame) {
		IntKey key = new IntKey(frame[0] * 100 + frame[1]);
		patterns.put(key, frame);
	}

	/**
	 * Rows with fewer than two frames never animate. Otherwise frameIndex moves by frameStep once
	 * every frameDelay calls.
	 */
	public final void advance(Mover mover) {
		short[] frame = (short[]) patterns.get(mover.patternKey);
		if (frame == null || frame[2] <= 1) {
			return;
		}

		mover.frameTimer++;
		if (mover.frameTimer < mover.frameDelay) {
			return;
		}

		mover.frameTimer = 0;
		mover.frameIndex += mover.frameStep;

		// With count 3, the index goes 0, 1, 2; at 2 it is clamped and the step flips to -1, then
		// 1, then 0, where the step is set back to 1.
		if (frame[4] != 0) {
			// Ping-pong animation
			if (mover.frameIndex >= frame[2] - 1) {
				mover.frameIndex = (byte) (frame[2] - 1);
				mover.frameStep = -1;
			}
			if (mover.frameIndex > 0) {
				return;
			}

			mover.frameIndex = 0;
		} else if (mover.frameIndex >= frame[2]) {
			mover.frameIndex = 0;
		}

		// A looping row also passes here, so its step is always 1 after a wrap or a plain advance.
		mover.frameStep = 1;
	}

	public final void draw(Graphics g, int x, int y, Mover mover) {
		short[] frame = (short[]) patterns.get(mover.patternKey);
		Sprite spr = GameData.getFont(mover.imageName);
		if (frame == null || spr == null) {
			return;
		}

		// For row {1, 1, 3, 3, 1} the drawn frames are 3, 4 and 5; the "1*1*1" table instead takes
		// the offset from frameDelay.
		int frameOffset = pattern.equals("1*1*1") ? mover.frameDelay - 1 : frame[3] + mover.frameIndex;
		// Centres the sprite on the 16-pixel cell horizontally and aligns its bottom with the
		// cell's bottom edge.
		spr.draw(g, frameOffset, x - ((spr.width() - 16) / 2), y - spr.height() + 16);
	}

}
