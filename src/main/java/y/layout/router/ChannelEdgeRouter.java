package y.layout.router;

import java.util.Collection;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.layout.PortConstraint;
import y.layout.grouping.GroupingKeys;

/**
 * Routes the affected edges orthogonally between their current end points.
 * <p>
 * Plain stand-in for a full channel router: each edge leaves and enters its nodes through a short
 * stub perpendicular to the side of its port (the side of its first port candidate, else the node
 * side the port lies on), and the stubs are joined by the L- or Z-shaped route that crosses the
 * fewest other non-group nodes, then the fewest turn-backs, then is the shortest. A node that
 * encloses an end of the edge is no obstacle for it. A self-loop may also run around the right or
 * bottom side of its node, which is an obstacle for it.
 */
public class ChannelEdgeRouter implements Layouter {
  /** Key of an edge data provider whose boolean marks the edges to route; without it all edges are routed. */
  public static final Object AFFECTED_EDGES = "y.layout.router.ChannelEdgeRouter.AFFECTED_EDGES";

  private static final double STUB = 10;
  private static final int[] SIDES = {PortConstraint.NORTH, PortConstraint.SOUTH, PortConstraint.EAST, PortConstraint.WEST};
  private static final double[][] VECTORS = {{0, -1}, {0, 1}, {1, 0}, {-1, 0}};

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    DataProvider affected = graph.getDataProvider(AFFECTED_EDGES);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (affected == null || affected.getBool(e)) {
        route(graph, e);
      }
    }
  }

  private void route(LayoutGraph graph, Edge e) {
    YPoint s = graph.getSourcePointAbs(e);
    YPoint t = graph.getTargetPointAbs(e);
    YPoint s1 = stub(graph, e, true, s);
    YPoint t1 = stub(graph, e, false, t);
    double mx = (s1.getX() + t1.getX()) / 2, my = (s1.getY() + t1.getY()) / 2;
    YRectangle r = graph.getRectangle(e.source());
    double rx = r.getX() + r.getWidth() + STUB, by = r.getY() + r.getHeight() + STUB;
    YPoint[][] variants = {
        {new YPoint(t1.getX(), s1.getY())},
        {new YPoint(s1.getX(), t1.getY())},
        {new YPoint(mx, s1.getY()), new YPoint(mx, t1.getY())},
        {new YPoint(s1.getX(), my), new YPoint(t1.getX(), my)},
        {new YPoint(rx, s1.getY()), new YPoint(rx, t1.getY())},
        {new YPoint(s1.getX(), by), new YPoint(t1.getX(), by)}};
    YList best = null;
    double bestCost = Double.MAX_VALUE;
    for (int i = 0; i < (e.isSelfLoop() ? variants.length : 4); i++) {
      YList points = new YList();
      add(points, s);
      add(points, s1);
      for (int j = 0; j < variants[i].length; j++) {
        add(points, variants[i][j]);
      }
      add(points, t1);
      add(points, t);
      double cost = cost(graph, e, (YPoint[]) points.toArray(new YPoint[points.size()]));
      if (cost < bestCost) {
        bestCost = cost;
        best = points;
      }
    }
    best.pop();
    if (!best.isEmpty()) {
      best.popLast();
    }
    graph.setPoints(e, best);
  }

  /** The end of the stub at the given port, or the port itself if its side is unknown. */
  private static YPoint stub(LayoutGraph graph, Edge e, boolean atSource, YPoint port) {
    int side = -1;
    DataProvider dp = graph.getDataProvider(atSource ? PortCandidate.SOURCE_PCLIST_DPKEY : PortCandidate.TARGET_PCLIST_DPKEY);
    Collection candidates = dp == null ? null : (Collection) dp.get(e);
    if (candidates != null && !candidates.isEmpty()) {
      PortCandidate pc = (PortCandidate) candidates.iterator().next();
      for (int i = 0; i < SIDES.length && side < 0; i++) {
        if (pc.isInDirection(SIDES[i])) {
          side = i;
        }
      }
    }
    if (side < 0) {
      YRectangle r = graph.getRectangle(atSource ? e.source() : e.target());
      double dx = port.getX() - (r.getX() + r.getWidth() / 2), dy = port.getY() - (r.getY() + r.getHeight() / 2);
      if (Math.abs(dx) >= r.getWidth() / 2 - 1e-6 && r.getWidth() > 0) {
        side = dx > 0 ? 2 : 3;
      } else if (Math.abs(dy) >= r.getHeight() / 2 - 1e-6 && r.getHeight() > 0) {
        side = dy > 0 ? 1 : 0;
      } else {
        return port;
      }
    }
    return new YPoint(port.getX() + STUB * VECTORS[side][0], port.getY() + STUB * VECTORS[side][1]);
  }

  /** Appends the point unless it repeats the last one; drops a last point that lies on a straight run. */
  private static void add(YList points, YPoint p) {
    if (!points.isEmpty()) {
      YPoint last = (YPoint) points.last();
      if (Math.abs(last.getX() - p.getX()) < 1e-9 && Math.abs(last.getY() - p.getY()) < 1e-9) {
        return;
      }
      if (points.size() > 1) {
        YPoint before = (YPoint) points.get(points.size() - 2);
        boolean h = Math.abs(before.getY() - last.getY()) < 1e-9 && Math.abs(last.getY() - p.getY()) < 1e-9;
        boolean v = Math.abs(before.getX() - last.getX()) < 1e-9 && Math.abs(last.getX() - p.getX()) < 1e-9;
        if ((h && (last.getX() - before.getX()) * (p.getX() - last.getX()) > 0)
            || (v && (last.getY() - before.getY()) * (p.getY() - last.getY()) > 0)) {
          points.popLast();
        }
      }
    }
    points.add(p);
  }

  private static double cost(LayoutGraph graph, Edge e, YPoint[] p) {
    double cost = 10 * (p.length - 2);
    for (int i = 0; i + 1 < p.length; i++) {
      double dx = p[i + 1].getX() - p[i].getX(), dy = p[i + 1].getY() - p[i].getY();
      cost += Math.abs(dx) + Math.abs(dy);
      if (i > 0 && (dx * (p[i].getX() - p[i - 1].getX()) < 0 || dy * (p[i].getY() - p[i - 1].getY()) < 0)) {
        cost += 1e3;
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        YRectangle r = graph.getRectangle(n);
        // an end node is an obstacle to its own self-loop only; a node enclosing an end is none
        boolean end = n == e.source() || n == e.target();
        if ((end ? e.isSelfLoop() : !r.contains(graph.getRectangle(e.source())) && !r.contains(graph.getRectangle(e.target())))
            && !isGroup(graph, n) && crosses(r, p[i], p[i + 1])) {
          cost += 1e6;
        }
      }
    }
    return cost;
  }

  private static boolean isGroup(LayoutGraph graph, Node n) {
    DataProvider dp = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    return dp != null && dp.getBool(n);
  }

  /** true if the axis-parallel segment passes through the interior of the rectangle */
  private static boolean crosses(YRectangle r, YPoint a, YPoint b) {
    return Math.max(a.getX(), b.getX()) > r.getX() && Math.min(a.getX(), b.getX()) < r.getX() + r.getWidth()
        && Math.max(a.getY(), b.getY()) > r.getY() && Math.min(a.getY(), b.getY()) < r.getY() + r.getHeight();
  }
}
