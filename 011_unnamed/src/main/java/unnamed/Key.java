/*
 * Wraps an int key with two flags and an object array; hashCode and equals use only the int, so
 * two instances with equal keys match whatever their flags or values.
 */
package unnamed;

public final class Key {
    public int key;
    public boolean pinned;
    public boolean shared;
    public Object[] values;

    public Key(int key, boolean pinned, boolean shared, Object[] values) {
        this.key = key;
        this.pinned = pinned;
        this.shared = shared;
        this.values = values;
    }

    public final int hashCode() {
        return this.key;
    }

    public final boolean equals(Object o) {
        if (!(o instanceof Key)) {
            return false;
        }
        int otherKey = ((Key) o).key;
        if (otherKey != this.key) {
            return false;
        }
        return true;
    }
}
