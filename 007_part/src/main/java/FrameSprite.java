/*
 * Sprite that stores a chosen frame with its position and applies that frame only when painting,
 * via placeFrame then paintFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class FrameSprite extends Sprite {

	private int frame;

	public FrameSprite (Image image, int w,  int h) {
		super(image, w, h);
	}
	
	public void placeFrame(int frame, int x, int y) {
		this.frame = frame;
		setPosition(x, y);
	}
	
	public void paintFrame(Graphics g) {
		setFrame(frame);
		paint(g);
	}
}
