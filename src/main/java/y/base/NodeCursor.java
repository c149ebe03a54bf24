package y.base;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends YCursor {
  Node node();
}
