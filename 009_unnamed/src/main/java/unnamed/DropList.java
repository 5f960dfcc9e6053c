package unnamed;

/**
 * A list of ints of fixed capacity, also used as a stack.
 */
public final class DropList {
	private int[] values;
	public int size;

	/**
	 * Capacity is fixed. add and push past it throw ArrayIndexOutOfBoundsException, and so do pop
	 * and peek on an empty list.
	 */
	public DropList(int capacity) {
		values = new int[capacity];
	}

	public final void add(int value) {
		values[size++] = value;
	}

	public final int get(int index) {
		return values[index];
	}

	/**
	 * Only the size goes back to 0; old values stay in the array until overwritten.
	 */
	public final void reset() {
		size = 0;
	}

	public final void clear() {
		size = 0;
	}

	public final void push(int value) {
		values[size++] = value;
	}

	public final int pop() {
		return values[--size];
	}

	public final int peek() {
		return values[size - 1];
	}
}
