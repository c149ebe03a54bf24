package y.base;

/**
 * Provides data for data holders such as nodes and edges.
 */
public interface DataProvider {
  Object get(Object dataHolder);

  int getInt(Object dataHolder);

  double getDouble(Object dataHolder);

  boolean getBool(Object dataHolder);
}
