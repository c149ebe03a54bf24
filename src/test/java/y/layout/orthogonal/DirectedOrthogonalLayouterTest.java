/*
 * Exercises DirectedOrthogonalLayouter on small graphs whose directed edges are flagged in an
 * EdgeMap registered by directed. nodes gives varied widths and staggered, overlapping start
 * positions, so the layouter must separate the nodes itself. checkOrthogonal is run after every
 * layout and holds the shared invariants: centres on the grid, no overlapping nodes, and
 * axis-parallel paths that start and end on node borders and enter no node. Each test then adds
 * its own expectations about direction, bundles, cycles, degree-one nodes and label placement.
 * overlap, inside and distance are reused for those checks.
 */
package y.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.NodeLabelLayout;
import y.layout.PortConstraintKeys;

public class DirectedOrthogonalLayouterTest {

  private static Node[] nodes(DefaultLayoutGraph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      // Widths cycle 30, 40, 50 through i % 3 and every height is 30. Locations (7i, 3i) make the
      // initial boxes overlap.
      g.setSize(v[i], 30 + 10 * (i % 3), 30);
      g.setLocation(v[i], 7 * i, 3 * i);
    }
    return v;
  }

  private static EdgeMap directed(DefaultLayoutGraph g) {
    // The map is returned so that callers can flag individual edges as directed.
    EdgeMap map = g.createEdgeMap();
    g.addDataProvider(DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY, map);
    return map;
  }

  /**
   * The test is strict and shrunk by eps, so a point within eps of the border counts as outside.
   * This lets path ends on a node border pass.
   */
  private static boolean inside(double x, double y, YRectangle r, double eps) {
    return x > r.getX() + eps && x < r.getX() + r.getWidth() - eps && y > r.getY() + eps && y < r.getY() + r.getHeight() - eps;
  }

  /**
   * Strict comparisons mean rectangles that only touch do not overlap.
   */
  private static boolean overlap(YRectangle a, YRectangle b) {
    return a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
        && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight();
  }

  /**
   * The point must lie within the box grown by 1e-6 but not strictly inside the box shrunk by
   * 1e-6, which is a thin band around the border.
   */
  private static boolean onBorder(YPoint p, YRectangle r) {
    boolean inX = p.x >= r.getX() - 1e-6 && p.x <= r.getX() + r.getWidth() + 1e-6;
    boolean inY = p.y >= r.getY() - 1e-6 && p.y <= r.getY() + r.getHeight() + 1e-6;
    return inX && inY && !inside(p.x, p.y, r, 1e-6);
  }

  /**
   * Orthogonal paths with ends on the node borders that pass through no node; node centers on
   * the grid and no two nodes overlapping.
   */
  private static void checkOrthogonal(DefaultLayoutGraph g, double grid) {
    Node[] v = g.getNodeArray();
    for (int i = 0; i < v.length; i++) {
      // IEEEremainder returns the offset to the nearest multiple of grid, in [-grid/2, grid/2], so
      // this works for negative coordinates as well. For example, 39.9999999 with grid 20 gives
      // about -1e-7.
      assertEquals(0, Math.IEEEremainder(g.getCenterX(v[i]), grid), 1e-6);
      assertEquals(0, Math.IEEEremainder(g.getCenterY(v[i]), grid), 1e-6);
      for (int j = i + 1; j < v.length; j++) {
        assertFalse(overlap(g.getRectangle(v[i]), g.getRectangle(v[j])));
      }
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YList path = g.getPathList(e);
      String text = e + " " + path;
      // The first and last path points are the edge ends and must lie on the source and target
      // borders.
      assertTrue(text, onBorder((YPoint) path.first(), g.getRectangle(e.source())));
      assertTrue(text, onBorder((YPoint) path.last(), g.getRectangle(e.target())));
      Object[] p = path.toArray();
      for (int k = 0; k + 1 < p.length; k++) {
        YPoint a = (YPoint) p[k];
        YPoint b = (YPoint) p[k + 1];
        // Consecutive points must share x or y, so every segment is horizontal or vertical.
        assertTrue(text, Math.abs(a.x - b.x) < 1e-6 || Math.abs(a.y - b.y) < 1e-6);
        for (int i = 0; i < v.length; i++) {
          // Nine samples are taken per segment, with t stepping by 0.125; that step is exact in
          // binary, so t reaches 1. Ends on a border are not counted as inside because of eps.
          for (double t = 0; t <= 1; t += 0.125) {
            assertFalse(text, inside(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), g.getRectangle(v[i]), 1e-6));
          }
        }
      }
    }
  }

  /**
   * Since segments are axis-parallel, the Manhattan distance between the first two path points
   * equals the first segment's length.
   */
  private static double firstSegment(DefaultLayoutGraph g, Edge e) {
    YList path = g.getPathList(e);
    YPoint a = (YPoint) path.first();
    YPoint b = (YPoint) path.get(1);
    return Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
  }

  @Test
  public void mixedEdgesBundlesLoopsAndParallelEdges() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 7);
    EdgeMap dir = directed(g);
    // d[4] repeats d[0] as a parallel edge from v[0] to v[1].
    Edge[] d = {g.createEdge(v[0], v[1]), g.createEdge(v[1], v[2]), g.createEdge(v[0], v[3]),
        g.createEdge(v[3], v[2]), g.createEdge(v[0], v[1]), g.createEdge(v[4], v[2])};
    for (int i = 0; i < d.length; i++) {
      dir.setBool(d[i], true);
    }
    // These three edges stay undirected, and v[5] gets a self-loop.
    g.createEdge(v[2], v[5]);
    g.createEdge(v[6], v[1]);
    g.createEdge(v[5], v[5]);
    // the edges into v[2] form one target bundle
    EdgeMap groups = g.createEdgeMap();
    groups.set(d[1], "in");
    groups.set(d[3], "in");
    groups.set(d[5], "in");
    g.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, groups);
    // Only d[2] gets a descriptor, asking for a first segment of at least 55.
    EdgeLayoutDescriptor long0 = new EdgeLayoutDescriptor();
    long0.setMinimumFirstSegmentLength(55);
    EdgeMap descriptors = g.createEdgeMap();
    descriptors.set(d[2], long0);
    g.addDataProvider(DirectedOrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY, descriptors);

    DirectedOrthogonalLayouter layouter = new DirectedOrthogonalLayouter();
    layouter.doLayout(g);

    checkOrthogonal(g, 20);
    for (int i = 0; i < d.length; i++) {
      // Each directed edge must point downward and enter its target above the target's centre.
      assertTrue(g.getCenterY(d[i].target()) > g.getCenterY(d[i].source()));
      assertTrue(g.getTargetPointAbs(d[i]).y < g.getCenterY(d[i].target()));
    }
    // The bundled edges share one target point, while the parallel edges d[0] and d[4] must leave
    // v[0] at different points.
    assertEquals(g.getTargetPointAbs(d[1]), g.getTargetPointAbs(d[3]));
    assertEquals(g.getTargetPointAbs(d[1]), g.getTargetPointAbs(d[5]));
    assertFalse(g.getSourcePointAbs(d[0]).equals(g.getSourcePointAbs(d[4])));
    assertTrue(firstSegment(g, d[2]) >= 55 - 1e-6);
    // The descriptor's setting is read back unchanged after the layout.
    assertTrue(long0.getMinimumFirstSegmentLength() == 55);
  }

  @Test
  public void directedCycleIsBrokenAndAllElseStaysOrthogonal() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 4);
    EdgeMap dir = directed(g);
    // A directed 3-cycle cannot point downward everywhere, and exactly two of the three edges are
    // expected to go down.
    Edge[] c = {g.createEdge(v[0], v[1]), g.createEdge(v[1], v[2]), g.createEdge(v[2], v[0])};
    for (int i = 0; i < c.length; i++) {
      dir.setBool(c[i], true);
    }
    g.createEdge(v[3], v[1]);
    new DirectedOrthogonalLayouter().doLayout(g);
    checkOrthogonal(g, 20);
    int down = 0;
    for (int i = 0; i < c.length; i++) {
      down += g.getCenterY(c[i].target()) > g.getCenterY(c[i].source()) ? 1 : 0;
    }
    assertEquals(2, down);
  }

  @Test
  public void degreeOneNodesMoveNextToTheirNeighbor() {
    double[] gap = new double[2];
    // The first pass has alignment off and the second on, and each records the vertical gap
    // between v[3] and its leaf v[4].
    for (int align = 0; align < 2; align++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] v = nodes(g, 5);
      EdgeMap dir = directed(g);
      dir.setBool(g.createEdge(v[0], v[1]), true);
      dir.setBool(g.createEdge(v[1], v[2]), true);
      dir.setBool(g.createEdge(v[2], v[3]), true);
      // a leaf whose only edge points to the end of the chain
      dir.setBool(g.createEdge(v[4], v[3]), true);
      DirectedOrthogonalLayouter layouter = new DirectedOrthogonalLayouter();
      layouter.setAlignDegreeOneNodesEnabled(align == 1);
      layouter.setGrid(10);
      layouter.doLayout(g);
      checkOrthogonal(g, 10);
      assertTrue(g.getCenterY(v[3]) > g.getCenterY(v[4]));
      gap[align] = g.getCenterY(v[3]) - g.getCenterY(v[4]);
      // The chain v[0] to v[3] runs downward. Without alignment the leaf shares v[0]'s y. With
      // alignment it shares v[2]'s y, the layer just above v[3], so the gap shrinks.
      assertEquals(align == 1 ? g.getCenterY(v[2]) : g.getCenterY(v[0]), g.getCenterY(v[4]), 1e-6);
    }
    assertTrue(gap[1] < gap[0]);
  }

  /**
   * The per-axis gap between the rectangle and a segment's bounding box gives the Euclidean
   * distance, which is exact for axis-parallel segments. The result is 0 when they touch or cross.
   * For a box with x in [0, 10] and a segment from x = 15 to 20, dx = 5.
   */
  private static double distance(YRectangle r, YList path) {
    double best = Double.MAX_VALUE;
    Object[] p = path.toArray();
    for (int k = 0; k + 1 < p.length; k++) {
      YPoint a = (YPoint) p[k];
      YPoint b = (YPoint) p[k + 1];
      // dx is positive only when the segment lies wholly left or wholly right of the rectangle,
      // and dy likewise for above or below.
      double dx = Math.max(0, Math.max(r.getX() - Math.max(a.x, b.x), Math.min(a.x, b.x) - r.getX() - r.getWidth()));
      double dy = Math.max(0, Math.max(r.getY() - Math.max(a.y, b.y), Math.min(a.y, b.y) - r.getY() - r.getHeight()));
      best = Math.min(best, Math.sqrt(dx * dx + dy * dy));
    }
    return best;
  }

  @Test
  public void integratedEdgeLabelsAvoidNodesInEachOrientation() {
    for (byte orientation = 0; orientation < 2; orientation++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] v = nodes(g, 5);
      EdgeMap dir = directed(g);
      Edge[] e = {g.createEdge(v[0], v[1]), g.createEdge(v[0], v[2]), g.createEdge(v[1], v[3]),
          g.createEdge(v[2], v[3]), g.createEdge(v[0], v[3]), g.createEdge(v[4], v[4]), g.createEdge(v[4], v[0])};
      EdgeLabelLayout[] labels = new EdgeLabelLayout[e.length];
      for (int i = 0; i < e.length; i++) {
        // The first five edges are directed, while the self-loop e[5] and the edge e[6] are not.
        dir.setBool(e[i], i < 5);
        labels[i] = g.getLabelFactory().createEdgeLabelLayout(e[i], new OrientedRectangle(0, 0, 40, 12));
        g.getLabelFactory().addLabelLayout(e[i], labels[i]);
      }
      DirectedOrthogonalLayouter layouter = new DirectedOrthogonalLayouter();
      ((y.layout.OrientationLayouter) layouter.getOrientationLayouter()).setOrientation(orientation);
      layouter.setIntegratedEdgeLabelingEnabled(true);
      layouter.doLayout(g);
      checkOrthogonal(g, 20);
      for (int i = 0; i < e.length; i++) {
        YRectangle box = labels[i].getOrientedBox().getBoundingBox();
        // The label must keep its 40 x 12 bounding box.
        assertTrue(box.getWidth() == 40 && box.getHeight() == 12);
        // Each label must stay within 40 of its own path and overlap no node. Comparing only with
        // k < i checks every pair of labels once.
        assertTrue("label " + i + " " + box, distance(box, g.getPathList(e[i])) < 40);
        for (int k = 0; k < v.length; k++) {
          assertFalse(overlap(box, g.getRectangle(v[k])));
        }
        for (int k = 0; k < i; k++) {
          assertFalse(overlap(box, labels[k].getOrientedBox().getBoundingBox()));
        }
      }
      // For orientation 1, the target v[1] of the directed edge from v[0] must lie to the right of
      // v[0].
      if (orientation == 1) {
        assertTrue(g.getCenterX(v[1]) > g.getCenterX(v[0]));
      }
    }
  }

  @Test
  public void consideredNodeLabelsOverlapNoOtherNodeAndNoEdge() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 6);
    NodeLabelLayout[] labels = new NodeLabelLayout[v.length];
    for (int i = 0; i < v.length; i++) {
      // 70 x 14, right of the node
      labels[i] = g.getLabelFactory().createNodeLabelLayout(v[i],
          new OrientedRectangle(g.getX(v[i]) + g.getWidth(v[i]) + 2, g.getY(v[i]) + 22, 70, 14));
      g.getLabelFactory().addLabelLayout(v[i], labels[i]);
    }
    EdgeMap dir = directed(g);
    // Even indices are directed and odd ones are not, so the self-loop {4, 4} at index 7 is
    // undirected.
    int[][] e = {{0, 1}, {0, 2}, {0, 3}, {1, 4}, {2, 4}, {3, 5}, {0, 5}, {4, 4}};
    for (int i = 0; i < e.length; i++) {
      dir.setBool(g.createEdge(v[e[i][0]], v[e[i][1]]), i % 2 == 0);
    }
    DirectedOrthogonalLayouter layouter = new DirectedOrthogonalLayouter();
    layouter.setConsiderNodeLabelsEnabled(true);
    layouter.doLayout(g);
    checkOrthogonal(g, 20);
    for (int i = 0; i < v.length; i++) {
      // The box is recomputed from the label model, the node's final layout and the model
      // parameter, so it reflects the node's new position.
      YRectangle box = labels[i].getLabelModel().getLabelPlacement(new YDimension(70, 14), g.getLayout(v[i]),
          labels[i].getModelParameter()).getBoundingBox();
      for (int k = 0; k < v.length; k++) {
        // A label may overlap only its own node.
        assertTrue(k == i || !overlap(box, g.getRectangle(v[k])));
      }
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        // A positive distance means no edge path, not even one at the label's own node, touches
        // the label.
        assertTrue(distance(box, g.getPathList(ec.edge())) > 0);
      }
    }
  }
}
