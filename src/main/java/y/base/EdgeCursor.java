package y.base;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends YCursor {
  Edge edge();
}
