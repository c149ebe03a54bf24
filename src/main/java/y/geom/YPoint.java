/*
 * Immutable plane point with distance, midpoint and exact coordinate equality.
 */
package y.geom;

/**
 * An immutable point in the plane.
 */
public class YPoint {
  public final double x;
  public final double y;

  public YPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public static double distance(YPoint p, YPoint q) {
    return Math.sqrt((p.x - q.x) * (p.x - q.x) + (p.y - q.y) * (p.y - q.y));
  }

  public static YPoint midPoint(YPoint p, YPoint q) {
    return new YPoint((p.x + q.x) * 0.5, (p.y + q.y) * 0.5);
  }

  public boolean equals(Object o) {
    if (!(o instanceof YPoint)) {
      return false;
    }
    YPoint p = (YPoint) o;
    return p.x == x && p.y == y;
  }

  public int hashCode() {
    // Combines the raw bit patterns of x and y into one long with factor 31, then XORs the high
    // half into the low half so both halves affect the int result.
    long b = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
    return (int) (b ^ (b >>> 32));
  }

  public String toString() {
    return "X: " + x + " Y: " + y;
  }
}
