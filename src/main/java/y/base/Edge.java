package y.base;

/**
 * A directed edge of a {@link Graph}. Equality is identity.
 */
public class Edge {
  Graph graph;
  Edge prev;
  Edge next;
  int index;
  Node source;
  Node target;
  Edge prevOut;
  Edge nextOut;
  Edge prevIn;
  Edge nextIn;

  /**
   * Creates an edge from v to w and inserts it into g. It is placed in v's out-list relative to e1
   * and in w's in-list relative to e2 (0 = after, 1 = before; a null reference means end or front).
   */
  protected Edge(Graph g, Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
    g.addEdge(this, v, e1, w, e2, d1, d2);
  }

  /**
   * The dense index of this edge among the visible edges of its graph.
   */
  public int index() {
    if (graph != null && graph.edgeIndexDirty) {
      graph.reindexEdges();
    }
    return index;
  }

  /**
   * The owning graph, or null if this edge was removed or is hidden.
   */
  public Graph getGraph() {
    return graph;
  }

  public Node source() {
    return source;
  }

  public Node target() {
    return target;
  }

  public Node opposite(Node v) {
    return v == source ? target : source;
  }

  public boolean isSelfLoop() {
    return source == target;
  }

  public Edge nextOutEdge() {
    return nextOut;
  }

  public Edge nextInEdge() {
    return nextIn;
  }

  public String toString() {
    return "edge " + index() + " (" + source.index() + "->" + target.index() + ")";
  }
}
