package y.layout.seriesparallel;

import java.util.ArrayList;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;

/**
 * The box of a graph node or of a part of the decomposition in the layout frame, where edges flow
 * downwards. A state knows its vertical extents (top and bottom), its horizontal extents, the open
 * edge ends (ports) at its top and bottom, the graph nodes it owns and the route pieces it owns.
 * Translating a state moves all of these, but not the contents of child parts: those follow in the
 * layouter's top-down pass.
 */
class NodeState {
  private final LayoutContext context;
  private Node node;
  private double absoluteX;
  private double absoluteY;
  private double relativeX;
  private double relativeY;
  private double top;
  private double bottom;
  private double left;
  private double right;
  private boolean edgeOnly;
  private Edge heldEdge;
  private Node holder;
  private final List sourceHolders = new ArrayList();
  private final List targetHolders = new ArrayList();
  private final NodeList childNodes = new NodeList();
  private final List routes = new ArrayList();
  private final EdgeChoice choice = new EdgeChoice(this);

  NodeState(LayoutContext context) {
    this.context = context;
    top = left = Double.MAX_VALUE;
    bottom = right = -Double.MAX_VALUE;
  }

  /**
   * Binds this state to a graph node: node labels are made relative to the node center and the
   * extents cover the node and its labels.
   */
  void initialize(Node v, LayoutGraph graph) {
    node = v;
    absoluteX = graph.getCenterX(v);
    absoluteY = graph.getCenterY(v);
    DataProvider dp = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    LabelLayoutData[] labels = dp == null ? null : (LabelLayoutData[]) dp.get(v);
    top = graph.getY(v);
    left = graph.getX(v);
    bottom = top + graph.getHeight(v);
    right = left + graph.getWidth(v);
    for (int i = 0; labels != null && i < labels.length; i++) {
      LabelLayoutData l = labels[i];
      l.setLocation(l.getX() - absoluteX, l.getY() - absoluteY);
      include(l.getX() + absoluteX, l.getY() + absoluteY, l.getWidth(), l.getHeight());
    }
  }

  /**
   * Widens the extents to cover the given box.
   */
  void include(double x, double y, double w, double h) {
    left = Math.min(left, x);
    right = Math.max(right, x + w);
    top = Math.min(top, y);
    bottom = Math.max(bottom, y + h);
  }

  /**
   * Widens the extents to cover the extents of the given state.
   */
  void include(NodeState s) {
    include(s.left, s.top, s.right - s.left, s.bottom - s.top);
  }

  void translate(double dx, double dy) {
    absoluteX += dx;
    absoluteY += dy;
    top += dy;
    bottom += dy;
    left += dx;
    right += dx;
    moveHolders(sourceHolders, dx, dy);
    moveHolders(targetHolders, dx, dy);
    LayoutGraph graph = context.getLayoutGraph();
    if (node != null) {
      graph.setCenter(node, graph.getCenterX(node) + dx, graph.getCenterY(node) + dy);
    }
    for (NodeCursor nc = childNodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      graph.setCenter(v, graph.getCenterX(v) + dx, graph.getCenterY(v) + dy);
    }
    for (int i = 0; i < routes.size(); i++) {
      ((Route) routes.get(i)).move(dx, dy);
    }
    if (context.isFinalPhase()) {
      // the top-down pass has reached this state, so its nodes and routes are final
      for (int i = 0; i < routes.size(); i++) {
        context.commitRoute((Route) routes.get(i));
      }
      if (heldEdge != null) {
        context.anchorHolderLabels(heldEdge, holder);
      }
    }
  }

  private static void moveHolders(List holders, double dx, double dy) {
    for (int i = 0; i < holders.size(); i++) {
      EdgeHolder h = (EdgeHolder) holders.get(i);
      h.x += dx;
      h.y += dy;
    }
  }

  Node getNode() {
    return node;
  }

  /**
   * Returns the top y of the extents.
   */
  double getExtentLeft() {
    return top;
  }

  /**
   * Returns the bottom y of the extents.
   */
  double getExtentRight() {
    return bottom;
  }

  double getMinX() {
    return left;
  }

  double getMaxX() {
    return right;
  }

  double getRelativeX() {
    return relativeX;
  }

  double getRelativeY() {
    return relativeY;
  }

  void setRelativeX(double x) {
    relativeX = x;
  }

  void setRelativeY(double y) {
    relativeY = y;
  }

  double getAbsoluteX() {
    return absoluteX;
  }

  double getAbsoluteY() {
    return absoluteY;
  }

  /**
   * Ends of edges that leave this state downwards, ordered from left to right.
   */
  List getSourceHolders() {
    return sourceHolders;
  }

  /**
   * Ends of edges that enter this state from above, ordered from left to right.
   */
  List getTargetHolders() {
    return targetHolders;
  }

  EdgeChoice getChoice() {
    return choice;
  }

  /**
   * Returns the graph nodes this state owns, holder nodes included.
   */
  NodeCursor getChildNodes() {
    return childNodes.nodes();
  }

  void addChildNode(Node v) {
    childNodes.add(v);
  }

  void addRoute(Route r) {
    routes.add(r);
  }

  /**
   * Whether this state is a bare edge without any node inside.
   */
  boolean isEdgeOnly() {
    return edgeOnly;
  }

  void setEdgeOnly(boolean edgeOnly) {
    this.edgeOnly = edgeOnly;
  }

  /**
   * Marks this state as the one owning the holder node of the given edge.
   */
  void setHeld(Edge edge, Node holder) {
    this.heldEdge = edge;
    this.holder = holder;
  }

  /**
   * The x in the middle of the given holders, or of the box if there are none.
   */
  double spanCenter(List holders) {
    if (holders.isEmpty()) {
      return (left + right) * 0.5;
    }
    return (((EdgeHolder) holders.get(0)).x + ((EdgeHolder) holders.get(holders.size() - 1)).x) * 0.5;
  }

  /**
   * An open edge end: an edge and its port point.
   */
  static class EdgeHolder {
    final Edge edge;
    double x;
    double y;

    EdgeHolder(Edge edge, YPoint port) {
      this.edge = edge;
      this.x = port.getX();
      this.y = port.getY();
    }
  }

  /**
   * The port choice of a state, read live: the port x, the lowest source port and the highest
   * target port.
   */
  static class EdgeChoice {
    private final NodeState state;

    EdgeChoice(NodeState state) {
      this.state = state;
    }

    double getLeftExtent() {
      List holders = state.sourceHolders.isEmpty() ? state.targetHolders : state.sourceHolders;
      return state.spanCenter(holders);
    }

    double getRightExtent() {
      double y = state.sourceHolders.isEmpty() ? state.bottom : -Double.MAX_VALUE;
      for (int i = 0; i < state.sourceHolders.size(); i++) {
        y = Math.max(y, ((EdgeHolder) state.sourceHolders.get(i)).y);
      }
      return y;
    }

    double getTopExtent() {
      double y = state.targetHolders.isEmpty() ? state.top : Double.MAX_VALUE;
      for (int i = 0; i < state.targetHolders.size(); i++) {
        y = Math.min(y, ((EdgeHolder) state.targetHolders.get(i)).y);
      }
      return y;
    }
  }

  /**
   * Bends of one edge inside one gap, ordered from source to target.
   */
  static class Route {
    final Edge edge;
    final double[] xs;
    final double[] ys;

    Route(Edge edge, double[] xs, double[] ys) {
      this.edge = edge;
      this.xs = xs;
      this.ys = ys;
    }

    void move(double dx, double dy) {
      for (int i = 0; i < xs.length; i++) {
        xs[i] += dx;
        ys[i] += dy;
      }
    }
  }
}
