package y.layout;

import y.base.DataProvider;
import y.base.Edge;

/**
 * Restricts an edge end to a side of its node. A strong constraint also keeps the current
 * position of the end point.
 */
public class PortConstraint {
  public static final byte ANY_SIDE = 0;
  public static final byte NORTH = 1;
  public static final byte SOUTH = 2;
  public static final byte EAST = 4;
  public static final byte WEST = 8;
  private final byte side;
  private final boolean strong;

  private PortConstraint(byte side, boolean strong) {
    this.side = side;
    this.strong = strong;
  }

  public static PortConstraint create(byte side, boolean strong) {
    return new PortConstraint(side, strong);
  }

  public byte getSide() {
    return side;
  }

  public boolean isStrong() {
    return strong;
  }

  public boolean isAtAnySide() {
    return side == ANY_SIDE;
  }

  public boolean isAtEast() {
    return side == EAST;
  }

  public boolean isAtSouth() {
    return side == SOUTH;
  }

  public boolean isAtWest() {
    return side == WEST;
  }

  /**
   * The source constraint of the edge, or null if there is none.
   */
  public static PortConstraint getSPC(LayoutGraph graph, Edge edge) {
    return get(graph, edge, PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
  }

  /**
   * The target constraint of the edge, or null if there is none.
   */
  public static PortConstraint getTPC(LayoutGraph graph, Edge edge) {
    return get(graph, edge, PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
  }

  private static PortConstraint get(LayoutGraph graph, Edge edge, Object key) {
    DataProvider dp = graph.getDataProvider(key);
    return dp != null ? (PortConstraint) dp.get(edge) : null;
  }
}
