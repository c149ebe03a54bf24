package y.layout.seriesparallel;

/**
 * Holds the minimum lengths the series-parallel layouter keeps for an edge.
 */
public class EdgeLayoutDescriptor {
  private double minimumLength = 20;
  private double minimumFirstSegmentLength = 10;
  private double minimumLastSegmentLength = 10;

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
   * Returns the minimum length of the segment at the source (default 10).
   */
  public double getMinimumFirstSegmentLength() {
    return minimumFirstSegmentLength;
  }

  public void setMinimumFirstSegmentLength(double length) {
    this.minimumFirstSegmentLength = length;
  }

  /**
   * Returns the minimum length of the segment at the target (default 10).
   */
  public double getMinimumLastSegmentLength() {
    return minimumLastSegmentLength;
  }

  public void setMinimumLastSegmentLength(double length) {
    this.minimumLastSegmentLength = length;
  }
}
