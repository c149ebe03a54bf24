/*
 * Group nodes are gathered into a list kept in order of nesting depth, so an enclosing group is
 * painted before its inner groups, and the groups are painted before the edges. Without a
 * hierarchy manager the list stays empty and every node is painted after the edges.
 */
package y.view;

import java.awt.Graphics2D;
import java.util.ArrayList;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.view.hierarchy.HierarchyManager;

/**
 * Paints group nodes (outer ones first), then edges, then the other nodes, each through its realizer.
 */
public class DefaultGraph2DRenderer implements Graph2DRenderer {
  public void paint(Graphics2D g, Graph2D graph) {
    HierarchyManager hm = graph.getHierarchyManager();
    ArrayList groups = new ArrayList();
    if (hm != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (hm.isGroupNode(nc.node())) {
          int d = depth(hm, nc.node()), i = groups.size();
          // This is an insertion step: walking back past deeper groups keeps the list ordered by
          // depth and keeps graph order among equal depths. For example, with depths 0 and 2
          // listed, a depth-1 group goes between them.
          while (i > 0 && depth(hm, (Node) groups.get(i - 1)) > d) {
            i--;
          }
          groups.add(i, nc.node());
        }
      }
    }
    for (int i = 0; i < groups.size(); i++) {
      graph.getRealizer((Node) groups.get(i)).paint(g);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getRealizer(ec.edge()).paint(g);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (hm == null || !hm.isGroupNode(nc.node())) {
        graph.getRealizer(nc.node()).paint(g);
      }
    }
  }

  private static int depth(HierarchyManager hm, Node n) {
    int d = 0;
    // Only ancestors in the same graph are counted; a parent in another graph ends the count.
    for (Node p = hm.getParentNode(n); p != null && p.getGraph() == n.getGraph(); p = hm.getParentNode(p)) {
      d++;
    }
    return d;
  }
}
