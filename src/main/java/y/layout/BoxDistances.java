package y.layout;

import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Distances between boxes.
 */
class BoxDistances {
  private BoxDistances() {
  }

  /**
   * The distance between two rectangles, 0 if they touch or overlap.
   */
  static double distance(YRectangle r1, YRectangle r2) {
    double dx = Math.max(0, Math.max(r1.x - (r2.x + r2.width), r2.x - (r1.x + r1.width)));
    double dy = Math.max(0, Math.max(r1.y - (r2.y + r2.height), r2.y - (r1.y + r1.height)));
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * The distance between a rectangle and an oriented rectangle, 0 if they touch or overlap.
   */
  static double distance(YRectangle r, OrientedRectangle or) {
    YPoint[] p = OrientedRectangle.calcPoints(or);
    YPoint[] q = OrientedRectangle.calcPoints(new OrientedRectangle(r));
    double min = Double.POSITIVE_INFINITY;
    for (int i = 0; i < 4; i++) {
      LineSegment s = new LineSegment(p[i], p[(i + 1) % 4]);
      if (s.intersects(r)) {
        return 0;
      }
      for (int j = 0; j < 4; j++) {
        LineSegment t = new LineSegment(q[j], q[(j + 1) % 4]);
        min = Math.min(min, Math.min(distance(s, q[j]), distance(t, p[i])));
      }
    }
    // r lies completely inside the oriented box
    return inside(p, q[0]) ? 0 : min;
  }

  private static double distance(LineSegment s, YPoint x) {
    YPoint a = s.getFirstEndPoint();
    double dx = s.getDeltaX(), dy = s.getDeltaY(), l2 = dx * dx + dy * dy;
    double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x.x - a.x) * dx + (x.y - a.y) * dy) / l2));
    return YPoint.distance(x, new YPoint(a.x + t * dx, a.y + t * dy));
  }

  // whether x lies inside the convex polygon p
  private static boolean inside(YPoint[] p, YPoint x) {
    int sign = 0;
    for (int i = 0; i < p.length; i++) {
      YPoint a = p[i], b = p[(i + 1) % p.length];
      double cr = (b.x - a.x) * (x.y - a.y) - (b.y - a.y) * (x.x - a.x);
      int s = cr > 0 ? 1 : cr < 0 ? -1 : 0;
      if (s != 0 && sign != 0 && s != sign) {
        return false;
      }
      if (s != 0) {
        sign = s;
      }
    }
    return true;
  }
}
