/*
 * Sprite that stores the frame given to place and applies it only at paint time, skipping the draw
 * when its position is past x 240 or y 238.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Marker extends Sprite {

    private int frame;

    public Marker(Image img, int pixelw, int pixelh) {
        super(img, pixelw, pixelh);
    }

    public void place(int desiredFrame, int xPos, int yPos) {
        this.frame = desiredFrame;
        this.setPosition(xPos, yPos);
    }

    public void paintIfVisible(Graphics g) {
        if (this.getX() > 240 || this.getY() > 238) {
            return;
        } else {
            this.setFrame(frame);
            this.paint(g);
        }
    }
}
