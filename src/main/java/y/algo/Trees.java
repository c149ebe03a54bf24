package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Tree algorithms; edges are taken as undirected unless said otherwise.
 */
public class Trees {
  private Trees() {
  }

  /**
   * True if g is connected and acyclic (undirected); the empty graph is a tree.
   */
  public static boolean isTree(Graph g) {
    if (g.isEmpty()) {
      return true;
    }
    return g.E() == g.N() - 1 && bfsOrder(g, g.nodes().node(), new boolean[g.N()], new int[g.N()]).length == g.N();
  }

  /**
   * Reverses edges so that all point away from a root (a node with in-degree 0 where one exists,
   * per component) and returns the reversed edges.
   */
  public static EdgeList directTree(Graph g) {
    boolean[] seen = new boolean[g.N()];
    int[] pos = new int[g.N()];
    EdgeList reversed = new EdgeList();
    for (int pass = 0; pass < 2; pass++) {
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node r = nc.node();
        if (!seen[r.index()] && (pass == 1 || r.inDegree() == 0)) {
          Node[] order = bfsOrder(g, r, seen, pos);
          for (int i = 0; i < order.length; i++) {
            for (Edge e = order[i].firstOutEdge(); e != null; e = e.nextOutEdge()) {
              if (pos[e.target().index()] < i) {
                reversed.add(e);
              }
            }
          }
        }
      }
    }
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      g.reverseEdge(ec.edge());
    }
    return reversed;
  }

  /**
   * A node with in-degree 0, else the first node, or null for the empty graph.
   */
  public static Node getRoot(Graph g) {
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        return nc.node();
      }
    }
    return g.isEmpty() ? null : g.nodes().node();
  }

  /**
   * The centre of the tree: a node of minimum eccentricity, found by peeling leaves.
   */
  public static Node getCenterRoot(Graph g) {
    if (g.isEmpty()) {
      return null;
    }
    int[] deg = new int[g.N()];
    NodeList layer = new NodeList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      deg[v.index()] = v.degree();
      if (v.degree() <= 1) {
        layer.add(v);
      }
    }
    int left = g.N();
    while (left > layer.size() && !layer.isEmpty()) {
      left -= layer.size();
      NodeList next = new NodeList();
      for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
        for (NodeCursor n = nc.node().neighbors(); n.ok(); n.next()) {
          if (--deg[n.node().index()] == 1) {
            next.add(n.node());
          }
        }
      }
      layer = next;
    }
    return layer.isEmpty() ? g.nodes().node() : layer.firstNode();
  }

  /**
   * The centroid: the node whose removal leaves the smallest largest component.
   */
  public static Node getWeightedCenterNode(Graph g) {
    if (g.isEmpty()) {
      return null;
    }
    int[] pos = new int[g.N()];
    Node[] order = bfsOrder(g, g.nodes().node(), new boolean[g.N()], pos);
    int[] size = new int[g.N()];
    int[] largest = new int[g.N()];
    Node best = null;
    for (int i = order.length - 1; i >= 0; i--) {
      Node v = order[i];
      size[v.index()]++;
      for (NodeCursor n = v.neighbors(); n.ok(); n.next()) {
        Node w = n.node();
        if (pos[w.index()] > i) {
          size[v.index()] += size[w.index()];
          largest[v.index()] = Math.max(largest[v.index()], size[w.index()]);
        }
      }
    }
    int bestValue = Integer.MAX_VALUE;
    for (int i = 0; i < order.length; i++) {
      Node v = order[i];
      int value = Math.max(largest[v.index()], order.length - size[v.index()]);
      if (value < bestValue) {
        bestValue = value;
        best = v;
      }
    }
    return best;
  }

  /**
   * With directed, the nodes with out-degree 0; otherwise the nodes with degree at most 1.
   */
  public static NodeList getLeafNodes(Graph g, boolean directed) {
    NodeList leaves = new NodeList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (directed ? v.outDegree() == 0 : v.degree() <= 1) {
        leaves.add(v);
      }
    }
    return leaves;
  }

  /**
   * The nodes reached from s over undirected edges in BFS order; marks them in seen and stores
   * their order positions in pos.
   */
  private static Node[] bfsOrder(Graph g, Node s, boolean[] seen, int[] pos) {
    NodeList order = new NodeList(s);
    seen[s.index()] = true;
    int i = 0;
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      pos[nc.node().index()] = i++;
      for (NodeCursor n = nc.node().neighbors(); n.ok(); n.next()) {
        if (!seen[n.node().index()]) {
          seen[n.node().index()] = true;
          order.add(n.node());
        }
      }
    }
    return order.toNodeArray();
  }
}
