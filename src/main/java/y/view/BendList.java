package y.view;

import y.base.YList;

/**
 * A list of bends.
 */
public class BendList extends YList {
  public BendList() {
  }

  /**
   * A cursor over a snapshot of this list.
   */
  public BendCursor bends() {
    return new ArrayCursor(toArray());
  }

  /**
   * A bend cursor over a fixed array, so removing bends while walking is safe.
   */
  static class ArrayCursor implements BendCursor {
    final Object[] items;
    int i;

    ArrayCursor(Object[] items) {
      this.items = items;
    }

    public boolean ok() {
      return i < items.length;
    }

    public void next() {
      i++;
    }

    public void toFirst() {
      i = 0;
    }

    public int size() {
      return items.length;
    }

    public Object current() {
      return items[i];
    }

    public Bend bend() {
      return (Bend) items[i];
    }
  }
}
