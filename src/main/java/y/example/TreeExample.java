/*
 * Builds a small rooted tree, gives every node a 40 by 30 size, runs TreeLayouter on the graph and
 * prints each node's index with its centre.
 */
package y.example;

import y.base.Node;
import y.base.NodeCursor;
import y.layout.DefaultLayoutGraph;
import y.layout.tree.TreeLayouter;

/**
 * Builds a small tree, lays it out with {@link TreeLayouter} and prints the centre of each node.
 */
public class TreeExample {
  public static void main(String[] args) {
    final DefaultLayoutGraph graph = new DefaultLayoutGraph();
    final Node root = graph.createNode();
    for (int i = 0; i < 3; i++) {
      final Node child = graph.createNode();
      graph.createEdge(root, child);
      // The inner loop runs i times, so the three children get 0, 1 and 2 children of their own,
      // giving 7 nodes and 6 edges in all.
      for (int j = 0; j < i; j++) {
        graph.createEdge(child, graph.createNode());
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      graph.setSize(nc.node(), 40, 30);
    }

    new TreeLayouter().doLayout(graph);

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      System.out.println("node " + nc.node().index() + ": " + graph.getCenter(nc.node()));
    }
  }
}
