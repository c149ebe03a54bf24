package y.layout.seriesparallel;

/**
 * Holds the minimum lengths the series-parallel layouter keeps for an edge.
 */
public class EdgeLayoutDescriptor {
  private double minimumLength = 20;
  private final double minimumFirstSegmentLength = 10;
  private final double minimumLastSegmentLength = 10;

  /**
   * Returns the minimum distance between the ends of the edge (default 20).
   */
  public double getMinimumLength() {
    return minimumLength;
  }

  public void setMinimumLength(double length) {
    this.minimumLength = length;
  }

  /**
   * Returns the minimum length of the segment at the source (10).
   */
  public double getMinimumFirstSegmentLength() {
    return minimumFirstSegmentLength;
  }

  /**
   * Returns the minimum length of the segment at the target (10).
   */
  public double getMinimumLastSegmentLength() {
    return minimumLastSegmentLength;
  }
}
