/*
 * Plain holder for a rectangle's x, y, width and height; the no-argument constructor sets all four
 * to zero.
 */
package game.rpg;

class MoveState {

    public int x;

    public int y;

    public int width;

    public int height;

    public MoveState(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public MoveState() {
        this.height = 0;
        this.width = 0;
        this.y = 0;
        this.x = 0;
    }
}
