/**
 * A lane of key items. Items travel from (x0, y0) towards the marker at (x1, y1); the right key
 * pressed while an item is within step pixels of the marker is a hit, a wrong key (when probed
 * strictly) or an item passing the marker is a miss. Positions are 8.8 fixed point pixels along
 * the lane. The images are indices into the level's image table (-1 for none).
 */
class Track {
    /**
     * Shared by every track and reset by any track's reset.
     */
    static int covered;
    static int total;
    // Item labels and the key masks (digit and joystick) that answer them.
    private static final char[] LABELS = {'2', '4', '5', '6', '8'};
    /**
     * Paired by index with LABELS: '5' is answered by the digit bit 1024 or the joystick bit 16.
     */
    private static final int[] MASKS = {128 | 1, 512 | 8, 1024 | 16, 2048 | 4, 8192 | 2};

    int originX;
    int originY;
    int stepX;
    int stepY;
    int minX;
    int minY;
    int maxX;
    int maxY;
    int topX;
    int topY;
    int markerX;
    int markerY;
    int topImage;
    int frontImage;
    int baseImage;
    int markerImage;
    int itemImage;
    int itemCount;
    int[] itemCells = new int[16];
    int[] itemSprites = new int[16];
    private int[] itemMasks = new int[16];
    int window;
    int length;
    private int wanted;
    private int gap;

    Track(int step, int x0, int y0, int x1, int y1, int topImage, int frontImage, int baseImage,
          int markerImage, int itemImage) {
        window = step;
        originX = x0;
        originY = y0;
        stepX = x1 > x0 ? 1 : x1 < x0 ? -1 : 0;
        stepY = y1 > y0 ? 1 : y1 < y0 ? -1 : 0;
        // The lane runs along one axis; from (0, 0) to (0, 100) the length is 100 and stepX is 0.
        length = Math.abs(x1 - x0) + Math.abs(y1 - y0);
        minX = Math.min(x0, x1);
        maxX = Math.max(x0, x1);
        minY = Math.min(y0, y1);
        maxY = Math.max(y0, y1);
        // The marker sits beside the lane's end, on the screen side.
        markerX = x1 + (stepX == 0 ? (x1 < 120 ? 16 : -16) : 0);
        // A vertical lane ending at x 200 puts the marker at x 184 (ending below x 120 adds 16
        // instead); a horizontal lane puts it 16 above.
        markerY = y1 + (stepY == 0 ? -16 : 0);
        topX = (x0 + x1) >> 1;
        topY = (y0 + y1) >> 1;
        this.topImage = topImage;
        this.frontImage = frontImage;
        this.baseImage = baseImage;
        this.markerImage = markerImage;
        this.itemImage = itemImage;
    }

    void reset() {
        itemCount = 0;
        wanted = 0;
        covered = 0;
        total = 0;
    }

    /** Keeps count items on the lane, the first first pixels and the others gap pixels apart. */
    void spawn(int count, int first, int gap) {
        // wanted only grows; a lower count never removes items.
        if (count > wanted) {
            wanted = count;
        }
        this.gap = gap;
        // The first item starts first pixels before the lane's start.
        int pos = -first;
        while (itemCount < wanted) {
            // While the last item is still before the start, the next one goes gap behind it: -30
            // with gap 40 gives -70.
            if (itemCount > 0 && itemCells[itemCount - 1] >> 8 < 0) {
                pos = (itemCells[itemCount - 1] >> 8) - gap;
            }
            add(pos);
            pos -= gap;
        }
    }

    private void add(int pos) {
        int k = GameLoop.randomInt(LABELS.length);
        // At most 16 items fit in these arrays.
        itemCells[itemCount] = pos << 8;
        // The label character sits in the low 8 bits, under the image index.
        itemSprites[itemCount] = itemImage << 8 | LABELS[k];
        itemMasks[itemCount] = MASKS[k];
        itemCount++;
    }

    /**
     * Moves the items on by speed and judges the keys pressed this frame: 0 nothing, 1 hit, 2 miss.
     */
    int probe(int speed, boolean strict) {
        for (int i = 0; i < itemCount; i++) {
            // speed is 8.8 fixed point: 256 is one pixel a frame.
            itemCells[i] += speed;
        }
        // Keeps the low 18 bits and drops bits 15 to 17.
        int keys = GameCanvas.heldKeys & 0x3ffff & ~(32768 | 65536 | 131072);
        int result = 0;
        // The front item is the one furthest along.
        if (itemCount > 0) {
            int pos = itemCells[0] >> 8;
            // With length 100 and window 8, a hit lands from 92 to 108.
            boolean inWindow = pos >= length - window && pos <= length + window;
            if (inWindow && (keys & itemMasks[0]) != 0) {
                // The key is consumed so that it is not judged again next frame.
                GameCanvas.heldKeys &= ~itemMasks[0];
                covered++;
                result = 1;
            } else if (pos > length + window) {
                result = 2;
            }
        }
        // When strict, any key that hit nothing is a miss and is consumed.
        if (result == 0 && strict && keys != 0) {
            GameCanvas.heldKeys &= ~keys;
            result = 2;
        }
        if (result != 0) {
            total++;
        }
        // A hit or a passed item leaves the lane; a wrong key leaves the item where it is.
        if (itemCount > 0 && (result == 1 || itemCells[0] >> 8 > length + window)) {
            remove();
        }
        return result;
    }

    private void remove() {
        itemCount--;
        System.arraycopy(itemCells, 1, itemCells, 0, itemCount);
        System.arraycopy(itemSprites, 1, itemSprites, 0, itemCount);
        System.arraycopy(itemMasks, 1, itemMasks, 0, itemCount);
        if (itemCount < wanted) {
            // The refill starts gap pixels before the lane's start.
            spawn(wanted, gap, gap);
        }
    }
}
