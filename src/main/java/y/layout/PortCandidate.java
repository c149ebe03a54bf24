package y.layout;

import y.geom.YPoint;

/**
 * A possible port of an edge end at its node: either a fixed offset from the node center or a
 * free position on one or more sides (direction bits as in <code>PortConstraint</code>).
 */
public class PortCandidate {
  /** Key for an edge provider of the collection of candidates for the source end. */
  public static final Object SOURCE_PCLIST_DPKEY = "y.layout.PortCandidate.SOURCE_PCLIST_DPKEY";
  /** Key for an edge provider of the collection of candidates for the target end. */
  public static final Object TARGET_PCLIST_DPKEY = "y.layout.PortCandidate.TARGET_PCLIST_DPKEY";
  private final boolean fixed;
  private final double xOffset;
  private final double yOffset;
  private final int direction;
  private final double cost;

  private PortCandidate(boolean fixed, double xOffset, double yOffset, int direction, double cost) {
    this.fixed = fixed;
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.direction = direction;
    this.cost = cost;
  }

  /**
   * A fixed candidate at the given offset from the node center.
   */
  public static PortCandidate createCandidate(double xOffset, double yOffset, int direction) {
    return createCandidate(xOffset, yOffset, direction, 0);
  }

  /**
   * A fixed candidate at the given offset from the node center with the given cost.
   */
  public static PortCandidate createCandidate(double xOffset, double yOffset, int direction, double cost) {
    return new PortCandidate(true, xOffset, yOffset, direction, cost);
  }

  /**
   * A free candidate on the side of the constraint.
   */
  public static PortCandidate createCandidate(PortConstraint constraint) {
    return createCandidate(constraint, 0);
  }

  /**
   * A free candidate on the side of the constraint with the given cost.
   */
  public static PortCandidate createCandidate(PortConstraint constraint, double cost) {
    return new PortCandidate(false, 0, 0, constraint.getSide(), cost);
  }

  public boolean isFixed() {
    return fixed;
  }

  public double getXOffset() {
    return xOffset;
  }

  public double getYOffset() {
    return yOffset;
  }

  public int getDirection() {
    return direction;
  }

  public boolean isInDirection(int direction) {
    return (this.direction & direction) != 0;
  }

  public double getCost() {
    return cost;
  }

  /**
   * The direction bits as seen in the frame a core layouter works in for the given orientation.
   */
  public int getDirectionForLayoutOrientation(byte orientation) {
    OrientationLayouter ol = new OrientationLayouter(orientation);
    int result = 0;
    for (int bit = PortConstraint.NORTH; bit <= PortConstraint.WEST; bit <<= 1) {
      if (isInDirection(bit)) {
        YPoint v = ol.prepareTransform(new YPoint(
            bit == PortConstraint.EAST ? 1 : bit == PortConstraint.WEST ? -1 : 0,
            bit == PortConstraint.NORTH ? -1 : bit == PortConstraint.SOUTH ? 1 : 0));
        result |= v.y < 0 ? PortConstraint.NORTH : v.y > 0 ? PortConstraint.SOUTH
            : v.x > 0 ? PortConstraint.EAST : PortConstraint.WEST;
      }
    }
    return result;
  }

  public double getXOffsetForLayoutOrientation(byte orientation, int mirrorMask) {
    return orientedOffset(orientation, mirrorMask).x;
  }

  public double getYOffsetForLayoutOrientation(byte orientation, int mirrorMask) {
    return orientedOffset(orientation, mirrorMask).y;
  }

  private YPoint orientedOffset(byte orientation, int mirrorMask) {
    OrientationLayouter ol = new OrientationLayouter(orientation);
    ol.setMirrorMask(mirrorMask);
    return ol.prepareTransform(new YPoint(xOffset, yOffset));
  }
}
