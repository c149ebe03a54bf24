package y.layout.seriesparallel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import y.algo.NodeOrders;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.grouping.GroupingKeys;
import y.util.Maps;

/**
 * Plain stand-in for a full general-graph handling stage; the part it keeps is found greedily, not
 * maximised.
 * <p>
 * Lets the series-parallel layouter handle any graph: edges are left out until the rest is a
 * two-terminal series-parallel graph, the core lays that part out, and the left-out edges are then
 * marked under the edges key and routed by the router.
 * <p>
 * The part is found greedily: edges closing a cycle are left out, a spanning out-tree from the
 * source is kept (several sources or sinks get a temporary common source or sink), and every other
 * edge is added back if the graph stays series-parallel.
 */
class NonSeriesParallelRouter extends AbstractLayoutStage {
  private Layouter router;
  private Object edgesDpKey = "y.layout.seriesparallel.NonSeriesParallelRouter.NON_SERIES_PARALLEL_EDGES_DPKEY";

  NonSeriesParallelRouter() {
    router = new NonSeriesParallelEdgeRouter(this);
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    if (graph.nodeCount() < 2) {
      doLayoutCore(graph);
      return;
    }
    EdgeList left = new EdgeList();
    EdgeList twins = new EdgeList();
    // edges closing a cycle and second edges between the same two nodes leave the test
    int[] order = new int[graph.nodeCount()];
    NodeOrders.dfsCompletion(graph, order);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!e.isSelfLoop() && order[e.source().index()] < order[e.target().index()]) {
        left.add(e);
      }
    }
    hideAll(graph, left);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop() || e.source().getEdgeTo(e.target()) != e) {
        twins.add(e);
      }
    }
    hideAll(graph, twins);

    List dummies = new ArrayList();
    Node source = joinEnds(graph, true, dummies);
    EdgeList tree = spanningTree(graph, source);
    EdgeList candidates = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!tree.contains(ec.edge())) {
        candidates.add(ec.edge());
      }
    }
    hideAll(graph, candidates);
    Node sink = joinEnds(graph, false, dummies);
    for (EdgeCursor ec = candidates.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      graph.unhide(e);
      Edge toSink = sink == null ? null : e.source().getEdgeTo(sink);
      if (toSink != null) {
        graph.hide(toSink);
      }
      if (!SeriesParallelDecomposer.isSeriesParallel(graph)) {
        graph.hide(e);
        if (toSink != null) {
          graph.unhide(toSink);
        }
        left.add(e);
      } else if (toSink != null) {
        graph.unhide(toSink);
        graph.removeEdge(toSink);
      }
    }
    // self-loops and twins of kept edges are left to the core's own stages
    for (EdgeCursor ec = twins.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop() || e.source().getEdgeTo(e.target()) != null) {
        graph.unhide(e);
      } else {
        left.add(e);
      }
    }

    doLayoutCore(graph);

    for (int i = 0; i < dummies.size(); i++) {
      graph.removeNode((Node) dummies.get(i));
    }
    for (EdgeCursor ec = left.edges(); ec.ok(); ec.next()) {
      graph.unhide(ec.edge());
    }
    DataProvider saved = graph.getDataProvider(edgesDpKey);
    EdgeMap marks = Maps.createHashedEdgeMap();
    for (EdgeCursor ec = left.edges(); ec.ok(); ec.next()) {
      marks.setBool(ec.edge(), true);
    }
    graph.addDataProvider(edgesDpKey, marks);
    try {
      if (router != null && !left.isEmpty()) {
        router.doLayout(graph);
      }
    } finally {
      graph.removeDataProvider(edgesDpKey);
      if (saved != null) {
        graph.addDataProvider(edgesDpKey, saved);
      }
    }
  }

  private static void hideAll(LayoutGraph graph, EdgeList edges) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
  }

  /**
   * Returns the single node without in-edges (source) or out-edges (sink); if there are several,
   * a new tiny node joined to all of them takes their place. Group nodes have no edges and are
   * no ends.
   */
  private static Node joinEnds(LayoutGraph graph, boolean source, List dummies) {
    NodeList ends = new NodeList();
    DataProvider groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if ((source ? nc.node().inDegree() : nc.node().outDegree()) == 0
          && (groups == null || !groups.getBool(nc.node()))) {
        ends.add(nc.node());
      }
    }
    if (ends.size() == 1) {
      return source ? ends.firstNode() : null;
    }
    Node dummy = graph.createNode();
    graph.setSize(dummy, 1, 1);
    dummies.add(dummy);
    for (NodeCursor nc = ends.nodes(); nc.ok(); nc.next()) {
      if (source) {
        graph.createEdge(dummy, nc.node());
      } else {
        graph.createEdge(nc.node(), dummy);
      }
    }
    return dummy;
  }

  /**
   * Breadth-first out-tree from the source.
   */
  private static EdgeList spanningTree(LayoutGraph graph, Node source) {
    EdgeList tree = new EdgeList();
    NodeList queue = new NodeList(source);
    Set reached = new HashSet();
    reached.add(source);
    while (!queue.isEmpty()) {
      Node v = queue.popNode();
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        if (reached.add(ec.edge().target())) {
          tree.add(ec.edge());
          queue.add(ec.edge().target());
        }
      }
    }
    return tree;
  }

  public Layouter getRouter() {
    return router;
  }

  public void setRouter(Layouter router) {
    this.router = router;
  }

  public Object getEdgesDpKey() {
    return edgesDpKey;
  }

  public void setEdgesDpKey(Object key) {
    this.edgesDpKey = key;
  }
}
