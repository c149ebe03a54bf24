package y.view;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;

/**
 * Selection helpers.
 */
public class Selections {
  private Selections() {
  }

  /**
   * Selects the node and the bends of its self-loops (which move with the node).
   */
  public static void selectNodeAndSelfLoopBends(Graph2D g, Node n) {
    g.setSelected(n, true);
    for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop()) {
        g.setBendsSelected(e, true);
      }
    }
  }
}
