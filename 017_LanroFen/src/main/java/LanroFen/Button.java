/*
 * Draws a two-state button from the images "/<name>0.png" and "/<name>1.png", picking the image by
 * frame, and hit-tests taps against its rectangle. The screens set frame to 1 on press and back to
 * 0 on release. With no first image it draws a centred label and a bevel instead, measured with
 * the owner's font.
 */
package LanroFen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Button {
	Image[] images = new Image[2];
	int frame = 0;
	int x;
	int y;
	int width;
	int height;
	String label = "";
	/**
	 * Cleared only after an image is drawn; screens set it to ask for a partial repaint of just
	 * the button.
	 */
	boolean needsRedraw = true;
	GameScreen owner;

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setOwner(GameScreen owner) {
		this.owner = owner;
	}

	public boolean loadImages(String name) {
		try {
			for (int i = 0; i < 2; ++i) {
				this.images[i] = Image.createImage((new StringBuffer("/")).append(name).append(i).append(".png").toString());
			}

			// Size comes from the first image only; if loading throws, false is returned and the
			// size stays at its default.
			this.width = this.images[0].getWidth();
			this.height = this.images[0].getHeight();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void draw(Graphics graphics) {
		if (this.images[0] != null) {
			graphics.drawImage(this.images[this.frame], this.x, this.y, 20);
			this.needsRedraw = false;
		} else {
			graphics.setColor(255, 255, 255);
			graphics.drawString(this.label, this.x + (this.width - ((BaseCanvas) this.owner).font.stringWidth(this.label)) / 2, this.y + (this.height - ((BaseCanvas) this.owner).lineHeight) / 2, 20);
			this.drawFrame(graphics);
		}

	}

	// bevelled border; light and dark edges swap while pressed
	public void drawFrame(Graphics graphics) {
		if (this.frame == 0) {
			graphics.setColor(255, 255, 255);
		} else {
			graphics.setColor(128, 128, 128);
		}

		int right = this.x + this.width - 1;
		int bottom = this.y + this.height - 1;
		graphics.drawLine(this.x, this.y, right, this.y);
		graphics.drawLine(this.x, this.y, this.x, bottom);
		if (this.frame == 1) {
			graphics.setColor(255, 255, 255);
		} else {
			graphics.setColor(128, 128, 128);
		}

		graphics.drawLine(right, bottom, this.x, bottom);
		graphics.drawLine(right, bottom, right, this.y);
	}

	/**
	 * Half-open bounds: at x 10 and width 20, columns 10 through 29 hit.
	 */
	public boolean contains(int x, int y) {
		return x >= this.x && x < this.x + this.width && y >= this.y && y < this.y + this.height;
	}
}
