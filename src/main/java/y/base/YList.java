/*
 * Keeps elements in a chain of ListCell objects linked by pred and succ, with head, tail and size
 * kept consistent. Single-cell adds go through the private insert and single-cell removals through
 * removeCell, while clear and splice reset the fields directly. The java.util.List methods come
 * from AbstractSequentialList working on listIterator, whose Iter walks the same cells, and
 * ListCursor gives the library's cursor view. Because cells are exposed, callers can insert before
 * or remove a known cell in constant time.
 */
package y.base;

import java.util.AbstractSequentialList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list of {@link ListCell}s that is also a java.util.List.
 * Equality is identity, so lists can serve as keys while they change.
 */
public class YList extends AbstractSequentialList implements List {
  /**
   * head and tail are null exactly when the list is empty, and size must equal the number of cells
   * between them.
   */
  private ListCell head;
  private ListCell tail;
  private int size;

  public YList() {
  }

  public YList(Collection c) {
    addAll(c);
  }

  public YList(Iterator it) {
    while (it.hasNext()) {
      addLast(it.next());
    }
  }

  public YList(YCursor c) {
    for (; c.ok(); c.next()) {
      addLast(c.current());
    }
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public boolean equals(Object o) {
    return this == o;
  }

  public int hashCode() {
    return System.identityHashCode(this);
  }

  public boolean add(Object o) {
    addLast(o);
    return true;
  }

  public boolean addAll(Collection c) {
    for (Iterator it = c.iterator(); it.hasNext(); ) {
      addLast(it.next());
    }
    return !c.isEmpty();
  }

  public void addFirst(Object o) {
    insert(new ListCell(o), null, head);
  }

  public void addLast(Object o) {
    insert(new ListCell(o), tail, null);
  }

  public void push(Object o) {
    addFirst(o);
  }

  /**
   * Inserts o before the given cell and returns the new cell.
   */
  public ListCell insertBefore(Object o, ListCell ref) {
    ListCell c = new ListCell(o);
    // Linking between ref.pred and ref puts c directly before ref; when ref is the head, pred is
    // null and c becomes the new head.
    insert(c, ref.pred, ref);
    return c;
  }

  /**
   * p and s must be neighbours, or null for a list end; a null end makes c the new head or tail.
   */
  private void insert(ListCell c, ListCell p, ListCell s) {
    c.pred = p;
    c.succ = s;
    if (p == null) {
      head = c;
    } else {
      p.succ = c;
    }
    if (s == null) {
      tail = c;
    } else {
      s.pred = c;
    }
    size++;
  }

  /**
   * Unlinks the cell and returns its element. The cell keeps its succ, so cursors on it can go on.
   */
  public Object removeCell(ListCell c) {
    // The cell must belong to this list, or head, tail and size go out of step.
    if (c.pred == null) {
      head = c.succ;
    } else {
      c.pred.succ = c.succ;
    }
    if (c.succ == null) {
      tail = c.pred;
    } else {
      c.succ.pred = c.pred;
    }
    size--;
    return c.info;
  }

  public Object pop() {
    // On an empty list head is null and removeCell throws NullPointerException; popLast, peek,
    // first and last fail the same way.
    return removeCell(head);
  }

  public Object popLast() {
    return removeCell(tail);
  }

  public Object peek() {
    return head.info;
  }

  public Object first() {
    return head.info;
  }

  public Object last() {
    return tail.info;
  }

  public ListCell firstCell() {
    return head;
  }

  public ListCell lastCell() {
    return tail;
  }

  public void clear() {
    head = tail = null;
    size = 0;
  }

  public YCursor cursor() {
    return new ListCursor(this);
  }

  public void reverse() {
    // Once a cell's links are swapped, its old successor sits in pred, so following pred walks
    // forward through the original order.
    for (ListCell c = head; c != null; c = c.pred) {
      ListCell t = c.succ;
      c.succ = c.pred;
      c.pred = t;
    }
    ListCell t = head;
    head = tail;
    tail = t;
  }

  /**
   * Sorts the elements in place; a null comparator means natural order.
   */
  public void sort(Comparator c) {
    // Only the info fields are rewritten in sorted order; the cells stay in place, so a ListCell
    // held by a caller then carries a different element.
    Object[] a = toArray();
    Arrays.sort(a, c);
    int i = 0;
    for (ListCell cell = head; cell != null; cell = cell.succ) {
      cell.info = a[i++];
    }
  }

  /**
   * Appends the elements of other and leaves other empty.
   */
  public void splice(YList other) {
    if (other == this || other.head == null) {
      return;
    }
    if (head == null) {
      head = other.head;
    } else {
      tail.succ = other.head;
      other.head.pred = tail;
    }
    tail = other.tail;
    size += other.size;
    // other is cleared because its cells now belong to this list; otherwise both lists would share
    // them.
    other.clear();
  }

  public ListIterator listIterator(int index) {
    ListCell c = head;
    // Walks index cells from the head; index equal to size leaves c null, which places the
    // iterator past the end.
    for (int i = 0; i < index; i++) {
      c = c.succ;
    }
    return new Iter(c, index);
  }

  private final class Iter implements ListIterator {
    private ListCell next;
    private ListCell last;
    private int index;

    Iter(ListCell next, int index) {
      this.next = next;
      this.index = index;
    }

    public boolean hasNext() {
      return next != null;
    }

    public Object next() {
      if (next == null) {
        throw new NoSuchElementException();
      }
      last = next;
      next = next.succ;
      index++;
      return last.info;
    }

    public boolean hasPrevious() {
      return index > 0;
    }

    public Object previous() {
      if (index == 0) {
        throw new NoSuchElementException();
      }
      // From the end position the step back lands on tail; last and next then name the same cell,
      // which remove uses to tell the direction.
      next = next == null ? tail : next.pred;
      last = next;
      index--;
      return last.info;
    }

    public int nextIndex() {
      return index;
    }

    public int previousIndex() {
      return index - 1;
    }

    public void remove() {
      // After previous, last equals next, so the iterator steps past the removed cell; after next,
      // the removed cell lay before it, so index drops by one.
      if (last == next) {
        next = next.succ;
      } else {
        index--;
      }
      removeCell(last);
      last = null;
    }

    public void set(Object o) {
      last.info = o;
    }

    public void add(Object o) {
      // Inserts before next, or after tail at the end, so a following next call returns the
      // element it would have returned anyway.
      insert(new ListCell(o), next == null ? tail : next.pred, next);
      index++;
      last = null;
    }
  }

  /**
   * Cursor over the cells of a list; also serves as node and edge cursor for the typed lists.
   */
  static final class ListCursor implements NodeCursor, EdgeCursor {
    private final YList list;
    private ListCell cell;

    ListCursor(YList list) {
      this.list = list;
      this.cell = list.head;
    }

    public boolean ok() {
      return cell != null;
    }

    public void next() {
      cell = cell.succ;
    }

    public Object current() {
      return cell.info;
    }

    public int size() {
      return list.size;
    }

    public void toFirst() {
      cell = list.head;
    }

    public Node node() {
      return (Node) cell.info;
    }

    public Edge edge() {
      return (Edge) cell.info;
    }
  }
}
