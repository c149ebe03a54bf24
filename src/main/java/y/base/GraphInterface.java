package y.base;

import java.util.Iterator;

/**
 * A generic view of a graph whose nodes and edges are plain objects.
 */
public interface GraphInterface {
  Iterator nodeObjects();

  Iterator edgeObjects();

  Object getSource(Object edge);

  Object getTarget(Object edge);

  DataProvider getDataProvider(Object key);

  Object[] getDataProviderKeys();
}
