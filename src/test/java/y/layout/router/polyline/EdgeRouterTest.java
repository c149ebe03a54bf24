package y.layout.router.polyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.PortConstraintKeys;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.util.Maps;

public class EdgeRouterTest {
  private static Node node(LayoutGraph g, double x, double y, double w, double h) {
    Node n = g.createNode();
    g.setSize(n, w, h);
    g.setLocation(n, x, y);
    return n;
  }

  private static YPoint[] path(LayoutGraph g, Edge e) {
    return g.getPath(e).toArray();
  }

  private static void setPath(LayoutGraph g, Edge e, double[] xy) {
    YList list = new YList();
    for (int i = 0; i < xy.length; i += 2) {
      list.add(new YPoint(xy[i], xy[i + 1]));
    }
    g.setPath(e, list);
  }

  private static void assertOrthogonal(YPoint[] p) {
    for (int i = 0; i + 1 < p.length; i++) {
      assertTrue("segment " + i + " axis-parallel",
          Math.abs(p[i].getX() - p[i + 1].getX()) < 1e-6 || Math.abs(p[i].getY() - p[i + 1].getY()) < 1e-6);
    }
  }

  /** true if a segment of the path passes through the interior of the node */
  private static boolean crosses(LayoutGraph g, YPoint[] p, Node n) {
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

  private static boolean onBorder(LayoutGraph g, Node n, YPoint p) {
    YRectangle r = g.getRectangle(n);
    boolean inX = p.getX() >= r.getX() - 1e-6 && p.getX() <= r.getX() + r.getWidth() + 1e-6;
    boolean inY = p.getY() >= r.getY() - 1e-6 && p.getY() <= r.getY() + r.getHeight() + 1e-6;
    return inX && inY && (Math.abs(p.getX() - r.getX()) < 1e-6 || Math.abs(p.getX() - r.getX() - r.getWidth()) < 1e-6
        || Math.abs(p.getY() - r.getY()) < 1e-6 || Math.abs(p.getY() - r.getY() - r.getHeight()) < 1e-6);
  }

  @Test
  public void routesAroundNodesKeepingEdgeDistance() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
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
        if (EdgeRouter.d(s) && EdgeRouter.d(t) && overlap(p1[i].getX(), p1[i + 1].getX(), p2[j].getX(), p2[j + 1].getX())) {
          assertTrue(Math.abs(p1[i].getY() - p2[j].getY()) >= 5 - 1e-6);
        }
        if (EdgeRouter.c(s) && EdgeRouter.c(t) && overlap(p1[i].getY(), p1[i + 1].getY(), p2[j].getY(), p2[j + 1].getY())) {
          assertTrue(Math.abs(p1[i].getX() - p2[j].getX()) >= 5 - 1e-6);
        }
      }
    }
  }

  private static boolean overlap(double a1, double a2, double b1, double b2) {
    return Math.min(Math.max(a1, a2), Math.max(b1, b2)) - Math.max(Math.min(a1, a2), Math.min(b1, b2)) > 1e-6;
  }
}
