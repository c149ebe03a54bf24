package y.layout.hierarchic;

import java.util.HashSet;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.hierarchic.incremental.Layerer;

/**
 * Layers the graph by an undirected breadth-first search: the core nodes form layer 0 and every
 * other node lies in the layer of its BFS distance. Without core nodes the nodes without incoming
 * edges are used, else the first node; nodes not reached start new searches.
 */
public class BFSLayerer implements Layerer {
  /** Node key: nodes whose value is true are core nodes. */
  public static final Object CORE_NODES = "y.layout.hierarchic.BFSLayerer.CORE_NODES";

  public int assignLayers(LayoutGraph graph, NodeMap layerIds) {
    final DataProvider dp = graph.getDataProvider(CORE_NODES);
    NodeList queue = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (dp != null && dp.getBool(nc.node())) {
        layerIds.setInt(nc.node(), 0);
        queue.add(nc.node());
      }
    }
    if (queue.isEmpty()) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (nc.node().inDegree() == 0) {
          layerIds.setInt(nc.node(), 0);
          queue.add(nc.node());
        }
      }
    }
    final HashSet seen = new HashSet(queue);
    int count = 0;
    for (NodeCursor nc = graph.nodes(); ; nc.next()) {
      while (!queue.isEmpty()) {
        final Node v = queue.popNode();
        final int layer = layerIds.getInt(v);
        count = Math.max(count, layer + 1);
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          final Node w = ec.edge().opposite(v);
          if (seen.add(w)) {
            layerIds.setInt(w, layer + 1);
            queue.add(w);
          }
        }
      }
      // start a new search at the next node not reached
      for (; nc.ok() && seen.contains(nc.node()); nc.next()) {
      }
      if (!nc.ok()) {
        return count;
      }
      seen.add(nc.node());
      layerIds.setInt(nc.node(), 0);
      queue.add(nc.node());
    }
  }
}
