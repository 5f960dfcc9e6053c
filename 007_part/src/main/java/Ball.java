/*
 * Moves a golf ball sprite through a shot. launch records the start point, angle and power.
 * advance is then called repeatedly to raise and lower a simulated height, bleed off power after
 * landing and step the sprite along a direction read from a lookup table. handleCollision and
 * probeObstacle test the ball against hazard, marker and obstacle sprites. render draws a ground
 * image plus the sprite lifted by its height. The start point is shared state: resetToTee, launch
 * and handleCollision set it, and resetPosition returns the ball to it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Golf ball sprite.
 */
public class Ball extends Sprite {

    /**
     * Simulated height above the ground in pixels; advance raises and lowers it, render lifts the
     * drawn sprite by it, and zero or below means the ball is on the ground.
     */
    private int height;
    /**
     * Restore point used by resetPosition; written by resetToTee, launch and every path of
     * handleCollision.
     */
    private int startX;
    private int startY;
    private int angle;
    private int power;
    /**
     * Power at launch, kept unchanged so advance can pick the arc's peak height while power itself
     * decays.
     */
    private int initialPower;
    /**
     * True while climbing; advance clears it once the peak is passed, and only launch sets it
     * again.
     */
    private boolean rising;
    /**
     * Second sprite with the ball's frame size, moved around the ball in probeObstacle so
     * neighbouring spots can be tested without moving the ball itself.
     */
    private Sprite probe;
    /**
     * Drawn at ground level by render; only setBallImage assigns it, so that call must come before
     * render.
     */
    private Image image;

    /**
     * One entry per hole, indexed from zero: the first pair is the tee position read by
     * resetToTee, the second is the point getProximityScore and squaredDistanceToHole measure
     * against.
     */
    public static final int[][][] holeLayouts = {{{195,125},{170,15}},{{195,160},{205,15}},{{195,225},{180,15}},{{195,170},{205,20}},{{195,225},{185,20}},{{195,130},{205,15}},{{195,120},{155,12}},{{195,180},{210,15}},{{195,225},{170,20}},{{195,125},{170,15}},{{195,225},{200,15}},{{195,165},{180,12}},{{195,175},{185,18}},{{195,100},{195,15}},{{195,225},{220,12}},{{195,225},{190,15}},{{195,130},{182,20}},{{195,180},{200,15}}};
    public static final int[] holePars = {3, 4, 5, 4, 5, 3, 3, 4, 5, 3, 5, 4, 4, 3, 5, 5, 3, 4};
    public static final int[][] flagData = {{0,140,0},{1,190,0},{0,150,0},{2,180,0},{2,160,0},{0,175,0},{1,140,0},{0,180,0},{2,150,0},{0,140,0},{1,185,0},{0,150,0},{2,160,0},{1,180,0},{0,190,0},{1,175,0},{2,160,0},{0,170,0}};
    /**
     * Lakes, bunkers and trees each hold three integer triples per hole, in the same hole order as
     * holeLayouts.
     */
    public static final int[][][] lakes = {{{0,140,90},{0,500,500},{0,500,500}},{{0,140,60},{0,500,500},{0,500,500}},{{0,145,80},{0,500,500},{0,500,500}},{{1,140,70},{0,500,500},{0,500,500}},{{2,140,180},{0,500,500},{0,500,500}},{{0,190,90},{0,500,500},{0,500,500}},{{0,140,90},{0,500,500},{0,500,500}},{{2,140,60},{0,500,500},{0,500,500}},{{2,150,80},{0,500,500},{0,500,500}},{{0,140,95},{1,160,50},{0,500,500}},{{1,140,185},{0,500,500},{0,500,500}},{{2,160,50},{0,500,500},{0,500,500}},{{0,500,500},{0,500,500},{0,500,500}},{{0,140,90},{0,500,500},{0,500,500}},{{0,210,70},{1,150,60},{0,500,500}},{{2,140,60},{0,500,500},{0,500,500}},{{0,140,90},{0,500,500},{0,500,500}},{{2,160,60},{0,500,500},{0,500,500}}};
    public static final int[][][] bunkers = {{{1,160,50},{0,500,500},{0,500,500}},{{0,140,110},{0,500,500},{0,500,500}},{{0,150,190},{0,500,500},{0,500,500}},{{2,200,60},{0,500,500},{0,500,500}},{{1,200,100},{0,500,500},{0,500,500}},{{2,160,55},{0,500,500},{0,500,500}},{{0,170,60},{0,500,500},{0,500,500}},{{2,140,120},{0,500,500},{0,500,500}},{{0,150,190},{0,500,500},{2,200,50}},{{0,500,500},{0,500,500},{0,500,500}},{{0,150,80},{0,500,500},{0,500,500}},{{2,140,110},{0,500,500},{0,500,500}},{{2,140,100},{0,160,60},{0,500,500}},{{1,140,50},{0,500,500},{0,500,500}},{{0,150,190},{0,500,500},{0,500,500}},{{2,190,190},{0,500,500},{0,500,500}},{{2,180,70},{0,500,500},{0,500,500}},{{0,140,130},{0,500,500},{0,500,500}}};
    public static final int[][][] trees = {{{0,220,30},{0,500,500},{0,500,500}},{{0,220,60},{0,210,100},{0,500,500}},{{0,210,70},{0,210,120},{0,150,140}},{{0,200,120},{0,140,120},{0,500,500}},{{0,200,160},{0,150,120},{0,150,60}},{{0,220,40},{0,500,500},{0,500,500}},{{0,220,30},{0,500,500},{0,500,500}},{{0,220,55},{0,210,100},{0,500,500}},{{0,210,180},{0,210,120},{0,500,500}},{{0,220,30},{0,500,500},{0,500,500}},{{0,210,70},{0,210,180},{0,150,120}},{{0,500,500},{0,210,100},{0,500,500}},{{0,220,60},{0,210,100},{0,500,500}},{{0,220,60},{0,500,500},{0,500,500}},{{0,140,10},{0,210,120},{0,150,140}},{{0,210,70},{0,210,120},{0,150,140}},{{0,220,30},{0,500,500},{0,500,500}},{{0,220,60},{0,210,120},{0,500,500}}};
    /**
     * Read by deltaX and deltaY with a row index from 0 to 90; those methods pick a column and
     * sign per quadrant.
     */
    private static final int[][] trigTable = {{10,0},{9,-1},{9,-1},{9,-1},{9,-1},{9,-1},{9,-1},{9,-1},{9,-1},{9,-1},{9,-1},{9,-1},{9,-2},{9,-2},{9,-2},{9,-2},{9,-2},{9,-3},{9,-3},{9,-3},{9,-3},{9,-3},{9,-3},{9,-3},{9,-4},{9,-4},{8,-4},{8,-4},{8,-4},{8,-4},{8,-5},{8,-5},{8,-5},{8,-5},{8,-5},{8,-5},{8,-5},{7,-6},{7,-6},{7,-6},{7,-6},{7,-6},{7,-6},{7,-6},{7,-6},{7,-7},{6,-7},{6,-7},{6,-7},{6,-7},{6,-7},{6,-7},{6,-7},{6,-7},{5,-8},{5,-8},{5,-8},{5,-8},{5,-8},{5,-8},{5,-8},{4,-8},{4,-8},{4,-8},{4,-8},{4,-9},{4,-9},{3,-9},{3,-9},{3,-9},{3,-9},{3,-9},{3,-9},{2,-9},{2,-9},{2,-9},{2,-9},{2,-9},{2,-9},{1,-9},{1,-9},{1,-9},{1,-9},{1,-9},{1,-9},{1,-9},{1,-9},{1,-9},{1,-9},{1,-9},{0,-10}};

    public Ball(Image image, int width, int height) {
        super(image, width, height);
        // The probe uses the same image and frame size, so its collision box matches the ball's.
        probe = new Sprite(image, width, height);
    }

    /**
     * Takes a one-based hole number: hole 1 reads holeLayouts[0] and puts the ball at (195,125) on
     * the ground.
     */
    public void resetToTee(int hole) {
        this.startX = holeLayouts[hole - 1][0][0];
        this.startY = holeLayouts[hole - 1][0][1];
        this.setPosition(startX, startY);
        this.height = 0;
    }

    public void setBallImage(Image image) {
        this.image = image;
    }

    public int getStartX() {
        return this.startX;
    }

    public int getStartY() {
        return this.startY;
    }

    /**
     * The current position becomes the restore point, and the height restarts at zero climbing.
     */
    public void launch(int angle, int power) {
        this.startX = this.getX();
        this.startY = this.getY();
        this.angle = angle;
        this.power = power;
        this.initialPower = this.power;
        this.height = 0;
        this.rising = true;
    }

    public void advance(Hazard[] hazards, Marker[] markers, ObstacleSprite[] obstacles) {
        int i;
        int maxHeight;
        // Spent power means the ball has stopped, so neither height nor position changes.
        if(power <= 0) {
            return;
        }
        // Peak height comes from launch power; e.g. initialPower 6 gives 30, height climbs 4, 8,
        // ... 32, and at 32 rising turns false.
        if(initialPower <= 3) {
            maxHeight = 20;
        } else if(initialPower <= 5) {
            maxHeight = 25;
        } else if(initialPower <= 7) {
            maxHeight = 30;
        } else if(initialPower <= 8) {
            maxHeight = 35;
        } else {
            maxHeight = 40;
        }
        if(rising) {
            height += 4;
            if(height > maxHeight) {
                rising = false;
            }
        } else {
            height -= 4;
        }
        // Once the arc drops below ground, every further call bleeds power by 20/23 with integer
        // division, e.g. 10, 8, 6, 5, 4, 3, 2, 1, 0.
        if(height < 0) {
            power = power * 20 / 23;
            // Touching any hazard, marker or obstacle on the ground zeroes power, so the step
            // below moves the ball by zero.
            for(i = 0; i < hazards.length; i++) {
                if(this.collidesWith(hazards[i], true)) {
                    power = 0;
                }
            }
            for(i = 0; i < markers.length; i++) {
                if(this.collidesWith(markers[i], true)) {
                    power = 0;
                }
            }
            for(i = 0; i < obstacles.length; i++) {
                if(this.collidesWith(obstacles[i], true)) {
                    power = 0;
                }
            }
        }
        Sprite observed = this;
        // Direction is taken at 180 - angle and scaled by power/20; e.g. angle 180 gives
        // deltaX(0)=10 and deltaY(0)=0, so with power 20 the ball moves 10 px right per call.
        int dx = deltaX(180 - angle) * power / 20;
        int dy = deltaY(180 - angle) * power / 20;
        observed.move(dx, dy);
    }

    /**
     * Returns 1 after snapping onto a hazard or obstacle and 0 otherwise; every path records the
     * final position as the new start.
     */
    public int handleCollision(Hazard[] hazards, Marker[] markers, ObstacleSprite[] obstacles) {
        // The bounds reset comes first, so the collision tests below run at the restored start
        // point.
        if(this.isOutOfBounds()) {
            this.resetPosition();
        }
        for(int i = 0; i < hazards.length; i++) {
            if(this.collidesWith(hazards[i], true)) {
                // Keeps y and moves x to the hazard's draw x.
                this.setPosition(hazards[i].getDrawX(), this.getY());
                this.startX = this.getX();
                this.startY = this.getY();
                return 1;
            }
        }
        for(int i = 0; i < obstacles.length; i++) {
            if(this.collidesWith(obstacles[i], true)) {
                // Keeps x and moves y to the obstacle's bottom edge.
                this.setPosition(this.getX(), obstacles[i].getBottomY());
                this.startX = this.getX();
                this.startY = this.getY();
                return 1;
            }
        }
        this.startX = this.getX();
        this.startY = this.getY();
        return 0;
    }

    /**
     * Quadrants: 0-90 use column 0, 91-180 column 1 at rem-90, 181-270 negated column 0 at
     * rem-180, above 270 negated column 1 at rem-270; e.g. deltaX(181) = -trigTable[1][0] = -9.
     */
    public static int deltaX(int angle) {
        int rem = angle % 360;
        if(rem <= 90) {
            return trigTable[rem][0];
        }
        if(rem <= 180) {
            return trigTable[rem - 90][1];
        }
        if(rem <= 270) {
            return trigTable[rem - 180][0] * -1;
        }
        return trigTable[rem - 270][1] * -1;
    }

    /**
     * Same quadrant split with the columns swapped; e.g. deltaY(0) = trigTable[0][1] = 0 and
     * deltaY(91) = -trigTable[1][0] = -9.
     */
    public static int deltaY(int angle) {
        int rem = angle % 360;
        if(rem <= 90) {
            return trigTable[rem][1];
        }
        if(rem <= 180) {
            return trigTable[rem - 90][0] * -1;
        }
        if(rem <= 270) {
            return trigTable[rem - 180][1] * -1;
        }
        return trigTable[rem - 270][0];
    }

    public boolean isStopped() {
        return power <= 0 && !rising;
    }

    /**
     * Takes a zero-based hole index, unlike resetToTee, and scores only the vertical gap below the
     * hole point; e.g. hole 0 has y 15, so ball y 200 gives a gap of 185 and 100, y 100 gives 85
     * and 50, and a gap of 30 or less gives 0.
     */
    public int getProximityScore(int hole) {
        if((this.getY() - holeLayouts[hole][1][1]) > 150) {
            return 100;
        }
        if((this.getY() - holeLayouts[hole][1][1]) > 120) {
            return 75;
        }
        if((this.getY() - holeLayouts[hole][1][1]) > 75) {
            return 50;
        }
        if((this.getY() - holeLayouts[hole][1][1]) > 30) {
            return 25;
        }
        return 0;
    }

    public boolean isOutOfBounds() {
        // The playable area is x 133 to 238 and y -1 to 238, inclusive.
        return this.getX() > 238 || this.getX() < 133 || this.getY() < -1 || this.getY() > 238;
    }

    public void resetPosition() {
        this.setPosition(startX, startY);
    }

    /**
     * Codes in test order, first match wins: 4 ball on a marker, 2 hazard 8 px above, 1 obstacle 8
     * px above, 5 hazard 6 px left, 6 hazard 6 px right, 0 nothing found.
     */
    public int probeObstacle(Hazard[] hazards, Marker[] markers, ObstacleSprite[] obstacles) {
        int i;
        for(i = 0; i < markers.length; i++) {
            if(this.collidesWith(markers[i], true)) {
                return 4;
            }
        }
        probe.setPosition(this.getX(), this.getY() - 8);
        for(i = 0; i < hazards.length; i++) {
            if(probe.collidesWith(hazards[i], true)) {
                return 2;
            }
        }
        for(i = 0; i < obstacles.length; i++) {
            if(probe.collidesWith(obstacles[i], true)) {
                return 1;
            }
        }
        Sprite sprite;
        probe.setPosition(this.getX() - 6, this.getY());
        for(i = 0; i < hazards.length; i++) {
            if(probe.collidesWith(hazards[i], true)) {
                return 5;
            }
        }
        sprite = probe;
        sprite.setPosition(this.getX() + 6, this.getY());
        for(i = 0; i < hazards.length; i++) {
            if(probe.collidesWith(hazards[i], true)) {
                return 6;
            }
        }
        return 0;
    }

    /**
     * Zero-based hole index, with no square root taken; e.g. a ball at (180,25) on hole 0 gives
     * 10*10 + 10*10 = 200.
     */
    public int squaredDistanceToHole(int hole) {
        int dy = this.getY() - holeLayouts[hole][1][1];
        int dx = this.getX() - holeLayouts[hole][1][0];
        return (dy * dy) + (dx * dx);
    }

    public void render(Graphics g, Hazard[] hazards, Marker[] markers, ObstacleSprite[] obstacles) {
        int i;
        // A grounded ball overlapping a hazard or obstacle is not drawn at all, not even its
        // ground image.
        if(height <= 0) {
            for(i = 0; i < hazards.length; i++) {
                if(this.collidesWith(hazards[i], true)) {
                    return;
                }
            }
            for(i = 0; i < obstacles.length; i++) {
                if(this.collidesWith(obstacles[i], true)) {
                    return;
                }
            }
        }
        if(this.getX() < 133) {
            return;
        }
        // Anchor 4|16 is Graphics.LEFT|Graphics.TOP, so the ground image's top-left sits at the
        // ball's unlifted position.
        g.drawImage(image, this.getX(), this.getY(), 4 | 16);
        if(height > 20) {
            this.setFrame(1);
        } else {
            this.setFrame(0);
        }
        int lift = height;
        if(lift < 0) {
            lift = 0;
        }
        // The lift is undone right after painting so the sprite's position, which all collision
        // tests use, stays on the ground; negative height is clamped so a grounded ball is never
        // drawn lower.
        this.move(0, -lift);
        this.paint(g);
        this.move(0, lift);
    }
}
