/*
 * Obstacle sprite that stores its frame with its position, derives a bottom edge from a per-frame
 * offset table, and paints only within fixed bounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ObstacleSprite extends Sprite {
	
	public static final int FRAME_OFFSETS[] = { 33, 35, 46 };
	
	private int frame;
	
	public ObstacleSprite(Image image, int width, int height) {
		super(image, width, height);
	}
	
	public void placeFrame(int frame, int x, int y) {
		this.frame = frame;
		setPosition(x, y);
	}
	
	public int getBottomY() {
		// Frame 2 at y 100 gives 100 + 46 + 3 = 149; frame must be 0 to 2.
		return getY() + FRAME_OFFSETS[frame] + 3;
	}
	
	public void paintIfVisible(Graphics g) {
		// Only draw the sprite if it is on screen
		if ((getX() <= 240) && (getY() <= 238)) {
			setFrame(frame);
			paint(g);
		}
	}
}
