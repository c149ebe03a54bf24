package y.geom;

/**
 * A straight line segment between two end points.
 */
public class LineSegment {
  private static final double EPS = 1e-6;

  private final YPoint p1;
  private final YPoint p2;

  public LineSegment(YPoint p1, YPoint p2) {
    this.p1 = p1;
    this.p2 = p2;
  }

  public YPoint getFirstEndPoint() {
    return p1;
  }

  public YPoint getSecondEndPoint() {
    return p2;
  }

  public double getDeltaX() {
    return p2.x - p1.x;
  }

  public double getDeltaY() {
    return p2.y - p1.y;
  }

  public double length() {
    return YPoint.distance(p1, p2);
  }

  /**
   * The vector from the first to the second end point.
   */
  public YVector toYVector() {
    return new YVector(p2, p1);
  }

  /**
   * The slope dy/dx (infinite for vertical segments).
   */
  public double getScope() {
    return getDeltaY() / getDeltaX();
  }

  /**
   * Whether <code>p</code> lies on this segment (within a tiny tolerance).
   */
  public boolean intersects(YPoint p) {
    double dx = getDeltaX(), dy = getDeltaY();
    double l2 = dx * dx + dy * dy;
    double t = l2 == 0 ? 0 : ((p.x - p1.x) * dx + (p.y - p1.y) * dy) / l2;
    t = Math.max(0, Math.min(1, t));
    return YPoint.distance(p, new YPoint(p1.x + t * dx, p1.y + t * dy)) <= EPS;
  }

  /**
   * Whether this segment has a point in common with the closed rectangle.
   */
  public boolean intersects(YRectangle r) {
    double[] t = {0, 1};
    double dx = getDeltaX(), dy = getDeltaY();
    return clip(-dx, p1.x - r.x, t) && clip(dx, r.x + r.width - p1.x, t)
        && clip(-dy, p1.y - r.y, t) && clip(dy, r.y + r.height - p1.y, t);
  }

  // one Liang-Barsky step: keeps the parameter range [t0,t1] with p * t <= q
  private static boolean clip(double p, double q, double[] t) {
    if (p == 0) {
      return q >= 0;
    }
    double r = q / p;
    if (p < 0) {
      if (r > t[1]) {
        return false;
      }
      t[0] = Math.max(t[0], r);
    } else {
      if (r < t[0]) {
        return false;
      }
      t[1] = Math.min(t[1], r);
    }
    return true;
  }

  /**
   * The point both segments share, or null if they are disjoint. For overlapping collinear
   * segments an end point inside the overlap is returned.
   */
  public static YPoint getIntersection(LineSegment s1, LineSegment s2) {
    YPoint p = Geom.calcIntersection(s1.p1.x, s1.p1.y, s1.p2.x, s1.p2.y, s2.p1.x, s2.p1.y, s2.p2.x, s2.p2.y);
    if (p == null) {
      if (s2.intersects(s1.p1)) {
        return s1.p1;
      }
      if (s2.intersects(s1.p2)) {
        return s1.p2;
      }
      if (s1.intersects(s2.p1)) {
        return s2.p1;
      }
      return null;
    }
    return s1.intersects(p) && s2.intersects(p) ? p : null;
  }

  public String toString() {
    return "[" + p1 + " -> " + p2 + "]";
  }
}
