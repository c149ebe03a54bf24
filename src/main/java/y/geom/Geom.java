package y.geom;

/**
 * Static geometry helpers.
 */
public class Geom {
  private Geom() {
  }

  /**
   * The intersection of the infinite line through (x1,y1),(x2,y2) with the one through
   * (x3,y3),(x4,y4), or null if they are parallel.
   */
  public static YPoint calcIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
    double ax = x2 - x1, ay = y2 - y1, bx = x4 - x3, by = y4 - y3;
    double den = ax * by - ay * bx;
    if (Math.abs(den) <= 1e-10 * Math.sqrt((ax * ax + ay * ay) * (bx * bx + by * by))) {
      return null;
    }
    double t = ((x3 - x1) * by - (y3 - y1) * bx) / den;
    return new YPoint(x1 + t * ax, y1 + t * ay);
  }

  /**
   * Whether the three points lie on one line (exact test).
   */
  public static boolean collinear(YPoint p, YPoint q, YPoint r) {
    return (q.x - p.x) * (r.y - p.y) - (q.y - p.y) * (r.x - p.x) == 0;
  }

  public static double toDegrees(double radians) {
    return radians * 180 / Math.PI;
  }
}
