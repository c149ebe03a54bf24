package y.layout;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.OrientedRectangle;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.grouping.GroupingKeys;

/**
 * Static helpers for edge paths, label boxes and group nodes.
 */
public class LayoutTool {
  private LayoutTool() {
  }

  public static YPointPath getEdgeClippedOnBB(LayoutGraph graph, Edge edge) {
    return getEdgeClippedOnBB(graph.getLayout(edge), graph.getLayout(edge.source()), graph.getLayout(edge.target()), 0);
  }

  public static YPointPath getEdgeClippedOnBB(EdgeLayout edge, NodeLayout source, NodeLayout target) {
    return getEdgeClippedOnBB(edge, source, target, 0);
  }

  /**
   * The path absolute source point, bends, absolute target point, cut where it leaves the source
   * box and enters the target box (both widened by <code>inset</code>). The path is empty if
   * nothing of it lies outside the boxes.
   */
  public static YPointPath getEdgeClippedOnBB(EdgeLayout edge, NodeLayout source, NodeLayout target, double inset) {
    int n = edge.pointCount() + 2;
    YPoint[] p = new YPoint[n];
    p[0] = new YPoint(source.getX() + source.getWidth() * 0.5 + edge.getSourcePoint().x,
        source.getY() + source.getHeight() * 0.5 + edge.getSourcePoint().y);
    for (int k = 1; k < n - 1; k++) {
      p[k] = edge.getPoint(k - 1);
    }
    p[n - 1] = new YPoint(target.getX() + target.getWidth() * 0.5 + edge.getTargetPoint().x,
        target.getY() + target.getHeight() * 0.5 + edge.getTargetPoint().y);
    YRectangle sb = new YRectangle(source.getX() - inset, source.getY() - inset, source.getWidth() + 2 * inset, source.getHeight() + 2 * inset);
    YRectangle tb = new YRectangle(target.getX() - inset, target.getY() - inset, target.getWidth() + 2 * inset, target.getHeight() + 2 * inset);

    // i: last point of the leading run inside the source box, j: first of the trailing run in the target box
    int i = -1;
    while (i + 1 < n && sb.contains(p[i + 1])) {
      i++;
    }
    int j = n;
    while (j - 1 >= 0 && tb.contains(p[j - 1])) {
      j--;
    }
    if (i == n - 1 || j == 0) {
      return new YPointPath();
    }
    int si = Math.max(i, 0);
    int ei = Math.min(j - 1, n - 2);
    double ts = i < 0 ? 0 : exit(p[i], p[i + 1], sb);
    double te = j >= n ? 1 : 1 - exit(p[j], p[j - 1], tb);
    if (si > ei || (si == ei && ts > te)) {
      return new YPointPath();
    }
    ArrayList r = new ArrayList();
    r.add(at(p[si], p[si + 1], ts));
    for (int k = si + 1; k <= ei; k++) {
      r.add(p[k]);
    }
    r.add(at(p[ei], p[ei + 1], te));
    return new YPointPath(r);
  }

  // parameter where the segment from a (inside box) to b leaves the box
  private static double exit(YPoint a, YPoint b, YRectangle box) {
    double t = 1, dx = b.x - a.x, dy = b.y - a.y;
    if (dx > 0) {
      t = Math.min(t, (box.x + box.width - a.x) / dx);
    } else if (dx < 0) {
      t = Math.min(t, (box.x - a.x) / dx);
    }
    if (dy > 0) {
      t = Math.min(t, (box.y + box.height - a.y) / dy);
    } else if (dy < 0) {
      t = Math.min(t, (box.y - a.y) / dy);
    }
    return t;
  }

  private static YPoint at(YPoint a, YPoint b, double t) {
    return t == 0 ? a : t == 1 ? b : new YPoint(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
  }

  /**
   * Removes the bends of the edge; its ports stay.
   */
  public static void resetPath(LayoutGraph graph, Edge edge) {
    resetPath(graph, edge, false);
  }

  private static void resetPath(LayoutGraph graph, Edge edge, boolean resetPorts) {
    EdgeLayout el = graph.getLayout(edge);
    el.clearPoints();
    if (resetPorts) {
      el.setSourcePoint(new YPoint(0, 0));
      el.setTargetPoint(new YPoint(0, 0));
    }
  }

  public static void resetPaths(LayoutGraph graph) {
    resetPaths(graph, true);
  }

  public static void resetPaths(LayoutGraph graph, boolean resetPorts) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      resetPath(graph, ec.edge(), resetPorts);
    }
  }

  /**
   * Sets the box of the group node to the bounds of the given nodes grown by the group's insets
   * (GroupingKeys.GROUP_NODE_INSETS_DPKEY, else the default inset on every side).
   */
  public static void fitGroupNode(LayoutGraph graph, Node group, NodeCursor children, double defaultInset) {
    YInsets insets = getGroupInsets(graph, group, defaultInset);
    double x1 = Double.MAX_VALUE;
    double y1 = Double.MAX_VALUE;
    double x2 = -Double.MAX_VALUE;
    double y2 = -Double.MAX_VALUE;
    for (; children.ok(); children.next()) {
      Node v = children.node();
      x1 = Math.min(x1, graph.getX(v));
      y1 = Math.min(y1, graph.getY(v));
      x2 = Math.max(x2, graph.getX(v) + graph.getWidth(v));
      y2 = Math.max(y2, graph.getY(v) + graph.getHeight(v));
    }
    graph.setSize(group, x2 - x1 + insets.left + insets.right, y2 - y1 + insets.top + insets.bottom);
    graph.setLocation(group, x1 - insets.left, y1 - insets.top);
  }

  /**
   * Returns the group's insets (GroupingKeys.GROUP_NODE_INSETS_DPKEY, else the default inset on
   * every side).
   */
  public static YInsets getGroupInsets(LayoutGraph graph, Node group, double defaultInset) {
    DataProvider insetsDp = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    YInsets insets = insetsDp == null ? null : YInsets.asYInsets(insetsDp.get(group));
    return insets != null ? insets : new YInsets(defaultInset, defaultInset, defaultInset, defaultInset);
  }

  /**
   * Reverses the bends and swaps the ports, so the same drawing reads from target to source.
   */
  public static void reverseEdgeLayout(EdgeLayout el) {
    int n = el.pointCount();
    YPoint[] bends = new YPoint[n];
    for (int k = 0; k < n; k++) {
      bends[k] = el.getPoint(k);
    }
    for (int k = 0; k < n; k++) {
      el.setPoint(k, bends[n - 1 - k].x, bends[n - 1 - k].y);
    }
    YPoint sp = el.getSourcePoint();
    el.setSourcePoint(el.getTargetPoint());
    el.setTargetPoint(sp);
  }

  /**
   * Turns the box by 180 degrees about its centre if its text would read upside down.
   */
  public static void autoFlipBox(OrientedRectangle box) {
    if (box.getUpY() > 0 || (box.getUpY() == 0 && box.getUpX() > 0)) {
      YPoint c = box.getCenter();
      box.setUpVector(-box.getUpX(), -box.getUpY());
      box.setCenter(c);
    }
  }

  // whether the box has non-finite values or a negative size
  static boolean isInvalidBox(OrientedRectangle box) {
    double[] v = {box.getAnchorX(), box.getAnchorY(), box.getWidth(), box.getHeight(), box.getUpX(), box.getUpY()};
    for (int k = 0; k < v.length; k++) {
      if (Double.isNaN(v[k]) || Double.isInfinite(v[k])) {
        return true;
      }
    }
    return box.getWidth() < 0 || box.getHeight() < 0;
  }
}
