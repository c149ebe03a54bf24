package y.layout.hierarchic.incremental;

/**
 * Describes a swim lane: a vertical band that keeps its nodes together. The layouter orders lanes by
 * their lane index and writes back each lane's computed position and width.
 */
public class SwimLaneDescriptor {
  private final Object client;
  private int computedLaneIndex;
  private boolean indexFixed;
  private double minimumLaneWidth;
  private double leftLaneInset;
  private double rightLaneInset;
  private double laneTightness;
  private double computedLanePosition;
  private double computedLaneWidth;
  private LaneBounds[] laneBounds;

  public SwimLaneDescriptor(Object client) {
    this.client = client;
  }

  public void setComputedLaneIndex(int index) {
    this.computedLaneIndex = index;
  }

  public int getComputedLaneIndex() {
    return computedLaneIndex;
  }

  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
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

  /** Stored only; the plain layouter does not stretch lanes. */
  public void setLaneTightness(double tightness) {
    this.laneTightness = tightness;
  }

  /** Stored only; the plain layouter does not use lane spans. */
  public void setLaneBounds(LaneBounds[] bounds) {
    this.laneBounds = bounds;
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
    private final int minLaneIndex;
    private final int maxLaneIndex;

    public LaneBounds(int minLaneIndex, int maxLaneIndex) {
      this.minLaneIndex = minLaneIndex;
      this.maxLaneIndex = maxLaneIndex;
    }
  }
}
