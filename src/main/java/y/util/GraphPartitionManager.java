package y.util;

import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Shows one partition of a graph at a time; partitions are given by ids per node.
 */
public class GraphPartitionManager {
  private final Graph graph;
  private final DataProvider partitionIds;
  private final GraphHider hider;

  public GraphPartitionManager(Graph graph, DataProvider partitionIds) {
    this.graph = graph;
    this.partitionIds = partitionIds;
    this.hider = new GraphHider(graph);
  }

  /**
   * Shows only the nodes whose id equals id, with the edges among them.
   */
  public void displayPartition(Object id) {
    hider.unhideAll();
    NodeList other = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Object o = partitionIds.get(v);
      if (o == null ? id != null : !o.equals(id)) {
        other.add(v);
      }
    }
    hider.hide(other);
  }

  public void unhideAll() {
    hider.unhideAll();
  }
}
