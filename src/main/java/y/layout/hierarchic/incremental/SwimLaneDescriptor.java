package y.layout.hierarchic.incremental;

/**
 * Describes a swim lane: a vertical band that keeps its nodes together. The layouter orders lanes by
 * their lane index and writes back each lane's computed position and width.
 */
public class SwimLaneDescriptor {
  private int computedLaneIndex;
  private double minimumLaneWidth;
  private double leftLaneInset;
  private double rightLaneInset;
  private double computedLanePosition;
  private double computedLaneWidth;

  /** The client object is not used by the plain layouter. */
  public SwimLaneDescriptor(Object client) {
  }

  public void setComputedLaneIndex(int index) {
    this.computedLaneIndex = index;
  }

  public int getComputedLaneIndex() {
    return computedLaneIndex;
  }

  /** Not used by the plain layouter, which orders the lanes by their lane index. */
  public void setIndexFixed(boolean indexFixed) {
  }

  public void setMinimumLaneWidth(double width) {
    this.minimumLaneWidth = width;
  }

  public double getMinimumLaneWidth() {
    return minimumLaneWidth;
  }

  public void setLeftLaneInset(double inset) {
    this.leftLaneInset = inset;
  }

  public double getLeftLaneInset() {
    return leftLaneInset;
  }

  public void setRightLaneInset(double inset) {
    this.rightLaneInset = inset;
  }

  public double getRightLaneInset() {
    return rightLaneInset;
  }

  /** Not used by the plain layouter, which does not stretch lanes. */
  public void setLaneTightness(double tightness) {
  }

  /** Not used by the plain layouter, which does not use lane spans. */
  public void setLaneBounds(LaneBounds[] bounds) {
  }

  public double getComputedLanePosition() {
    return computedLanePosition;
  }

  public void setComputedLanePosition(double position) {
    this.computedLanePosition = position;
  }

  public double getComputedLaneWidth() {
    return computedLaneWidth;
  }

  public void setComputedLaneWidth(double width) {
    this.computedLaneWidth = width;
  }

  /**
   * The lane span (lowest and highest lane index) of a cell, one per grid row.
   */
  public static class LaneBounds {
    public LaneBounds(int minLaneIndex, int maxLaneIndex) {
    }
  }
}
