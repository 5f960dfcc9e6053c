/*
 * A growable int array: size counts the used entries, and pop needs size above 0.
 */
package unnamed;

/** A growable list of ints, used as a list (add/get) and as a stack (push/pop). */
public final class IndexList {
    private int[] data;
    public int size;

    public IndexList(int capacity) {
        this.data = new int[capacity];
    }

    public final void add(int value) {
        if (this.size == this.data.length) {
            // Capacity grows by doubling plus one, so a capacity of 0 still grows: 0 to 1, then 3,
            // then 7.
            int[] grown = new int[this.data.length * 2 + 1];
            System.arraycopy(this.data, 0, grown, 0, this.size);
            this.data = grown;
        }
        this.data[this.size++] = value;
    }

    public final void push(int value) {
        this.add(value);
    }

    public final int pop() {
        return this.data[--this.size];
    }

    public final int get(int index) {
        return this.data[index];
    }

    public final void clear() {
        this.size = 0;
    }
}
