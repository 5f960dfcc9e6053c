/*
 * Tracks one player's ball marker: setAngle turns an aim angle into a per-step direction, setPower
 * loads a step counter, and each update moves the position by an amount proportional to the
 * counter's remaining value until it reaches zero. The first time a step would bring y to 57 or
 * less, the x is saved with y 57 for drawing. testHoleCollision latches an in-hole flag. The two
 * paint methods choose between a placeholder, a ball at the live or saved position, or a fixed
 * slot per index, from the moving, idle, lowered and in-hole flags.
 */
import javax.microedition.lcdui.Graphics;

public class Golfer {

    private int posX = 120;
    private int posY = 208;
    private int dx;
    private int speed;
    /**
     * Steps remaining; it also scales each step, so movement slows as it counts down.
     */
    private int timer;
    private boolean finished = false;
    /**
     * Latched by testHoleCollision and cleared only by resetAim or resetAll.
     */
    private boolean inHole = false;
    private boolean hidden = false;
    /**
     * Set once y would reach 57; savedX and savedY then hold the drawing position.
     */
    private boolean lowered = false;
    private int savedX;
    private int savedY;
    private int index;
    /**
     * Set by startShot and compared with index in isCurrent.
     */
    private int strokeCount;
    private boolean idle;
    private boolean moving;

    public Golfer(int index) {
        this.index = index;
        this.idle = false;
    }

    /**
     * Unlike resetAll, this leaves the idle and moving flags as they are.
     */
    public void resetAim() {
        this.posX = 120;
        this.posY = 208;
        this.finished = false;
        this.inHole = false;
        this.hidden = false;
        this.lowered = false;
    }

    public void resetAll() {
        this.posX = 120;
        this.posY = 208;
        this.finished = false;
        this.inHole = false;
        this.hidden = false;
        this.lowered = false;
        this.idle = false;
        // While moving is true and idle is false, the paint methods draw at the fixed per-index
        // slot until the first update.
        this.moving = true;
    }

    public int getPosX() {
        return this.posX;
    }

    public int getPosY() {
        return this.posY;
    }

    public boolean isCurrent() {
        return this.index == this.strokeCount;
    }

    public void update() {
        this.moving = false;
        // For nonzero speed newY is just timer*9; e.g. setAngle(45) gives speed 9 and dx -9, so
        // with timer 10 newX is -90/3 = -30 and newY 90/3 = 30, and the marker moves 30 left and
        // 30 up.
        int newX = (dx * timer * 9 / speed);
        int newY = (speed * timer * 9 / speed);
        newX /= 3;
        newY /= 3;
        // Checked against the upcoming y before moving, so savedX is the x from before this step.
        if ((this.posY - newY <= 57) && !this.lowered) {
            this.lowered = true;
            this.savedX = posX;
            this.savedY = 57;
        }
        this.posX += newX;
        this.posY -= newY;
        if (this.timer > 0) {
            this.timer--;
        }
    }

    /**
     * Angles up to 90 give speed angle/5 and dx speed-18 (zero or leftward); above 90 it mirrors.
     * E.g. 45 gives speed 9, dx -9; 135 gives 9, 9; 90 gives 18, 0.
     */
    public void setAngle(int angle) {
        if (angle <= 90) {
            this.speed = angle / 5;
        } else {
            this.speed = 18 - ((angle - 90) / 5);
        }
        if (angle <= 90) {
            this.dx = speed - 18;
        } else {
            this.dx = 18 - speed;
        }
    }

    public void setPower(int timer) {
        this.timer = timer;
    }

    public boolean testHoleCollision(int a, int b, int c, int d) {
        // Tests a 5x5 box around the position; once set, inHole stays true even when later calls
        // miss.
        if (Collision.overlaps(a, b, c, d, (posX - 2), (posY - 2), 5, 5)) {
            this.inHole = true;
        }
        return inHole;
    }

    public boolean isInHole() {
        return this.inHole;
    }

    public void startShot(int index) {
        this.posX = 340;
        this.posY = 338;
        this.strokeCount = index;
        // A zero timer makes isStopped true immediately.
        this.timer = 0;
    }

    public void setIdle(boolean a) {
        this.idle = a;
    }

    public boolean isStopped() {
        return this.timer <= 0;
    }

    public void paintIndicator(Graphics g) {
        if (!this.hidden) {
            if (!this.inHole) {
                // Drawing goes to a fixed slot while moving, to a placeholder once stopped, and to
                // a ball at the live or saved position when idle.
                if (!this.moving || this.idle) {
                    if (!this.idle) {
                        if (this.posY <= 57) {
                            GameGraphics.drawPlaceholder(g, savedX - 2, 53);
                        } else {
                            GameGraphics.drawPlaceholder(g, posX - 2, posY - 4);
                        }
                    } else {
                        if (this.lowered) {
                            GameGraphics.drawBall(g, savedX - 2, savedY - 2, index);
                        } else {
                            GameGraphics.drawBall(g, posX - 2, posY - 2, index);
                        }
                    }
                } else {
                    // Indices other than 0 to 2 draw nothing here.
                    if (this.index == 0) {
                        GameGraphics.drawBall(g, 134, 208, index);
                    } else if (this.index == 1) {
                        GameGraphics.drawBall(g, 142, 208, index);
                    } else if (this.index == 2) {
                        GameGraphics.drawBall(g, 150, 208, index);
                    }
                }
            }
        }
    }

    public void paintMarker(Graphics g) {
        if (!this.hidden) {
            if (!this.inHole) {
                if (!this.moving || this.idle) {
                    if (!this.idle) {
                        if (this.posY <= 57) {
                            GameGraphics.drawPlaceholder(g, savedX - 2, 53);
                        } else {
                            GameGraphics.drawPlaceholder(g, posX - 2, posY - 4);
                        }
                    } else {
                        if (this.lowered) {
                            GameGraphics.drawSmallBall(g, savedX - 2, savedY - 2, index);
                        } else {
                            // When not lowered, the small ball is drawn 50 px left of where
                            // paintIndicator draws its ball.
                            GameGraphics.drawSmallBall(g, (posX - 2) - 50, posY - 2, index);
                        }
                    }
                } else {
                    if (this.index == 0) {
                        GameGraphics.drawSmallBall(g, 134, 208, index);
                    } else if (this.index == 1) {
                        GameGraphics.drawSmallBall(g, 142, 208, index);
                    } else if (this.index == 2) {
                        GameGraphics.drawSmallBall(g, 150, 208, index);
                    }
                }
            }
        }
    }
}
