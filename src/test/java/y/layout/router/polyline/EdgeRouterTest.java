/*
 * Tests EdgeRouter and SelfCrossingRemovalStage by building small graphs, running the layout and
 * checking the resulting paths with geometric helpers that allow a tolerance of 1e-6. Options
 * reach the router either as maps registered as data providers on the graph or through the
 * router's default EdgeLayoutDescriptor. setPath seeds fixed routes for the tests that keep
 * existing paths. node, assertOrthogonal and crosses are public and static so that
 * ChannelEdgeRouterTest can reuse them.
 */
package y.layout.router.polyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.util.Maps;

public class EdgeRouterTest {
  /**
   * Places the node with its upper-left corner at (x, y); for example, node(g, 0, 0, 40, 40) has
   * its centre at (20, 20).
   */
  public static Node node(LayoutGraph g, double x, double y, double w, double h) {
    Node n = g.createNode();
    g.setSize(n, w, h);
    g.setLocation(n, x, y);
    return n;
  }

  private static YPoint[] path(LayoutGraph g, Edge e) {
    return g.getPath(e).toArray();
  }

  /**
   * xy holds x, y pairs in path order, so {0, 0, 50, 0} gives (0, 0) and then (50, 0). An odd
   * length makes xy[i + 1] read past the end and throw.
   */
  private static void setPath(LayoutGraph g, Edge e, double[] xy) {
    YList list = new YList();
    for (int i = 0; i < xy.length; i += 2) {
      list.add(new YPoint(xy[i], xy[i + 1]));
    }
    g.setPath(e, list);
  }

  public static void assertOrthogonal(YPoint[] p) {
    // Each consecutive pair of points must share x or y within 1e-6, which makes every segment
    // horizontal or vertical; a path with fewer than two points passes.
    for (int i = 0; i + 1 < p.length; i++) {
      assertTrue("segment " + i + " axis-parallel",
          Math.abs(p[i].getX() - p[i + 1].getX()) < 1e-6 || Math.abs(p[i].getY() - p[i + 1].getY()) < 1e-6);
    }
  }

  /** true if a segment of the path passes through the interior of the node */
  public static boolean crosses(LayoutGraph g, YPoint[] p, Node n) {
    // A segment counts when its bounding box overlaps the rectangle shrunk by 1e-6 on every side,
    // which is exact for axis-parallel segments. A segment that runs along the border, say at y =
    // r.getY(), or only ends on it does not count.
    YRectangle r = g.getRectangle(n);
    for (int i = 0; i + 1 < p.length; i++) {
      if (Math.max(p[i].getX(), p[i + 1].getX()) > r.getX() + 1e-6
          && Math.min(p[i].getX(), p[i + 1].getX()) < r.getX() + r.getWidth() - 1e-6
          && Math.max(p[i].getY(), p[i + 1].getY()) > r.getY() + 1e-6
          && Math.min(p[i].getY(), p[i + 1].getY()) < r.getY() + r.getHeight() - 1e-6) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when p lies inside the rectangle grown by 1e-6 and within 1e-6 of at least one of its
   * four side lines.
   */
  private static boolean onBorder(LayoutGraph g, Node n, YPoint p) {
    YRectangle r = g.getRectangle(n);
    boolean inX = p.getX() >= r.getX() - 1e-6 && p.getX() <= r.getX() + r.getWidth() + 1e-6;
    boolean inY = p.getY() >= r.getY() - 1e-6 && p.getY() <= r.getY() + r.getHeight() + 1e-6;
    return inX && inY && (Math.abs(p.getX() - r.getX()) < 1e-6 || Math.abs(p.getX() - r.getX() - r.getWidth()) < 1e-6
        || Math.abs(p.getY() - r.getY()) < 1e-6 || Math.abs(p.getY() - r.getY() - r.getHeight()) < 1e-6);
  }

  /** the smallest distance of the orthogonal path to the node */
  private static double gap(LayoutGraph g, YPoint[] p, Node n) {
    // dx is the clearance to the left or right of the rectangle, and dy the clearance above or
    // below it; each is negative when the projections overlap. Clamped at 0 and joined with hypot,
    // they give the distance between the segment's bounding box and the rectangle. Example:
    // segment (0, 50)-(80, 50) and rectangle (90, 0, 40, 40) give dx = 10 and dy = 10, so the gap
    // is about 14.14. A path with fewer than two points yields Double.MAX_VALUE.
    YRectangle r = g.getRectangle(n);
    double gap = Double.MAX_VALUE;
    for (int i = 0; i + 1 < p.length; i++) {
      double dx = Math.max(r.getX() - Math.max(p[i].getX(), p[i + 1].getX()), Math.min(p[i].getX(), p[i + 1].getX()) - r.getX() - r.getWidth());
      double dy = Math.max(r.getY() - Math.max(p[i].getY(), p[i + 1].getY()), Math.min(p[i].getY(), p[i + 1].getY()) - r.getY() - r.getHeight());
      gap = Math.min(gap, Math.hypot(Math.max(0, dx), Math.max(0, dy)));
    }
    return gap;
  }

  /** the distance of a point on the node's border to the nearest corner of the node */
  private static double cornerGap(LayoutGraph g, Node n, YPoint p) {
    // For a point on a side, one of the two minima is 0 (its distance to that side), so the max
    // keeps the distance along the side to the nearer corner. For example, (15, 0) on a 30 by 30
    // node at the origin gives 15.
    YRectangle r = g.getRectangle(n);
    return Math.max(Math.min(Math.abs(p.getX() - r.getX()), Math.abs(p.getX() - r.getX() - r.getWidth())),
        Math.min(Math.abs(p.getY() - r.getY()), Math.abs(p.getY() - r.getY() - r.getHeight())));
  }

  @Test
  public void routesAroundNodesKeepingEdgeDistance() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
    // block spans x 100 to 140 and y -40 to 70, covering the full height of a and c, so no
    // straight route joins them.
    Node block = node(g, 100, -40, 40, 110);
    Node c = node(g, 250, 0, 30, 30);
    Node d = node(g, 180, 60, 30, 30);
    Edge e1 = g.createEdge(a, c);
    Edge e2 = g.createEdge(a, c);
    Edge e3 = g.createEdge(a, d);
    new EdgeRouter().doLayout(g);
    Edge[] edges = {e1, e2, e3};
    for (int i = 0; i < edges.length; i++) {
      YPoint[] p = path(g, edges[i]);
      assertOrthogonal(p);
      assertTrue(p.length > 2);
      assertFalse(crosses(g, p, block));
      assertTrue(onBorder(g, edges[i].source(), p[0]));
      assertTrue(onBorder(g, edges[i].target(), p[p.length - 1]));
      // the first and last segments keep the default minimal length of 10
      assertTrue(YPoint.distance(p[0], p[1]) >= 10 - 1e-6 && YPoint.distance(p[p.length - 2], p[p.length - 1]) >= 10 - 1e-6);
    }
    // parallel overlapping segments of the two edges a -> c keep the minimal edge to edge distance
    YPoint[] p1 = path(g, e1), p2 = path(g, e2);
    for (int i = 0; i + 1 < p1.length; i++) {
      for (int j = 0; j + 1 < p2.length; j++) {
        LineSegment s = new LineSegment(p1[i], p1[i + 1]), t = new LineSegment(p2[j], p2[j + 1]);
        if (EdgeRouter.isHorizontal(s) && EdgeRouter.isHorizontal(t) && overlap(p1[i].getX(), p1[i + 1].getX(), p2[j].getX(), p2[j + 1].getX())) {
          assertTrue(Math.abs(p1[i].getY() - p2[j].getY()) >= 5 - 1e-6);
        }
        if (EdgeRouter.isVertical(s) && EdgeRouter.isVertical(t) && overlap(p1[i].getY(), p1[i + 1].getY(), p2[j].getY(), p2[j + 1].getY())) {
          assertTrue(Math.abs(p1[i].getX() - p2[j].getX()) >= 5 - 1e-6);
        }
      }
    }
  }

  /**
   * Measures the length of the intersection of the two intervals, each taken in either order, and
   * requires it to exceed 1e-6. So (0, 10) and (10, 20), which only touch, do not overlap, while
   * (0, 10) and (5, 20) overlap by 5.
   */
  private static boolean overlap(double a1, double a2, double b1, double b2) {
    return Math.min(Math.max(a1, a2), Math.max(b1, b2)) - Math.max(Math.min(a1, a2), Math.min(b1, b2)) > 1e-6;
  }

  @Test
  public void groupedEdgesShareFirstAndLastSegments() {
    LayoutGraph g = new DefaultLayoutGraph();
    // s sits to the left of t1 (above) and t2 (below); t sits to the right of u1 and u2, between
    // them in y.
    Node s = node(g, 0, 100, 30, 30);
    Node t1 = node(g, 80, 0, 30, 30);
    Node t2 = node(g, 300, 300, 30, 30);
    Node u1 = node(g, 400, 0, 30, 30);
    Node u2 = node(g, 400, 200, 30, 30);
    Node t = node(g, 600, 100, 30, 30);
    Edge e1 = g.createEdge(s, t1);
    Edge e2 = g.createEdge(s, t2);
    Edge f1 = g.createEdge(u1, t);
    Edge f2 = g.createEdge(u2, t);
    // Equal group ids make e1 and e2 a source group, and f1 and f2 a target group.
    EdgeMap sourceGroups = Maps.createHashedEdgeMap();
    sourceGroups.set(e1, "A");
    sourceGroups.set(e2, "A");
    EdgeMap targetGroups = Maps.createHashedEdgeMap();
    targetGroups.set(f1, "B");
    targetGroups.set(f2, "B");
    g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, sourceGroups);
    g.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, targetGroups);
    // only e2 asks for a long first segment; the group's shared first segment must honour it
    EdgeMap descriptors = Maps.createHashedEdgeMap();
    EdgeLayoutDescriptor longFirst = new EdgeLayoutDescriptor();
    longFirst.setMinimalFirstSegmentLength(150);
    descriptors.set(e2, longFirst);
    g.addDataProvider(EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY, descriptors);
    new EdgeRouter().doLayout(g);

    YPoint[] p1 = path(g, e1), p2 = path(g, e2), q1 = path(g, f1), q2 = path(g, f2);
    assertOrthogonal(p1);
    assertOrthogonal(p2);
    // a common source point, and the first segments run on one line in one direction
    assertEquals(p1[0], p2[0]);
    assertTrue(EdgeRouter.isVertical(new LineSegment(p1[1], p2[1])) || EdgeRouter.isHorizontal(new LineSegment(p1[1], p2[1])));
    // For each axis, the product of the two first-segment deltas is non-negative, so the two first
    // segments never point in opposite directions.
    assertTrue((p1[1].getX() - p1[0].getX()) * (p2[1].getX() - p2[0].getX()) >= 0
        && (p1[1].getY() - p1[0].getY()) * (p2[1].getY() - p2[0].getY()) >= 0);
    // e1 has no entry in descriptors, so a first segment of at least 150 shows that the shared
    // group segment took e2's length.
    assertTrue(YPoint.distance(p1[0], p1[1]) >= 150 - 1e-6);
    // target group: edges keep their direction and end in a common last segment
    assertTrue(onBorder(g, u1, q1[0]) && onBorder(g, t, q1[q1.length - 1]));
    assertEquals(q1[q1.length - 1], q2[q2.length - 1]);
    assertTrue(EdgeRouter.isVertical(new LineSegment(q1[q1.length - 2], q2[q2.length - 2]))
        || EdgeRouter.isHorizontal(new LineSegment(q1[q1.length - 2], q2[q2.length - 2])));
    // the user's providers are kept
    assertSame(descriptors, g.getDataProvider(EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY));
    assertSame(targetGroups, g.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY));
  }

  @Test
  public void groupNodeCrossingPenaltyPushesRouteAroundGroup() {
    for (int run = 0; run < 2; run++) {
      LayoutGraph g = new DefaultLayoutGraph();
      Node a = node(g, 0, 100, 30, 30);
      Node b = node(g, 400, 100, 30, 30);
      // The group spans x 150 to 250 and y 50 to 180, across the straight line between a and b at
      // y 100 to 130. child, at y 60 to 90, stays clear of that line.
      Node group = node(g, 150, 50, 100, 130);
      Node child = node(g, 185, 60, 30, 30);
      Edge e = g.createEdge(a, b);
      // Membership comes from two node maps: GROUP_DPKEY flags group, and PARENT_NODE_ID_DPKEY
      // maps child to the group node itself.
      NodeMap isGroup = Maps.createHashedNodeMap();
      isGroup.setBool(group, true);
      NodeMap parents = Maps.createHashedNodeMap();
      parents.set(child, group);
      g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
      g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
      EdgeRouter router = new EdgeRouter();
      router.getDefaultEdgeLayoutDescriptor().getPenaltySettings().setGroupNodeCrossingPenalty(run == 0 ? 0 : 1000);
      router.doLayout(g);
      YPoint[] p = path(g, e);
      assertOrthogonal(p);
      assertFalse(crosses(g, p, child));
      assertEquals(run == 0, crosses(g, p, group));
      // around the group the route keeps the node to edge distance of 10 instead of running along its border
      assertTrue(run == 0 || gap(g, p, group) >= 10 - 1e-6);
    }
  }

  @Test
  public void fixedGroupedEdgesAreAligned() {
    LayoutGraph g = new DefaultLayoutGraph();
    // s spans x -30 to 0 and y -10 to 10, so both seeded paths start at (0, 0) on its east side.
    // They end on the west sides of t1 (y 5 to 25) and t2 (y 30 to 50).
    Node s = node(g, -30, -10, 30, 20);
    Node t1 = node(g, 100, 5, 30, 20);
    Node t2 = node(g, 100, 30, 30, 20);
    Edge e1 = g.createEdge(s, t1);
    Edge e2 = g.createEdge(s, t2);
    // e1 runs diagonally from (50, 0) to (70, 20), and e2 from (50, 0) to (90, 40); their common x
    // interval is [50, 70], with centre 60.
    setPath(g, e1, new double[]{0, 0, 50, 0, 70, 20, 100, 20});
    setPath(g, e2, new double[]{0, 0, 50, 0, 90, 40, 100, 40});
    EdgeMap groups = Maps.createHashedEdgeMap();
    groups.set(e1, "A");
    groups.set(e2, "A");
    g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, groups);
    // The provider answers false for every edge, so no edge is selected; the asserted points show
    // the seeded paths adjusted in place.
    g.addDataProvider(EdgeRouter.SELECTED_EDGES, new DataProviderAdapter() {
      public boolean getBool(Object edge) {
        return false;
      }
    });
    new EdgeRouter().doLayout(g);
    YPoint[] p1 = path(g, e1), p2 = path(g, e2);
    assertOrthogonal(p1);
    assertOrthogonal(p2);
    // the octilinear segments became vertical ones on the centre of their common interval [50, 70]
    assertEquals(new YPoint(60, 0), p1[1]);
    assertEquals(new YPoint(60, 20), p1[2]);
    assertEquals(new YPoint(60, 0), p2[1]);
    assertEquals(new YPoint(60, 40), p2[2]);
    assertEquals(new YPoint(100, 40), p2[3]);
  }

  @Test
  public void selfCrossingLoopIsRemoved() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node s = node(g, -20, -10, 20, 20);
    Node t = node(g, 300, -60, 20, 20);
    Edge e = g.createEdge(s, t);
    // The seeded path runs (-10, 0), (100, 0), (100, 50), (50, 50), (50, -50), (310, -50). Its
    // first segment (y = 0) and fourth segment (x = 50) cross at (50, 0), so cutting out the loop
    // between them leaves four points.
    setPath(g, e, new double[]{-10, 0, 100, 0, 100, 50, 50, 50, 50, -50, 310, -50});
    g.addDataProvider(EdgeRouter.SELECTED_EDGES, new DataProviderAdapter());
    new EdgeRouter().doLayout(g);
    YPoint[] p = path(g, e);
    assertEquals(4, p.length);
    assertEquals(new YPoint(50, 0), p[1]);
    assertEquals(new YPoint(50, -50), p[2]);

    // with aligned segments, segments i and i + 2 that cross meet at their crossing point
    g = new DefaultLayoutGraph();
    e = g.createEdge(node(g, -5, -5, 10, 10), node(g, -55, 45, 10, 10));
    // Segment 0 (x = 0, y 0 to 100) and segment 2 (y = 50, x 50 to -50) cross at (0, 50), so the
    // diagonal segment 1 between them is dropped.
    setPath(g, e, new double[]{0, 0, 0, 100, 50, 50, -50, 50});
    new SelfCrossingRemovalStage(true).doLayout(g);
    assertEquals(Arrays.asList(new YPoint[]{new YPoint(0, 0), new YPoint(0, 50), new YPoint(-50, 50)}),
        Arrays.asList(path(g, e)));
    // ones that overlap in one projection only do not cross and are kept
    g.setCenter(e.target(), 20, 50);
    setPath(g, e, new double[]{0, 0, 0, 100, 50, 50, 20, 50});
    new SelfCrossingRemovalStage(true).doLayout(g);
    assertEquals(4, path(g, e).length);
  }

  @Test
  public void sameGraphGivesSameRoutes() {
    // Each run builds the same graph and appends the string form of every path in edge order;
    // equal strings mean equal routes for equal input.
    String[] routes = {"", ""};
    for (int run = 0; run < 2; run++) {
      LayoutGraph g = new DefaultLayoutGraph();
      Node a = node(g, 0, 0, 30, 30), b = node(g, 200, 0, 30, 30), c = node(g, 100, 100, 30, 30);
      Node d = node(g, 0, 200, 30, 30), e = node(g, 200, 200, 30, 30);
      node(g, 90, -10, 40, 60);
      g.createEdge(a, b);
      g.createEdge(a, b);
      g.createEdge(a, e);
      g.createEdge(d, b);
      g.createEdge(c, a);
      g.createEdge(e, d);
      g.createEdge(d, e);
      new EdgeRouter().doLayout(g);
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        routes[run] += Arrays.asList(path(g, ec.edge())) + "\n";
      }
    }
    assertEquals(routes[0], routes[1]);
  }

  @Test
  public void parallelEdgesKeepEdgeDistanceWhereThereIsRoom() {
    LayoutGraph g = new DefaultLayoutGraph();
    // n0 and n1 span y 40 to 60 while the obstacle reaches down to y 45, leaving a free band 15
    // high between y 45 and 60 for both straight edges.
    Node n0 = node(g, 0, 40, 20, 20);
    Node n1 = node(g, 335, 40, 20, 20);
    Node obstacle = node(g, 150, 0, 40, 45);
    Edge e1 = g.createEdge(n0, n1);
    Edge e2 = g.createEdge(n0, n1);
    new EdgeRouter().doLayout(g);
    YPoint[] p1 = path(g, e1), p2 = path(g, e2);
    assertFalse(crosses(g, p1, obstacle) || crosses(g, p2, obstacle));
    // both run straight between the nodes, 5 apart
    assertEquals(2, p1.length);
    assertEquals(2, p2.length);
    assertTrue(Math.abs(p1[0].getY() - p2[0].getY()) >= 5 - 1e-6);
  }

  @Test
  public void segmentsKeepNodeToEdgeDistance() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 200, 0, 30, 30);
    // above covers y -100 to 80, the full height of a and b, and below starts at y 100. A route
    // through the 20-high band between them must run at y = 90 to keep 10 from both.
    Node above = node(g, 90, -100, 40, 180);
    Node below = node(g, 60, 100, 100, 40);
    Edge e = g.createEdge(a, b);
    new EdgeRouter().doLayout(g);
    // the route passes through the gap of 20 between the nodes, 10 from each
    YPoint[] p = path(g, e);
    assertTrue(gap(g, p, above) >= 10 - 1e-6);
    assertTrue(gap(g, p, below) >= 10 - 1e-6);
  }

  @Test
  public void edgeEndsKeepNodeCornerDistance() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node n0 = node(g, 0, 0, 30, 30);
    Node n1 = node(g, 200, 0, 30, 30);
    // The unnamed node at x 90 to 130 reaches down to y 25, so a straight route would have to run
    // in the band y 25 to 30, near the nodes' bottom corners.
    node(g, 90, -50, 40, 75);
    Edge e = g.createEdge(n0, n1);
    new EdgeRouter().doLayout(g);
    YPoint[] p = path(g, e);
    // the default minimal node corner distance is 3
    assertTrue(cornerGap(g, n0, p[0]) >= 3 - 1e-6);
    assertTrue(cornerGap(g, n1, p[p.length - 1]) >= 3 - 1e-6);
  }

  @Test
  public void portConstraintsFixSideAndPoint() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 200, 0, 30, 30);
    Node c = node(g, 100, 150, 30, 30);
    Edge e = g.createEdge(a, b);
    Edge f1 = g.createEdge(a, c);
    Edge f2 = g.createEdge(b, c);
    EdgeMap spc = Maps.createHashedEdgeMap();
    EdgeMap tpc = Maps.createHashedEdgeMap();
    EdgeMap groups = Maps.createHashedEdgeMap();
    spc.set(e, PortConstraint.create(PortConstraint.NORTH, true));
    tpc.set(e, PortConstraint.create(PortConstraint.SOUTH, false));
    // f1 and f2 share target group "T" and both ask for c's south side, which lies at y 180
    // because c spans y 150 to 180.
    tpc.set(f1, PortConstraint.create(PortConstraint.SOUTH, false));
    tpc.set(f2, PortConstraint.create(PortConstraint.SOUTH, false));
    groups.set(f1, "T");
    groups.set(f2, "T");
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
    g.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, groups);
    new EdgeRouter().doLayout(g);
    // strong north: the top side at the port's x (the centre); weak south: the bottom side, entered from below
    YPoint[] p = path(g, e);
    assertEquals(new YPoint(15, 0), p[0]);
    assertTrue(p[1].getY() < 0);
    assertEquals(30, p[p.length - 1].getY(), 1e-6);
    assertTrue(p[p.length - 2].getY() > 30);
    // the target grouped edges are routed reversed; their target constraints still hold
    Edge[] grouped = {f1, f2};
    for (int i = 0; i < grouped.length; i++) {
      YPoint[] q = path(g, grouped[i]);
      assertEquals(180, q[q.length - 1].getY(), 1e-6);
      assertTrue(q[q.length - 2].getY() > 180);
    }
  }

  @Test
  public void gridPutsSegmentsOnGridLines() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 200, 100, 30, 30);
    node(g, 100, -20, 40, 60);
    Edge[] edges = {g.createEdge(a, b), g.createEdge(b, a)};
    EdgeRouter router = new EdgeRouter();
    // The assertions below require each segment's fixed coordinate to equal 7 plus a multiple of
    // 20, such as 7, 27 or -13.
    router.setGrid(new Grid(7, 7, 20));
    router.doLayout(g);
    for (int i = 0; i < edges.length; i++) {
      YPoint[] p = path(g, edges[i]);
      assertOrthogonal(p);
      for (int j = 0; j + 1 < p.length; j++) {
        double coordinate = EdgeRouter.isVertical(new LineSegment(p[j], p[j + 1])) ? p[j].getX() : p[j].getY();
        // Java's % keeps the sign of the dividend, so adding 20 and taking the remainder again
        // maps -13 to 7 and leaves 27 at 7.
        assertEquals(7, ((coordinate % 20) + 20) % 20, 1e-6);
      }
    }
  }

  @Test
  public void minimalLastSegmentLengthCanBeSet() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
    // b sits diagonally below and to the right of a, with a gap of 30 on each axis; this is less
    // than the required last segment length of 60.
    Node b = node(g, 60, 60, 30, 30);
    Edge e = g.createEdge(a, b);
    EdgeRouter router = new EdgeRouter();
    router.getDefaultEdgeLayoutDescriptor().setMinimalLastSegmentLength(60);
    router.doLayout(g);
    YPoint[] p = path(g, e);
    assertTrue(YPoint.distance(p[p.length - 2], p[p.length - 1]) >= 60 - 1e-6);
  }

  @Test
  public void invalidEdgeGroupingPenaltyCanBeSet() {
    for (int run = 0; run < 2; run++) {
      LayoutGraph g = new DefaultLayoutGraph();
      // s lies between a western target at x 0 and an eastern one at x 200, all at y 0 to 30, so
      // the shortest routes leave s on opposite sides.
      Node s = node(g, 100, 0, 30, 30);
      Edge e1 = g.createEdge(s, node(g, 0, 0, 30, 30));
      Edge e2 = g.createEdge(s, node(g, 200, 0, 30, 30));
      EdgeMap groups = Maps.createHashedEdgeMap();
      groups.set(e1, "A");
      groups.set(e2, "A");
      g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, groups);
      EdgeRouter router = new EdgeRouter();
      // Run 0 sets the invalid grouping penalty to 500, and run 1 sets it to 0.
      router.getDefaultEdgeLayoutDescriptor().getPenaltySettings().setInvalidEdgeGroupingPenalty(run == 0 ? 500 : 0);
      router.doLayout(g);
      // with the penalty the second edge follows the group's start to the west; without it, it leaves straight east
      assertEquals(run == 1, path(g, e2).length == 2);
    }
  }
}
