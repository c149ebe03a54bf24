/*
 * Keeps elements in a fixed array: head marks the oldest, and enqueue writes to (head + size)
 * modulo the length, e.g. head 3, size 2, capacity 4 gives slot 1.
 */
package y.util;

/**
 * A FIFO ring buffer of fixed capacity; null elements are allowed.
 */
public class BoundedQueue {
  private final Object[] data;
  private int head;
  private int size;

  public BoundedQueue(int capacity) {
    // A capacity below one still gives one slot.
    data = new Object[Math.max(1, capacity)];
  }

  public void enqueue(Object o) {
    data[(head + size++) % data.length] = o;
  }

  public void append(Object o) {
    enqueue(o);
  }

  public Object dequeue() {
    Object o = data[head];
    data[head] = null;
    head = (head + 1) % data.length;
    size--;
    return o;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int size() {
    return size;
  }

  public void clear() {
    while (size > 0) {
      dequeue();
    }
    head = 0;
  }
}
