package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, laid out left to right and then top to bottom. Built from a PNG
 * stream: as one whole frame, as frames of a given size, or as a strip of a given frame count.
 */
public final class Sprite {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int columns;

	public Sprite(DataInputStream stream, int index) {
		this(stream, index, 1);
	}

	/**
	 * Frames run across the width, e.g. a 96-pixel strip of 4 frames gives 24-pixel frames the
	 * full image height.
	 */
	public Sprite(DataInputStream stream, int index, int frames) {
		image = load(stream);
		frameWidth = image.getWidth() / frames;
		frameHeight = image.getHeight();
		columns = frames;
	}

	public Sprite(DataInputStream stream, int index, int width, int height) {
		image = load(stream);
		frameWidth = width;
		frameHeight = height;
		// Frames per row, e.g. a 64-pixel-wide image of 16-pixel frames has 4 columns.
		columns = image.getWidth() / width;
	}

	private static Image load(DataInputStream stream) {
		try {
			return Image.createImage(stream);
		} catch (IOException e) {
			return null;
		}
	}

	public final int getWidth() {
		return frameWidth;
	}

	public final int getHeight() {
		return frameHeight;
	}

	public final int width() {
		return frameWidth;
	}

	public final int height() {
		return frameHeight;
	}

	/** Draws frame 0. */
	public final void draw(Graphics g, int x, int y) {
		draw(g, 0, x, y);
	}

	public final void draw(Graphics g, int frame, int x, int y) {
		// Frame n sits at column n % columns, row n / columns: with 4 columns, frame 5 is at
		// (frameWidth, frameHeight). Transform 0 draws it unrotated.
		g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Map tile values start at 1 (0 is an empty cell), so value v is frame v-1. */
	public final void drawTile(Graphics g, int value, int x, int y) {
		draw(g, value - 1, x, y);
	}

	/** Digit fonts: glyph n is frame n (10 and 11 are the signs). */
	public final void drawGlyph(Graphics g, int glyph, int x, int y) {
		draw(g, glyph, x, y);
	}
}
