package y.util;

import y.base.DataProvider;

/**
 * A data provider whose methods all answer the type's default; subclasses override what they serve.
 */
public class DataProviderAdapter implements DataProvider {
  public DataProviderAdapter() {
  }

  public Object get(Object dataHolder) {
    return null;
  }

  public int getInt(Object dataHolder) {
    return 0;
  }

  public double getDouble(Object dataHolder) {
    return 0;
  }

  public boolean getBool(Object dataHolder) {
    return false;
  }
}
