package y.layout.seriesparallel;

import java.util.ArrayList;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;

/**
 * Places graph nodes and their ports next to the parts above and below them, and routes the
 * edges that cross the gap between two states in the layouter's routing style.
 */
class NodePlacer {
  private static final double EPS = 1e-6;

  private NodePlacer() {
  }

  /**
   * Assigns the ports of a node. Its in-edges are those that leave pred downwards and its
   * out-edges those that enter succ from above, unless the node's state already lists them.
   */
  static void placeNode(Node v, NodeState pred, NodeState succ, LayoutContext context) {
    LayoutGraph graph = context.getLayoutGraph();
    NodeState state = context.getNodeState(v);
    if (state.getTargetHolders().isEmpty() && pred != null) {
      copyHolders(pred.getSourceHolders(), state.getTargetHolders());
    }
    if (state.getSourceHolders().isEmpty() && succ != null) {
      copyHolders(succ.getTargetHolders(), state.getSourceHolders());
    }
    context.getPortAssignment(v).assignPorts(graph, v, edges(state.getTargetHolders()),
        edges(state.getSourceHolders()));
    for (int i = 0; i < state.getTargetHolders().size(); i++) {
      NodeState.EdgeHolder h = (NodeState.EdgeHolder) state.getTargetHolders().get(i);
      h.x = graph.getTargetPointAbs(h.edge).getX();
      h.y = graph.getTargetPointAbs(h.edge).getY();
    }
    double labelSpace = 0;
    DataProvider labelData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    for (int i = 0; i < state.getSourceHolders().size(); i++) {
      NodeState.EdgeHolder h = (NodeState.EdgeHolder) state.getSourceHolders().get(i);
      h.x = graph.getSourcePointAbs(h.edge).getX();
      h.y = graph.getSourcePointAbs(h.edge).getY();
      if (labelData != null && context.getLayouter().isIntegratedEdgeLabelingEnabled()
          && context.getHolder(h.edge) == null) {
        labelSpace = Math.max(labelSpace, labelStackHeight(context, h.edge));
      }
    }
    // labels of an edge without holder hang below the source port and lengthen the edge
    if (labelSpace > 0) {
      state.include(state.getMinX(), state.getExtentRight(), 0, labelSpace);
    }
  }

  private static void copyHolders(List from, List to) {
    for (int i = 0; i < from.size(); i++) {
      NodeState.EdgeHolder h = (NodeState.EdgeHolder) from.get(i);
      to.add(new NodeState.EdgeHolder(h.edge, new YPoint(h.x, h.y)));
    }
  }

  private static List edges(List holders) {
    List result = new ArrayList(holders.size());
    for (int i = 0; i < holders.size(); i++) {
      result.add(((NodeState.EdgeHolder) holders.get(i)).edge);
    }
    return result;
  }

  private static double labelStackHeight(LayoutContext context, Edge e) {
    LabelLayoutData[] labels = (LabelLayoutData[]) context.getLayoutGraph().getDataProvider(
        LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY).get(e);
    double d = context.getLayouter().getMinimumNodeToEdgeDistance();
    double height = 0;
    for (int i = 0; labels != null && i < labels.length; i++) {
      height += labels[i].getHeight() + d;
    }
    return height;
  }

  /**
   * Places the source and sink of the whole graph above and below the root part, routes their
   * edges and hands the two nodes to the root's state.
   */
  static void placeTerminals(NodeState root, Node source, Node sink, LayoutContext context) {
    LayoutGraph graph = context.getLayoutGraph();
    NodeState s = context.getNodeState(source);
    s.initialize(source, graph);
    placeNode(source, null, root, context);
    s.translate(root.spanCenter(root.getTargetHolders()) - s.spanCenter(s.getSourceHolders()), 0);
    s.translate(0, root.getExtentLeft() - gap(s, root, context) - s.getExtentRight());

    NodeState t = context.getNodeState(sink);
    t.initialize(sink, graph);
    placeNode(sink, root, null, context);
    t.translate(root.spanCenter(root.getSourceHolders()) - t.spanCenter(t.getTargetHolders()), 0);
    t.translate(0, root.getExtentRight() + gap(root, t, context) - t.getExtentLeft());

    placeChildren(s, root, root, context);
    placeChildren(root, t, root, context);
    root.include(s);
    root.include(t);
    root.addChildNode(source);
    root.addChildNode(sink);
  }

  /**
   * Returns the pairs (edge, upper end, lower end) of the edges that leave from and enter to.
   */
  private static List pairs(NodeState from, NodeState to) {
    List result = new ArrayList();
    List down = to.getTargetHolders();
    for (int i = 0; i < from.getSourceHolders().size(); i++) {
      NodeState.EdgeHolder up = (NodeState.EdgeHolder) from.getSourceHolders().get(i);
      for (int j = 0; j < down.size(); j++) {
        if (((NodeState.EdgeHolder) down.get(j)).edge == up.edge) {
          result.add(new NodeState.EdgeHolder[]{up, (NodeState.EdgeHolder) down.get(j)});
        }
      }
    }
    return result;
  }

  /**
   * The vertical room the edges from one state to the next need between the two, given their
   * current x: none if all run straight down, else room for the first and last segments plus one
   * track per edge that bends to the same side (orthogonal and octilinear) or for a slanted
   * segment of the minimum slope and length (polyline).
   */
  static double gap(NodeState from, NodeState to, LayoutContext context) {
    SeriesParallelLayouter layouter = context.getLayouter();
    List pairs = pairs(from, to);
    double first = 0;
    double last = 0;
    double slanted = 0;
    int toLeft = 0;
    int toRight = 0;
    double corner = 0;
    for (int i = 0; i < pairs.size(); i++) {
      NodeState.EdgeHolder[] p = (NodeState.EdgeHolder[]) pairs.get(i);
      double dx = Math.abs(p[1].x - p[0].x);
      if (dx < EPS) {
        continue;
      }
      EdgeLayoutDescriptor d = context.getEdgeLayoutDescriptor(p[0].edge);
      first = Math.max(first, d.getMinimumFirstSegmentLength());
      last = Math.max(last, d.getMinimumLastSegmentLength());
      if (p[1].x < p[0].x) {
        toLeft++;
      } else {
        toRight++;
      }
      double minSegment = layouter.getMinimumPolylineSegmentLength();
      slanted = Math.max(slanted, Math.max(layouter.getMinimumSlope() * dx,
          Math.sqrt(Math.max(0, minSegment * minSegment - dx * dx))));
      corner = Math.max(corner, octilinearCorner(layouter, dx));
    }
    if (toLeft + toRight == 0) {
      return 0;
    }
    double e = layouter.getMinimumEdgeToEdgeDistance();
    first = Math.max(first, e);
    last = Math.max(last, e);
    switch (layouter.getRoutingStyle()) {
      case SeriesParallelLayouter.ROUTING_STYLE_POLYLINE:
        return first + slanted + last;
      case SeriesParallelLayouter.ROUTING_STYLE_OCTILINEAR:
        return Math.max(first, corner) + (Math.max(toLeft, toRight) - 1) * e + Math.max(last, corner);
      default:
        return first + (Math.max(toLeft, toRight) - 1) * e + last;
    }
  }

  private static double octilinearCorner(SeriesParallelLayouter layouter, double dx) {
    return Math.min(layouter.getPreferredOctilinearSegmentLength() / Math.sqrt(2), dx * 0.5);
  }

  /**
   * Routes the edges that leave from and enter to through the gap between the two states and
   * hands the bends to owner. A graph node's state as owner (a single edge) gets them written at
   * once, together with the edge's labels.
   */
  static void placeChildren(NodeState from, NodeState to, NodeState owner, LayoutContext context) {
    SeriesParallelLayouter layouter = context.getLayouter();
    List pairs = pairs(from, to);
    double top = from.getExtentRight();
    double bottom = to.getExtentLeft();
    double e = layouter.getMinimumEdgeToEdgeDistance();
    // edges bending to the same side get tracks; the outer one turns first
    int[] track = new int[pairs.size()];
    for (int i = 0; i < pairs.size(); i++) {
      NodeState.EdgeHolder[] p = (NodeState.EdgeHolder[]) pairs.get(i);
      for (int j = 0; j < pairs.size(); j++) {
        NodeState.EdgeHolder[] q = (NodeState.EdgeHolder[]) pairs.get(j);
        boolean left = p[1].x < p[0].x - EPS;
        boolean right = p[1].x > p[0].x + EPS;
        if (left && q[1].x < q[0].x - EPS && q[0].x < p[0].x
            || right && q[1].x > q[0].x + EPS && q[0].x > p[0].x) {
          track[i]++;
        }
      }
    }
    for (int i = 0; i < pairs.size(); i++) {
      NodeState.EdgeHolder[] p = (NodeState.EdgeHolder[]) pairs.get(i);
      double x1 = p[0].x;
      double x2 = p[1].x;
      double dx = Math.abs(x2 - x1);
      if (dx < EPS) {
        continue;
      }
      EdgeLayoutDescriptor d = context.getEdgeLayoutDescriptor(p[0].edge);
      double first = Math.max(d.getMinimumFirstSegmentLength(), e);
      double last = Math.max(d.getMinimumLastSegmentLength(), e);
      double[] xs;
      double[] ys;
      if (layouter.getRoutingStyle() == SeriesParallelLayouter.ROUTING_STYLE_POLYLINE) {
        xs = new double[]{x1, x2};
        ys = new double[]{Math.min(top + first, bottom), Math.max(bottom - last, top)};
      } else {
        double y = Math.min(top + Math.max(first, corner(layouter, dx)) + track[i] * e, bottom);
        if (layouter.getRoutingStyle() == SeriesParallelLayouter.ROUTING_STYLE_OCTILINEAR) {
          double c = corner(layouter, dx);
          double sign = x2 > x1 ? 1 : -1;
          xs = new double[]{x1, x1 + sign * c, x2 - sign * c, x2};
          ys = new double[]{y - c, y, y, y + c};
        } else {
          xs = new double[]{x1, x2};
          ys = new double[]{y, y};
        }
      }
      NodeState.Route route = new NodeState.Route(p[0].edge, xs, ys);
      if (owner.getNode() != null) {
        write(route, context);
      } else {
        owner.addRoute(route);
      }
    }
    if (owner.getNode() != null) {
      for (int i = 0; i < pairs.size(); i++) {
        placeLabels(((NodeState.EdgeHolder[]) pairs.get(i))[0], context);
      }
    }
  }

  private static double corner(SeriesParallelLayouter layouter, double dx) {
    return layouter.getRoutingStyle() == SeriesParallelLayouter.ROUTING_STYLE_OCTILINEAR
        ? octilinearCorner(layouter, dx) : 0;
  }

  private static void write(NodeState.Route route, LayoutContext context) {
    EdgeLayout el = context.getLayoutGraph().getEdgeLayout(route.edge);
    el.clearPoints();
    for (int i = 0; i < route.xs.length; i++) {
      el.addPoint(route.xs[i], route.ys[i]);
    }
  }

  /**
   * Stacks the labels of an edge without holder along its first segment, on it or beside it as
   * their descriptors ask, relative to the corner of the node each label is anchored to.
   */
  private static void placeLabels(NodeState.EdgeHolder port, LayoutContext context) {
    LayoutGraph graph = context.getLayoutGraph();
    DataProvider labelData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    LabelLayoutData[] labels = labelData == null ? null : (LabelLayoutData[]) labelData.get(port.edge);
    double d = context.getLayouter().getMinimumNodeToEdgeDistance();
    double y = port.y + d;
    for (int i = 0; labels != null && i < labels.length; i++) {
      LabelLayoutData l = labels[i];
      Node anchor = l.getPreferredPlacementDescriptor().isAtSource()
          || l.getPreferredPlacementDescriptor().isAtCenter() ? port.edge.source() : port.edge.target();
      double x = port.x + d;
      if (l.getPreferredPlacementDescriptor().isOnEdge()) {
        x = port.x - l.getWidth() * 0.5;
      } else if (l.getPreferredPlacementDescriptor().isLeftOfEdge()) {
        x = port.x - d - l.getWidth();
      }
      l.setLocation(x - graph.getX(anchor), y - graph.getY(anchor));
      y += l.getHeight() + d;
    }
  }
}
