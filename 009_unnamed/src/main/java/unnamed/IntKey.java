/*
 * Wraps an int as a hash key: the hash is the value, and two keys are equal only if both are
 * IntKey objects with the same value.
 */
package unnamed;

public final class IntKey {
    public int value;

    public IntKey() {
    }

    public IntKey(int value) {
        this.value = value;
    }

    public final int hashCode() {
        return value;
    }

    public final boolean equals(Object other) {
        if (other instanceof IntKey) {
            IntKey other2 = (IntKey) other;
            if (other2.value == value) {
                return true;
            }
            return false;
        }
        return false;
    }
}
