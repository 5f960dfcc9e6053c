/*
 * Tile-strip sprite whose frame index and position are set together by place. render then paints
 * that frame unless the top-left corner lies right of x 240 or below y 238.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Hazard extends Sprite {

    private int frame;

    public Hazard(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public void place(int frame, int x, int y) {
        this.frame = frame;
        super.setPosition(x, y);
    }

    /**
     * Returns an x beside the sprite: 37 right of it when x is under 185, else 8 left, so x 100
     * gives 137 and x 200 gives 192.
     */
    public int getDrawX() {
        if (getX() < 185) {
            return (getX() + 36 + 1);
        } else {
            return (getX() - 8);
        }
    }

    public void render(Graphics graphics)
    {


        if (getX() > 240) {
            return;
        }
        if (getY() > 238) {
            return;
        }

        setFrame(frame);
        super.paint(graphics);
    }
}
