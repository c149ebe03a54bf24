package y.geom;

/**
 * A mutable vector in the plane.
 */
public class YVector {
  private double dx;
  private double dy;

  public YVector(double dx, double dy) {
    this.dx = dx;
    this.dy = dy;
  }

  /**
   * The vector from <code>b</code> to <code>a</code>, that is <code>a - b</code>.
   */
  public YVector(YPoint a, YPoint b) {
    this(a.x - b.x, a.y - b.y);
  }

  public double getX() {
    return dx;
  }

  public double getY() {
    return dy;
  }

  public double length() {
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Scales this vector to length 1; a zero vector stays unchanged.
   */
  public void norm() {
    double l = length();
    if (l > 0) {
      dx /= l;
      dy /= l;
    }
  }

  public void scale(double factor) {
    dx *= factor;
    dy *= factor;
  }

  public static YPoint add(YPoint p, YVector v) {
    return new YPoint(p.x + v.dx, p.y + v.dy);
  }

  /**
   * The angle in [0, 2π) by which <code>a</code> turns onto <code>b</code>, measured from the
   * positive x axis towards the positive y axis.
   */
  public static double angle(YVector a, YVector b) {
    double d = Math.atan2(b.dy, b.dx) - Math.atan2(a.dy, a.dx);
    if (d < 0) {
      d += 2 * Math.PI;
    }
    return d;
  }

  /**
   * The unit vector (-y, x) orthogonal to <code>v</code>.
   */
  public static YVector orthoNormal(YVector v) {
    YVector o = new YVector(-v.dy, v.dx);
    o.norm();
    return o;
  }

  public String toString() {
    return "DX: " + dx + " DY: " + dy;
  }
}
