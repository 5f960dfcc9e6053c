/*
 * Models a flag on a stick whose position is kept as an offset np from column 120 and a height hp
 * above row 208. spawn places it at a random column and at a height band chosen from its argument.
 * bounceOff moves it to a point turned about it by quarter turns, then clamps the result. Both
 * snap np until isClear accepts the slope hp : np, then convert back to posX and posY, which draw
 * renders while the object is not landed.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Projectile {

    private int posX;
    private int posY;
    private int rotation;
    private int style;
    /**
     * Shared by all instances and created lazily by the first constructor call.
     */
    static Random random = null;

    private int offsetX;
    private int offsetY;

    private boolean landed;

    public Projectile(int style) {

        if (random == null) {
            random = new Random();
        }

        posX = 230;
        posY = 198;
        rotation = 0;
        this.style = style;

    }

    public void reset() {
        posX = 0;
        posY = 198;
    }

    public void spawn(int height) {

        // Picks a column in 10..229: the remainder lies in 0..219 before 10 is added.
        int dir = 10 + Math.abs(random.nextInt()) % (240 - 10 - 10);

        // Greater heights give a smaller row, so the object starts higher on screen; e.g. height
        // 50 gives row 168, i.e. hp 40.
        int hp255 = 0;
        if (height > 100) {
            hp255 = 123;
        }
        else if (height > 64) {
            hp255 = 148;
        }
        else if (height > 36) {
            hp255 = 168;
        }
        else if (height > 16) {
            hp255 = 188;
        }
        else if (height > 9) {
            hp255 = 198;
        }
        else {
            hp255 = 198;
        }

        int np = dir - 240 / 2;
        int hp = 208 - hp255;

        boolean up = true;

        if (240 / 2 + np < 240 / 2) {
            up = false;
        }
        else {
            up = true;
        }

        // Walks np toward 0 until the slope fits. np = 0 always passes (h = 0), so the loop ends.
        // E.g. hp 40, np 50 stops at np 40, where h = 9.
        if (up == true) {
            while (!isClear(np, hp)) {
                np--;
            }
        }
        else {
            while (!isClear(np, hp)) {
                np++;
            }
        }

        posX = 240 / 2 + np;
        posY = 208 - hp;
        rotation = 0;
        landed = false;
    }

    public boolean isFlying() {
        return !landed;
    }

    public int bounceOff(int px, int py) {

        offsetX = 0;
        offsetY = 0;

        int active = 0;

        // Classifies the point by the side it lies on and whether the horizontal or vertical gap
        // is larger: 0 right, 1 smaller y, 2 left, 3 larger y. Ties go to the horizontal side.
        if (px >= posX && py >= posY) {
            if (Math.abs(posX - px) >= Math.abs(posY - py)) {
                active = 0;
            }
            else {
                active = 3;
            }
        }
        else if (px >= posX && py <= posY) {
            if (Math.abs(posX - px) >= Math.abs(posY - py)) {
                active = 0;
            }
            else {
                active = 1;
            }
        }
        else if (px <= posX && py <= posY) {
            if (Math.abs(posX - px) >= Math.abs(posY - py)) {
                active = 2;
            }
            else {
                active = 1;
            }
        }
        else if (px <= posX && py >= posY) {
            if (Math.abs(posX - px) >= Math.abs(posY - py)) {
                active = 2;
            }
            else {
                active = 3;
            }
        }

        int np = 0;
        int hp = 0;

        // Rewrites the gap as np/hp with quarter-turn swaps, and turns rotation by 3 - active
        // quarter steps, modulo 4.
        if (active == 0) {
            np = py - posY;
            hp = px - posX;
            rotation = (rotation + 3) % 4;
        }
        else if (active == 1) {
            np = px - posX;
            hp = posY - py;
            rotation = (rotation + 2) % 4;
        }
        else if (active == 2) {
            np = posY - py;
            hp = posX - px;
            rotation = (rotation + 1) % 4;
        }
        else if (active == 3) {
            np = posX - px;
            hp = py - posY;
        }

        // Clamps the target into columns 10..230 and rows 70..198, adding each shift to offsetX or
        // offsetY. E.g. np -115 gives column 5, so np becomes -110 and offsetX becomes 5.
        if (240 / 2 + np <= 10) {
            offsetX += -240 / 2 + 10 - np;
            np = -240 / 2 + 10;
        }

        if (240 / 2 + np >= 230) {
            offsetX += 240 / 2 - 10 - np;
            np = 240 / 2 - 10;
        }

        if (208 - hp <= 70) {
            offsetY += 208 - 70 - hp;
            hp = 208 - 70;
        }

        if (208 - hp >= 198) {
            offsetY += 208 - 198 - hp;
            hp = 208 - 198;
        }


        boolean up = true;

        if (240 / 2 + np < 240 / 2) {
            up = false;
        }
        else {
            up = true;
        }

        // Uses the same slope snap as spawn, with offsetX following each step, so it ends as the
        // total change made to np.
        if (up == true) {
            while (!isClear(np, hp)) {
                np--;
                offsetX--;
            }
        }
        else {
            while (!isClear(np, hp)) {
                np++;
                offsetX++;
            }
        }

        posX = 240 / 2 + np;
        posY = 208 - hp;

        return active;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public int getRotation() {
        return rotation;
    }

    public void draw(Graphics g) {

        if (landed == false) {

            // A larger posY gets a taller stick: 60 when posY is over 135, 53 when over 100, else
            // 46. The flag sits at the top of the stick.
            if (posY > 135) {

                GameGraphics.drawStick(g, posX - 4, posY - 60, 60);
                GameGraphics.drawFlag(g, posX, posY - 60, rotation, style);
            }
            else if (posY > 100) {

                GameGraphics.drawStick(g, posX - 4, posY - 53, 53);
                GameGraphics.drawFlag(g, posX, posY - 53, rotation, style);
            }
            else {

                GameGraphics.drawStick(g, posX - 4, posY - 46, 46);
                GameGraphics.drawFlag(g, posX, posY - 46, rotation, style);
            }
        }
    }

    // True when the offset lies on one of the allowed slopes h : (18 - h)
    public boolean isClear(int np, int hp) {

        // Only slopes where |np| is at most |hp| can match, since h runs 0..9. h = 0 accepts np =
        // 0 for any hp.
        for (int h = 9; h >= 0; h--) {
            if (h * Math.abs(hp) == (18 - h) * Math.abs(np)) {
                return true;
            }
        }

        return false;
    }
}
