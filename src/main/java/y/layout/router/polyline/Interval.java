package y.layout.router.polyline;

/**
 * An immutable closed interval [min, max] on a coordinate axis.
 */
public class Interval {
  private final double min;
  private final double max;

  public Interval(double a, double b) {
    this.min = Math.min(a, b);
    this.max = Math.max(a, b);
  }

  public double getMin() {
    return min;
  }

  public double getMax() {
    return max;
  }

  public double getSize() {
    return max - min;
  }

  public double getCenter() {
    return (min + max) * 0.5;
  }

  /** Returns true if this interval lies inside the given one. */
  public boolean coveredBy(Interval other) {
    return other.min <= min && max <= other.max;
  }

  /** Returns true if the overlap of both intervals is longer than eps. */
  public boolean intersects(Interval other, double eps) {
    return Math.min(max, other.max) - Math.max(min, other.min) > eps;
  }

  public boolean hasSameRange(Interval other) {
    return Math.abs(min - other.min) < 1e-6 && Math.abs(max - other.max) < 1e-6;
  }

  /** Returns the distance of the value to this interval, 0 inside. */
  public double distanceTo(double value) {
    return value < min ? min - value : value > max ? value - max : 0;
  }

  /** Returns the intersection of both intervals or null if they are disjoint. */
  public static Interval calculateIntersection(Interval a, Interval b) {
    double lo = Math.max(a.min, b.min);
    double hi = Math.min(a.max, b.max);
    return lo > hi ? null : new Interval(lo, hi);
  }

  public boolean equals(Object o) {
    if (!(o instanceof Interval)) {
      return false;
    }
    Interval i = (Interval) o;
    return i.min == min && i.max == max;
  }

  public int hashCode() {
    long h = Double.doubleToLongBits(min) * 31 + Double.doubleToLongBits(max);
    return (int) (h ^ (h >>> 32));
  }
}
