/*
 * Computes two node orders into caller arrays indexed by node index: topological ranks by
 * repeatedly taking nodes whose unprocessed in-degree is zero, and DFS completion numbers along
 * out-edges using explicit stacks; toNodeMap copies either array into a NodeMap.
 */
package y.algo;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Node orders: topological and DFS completion.
 */
public class NodeOrders {
  private NodeOrders() {
  }

  /**
   * Fills order[v.index()] with v's topological rank; false if the graph has a cycle.
   */
  public static boolean topological(Graph g, int[] order) {
    int[] in = new int[g.N()];
    NodeList queue = new NodeList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      in[v.index()] = v.inDegree();
      if (v.inDegree() == 0) {
        queue.add(v);
      }
    }
    int rank = 0;
    while (!queue.isEmpty()) {
      Node v = queue.popNode();
      order[v.index()] = rank++;
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        if (--in[e.target().index()] == 0) {
          queue.add(e.target());
        }
      }
    }
    // Cycle nodes never reach zero, so fewer than N are ranked and keep whatever order held
    // before; a 2-cycle plus an isolated node ranks 1 of 3 and returns false.
    return rank == g.N();
  }

  public static void toNodeMap(Graph g, int[] order, NodeMap map) {
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      map.setInt(nc.node(), order[nc.node().index()]);
    }
  }

  /**
   * Fills order[v.index()] with v's completion number in a DFS along out-edges.
   */
  public static void dfsCompletion(Graph g, int[] order) {
    boolean[] seen = new boolean[g.N()];
    Node[] stack = new Node[g.N()];
    // next[k] is the out-edge still to try for the node at depth k; that node is numbered once
    // this runs out, after all its descendants.
    Edge[] next = new Edge[g.N()];
    int count = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node s = nc.node();
      if (seen[s.index()]) {
        continue;
      }
      int top = 0;
      stack[0] = s;
      next[0] = s.firstOutEdge();
      seen[s.index()] = true;
      while (top >= 0) {
        Edge e = next[top];
        if (e == null) {
          order[stack[top--].index()] = count++;
        } else {
          next[top] = e.nextOutEdge();
          Node w = e.target();
          if (!seen[w.index()]) {
            seen[w.index()] = true;
            // Each node is pushed at most once, so the depth stays below N.
            stack[++top] = w;
            next[top] = w.firstOutEdge();
          }
        }
      }
    }
  }
}
