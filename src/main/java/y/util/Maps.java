/*
 * Wraps a java.util.Map or a boolean array as node, edge and data maps: MapView keys the map by
 * the objects themselves, IndexMap keys the array by each node's or edge's index. MapView uses the
 * given map itself, so writes through either side show in the other.
 */
package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;

/**
 * Factory methods for maps that are not bound to a graph.
 */
public class Maps {
  private Maps() {
  }

  /**
   * A HashMap-backed map that takes any key.
   */
  public static NodeMap createHashedNodeMap() {
    return new MapView(new HashMap());
  }

  public static EdgeMap createHashedEdgeMap() {
    return new MapView(new HashMap());
  }

  public static DataMap createHashedDataMap() {
    return new MapView(new HashMap());
  }

  /**
   * A node map that reads and writes the given map.
   */
  public static NodeMap createNodeMap(Map map) {
    return new MapView(map);
  }

  /**
   * A boolean map over node indices.
   */
  public static NodeMap createIndexNodeMap(boolean[] data) {
    // The array must be longer than the highest index used, and writes go straight into it.
    return new IndexMap(data);
  }

  /**
   * A boolean map over edge indices.
   */
  public static EdgeMap createIndexEdgeMap(boolean[] data) {
    return new IndexMap(data);
  }

  static final class MapView implements NodeMap, EdgeMap {
    private final Map map;

    MapView(Map map) {
      this.map = map;
    }

    public Object get(Object k) {
      return map.get(k);
    }

    public int getInt(Object k) {
      Object o = map.get(k);
      // An absent key gives 0; a stored value that is not a Number throws ClassCastException.
      return o == null ? 0 : ((Number) o).intValue();
    }

    public double getDouble(Object k) {
      Object o = map.get(k);
      return o == null ? 0 : ((Number) o).doubleValue();
    }

    public boolean getBool(Object k) {
      Object o = map.get(k);
      // Absent gives false; a stored value that is not a Boolean throws ClassCastException.
      return o != null && ((Boolean) o).booleanValue();
    }

    public void set(Object k, Object v) {
      // A null value removes the key, so it reads back exactly as an absent key does.
      if (v == null) {
        map.remove(k);
      } else {
        map.put(k, v);
      }
    }

    public void setInt(Object k, int v) {
      map.put(k, Integer.valueOf(v));
    }

    public void setDouble(Object k, double v) {
      map.put(k, Double.valueOf(v));
    }

    public void setBool(Object k, boolean v) {
      map.put(k, Boolean.valueOf(v));
    }
  }

  static final class IndexMap implements NodeMap, EdgeMap {
    private final boolean[] data;

    IndexMap(boolean[] data) {
      this.data = data;
    }

    private static int index(Object k) {
      // Any key that is not a Node is cast to Edge, so other keys throw ClassCastException.
      return k instanceof Node ? ((Node) k).index() : ((Edge) k).index();
    }

    public Object get(Object k) {
      return Boolean.valueOf(data[index(k)]);
    }

    public int getInt(Object k) {
      return data[index(k)] ? 1 : 0;
    }

    public double getDouble(Object k) {
      return getInt(k);
    }

    public boolean getBool(Object k) {
      return data[index(k)];
    }

    public void set(Object k, Object v) {
      // Only Boolean.TRUE stores true; any other object, or null, stores false.
      data[index(k)] = Boolean.TRUE.equals(v);
    }

    public void setInt(Object k, int v) {
      data[index(k)] = v != 0;
    }

    public void setDouble(Object k, double v) {
      // Any non-zero value stores true, so 0.5 reads back as true and as 1.0.
      data[index(k)] = v != 0;
    }

    public void setBool(Object k, boolean v) {
      data[index(k)] = v;
    }
  }
}
