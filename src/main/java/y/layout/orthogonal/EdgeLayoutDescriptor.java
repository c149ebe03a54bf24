package y.layout.orthogonal;

/**
 * Routing settings of an edge for the orthogonal layouters: the minimum lengths of the first
 * segment (at the source) and of the last segment (at the target).
 */
public class EdgeLayoutDescriptor {
  private double minimumFirstSegmentLength = 10;
  private double minimumLastSegmentLength = 10;

  public EdgeLayoutDescriptor createCopy() {
    EdgeLayoutDescriptor copy = new EdgeLayoutDescriptor();
    copy.minimumFirstSegmentLength = minimumFirstSegmentLength;
    copy.minimumLastSegmentLength = minimumLastSegmentLength;
    return copy;
  }

  public double getMinimumFirstSegmentLength() {
    return minimumFirstSegmentLength;
  }

  public void setMinimumFirstSegmentLength(double length) {
    minimumFirstSegmentLength = length;
  }

  public double getMinimumLastSegmentLength() {
    return minimumLastSegmentLength;
  }

  public void setMinimumLastSegmentLength(double length) {
    minimumLastSegmentLength = length;
  }
}
