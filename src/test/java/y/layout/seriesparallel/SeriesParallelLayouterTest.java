/*
 * Tests SeriesParallelLayouter on small graphs whose nodes, made by node, are 30 high and centred
 * at y 0, so many checks use 30 as the node height. chainAndBranches supplies a series-parallel
 * graph to several tests. overlap, assertNoOverlaps and onBorder check placement with tolerance
 * EPS. Beyond geometry, the tests confirm that input that is not series-parallel is rejected
 * unless general graph handling is on, and that certain data provider keys hold nothing once the
 * layout returns.
 */
package y.layout.seriesparallel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviders;

public class SeriesParallelLayouterTest {
  private static final double EPS = 1e-6;

  /**
   * Only width and centre x vary; every node is 30 high with centre y 0 until the layout moves it.
   */
  private static Node node(LayoutGraph g, double x, double w) {
    Node v = g.createNode();
    g.setSize(v, w, 30);
    g.setCenter(v, x, 0);
    return v;
  }

  /** s -> a -> b -> t, s -> c -> t, s -> t: a chain, a short branch and a direct edge. */
  private static Node[] chainAndBranches(LayoutGraph g) {
    // a is 40 wide and c is 60 wide, the rest 30; all start centred on x 0.
    Node s = node(g, 0, 30), a = node(g, 0, 40), b = node(g, 0, 30), c = node(g, 0, 60), t = node(g, 0, 30);
    g.createEdge(s, a);
    g.createEdge(a, b);
    g.createEdge(b, t);
    g.createEdge(s, c);
    g.createEdge(c, t);
    g.createEdge(s, t);
    return new Node[]{s, a, b, c, t};
  }

  /**
   * Tests strict overlap of the boxes shrunk by EPS, so nodes that only touch do not count.
   */
  private static boolean overlap(LayoutGraph g, Node u, Node v) {
    return g.getX(u) < g.getX(v) + g.getWidth(v) - EPS && g.getX(v) < g.getX(u) + g.getWidth(u) - EPS
        && g.getY(u) < g.getY(v) + g.getHeight(v) - EPS && g.getY(v) < g.getY(u) + g.getHeight(u) - EPS;
  }

  private static void assertNoOverlaps(LayoutGraph g) {
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        assertFalse("nodes overlap", overlap(g, nodes[i], nodes[j]));
      }
    }
  }

  private static YPoint[] path(LayoutGraph g, Edge e) {
    return g.getPath(e).toArray();
  }

  /**
   * p must lie in the box grown by EPS and within EPS of one of its four side lines.
   */
  private static boolean onBorder(LayoutGraph g, Node v, YPoint p) {
    boolean inX = p.x >= g.getX(v) - EPS && p.x <= g.getX(v) + g.getWidth(v) + EPS;
    boolean inY = p.y >= g.getY(v) - EPS && p.y <= g.getY(v) + g.getHeight(v) + EPS;
    boolean border = Math.abs(p.x - g.getX(v)) < EPS || Math.abs(p.x - g.getX(v) - g.getWidth(v)) < EPS
        || Math.abs(p.y - g.getY(v)) < EPS || Math.abs(p.y - g.getY(v) - g.getHeight(v)) < EPS;
    return inX && inY && border;
  }

  @Test
  public void testSeriesParallelCheck() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    chainAndBranches(g);
    assertTrue(SeriesParallelLayouter.isSeriesParallelGraph(g));

    // the bridge a -> b between two branches makes the graph non series-parallel
    DefaultLayoutGraph bridge = new DefaultLayoutGraph();
    Node s = node(bridge, 0, 30), a = node(bridge, 0, 30), b = node(bridge, 0, 30), t = node(bridge, 0, 30);
    bridge.createEdge(s, a);
    bridge.createEdge(s, b);
    bridge.createEdge(a, b);
    bridge.createEdge(a, t);
    bridge.createEdge(b, t);
    assertFalse(SeriesParallelLayouter.isSeriesParallelGraph(bridge));
    // The check leaves all five edges of the graph in place.
    assertEquals(5, bridge.edgeCount());
    // Without general graph handling, laying out this graph throws WrongGraphStructure; reaching
    // fail means it did not.
    try {
      new SeriesParallelLayouter().doLayout(bridge);
      fail("non series-parallel graph laid out");
    } catch (WrongGraphStructure expected) {
    }
  }

  @Test
  public void testRoutingStyles() {
    byte[] styles = {SeriesParallelLayouter.ROUTING_STYLE_ORTHOGONAL, SeriesParallelLayouter.ROUTING_STYLE_OCTILINEAR,
        SeriesParallelLayouter.ROUTING_STYLE_POLYLINE};
    for (int k = 0; k < styles.length; k++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] n = chainAndBranches(g);
      SeriesParallelLayouter layouter = new SeriesParallelLayouter();
      layouter.setRoutingStyle(styles[k]);
      layouter.doLayout(g);

      assertNoOverlaps(g);
      // the chain s, a, b, t runs downwards, a and b one below the other
      assertTrue(g.getY(n[1]) >= g.getY(n[0]) + 30 + 10 - EPS);
      assertTrue(g.getY(n[2]) >= g.getY(n[1]) + 30 + 10 - EPS);
      assertTrue(g.getY(n[4]) >= g.getY(n[2]) + 30 + 10 - EPS);
      assertEquals(g.getCenterX(n[1]), g.getCenterX(n[2]), EPS);
      // the branch with c stands beside the chain, in out-edge order
      assertTrue(g.getX(n[3]) >= g.getX(n[1]) + g.getWidth(n[1]) + 10 - EPS);

      int diagonal = 0;
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        YPoint[] p = path(g, ec.edge());
        assertTrue(onBorder(g, ec.edge().source(), p[0]));
        assertTrue(onBorder(g, ec.edge().target(), p[p.length - 1]));
        for (int i = 1; i < p.length; i++) {
          double dx = Math.abs(p[i].x - p[i - 1].x);
          double dy = p[i].y - p[i - 1].y;
          assertTrue("edges flow downwards", dy >= -EPS);
          // Segments with dx or dy below EPS are vertical or horizontal and are skipped. The rest
          // are slanted, and since dy is never negative, each of them heads down.
          if (dx < EPS || dy < EPS) {
            continue;
          }
          diagonal++;
          if (styles[k] == SeriesParallelLayouter.ROUTING_STYLE_ORTHOGONAL) {
            fail("orthogonal route has a slanted segment");
          } else if (styles[k] == SeriesParallelLayouter.ROUTING_STYLE_OCTILINEAR) {
            assertEquals("octilinear segments run at 45 degrees", dx, dy, EPS);
          } else {
            // dy / dx is the steepness of the downward segment and must reach the layouter's
            // minimum slope.
            assertTrue("polyline slope", dy / dx >= layouter.getMinimumSlope() - EPS);
            assertTrue("polyline segment length", Math.hypot(dx, dy) >= layouter.getMinimumPolylineSegmentLength() - EPS);
          }
        }
      }
      // The orthogonal style must give no slanted segment, and each of the other styles at least
      // one.
      assertEquals(styles[k] != SeriesParallelLayouter.ROUTING_STYLE_ORTHOGONAL, diagonal > 0);
    }
  }

  @Test
  public void testGeneralGraphHandling() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // The bridge graph from the check above plus the back edge t -> s.
    Node s = node(g, 0, 30), a = node(g, 0, 30), b = node(g, 0, 30), t = node(g, 0, 30);
    g.createEdge(s, a);
    g.createEdge(s, b);
    Edge bridge = g.createEdge(a, b);
    g.createEdge(a, t);
    g.createEdge(b, t);
    Edge back = g.createEdge(t, s);
    final SeriesParallelLayouter layouter = new SeriesParallelLayouter();
    layouter.setGeneralGraphHandlingEnabled(true);
    // Keeps the default router and wraps it: the wrapper records every edge flagged by the
    // provider under getNonSeriesParallelEdgesDpKey(), then delegates, so the test sees which
    // edges were set aside.
    final Layouter router = layouter.getNonSeriesParallelEdgeRouter();
    final Set marked = new HashSet();
    layouter.setNonSeriesParallelEdgeRouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        DataProvider dp = graph.getDataProvider(layouter.getNonSeriesParallelEdgesDpKey());
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          if (dp.getBool(ec.edge())) {
            marked.add(ec.edge());
          }
        }
        router.doLayout(graph);
      }
    });
    layouter.doLayout(g);

    // After layout, the graph again has its 4 nodes and 6 edges.
    assertEquals(4, g.nodeCount());
    assertEquals(6, g.edgeCount());
    assertTrue(marked.contains(back));
    // Exactly two edges are marked: the back edge and one of bridge, s -> b or a -> t.
    assertEquals(2, marked.size());
    assertTrue(marked.contains(bridge) || marked.contains(s.getEdgeTo(b)) || marked.contains(a.getEdgeTo(t)));
    assertNoOverlaps(g);
    assertTrue(g.getY(t) > g.getY(s));
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YPoint[] p = path(g, ec.edge());
      for (int i = 1; i < p.length; i++) {
        assertTrue("orthogonal", Math.abs(p[i].x - p[i - 1].x) < EPS || Math.abs(p[i].y - p[i - 1].y) < EPS);
      }
      assertTrue(onBorder(g, ec.edge().source(), p[0]));
      assertTrue(onBorder(g, ec.edge().target(), p[p.length - 1]));
      // no route runs through a node, its own ends included
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        for (int i = 1; i < p.length; i++) {
          // All nodes here are 30 by 30, so 30 serves as both width and height in this interior
          // test.
          assertFalse(Math.max(p[i].x, p[i - 1].x) > g.getX(v) + EPS && Math.min(p[i].x, p[i - 1].x) < g.getX(v) + 30 - EPS
              && Math.max(p[i].y, p[i - 1].y) > g.getY(v) + EPS && Math.min(p[i].y, p[i - 1].y) < g.getY(v) + 30 - EPS);
        }
      }
    }
    assertNull(g.getDataProvider(layouter.getNonSeriesParallelEdgesDpKey()));
  }

  @Test
  public void testBranchOrder() {
    // Sketch x of the branches: branch 1 at 0, branch 2 at 100 and branch 0 at 200, so from left
    // to right the sketch order is 1, 2, 0.
    double[] sketch = {200, 0, 100};
    for (int mode = 0; mode < 2; mode++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node s = node(g, 100, 30), t = node(g, 100, 30);
      Node[] branch = new Node[3];
      for (int i = 0; i < 3; i++) {
        branch[i] = node(g, sketch[i], 30);
        // Each branch node moves to y 100, between s at y 0 and t, which is moved to y 200 below.
        g.setCenter(branch[i], sketch[i], 100);
        g.createEdge(s, branch[i]);
        g.createEdge(branch[i], t);
      }
      g.setCenter(t, 100, 200);
      SeriesParallelLayouter layouter = new SeriesParallelLayouter();
      layouter.setFromSketchModeEnabled(mode == 1);
      layouter.doLayout(g);
      // from sketch the branches keep the sketch's order b, c, a; otherwise the edge order a, b, c
      int[] order = mode == 1 ? new int[]{1, 2, 0} : new int[]{0, 1, 2};
      // Centres more than 30 apart keep the 30-wide nodes side by side without touching.
      assertTrue(g.getCenterX(branch[order[0]]) + 30 < g.getCenterX(branch[order[1]]));
      assertTrue(g.getCenterX(branch[order[1]]) + 30 < g.getCenterX(branch[order[2]]));
      // The branch nodes share a layer, so their centre y values match.
      assertEquals(g.getCenterY(branch[0]), g.getCenterY(branch[2]), EPS);
      assertNull(g.getDataProvider(SeriesParallelLayouter.OUT_EDGE_COMPARATOR_DPKEY));
    }
  }

  @Test
  public void testIntegratedEdgeLabels() {
    // Run 1 has only the edge s -> t; run 2 adds the parallel branch s -> u -> t.
    for (int edges = 1; edges <= 2; edges++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node s = node(g, 0, 30), t = node(g, 0, 30);
      Edge e = g.createEdge(s, t);
      if (edges == 2) {
        Node u = node(g, 0, 30);
        g.createEdge(s, u);
        g.createEdge(u, t);
      }
      // The label box is 50 wide and 40 high. With the default up vector its anchor is the
      // lower-left corner, which is why top is anchorY minus the height.
      EdgeLabelLayout label = g.getLabelFactory().createEdgeLabelLayout(e, new OrientedRectangle(0, 0, 50, 40));
      g.getLabelFactory().addLabelLayout(e, label);
      SeriesParallelLayouter layouter = new SeriesParallelLayouter();
      layouter.setIntegratedEdgeLabelingEnabled(true);
      layouter.doLayout(g);

      // The node count is unchanged by the layout: 2 in run 1 and 3 in run 2.
      assertEquals(edges == 1 ? 2 : 3, g.nodeCount());
      // the label lies between its edge's ends, touching no node, and the edge grew to hold it
      OrientedRectangle box = g.getLabelLayout(e)[0].getOrientedBox();
      double top = box.getAnchorY() - box.getHeight();
      assertTrue(top >= g.getY(s) + 30 - EPS);
      assertTrue(box.getAnchorY() <= g.getY(t) + EPS);
      // The gap between s's bottom and t's top must hold the label's height of 40.
      assertTrue(g.getY(t) - g.getY(s) - 30 >= 40);
      YPointPath p = g.getPath(e);
      assertNotNull(p);
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // Fails for any node box, taken 30 high, that intersects the label box spanning anchorX to
        // anchorX + 50 and top to anchorY.
        assertFalse(box.getAnchorX() < g.getX(v) + g.getWidth(v) && g.getX(v) < box.getAnchorX() + 50
            && top < g.getY(v) + 30 && g.getY(v) < box.getAnchorY());
      }
      // the edge passes the label: some point of its path lies within the label's x range
      boolean passes = false;
      YPoint[] pts = p.toArray();
      for (int i = 0; i < pts.length; i++) {
        passes |= pts[i].x >= box.getAnchorX() - EPS && pts[i].x <= box.getAnchorX() + 50 + EPS;
      }
      assertTrue(passes);
    }
  }

  @Test
  public void testLengthsPortsAndAlignment() {
    // a single edge keeps the descriptor's minimum length and runs straight
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node s = node(g, 0, 30), t = node(g, 50, 30);
    Edge e = g.createEdge(s, t);
    EdgeLayoutDescriptor longEdge = new EdgeLayoutDescriptor();
    longEdge.setMinimumLength(50);
    // A constant provider gives every edge the same descriptor, asking for a minimum length of 50.
    g.addDataProvider(SeriesParallelLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY, DataProviders.createConstantDataProvider(longEdge));
    new SeriesParallelLayouter().doLayout(g);
    // The gap between s's bottom and t's top equals exactly that minimum, and the two-point path
    // shows the edge is straight.
    assertEquals(50, g.getY(t) - g.getY(s) - 30, EPS);
    assertEquals(2, path(g, e).length);

    // s fans out to a short and a long branch; ports spread along the side unless mode 0 is asked
    for (int mode = 0; mode < 2; mode++) {
      g = new DefaultLayoutGraph();
      // s is 60 wide, leaving room on its side for two separate ports; the branch a -> t is short
      // and the branch b -> c -> t is long.
      s = node(g, 0, 60);
      Node a = node(g, 0, 30), b = node(g, 0, 30), c = node(g, 0, 30);
      t = node(g, 0, 30);
      Edge sa = g.createEdge(s, a);
      Edge sb = g.createEdge(s, b);
      g.createEdge(a, t);
      g.createEdge(b, c);
      g.createEdge(c, t);
      SeriesParallelLayouter layouter = new SeriesParallelLayouter();
      if (mode == 0) {
        // In mode 0 every node gets DefaultPortAssignment((byte) 0), and sa and sb then share one
        // source x. In mode 1 no provider is set, and the two ports end up 20 apart.
        g.addDataProvider(SeriesParallelLayouter.PORT_ASSIGNMENT_DPKEY,
            DataProviders.createConstantDataProvider(new DefaultPortAssignment((byte) 0)));
      }
      // The run index also serves as the vertical alignment value, 0 or 1, which the last
      // assertion checks.
      layouter.setVerticalAlignment(mode);
      layouter.doLayout(g);
      YPoint pa = g.getSourcePointAbs(sa);
      YPoint pb = g.getSourcePointAbs(sb);
      assertEquals(mode == 0 ? 0 : 20, pb.x - pa.x, EPS);
      // alignment 0 puts the short branch at the top, 1 at the bottom
      assertEquals(mode == 0 ? g.getY(b) : g.getY(c), g.getY(a), EPS);
    }
  }

  @Test
  public void testGroupsEncloseOnlyTheirMembers() {
    // s -> n1, n2, n3 -> t with a group holding n1 and n2, then n2 and n3 (and t -> s)
    for (int k = 0; k < 2; k++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      // group is a plain 30 by 30 node until the providers below flag it as a group; ids maps
      // every node to itself.
      Node s = node(g, 0, 30), t = node(g, 0, 30), group = node(g, 0, 30);
      Node[] n = {node(g, 0, 30), node(g, 0, 30), node(g, 0, 30)};
      NodeMap parents = g.createNodeMap();
      NodeMap ids = g.createNodeMap();
      NodeMap isGroup = g.createNodeMap();
      for (int i = 0; i < 3; i++) {
        g.createEdge(s, n[i]);
        g.createEdge(n[i], t);
      }
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        ids.set(nc.node(), nc.node());
      }
      // Run 0 puts n0 and n1 into the group; run 1 puts n1 and n2 into it.
      parents.set(n[k], group);
      parents.set(n[k + 1], group);
      isGroup.setBool(group, true);
      g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
      g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
      g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
      SeriesParallelLayouter layouter = new SeriesParallelLayouter();
      if (k == 1) {
        // general graph handling keeps the groups too
        g.createEdge(t, s);
        layouter.setGeneralGraphHandlingEnabled(true);
      }
      layouter.doLayout(g);

      // s, t and the remaining branch node (n2 in run 0, n0 in run 1) must stay outside the group.
      Node[] others = {s, t, n[2 - 2 * k]};
      for (int i = 0; i < 3; i++) {
        assertFalse("non-member inside the group", overlap(g, group, others[i]));
      }
      for (int i = k; i < k + 2; i++) {
        // Each member's 30 by 30 box must lie wholly inside the group's box.
        assertTrue("member inside the group", g.getX(n[i]) >= g.getX(group) && g.getY(n[i]) >= g.getY(group)
            && g.getX(n[i]) + 30 <= g.getX(group) + g.getWidth(group) && g.getY(n[i]) + 30 <= g.getY(group) + g.getHeight(group));
      }
    }
  }
}
