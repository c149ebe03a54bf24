package y.layout.router.polyline;

/**
 * A range on a horizontal or vertical line, e.g. the common border of two partition cells.
 */
public class OrthogonalInterval {
  private final Interval range;
  private final double coordinate;
  private final boolean vertical;

  /**
   * @param vertical true if the interval runs vertically, i.e. lies on the line x = coordinate.
   */
  public OrthogonalInterval(double from, double to, double coordinate, boolean vertical) {
    this.range = new Interval(from, to);
    this.coordinate = coordinate;
    this.vertical = vertical;
  }

  public Interval getRange() {
    return range;
  }

  public double getCoordinate() {
    return coordinate;
  }

  public boolean isVertical() {
    return vertical;
  }

  /** Compares the ranges only. */
  public boolean hasSameRange(OrthogonalInterval other) {
    return range.hasSameRange(other.range);
  }
}
