/*
 * Labels each node with the number of its undirected component, starting a search from every node
 * not yet labelled and numbering components in node order.
 */
package y.algo;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.NodeList;

/**
 * Connectivity of graphs.
 */
public class GraphConnectivity {
  private GraphConnectivity() {
  }

  /**
   * Numbers the undirected components 0..count-1 in compNum and returns count.
   */
  public static int connectedComponents(Graph g, NodeMap compNum) {
    int[] comp = new int[g.N()];
    java.util.Arrays.fill(comp, -1);
    int count = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node s = nc.node();
      if (comp[s.index()] >= 0) {
        continue;
      }
      // Marking a node when it is added, not when it is taken out, keeps it from entering the list
      // twice when several neighbours reach it.
      comp[s.index()] = count;
      NodeList queue = new NodeList(s);
      while (!queue.isEmpty()) {
        Node v = queue.popNode();
        compNum.setInt(v, count);
        for (NodeCursor n = v.neighbors(); n.ok(); n.next()) {
          if (comp[n.node().index()] < 0) {
            comp[n.node().index()] = count;
            queue.add(n.node());
          }
        }
      }
      // count rises once per unlabelled start node, so numbers run 0..count-1; an empty graph
      // returns 0.
      count++;
    }
    return count;
  }
}
