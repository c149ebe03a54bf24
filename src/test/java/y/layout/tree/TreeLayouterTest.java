package y.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LabelLayoutFactory;
import y.layout.LayoutGraph;
import y.layout.NodeHalo;

public class TreeLayouterTest {
  private static final double EPS = 1e-6;

  /**
   * r has children a, b, c; a has leaves a1, a2, a3; b has one leaf b1 that has leaf b2; c is a
   * leaf. The nodes are numbered in this order; node i is 30 wide and 20 + 5 * (i % 3) high.
   */
  private static DefaultLayoutGraph tree(Node[] n) {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 20 + 5 * (i % 3));
      g.setLocation(n[i], 7 * i, -3 * i);
    }
    final int[] parent = {-1, 0, 0, 0, 1, 1, 1, 2, 7};
    for (int i = 1; i < parent.length; i++) {
      g.createEdge(n[parent[i]], n[i]);
    }
    return g;
  }

  /** Checks that each parent lies above its children and that no two nodes come closer than gap. */
  static void assertTreeLayout(LayoutGraph g, double gap) {
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      assertTrue("parent above child", g.getY(e.source()) + g.getHeight(e.source()) <= g.getY(e.target()) + EPS);
    }
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      for (NodeCursor mc = g.nodes(); mc.ok(); mc.next()) {
        if (nc.node() != mc.node()) {
          final YRectangle a = g.getRectangle(nc.node());
          final YRectangle b = g.getRectangle(mc.node());
          final double dx = Math.max(a.getX() - b.getX() - b.getWidth(), b.getX() - a.getX() - a.getWidth());
          final double dy = Math.max(a.getY() - b.getY() - b.getHeight(), b.getY() - a.getY() - a.getHeight());
          assertTrue("nodes apart " + a + " " + b, Math.max(dx, dy) >= gap - EPS);
        }
      }
    }
  }

  /** Checks that every segment of the edge's path is horizontal or vertical. */
  static void assertOrthogonal(LayoutGraph g, Edge e) {
    final YPoint[] p = g.getPath(e).toArray();
    for (int i = 1; i < p.length; i++) {
      assertTrue("orthogonal " + e, Math.abs(p[i].getX() - p[i - 1].getX()) < EPS
          || Math.abs(p[i].getY() - p[i - 1].getY()) < EPS);
    }
  }

  @Test
  public void defaultLayoutCentresParentsOverLayers() {
    final Node[] n = new Node[9];
    final DefaultLayoutGraph g = tree(n);
    new TreeLayouter().doLayout(g);
    assertTreeLayout(g, 20);
    // layers: tallest node per layer, 40 apart; children sorted by x: a, b, c left to right
    assertEquals(g.getY(n[2]) + 30 + 40, g.getY(n[5]), EPS);
    assertTrue(g.getCenterX(n[1]) < g.getCenterX(n[2]) && g.getCenterX(n[2]) < g.getCenterX(n[3]));
    assertEquals((g.getCenterX(n[1]) + g.getCenterX(n[3])) / 2, g.getCenterX(n[0]), EPS);
    assertEquals(0, g.getLayout(n[1].firstInEdge()).pointCount());
  }

  @Test
  public void everyPolicyAndStyleGivesATreeLayout() {
    for (int style = 0; style <= 1; style++) {
      for (byte policy = 0; policy <= 5; policy++) {
        final Node[] n = new Node[9];
        final DefaultLayoutGraph g = tree(n);
        final TreeLayouter tl = new TreeLayouter();
        tl.setChildPlacementPolicy(policy);
        tl.setLayoutStyle(style);
        tl.doLayout(g);
        assertTreeLayout(g, 20);
        // orthogonal style, and stacked leaves in any style, give orthogonal edges
        for (EdgeCursor ec = (style == 1 ? g.edges() : policy < 4 ? n[1].outEdges() : null); ec != null && ec.ok(); ec.next()) {
          assertOrthogonal(g, ec.edge());
        }
        final double rx = g.getCenterX(n[1]);
        if (policy == 1 || policy == 2) {
          // the leaves of a are stacked on one side of the bus below a
          for (int i = 4; i <= 6; i++) {
            assertTrue(policy == 1 ? g.getX(n[i]) + 30 <= rx - 40 + EPS : g.getX(n[i]) >= rx + 40 - EPS);
            assertTrue(i == 4 || g.getY(n[i]) >= g.getY(n[i - 1]) + g.getHeight(n[i - 1]) + 40 - EPS);
          }
        } else if (policy == 0 || policy == 3) {
          // three leaves alternate: a1 and a3 west of the bus, a2 east of it
          assertTrue(g.getX(n[4]) + 30 <= rx && g.getX(n[6]) + 30 <= rx && g.getX(n[5]) >= rx);
          assertTrue(g.getY(n[6]) > g.getY(n[4]) + g.getHeight(n[4]));
        } else if (policy == 4) {
          // dendrogram: all leaves on the deepest layer, c included
          assertEquals(g.getCenterY(n[8]), g.getCenterY(n[3]), EPS);
          assertEquals(g.getCenterY(n[8]), g.getCenterY(n[5]), EPS);
        } else {
          assertEquals(g.getCenterY(n[1]), g.getCenterY(n[3]), EPS);
          assertEquals(g.getCenterY(n[4]), g.getCenterY(n[7]), EPS);
        }
      }
    }
  }

  @Test
  public void globalLayeringAlignsDepthsOnlyWhenEnforced() {
    final Node[] n = new Node[9];
    DefaultLayoutGraph g = tree(n);
    g.setSize(n[2], 30, 60);
    final TreeLayouter tl = new TreeLayouter();
    tl.setVerticalAlignment(0);
    tl.doLayout(g);
    assertTreeLayout(g, 20);
    // layer 1 is 60 high: its nodes share the top, layer 2 starts 40 below the tall b
    assertEquals(g.getY(n[1]), g.getY(n[2]), EPS);
    assertEquals(g.getY(n[2]) + 100, g.getY(n[4]), EPS);
    assertEquals(g.getY(n[2]) + 100, g.getY(n[7]), EPS);

    g = tree(n);
    g.setSize(n[2], 30, 60);
    tl.setEnforceGlobalLayering(false);
    tl.doLayout(g);
    assertTreeLayout(g, 20);
    // each row hangs 40 below its own parent
    assertEquals(g.getY(n[1]) + g.getHeight(n[1]) + 40, g.getY(n[4]), EPS);
    assertEquals(g.getY(n[2]) + 100, g.getY(n[7]), EPS);
    assertTrue(g.getY(n[4]) < g.getY(n[7]));
  }

  @Test
  public void integratedLabelsGetTheirOwnSpace() {
    final Node[] n = new Node[9];
    final DefaultLayoutGraph g = tree(n);
    for (int i = 0; i < n.length; i++) {
      // a caption 16 high right below each node, and a label 12 high on each edge
      final LabelLayoutFactory f = g.getLabelFactory();
      f.addLabelLayout(n[i], f.createNodeLabelLayout(n[i], new OrientedRectangle(
          g.getX(n[i]) - 10, g.getY(n[i]) + g.getHeight(n[i]) + 16, 50, 16)));
      if (i > 0) {
        final Edge e = n[i].firstInEdge();
        f.addLabelLayout(e, f.createEdgeLabelLayout(e, new OrientedRectangle(0, 12, 40, 12)));
      }
    }
    final TreeLayouter tl = new TreeLayouter();
    tl.setIntegratedNodeLabelingEnabled(true);
    tl.setIntegratedEdgeLabelingEnabled(true);
    tl.doLayout(g);
    assertTreeLayout(g, 20);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      final Node s = ec.edge().source();
      final Node t = ec.edge().target();
      // caption, layer distance and edge label with its spacing of 2 lie between the nodes
      assertTrue(g.getY(t) - g.getY(s) - g.getHeight(s) >= 16 + 40 + 14 - EPS);
      final YRectangle label = g.getLabelLayout(ec.edge())[0].getOrientedBox().getBoundingBox();
      assertEquals(g.getY(t) - 2, label.getY() + label.getHeight(), EPS);
      // all label corners on one side of the line of the edge's last segment, slanted or not, the
      // nearest 2 away
      final YPoint[] p = g.getPath(ec.edge()).toArray();
      final double dx = p[p.length - 1].x - p[p.length - 2].x;
      final double dy = p[p.length - 1].y - p[p.length - 2].y;
      double min = Double.MAX_VALUE;
      double max = -Double.MAX_VALUE;
      for (int c = 0; c < 4; c++) {
        final double d = (dy * (label.getX() + c % 2 * label.getWidth() - p[p.length - 2].x)
            - dx * (label.getY() + c / 2 * label.getHeight() - p[p.length - 2].y)) / Math.hypot(dx, dy);
        min = Math.min(min, d);
        max = Math.max(max, d);
      }
      assertEquals(2, min > 0 ? min : -max, EPS);
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        assertFalse(YRectangle.intersects(label, g.getRectangle(nc.node())));
      }
    }
  }

  @Test
  public void halosOnEverySideKeepOtherNodesOut() {
    final Node[] n = new Node[9];
    final DefaultLayoutGraph g = tree(n);
    final NodeMap halos = g.createNodeMap();
    halos.set(n[1], NodeHalo.create(30, 10, 60, 10));
    halos.set(n[3], NodeHalo.create(30, 10, 60, 10));
    g.addDataProvider(NodeHalo.NODE_HALO_DPKEY, halos);
    new TreeLayouter().doLayout(g);
    assertTreeLayout(g, 20);
    for (int h = 1; h <= 3; h += 2) {
      final YRectangle r = g.getRectangle(n[h]);
      final YRectangle halo = new YRectangle(r.x - 10, r.y - 30, r.width + 20, r.height + 90);
      for (int i = 0; i < n.length; i++) {
        assertTrue(i == h || !YRectangle.intersects(halo, g.getRectangle(n[i])));
      }
    }
  }

  @Test
  public void canLayoutRejectsCyclesAndTakesSharedParentsOnlyWithoutGlobalLayers() {
    final Node[] n = new Node[9];
    DefaultLayoutGraph g = tree(n);
    final TreeLayouter tl = new TreeLayouter();
    assertTrue(tl.canLayout(g));
    g.createEdge(n[8], n[2]);
    assertFalse(tl.canLayout(g));

    // a4 and a5 (no longer a child of a) become the parents of a6 and of a new node x
    g = tree(n);
    g.removeEdge(n[5].firstInEdge());
    g.changeEdge(n[6].firstInEdge(), n[4], n[6]);
    g.createEdge(n[5], n[6]);
    final Node x = g.createNode();
    g.setSize(x, 30, 20);
    g.createEdge(n[4], x);
    g.createEdge(n[5], x);
    assertFalse(tl.canLayout(g));
    tl.setEnforceGlobalLayering(false);
    assertTrue(tl.canLayout(g));
    g.createEdge(n[8], x);
    assertFalse(tl.canLayout(g));
    g.removeEdge(x.lastInEdge());
    tl.setLayoutStyle(TreeLayouter.ORTHOGONAL_STYLE);
    tl.doLayout(g);
    assertEquals(g.getCenterY(n[4]), g.getCenterY(n[5]), EPS);
    assertEquals(20, Math.abs(g.getCenterX(n[4]) - g.getCenterX(n[5])) - 30, EPS);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      if (ec.edge().target() == x || ec.edge().target() == n[6]) {
        assertTrue(g.getY(ec.edge().source()) + 25 + 40 <= g.getY(ec.edge().target()) + EPS);
        assertOrthogonal(g, ec.edge());
      }
    }
  }
}
