package y.base;

/**
 * Accepts data for data holders such as nodes and edges.
 */
public interface DataAcceptor {
  void set(Object dataHolder, Object value);

  void setInt(Object dataHolder, int value);

  void setDouble(Object dataHolder, double value);

  void setBool(Object dataHolder, boolean value);
}
