/*
 * A fixed-capacity FIFO over a circular array: put appends at tail and drops objects once full,
 * take removes from head or returns null when empty. peekAt reads i places after head, and next
 * walks its own cursor through the stored items, wrapping to the first.
 */
package unnamed;

 public final class RingBuffer {
  private Object[] buffer;
  private int head;
  private int tail;
  private int cursor;
  public int size;

  public RingBuffer(int capacity) {
   buffer = new Object[capacity];
  }

  /**
   * Treats the given array as full, with head and tail both at 0.
   */
  public RingBuffer(Object[] data) {
   buffer = data;
   size = data.length;
  }

  public final void put(Object o) {
   final int newTail = (tail + 1) % buffer.length;
   if (size < buffer.length) {
    buffer[tail] = o;
    tail = newTail;
    size++;
   }
  }

  public final Object take() {
   final int newHead = (head + 1) % buffer.length;
   if (size > 0) {
    final Object object = buffer[head];
    buffer[head] = null;
    head = newHead;
    size--;
    return object;
   }
   return null;
  }
  
  public final Object peekAt(int i) {
   return buffer[(i+ head) % buffer.length];
 }

  /**
   * Indices and size are reset after the loop, whatever it stopped on.
   */
  public final void clear() {
   while (take() != null);
   head = 0;
   tail = 0;
   cursor = 0;
   size = 0;
  }

  public final Object next(){
   final Object object = buffer[(head + cursor) % buffer.length];
   cursor = (cursor + 1) % buffer.length;
   if(cursor > size-1) cursor = 0;
   return object;
  }
 }
