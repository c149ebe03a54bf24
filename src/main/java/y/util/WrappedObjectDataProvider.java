package y.util;

import y.base.DataProvider;

/**
 * Answers the primary provider's value, or the fallback's where the primary gives null.
 */
public class WrappedObjectDataProvider extends DataProviderAdapter {
  private final DataProvider primary;
  private final DataProvider fallback;

  public WrappedObjectDataProvider(DataProvider primary, DataProvider fallback) {
    this.primary = primary;
    this.fallback = fallback;
  }

  public Object get(Object dataHolder) {
    Object o = primary.get(dataHolder);
    return o != null ? o : fallback.get(dataHolder);
  }
}
