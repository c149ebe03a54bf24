/*
 * Builds a spanning forest by scanning edges in graph order and keeping each edge that joins two
 * different union-find sets.
 */
package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;

/**
 * Spanning trees.
 */
public class SpanningTrees {
  private SpanningTrees() {
  }

  /**
   * The edges of a spanning forest with uniform edge costs, in edge order (union-find).
   */
  public static EdgeList uniform(Graph g) {
    int[] parent = new int[g.N()];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    EdgeList result = new EdgeList();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int a = find(parent, e.source().index());
      int b = find(parent, e.target().index());
      if (a != b) {
        // Linking root a under root b merges the sets; self-loops and edges inside one set are
        // skipped.
        parent[a] = b;
        result.add(e);
      }
    }
    return result;
  }

  private static int find(int[] parent, int i) {
    while (parent[i] != i) {
      // Path halving points each visited entry at its grandparent.
      parent[i] = parent[parent[i]];
      i = parent[i];
    }
    return i;
  }
}
