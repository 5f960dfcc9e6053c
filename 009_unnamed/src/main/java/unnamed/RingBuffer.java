/*
 * Fixed-capacity circular queue. enqueue writes at tail and dequeue reads at head, both wrapping
 * modulo the array length, while size counts the stored entries. getAt and nextCyclic read by
 * offset from head without removing anything.
 */
package unnamed;

public final class RingBuffer
{
    private Object[] items;
    private int head;
    private int tail;
    /**
     * Offset from head for nextCyclic, kept between 0 and size - 1.
     */
    private int cursor;
    public int size;
    
    public RingBuffer(int capacity) {
        this.items = new Object[capacity];
    }
    
    /**
     * Wraps an existing array as already full, so enqueue drops items until something is dequeued.
     */
    public RingBuffer(Object[] items) {
        this.items = items;
        this.size = items.length;
    }
    
    public final void enqueue(final Object o) {
        final int nextTail = (this.tail + 1) % this.items.length;
        // A full buffer drops the new item without notice.
        if (this.size < this.items.length) {
            this.items[this.tail] = o;
            this.tail = nextTail;
            ++this.size;
        }
    }
    
    public final Object dequeue() {
        final int nextHead = (this.head + 1) % this.items.length;
        if (this.size > 0) {
            final Object o = this.items[this.head];
            this.items[this.head] = null;
            this.head = nextHead;
            --this.size;
            return o;
        }
        return null;
    }
    
    public final Object getAt(final int index) {
        // index is counted from head and is not checked against size.
        return this.items[(index + this.head) % this.items.length];
    }
    
    public final void clear() {
        while (this.dequeue() != null) {}
        this.size = 0;
        this.cursor = 0;
        this.tail = 0;
        this.head = 0;
    }
    
    public final Object nextCyclic() {
        final Object o = this.items[(this.head + this.cursor) % this.items.length];
        this.cursor = (this.cursor + 1) % this.items.length;
        // The cursor wraps at size, not capacity: with size 3 it yields offsets 0, 1, 2, 0.
        if (this.cursor > this.size - 1) {
            this.cursor = 0;
        }
        return o;
    }
}
