/**
 * Tests whether two axis-aligned rectangles, each given as top-left corner plus width and height,
 * overlap; all four comparisons are strict, so rectangles that only share an edge do not count.
 */
class Collision {

    public Collision() {
    }

    public static boolean overlaps(int mainX, int mainY, int mainWidth, int mainHeight, int otherX, int otherY, int otherWidth, int otherHeight) {
        boolean overlap = false;
        if (mainX < otherX + otherWidth && mainX + mainWidth > otherX && mainY < otherY + otherHeight && mainY + mainHeight > otherY) {
            overlap = true;
        }
        return overlap;
    }
}
