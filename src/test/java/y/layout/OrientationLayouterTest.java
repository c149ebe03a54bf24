package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.geom.YPoint;

public class OrientationLayouterTest {

  /**
   * A small top-to-bottom core: the root on top, its two children below it, left to right. The
   * source port of an edge goes to the side its port constraint asks for, else to the bottom;
   * the target port goes to the top, with a bend above the child.
   */
  static class TopDownCore implements Layouter {
    public boolean canLayout(LayoutGraph g) {
      return true;
    }

    public void doLayout(LayoutGraph g) {
      Node[] v = g.getNodeArray();
      g.setCenter(v[0], 0, 0);
      g.setCenter(v[1], -50, 100);
      g.setCenter(v[2], 50, 100);
      for (int i = 1; i < 3; i++) {
        Edge e = v[i].firstInEdge();
        PortConstraint pc = PortConstraint.getSPC(g, e);
        double w = g.getWidth(v[0]) / 2;
        double h = g.getHeight(v[0]) / 2;
        int side = pc != null ? pc.getSide() : PortConstraint.SOUTH;
        g.setSourcePointRel(e, side == PortConstraint.NORTH ? new YPoint(0, -h) : side == PortConstraint.EAST ? new YPoint(w, 0)
            : side == PortConstraint.WEST ? new YPoint(-w, 0) : new YPoint(0, h));
        g.setTargetPointRel(e, new YPoint(0, -g.getHeight(v[i]) / 2));
        g.getLayout(e).clearPoints();
        g.getLayout(e).addPoint(g.getCenterX(v[i]), 60);
      }
    }
  }

  private static YPoint[] layout(byte orientation, int mirrorMask) {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node r = g.createNode();
    Node a = g.createNode();
    Node b = g.createNode();
    g.setSize(r, 40, 20);
    g.setSize(a, 30, 10);
    g.setSize(b, 30, 10);
    Edge ra = g.createEdge(r, a);
    g.createEdge(r, b);
    EdgeMap spc = g.createEdgeMap();
    spc.set(ra, PortConstraint.create(PortConstraint.NORTH, false));
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);

    OrientationLayouter ol = new OrientationLayouter(new TopDownCore());
    ol.setOrientation(orientation);
    ol.setMirrorMask(mirrorMask);
    ol.doLayout(g);

    assertEquals(40, g.getWidth(r), 1e-9);
    assertEquals(20, g.getHeight(r), 1e-9);
    assertEquals(30, g.getWidth(a), 1e-9);
    // the constrained port is on the north side in the final drawing
    assertEquals(new YPoint(0, -10), g.getSourcePointRel(ra));
    assertTrue(g.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY) == spc);
    // the bend stays above the child, 60% of the way from the root along the flow
    YPoint bend = g.getLayout(ra).getPoint(0);
    YPoint ca = g.getCenter(a);
    YPoint cr = g.getCenter(r);
    boolean horizontal = orientation % 2 == 1;
    assertEquals(0.6, horizontal ? (bend.x - cr.x) / (ca.x - cr.x) : (bend.y - cr.y) / (ca.y - cr.y), 1e-9);
    assertEquals(horizontal ? ca.y : ca.x, horizontal ? bend.y : bend.x, 1e-9);
    return new YPoint[]{new YPoint(ca.x - cr.x, ca.y - cr.y), new YPoint(g.getCenterX(b) - ca.x, g.getCenterY(b) - ca.y)};
  }

  @Test
  public void laysOutInEachOrientationAndMirror() {
    for (byte o = 0; o < 4; o++) {
      YPoint[] plain = layout(o, 0);
      YPoint[] mirrored = layout(o, 15);
      // the children lie 100 units downstream of the root along the layout direction
      double along = o < 2 ? 100 : -100;
      assertEquals(along, o % 2 == 0 ? plain[0].y : plain[0].x, 1e-9);
      assertEquals(along, o % 2 == 0 ? mirrored[0].y : mirrored[0].x, 1e-9);
      // siblings are 100 apart across the flow, and mirroring swaps their order
      assertEquals(100, Math.abs(plain[1].x + plain[1].y), 1e-9);
      assertEquals(-plain[1].x, mirrored[1].x, 1e-9);
      assertEquals(-plain[1].y, mirrored[1].y, 1e-9);
    }
    // orientations turn clockwise: left-to-right puts the first child below the second
    assertTrue(layout(LayoutOrientation.LEFT_TO_RIGHT, 0)[1].y < 0);
  }
}
