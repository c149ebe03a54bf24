package y.layout;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YRectangle;

/**
 * Extra space around a node that other elements should keep free.
 */
public class NodeHalo {
  /** Key for a node provider of the node's halo. */
  public static final Object NODE_HALO_DPKEY = "y.layout.NodeHalo.NODE_HALO_DPKEY";
  private static final NodeHalo ZERO_HALO = new NodeHalo(0, 0, 0, 0);
  public final double top;
  public final double left;
  public final double bottom;
  public final double right;

  private NodeHalo(double top, double left, double bottom, double right) {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  public static NodeHalo create(double top, double left, double bottom, double right) {
    return new NodeHalo(top, left, bottom, right);
  }

  /**
   * The halo of the node; a zero halo if none is given, never null.
   */
  public static NodeHalo getHalo(LayoutGraph graph, Node node) {
    DataProvider dp = graph.getDataProvider(NODE_HALO_DPKEY);
    NodeHalo halo = dp != null ? (NodeHalo) dp.get(node) : null;
    return halo != null ? halo : ZERO_HALO;
  }

  /**
   * The node's box enlarged by its halo.
   */
  public static YRectangle getHaloBox(LayoutGraph graph, Node node) {
    NodeHalo h = getHalo(graph, node);
    return new YRectangle(graph.getX(node) - h.left, graph.getY(node) - h.top,
        graph.getWidth(node) + h.left + h.right, graph.getHeight(node) + h.top + h.bottom);
  }

  /**
   * True if some node of the graph has a halo other than zero.
   */
  public static boolean hasHalos(LayoutGraph graph) {
    if (graph.getDataProvider(NODE_HALO_DPKEY) == null) {
      return false;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeHalo h = getHalo(graph, nc.node());
      if (h.top != 0 || h.left != 0 || h.bottom != 0 || h.right != 0) {
        return true;
      }
    }
    return false;
  }
}
