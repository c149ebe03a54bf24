/*
 * Provides data providers that answer one fixed value for every key, converted per accessor.
 */
package y.util;

import y.base.DataProvider;

/**
 * Factory methods for data providers.
 */
public class DataProviders {
  private DataProviders() {
  }

  /**
   * A provider that answers value for every key.
   */
  public static DataProvider createConstantDataProvider(final Object value) {
    return new DataProviderAdapter() {
      public Object get(Object o) {
        return value;
      }

      public int getInt(Object o) {
        // Non-numbers give 0; a Double 2.7 gives 2, as intValue truncates.
        return value instanceof Number ? ((Number) value).intValue() : 0;
      }

      public double getDouble(Object o) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
      }

      public boolean getBool(Object o) {
        // Only Boolean.TRUE gives true; any other value, including null, gives false.
        return Boolean.TRUE.equals(value);
      }
    };
  }
}
