package y.layout.seriesparallel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeMap;
import y.layout.EdgeLayout;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.OrientationLayouter;
import y.util.Maps;

/**
 * State of one series-parallel layout run: settings, node states, holder nodes that stand in for
 * labelled edges, and the route pieces written back once they are final.
 */
class LayoutContext {
  private final LayoutGraph graph;
  private final SeriesParallelLayouter layouter;
  private final DecompositionGroups groups;
  private final NodeMap states = Maps.createHashedNodeMap();
  private final NodeMap edgeHolders = Maps.createHashedNodeMap();
  private final Map holderNodes = new HashMap();
  private final Map originalEdges = new HashMap();
  private final Map outEdgeIndices = new HashMap();
  private final Map committedRoutes = new HashMap();
  private Node root;
  private boolean finalPhase;

  LayoutContext(LayoutGraph graph, SeriesParallelLayouter layouter) {
    this.graph = graph;
    this.layouter = layouter;
    this.groups = new DecompositionGroups(graph, this);
  }

  DecompositionGroups getDecompositionGroups() {
    return groups;
  }

  void dispose() {
    groups.release();
  }

  LayoutGraph getLayoutGraph() {
    return graph;
  }

  SeriesParallelLayouter getLayouter() {
    return layouter;
  }

  NodeMap getEdgeHolders() {
    return edgeHolders;
  }

  /**
   * Returns the state of a graph node or decomposition node, creating it if needed.
   */
  NodeState getNodeState(Node v) {
    NodeState s = (NodeState) states.get(v);
    if (s == null) {
      s = new NodeState(this);
      states.set(v, s);
    }
    return s;
  }

  NodeState findNodeState(Node v) {
    return (NodeState) states.get(v);
  }

  void setNodeState(Node v, NodeState s) {
    states.set(v, s);
  }

  EdgeLayoutDescriptor getEdgeLayoutDescriptor(Edge e) {
    DataProvider dp = graph.getDataProvider(SeriesParallelLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    Object d = dp == null ? null : dp.get(getOriginalEdge(e));
    return d != null ? (EdgeLayoutDescriptor) d : layouter.getDefaultEdgeLayoutDescriptor();
  }

  PortAssignment getPortAssignment(Node v) {
    DataProvider dp = graph.getDataProvider(SeriesParallelLayouter.PORT_ASSIGNMENT_DPKEY);
    Object pa = dp == null ? null : dp.get(v);
    return pa != null ? (PortAssignment) pa : layouter.getDefaultPortAssignment();
  }

  Comparator getOutEdgeComparator(Node v) {
    DataProvider dp = graph.getDataProvider(SeriesParallelLayouter.OUT_EDGE_COMPARATOR_DPKEY);
    Object c = dp == null ? null : dp.get(v);
    return c != null ? (Comparator) c : layouter.getDefaultOutEdgeComparator();
  }

  double getMinimumNodeDistance() {
    return layouter.getMinimumNodeToNodeDistance();
  }

  OrientationLayouter getOrientationLayouter() {
    return (OrientationLayouter) layouter.getOrientationLayouter();
  }

  /**
   * Maps an edge that leads to or from a holder node back to the edge it stands in for.
   */
  Edge getOriginalEdge(Edge e) {
    Edge original = (Edge) originalEdges.get(e);
    return original != null ? original : e;
  }

  /**
   * Records the edge that a piece of an edge crossing group borders stands in for.
   */
  void setOriginalEdge(Edge piece, Edge original) {
    originalEdges.put(piece, original);
  }

  /**
   * Returns the holder node that stands in for the given edge, or null.
   */
  Node getHolder(Edge e) {
    return (Node) holderNodes.get(e);
  }

  DecompositionInfo getInfo(Node arcNode) {
    return (DecompositionInfo) arcNode.getGraph().getDataProvider(
        SeriesParallelDecomposer.decompositionNodesKey).get(arcNode);
  }

  void setRoot(Node root) {
    this.root = root;
  }

  boolean isRoot(Node arcNode) {
    return arcNode == root;
  }

  /**
   * Called once the root is laid out: from now on each translation is the last one of its state.
   */
  void startFinalPhase() {
    finalPhase = true;
  }

  boolean isFinalPhase() {
    return finalPhase;
  }

  /**
   * Position of an edge in the (sorted) out-edge list of its source.
   */
  int getOutEdgeIndex(Edge e) {
    Integer index = (Integer) outEdgeIndices.get(e);
    if (index == null) {
      int i = 0;
      for (EdgeCursor ec = e.source().outEdges(); ec.ok(); ec.next(), i++) {
        outEdgeIndices.put(ec.edge(), Integer.valueOf(i));
      }
      index = (Integer) outEdgeIndices.get(e);
    }
    return index.intValue();
  }

  /**
   * Writes a final route piece; the pieces of one edge lie in disjoint gaps and are joined from
   * top to bottom.
   */
  void commitRoute(NodeState.Route route) {
    List pieces = (List) committedRoutes.get(route.edge);
    if (pieces == null) {
      pieces = new ArrayList();
      committedRoutes.put(route.edge, pieces);
    }
    pieces.add(route);
    Collections.sort(pieces, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(((NodeState.Route) o1).ys[0], ((NodeState.Route) o2).ys[0]);
      }
    });
    EdgeLayout el = graph.getEdgeLayout(route.edge);
    el.clearPoints();
    for (int i = 0; i < pieces.size(); i++) {
      NodeState.Route r = (NodeState.Route) pieces.get(i);
      for (int j = 0; j < r.xs.length; j++) {
        el.addPoint(r.xs[j], r.ys[j]);
      }
    }
  }

  /**
   * Splits each labelled edge by a holder node of the labels' size, so the labels take up room in
   * the layout. The edge itself stays; its route is joined from the two holder edges at the end.
   */
  void createEdgeHolders() {
    DataProvider labelData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    if (!layouter.isIntegratedEdgeLabelingEnabled() || labelData == null || graph.edgeCount() < 2) {
      return;
    }
    double d = layouter.getMinimumNodeToEdgeDistance();
    for (EdgeCursor ec = new EdgeList(graph.edges()).edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      LabelLayoutData[] labels = (LabelLayoutData[]) labelData.get(e);
      if (labels == null || labels.length == 0 || e.isSelfLoop()) {
        continue;
      }
      double width = 0;
      double height = 0;
      for (int i = 0; i < labels.length; i++) {
        double w = labels[i].getPreferredPlacementDescriptor().isOnEdge()
            ? labels[i].getWidth() : 2 * (labels[i].getWidth() + d);
        width = Math.max(width, w);
        height += labels[i].getHeight() + (i > 0 ? d : 0);
      }
      // labels are stacked in the holder; their positions are kept relative to its corner
      double y = 0;
      for (int i = 0; i < labels.length; i++) {
        LabelLayoutData l = labels[i];
        double x = (width - l.getWidth()) * 0.5;
        if (l.getPreferredPlacementDescriptor().isLeftOfEdge()) {
          x = width * 0.5 - d - l.getWidth();
        } else if (!l.getPreferredPlacementDescriptor().isOnEdge()) {
          x = width * 0.5 + d;
        }
        l.setLocation(x, y);
        y += l.getHeight() + d;
      }
      Node h = graph.createNode();
      graph.setSize(h, width, height);
      Edge up = graph.createEdge(e.source(), h);
      Edge down = graph.createEdge(h, e.target());
      edgeHolders.set(h, new SeriesParallelLayouter.EdgeHolder(e));
      holderNodes.put(e, h);
      originalEdges.put(up, e);
      originalEdges.put(down, e);
    }
  }

  /**
   * Makes the labels of a held edge that are not at its center relative to the corner of the node
   * they are anchored to; center labels are handled by the layouter itself.
   */
  void anchorHolderLabels(Edge edge, Node holder) {
    LabelLayoutData[] labels = (LabelLayoutData[]) graph.getDataProvider(
        LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY).get(edge);
    for (int i = 0; i < labels.length; i++) {
      LabelLayoutData l = labels[i];
      if (!l.getPreferredPlacementDescriptor().isAtCenter()) {
        Node anchor = l.getPreferredPlacementDescriptor().isAtSource() ? edge.source() : edge.target();
        l.setLocation(l.getX() + graph.getX(holder) - graph.getX(anchor),
            l.getY() + graph.getY(holder) - graph.getY(anchor));
      }
    }
  }
}
