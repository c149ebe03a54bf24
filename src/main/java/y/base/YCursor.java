package y.base;

/**
 * A cursor that walks a sequence of objects.
 */
public interface YCursor {
  boolean ok();

  void next();

  Object current();

  int size();

  void toFirst();
}
