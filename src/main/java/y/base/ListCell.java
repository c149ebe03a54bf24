package y.base;

/**
 * A cell of a {@link YList}. Its identity stays stable while it is in the list.
 */
public class ListCell {
  ListCell pred;
  ListCell succ;
  Object info;

  ListCell(Object info) {
    this.info = info;
  }

  public Object getInfo() {
    return info;
  }

  public ListCell succ() {
    return succ;
  }

  public ListCell pred() {
    return pred;
  }
}
