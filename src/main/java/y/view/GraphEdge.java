package y.view;

import y.base.Edge;
import y.base.Node;

/**
 * The edge type of a Graph2D: an edge that carries its realizer.
 */
class GraphEdge extends Edge {
  EdgeRealizer realizer;

  /**
   * Inserts the edge into the graph (without a creation event) and binds the realizer to it.
   */
  GraphEdge(Graph2D g, Node sn, Edge se, Node tn, Edge te, int st, int tt, EdgeRealizer realizer) {
    super(g, sn, se, tn, te, st, tt);
    this.realizer = realizer;
    realizer.bindEdge(this);
  }
}
