package y.layout.router.polyline;

/**
 * Equally spaced grid lines that segments prefer.
 */
public class Grid {
  private final double originX;
  private final double originY;
  private final double spacing;

  public Grid(double originX, double originY, double spacing) {
    this.originX = originX;
    this.originY = originY;
    this.spacing = spacing;
  }

  /** Returns true if a grid line of the matching axis (x for vertical segments) lies inside the range. */
  boolean hasLineIn(Interval range, boolean vertical) {
    return line(range.getMin(), vertical, true) <= range.getMax() + 1e-9;
  }

  /** Returns the grid line of the matching axis next to the value: the one above it if up, else the one below. */
  double line(double value, boolean vertical, boolean up) {
    double o = vertical ? originX : originY;
    double steps = (value - o) / spacing;
    return o + (up ? Math.ceil(steps - 1e-9) : Math.floor(steps + 1e-9)) * spacing;
  }
}
