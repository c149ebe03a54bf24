package y.view;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.view.hierarchy.HierarchyManager;

/**
 * The graph element at a point. The element types are tested in the given order; the first type
 * with an element at the point wins. Among nodes the topmost (last painted) one wins: other
 * nodes before group nodes.
 */
public class HitInfo {
  /** Bends, edge ends and node ports: nothing reads such hits, so none is recorded. */
  public static final int BEND = 0;
  public static final int EDGE_END = 1;
  public static final int NODE_PORT = 2;
  public static final int NODE_LABEL = 3;
  public static final int EDGE_LABEL = 4;
  public static final int EDGE = 5;
  public static final int NODE = 6;

  Node hitNode;
  Edge hitEdge;
  NodeLabel hitNodeLabel;
  EdgeLabel hitEdgeLabel;

  /**
   * Tests the element types in the given order.
   */
  public HitInfo(Graph2D g, double x, double y, boolean onlySelectables,
                 int t1, int t2, int t3, int t4, int t5, int t6, int t7) {
    int[] order = {t1, t2, t3, t4, t5, t6, t7};
    for (int i = 0; i < order.length && !hasHits(); i++) {
      test(g, x, y, order[i]);
    }
  }

  private boolean hasHits() {
    return hitNode != null || hitEdge != null || hitNodeLabel != null || hitEdgeLabel != null;
  }

  private void test(Graph2D g, double x, double y, int type) {
    Node[] nodes = g.getNodeArray();
    HierarchyManager hm = g.getHierarchyManager();
    // group nodes are painted beneath the others, so they are tested last
    for (int k = 2 * nodes.length - 1; k >= 0; k--) {
      int i = k % nodes.length;
      if ((hm != null && hm.isGroupNode(nodes[i])) != (k < nodes.length)) {
        continue;
      }
      NodeRealizer nr = g.getRealizer(nodes[i]);
      if (type == NODE && nr.contains(x, y)) {
        hitNode = nodes[i];
        return;
      }
      for (int j = 0; type == NODE_LABEL && j < nr.labelCount(); j++) {
        if (nr.getLabel(j).contains(x, y)) {
          hitNodeLabel = nr.getLabel(j);
          return;
        }
      }
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeRealizer er = g.getRealizer(e);
      if (type == EDGE && er.contains(x, y)) {
        hitEdge = e;
        return;
      }
      for (int j = 0; type == EDGE_LABEL && j < er.labelCount(); j++) {
        if (er.getLabel(j).contains(x, y)) {
          hitEdgeLabel = er.getLabel(j);
          return;
        }
      }
    }
  }

  public Node getHitNode() {
    return hitNode;
  }

  public boolean hasHitNodes() {
    return hitNode != null;
  }

  public Edge getHitEdge() {
    return hitEdge;
  }

  public boolean hasHitEdges() {
    return hitEdge != null;
  }

  public NodeLabel getHitNodeLabel() {
    return hitNodeLabel;
  }

  public EdgeLabel getHitEdgeLabel() {
    return hitEdgeLabel;
  }
}
