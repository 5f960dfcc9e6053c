/**
 * A sprite or animation read from a level pack: a list of packed cells.
 */
class Character {
    /**
     * Packed as Actor reads them; the array is kept as given, not copied.
     */
    int[] cells;

    Character(int[] cells) {
        this.cells = cells;
    }
}
