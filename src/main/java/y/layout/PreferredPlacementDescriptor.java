/*
 * Holds eight placement settings, most of them bytes tested bit by bit through the is-methods.
 * Every setter is guarded by a frozen flag that, once set, stays set. Frozen shared instances are
 * cached per placement byte in a static map under the class lock, so repeated calls with the same
 * byte return the same object. The copy constructor gives an editable copy of any descriptor,
 * frozen or not.
 */
package y.layout;

import java.util.HashMap;

/**
 * Describes where a label would like to be placed relative to its edge. A frozen descriptor
 * cannot be changed any more.
 */
public class PreferredPlacementDescriptor {
  /**
   * Values 1, 2 and 4 fit the low three bits (mask 7) read into placeAlongEdge, and 8, 16 and 32
   * the next three (mask 56) read into sideOfEdge, so one byte can carry both.
   */
  public static final byte PLACE_AT_SOURCE = 1;
  public static final byte PLACE_AT_TARGET = 2;
  public static final byte PLACE_AT_CENTER = 4;
  public static final byte PLACE_ON_EDGE = 8;
  public static final byte PLACE_LEFT_OF_EDGE = 16;
  public static final byte PLACE_RIGHT_OF_EDGE = 32;
  /**
   * Each group below reuses the values 1 and 2 for its own field, so a constant only has meaning
   * when tested against the field of its group.
   */
  public static final byte SIDE_IS_RELATIVE_TO_EDGE_FLOW = 1;
  public static final byte SIDE_IS_ABSOLUTE_WITH_LEFT_IN_NORTH = 2;
  public static final byte ANGLE_IS_ABSOLUTE = 1;
  public static final byte ANGLE_IS_RELATIVE_TO_EDGE_FLOW = 2;
  public static final byte ANGLE_ON_RIGHT_SIDE_CO_ROTATING = 1;
  public static final byte ANGLE_ON_RIGHT_SIDE_COUNTER_ROTATING = 2;
  public static final byte ANGLE_OFFSET_ON_RIGHT_SIDE_0 = 1;
  public static final byte ANGLE_OFFSET_ON_RIGHT_SIDE_180 = 2;

  /**
   * Maps a Byte placement to its frozen descriptor. It is read and written only inside the
   * synchronized newSharedInstance.
   */
  private static final HashMap SHARED = new HashMap();

  private byte placeAlongEdge = PLACE_AT_CENTER;
  private byte sideOfEdge = PLACE_ON_EDGE;
  private byte sideReference = SIDE_IS_RELATIVE_TO_EDGE_FLOW;
  private double angle;
  private byte angleReference = ANGLE_IS_ABSOLUTE;
  private byte angleRotationOnRightSide = ANGLE_ON_RIGHT_SIDE_CO_ROTATING;
  private byte angleOffsetOnRightSide = ANGLE_OFFSET_ON_RIGHT_SIDE_0;
  /**
   * Starts at -1, so a fresh descriptor falls under the negative case of getDistanceToEdge.
   */
  private double distanceToEdge = -1;
  /**
   * Set only by freeze, and nothing clears it. The copy constructor leaves it false on the copy.
   */
  private boolean frozen;

  public PreferredPlacementDescriptor() {
  }

  /**
   * An unfrozen copy.
   */
  public PreferredPlacementDescriptor(PreferredPlacementDescriptor d) {
    placeAlongEdge = d.placeAlongEdge;
    sideOfEdge = d.sideOfEdge;
    sideReference = d.sideReference;
    angle = d.angle;
    angleReference = d.angleReference;
    angleRotationOnRightSide = d.angleRotationOnRightSide;
    angleOffsetOnRightSide = d.angleOffsetOnRightSide;
    distanceToEdge = d.distanceToEdge;
  }

  /**
   * The frozen shared descriptor with the given placement (placeAlongEdge | sideOfEdge bits) and
   * default values otherwise.
   */
  public static synchronized PreferredPlacementDescriptor newSharedInstance(byte placement) {
    Byte key = Byte.valueOf(placement);
    PreferredPlacementDescriptor d = (PreferredPlacementDescriptor) SHARED.get(key);
    if (d == null) {
      d = new PreferredPlacementDescriptor();
      // Placement 4 | 16 = 20 gives 20 & 7 = 4 (at center) and 20 & 56 = 16 (left of edge). Every
      // other setting keeps its constructor default.
      d.placeAlongEdge = (byte) (placement & 7);
      d.sideOfEdge = (byte) (placement & 56);
      // Frozen before it is stored, so a caller that calls a setter on a shared descriptor gets an
      // IllegalStateException instead of changing it for everyone else.
      d.freeze();
      SHARED.put(key, d);
    }
    return d;
  }

  public void freeze() {
    frozen = true;
  }

  public boolean isFrozen() {
    return frozen;
  }

  /**
   * Every setter calls this first. On a frozen descriptor it throws before the assignment, so the
   * field keeps its value.
   */
  private void check() {
    if (frozen) {
      throw new IllegalStateException("frozen");
    }
  }

  public byte getPlaceAlongEdge() {
    return placeAlongEdge;
  }

  public void setPlaceAlongEdge(byte placeAlongEdge) {
    check();
    this.placeAlongEdge = placeAlongEdge;
  }

  public byte getSideOfEdge() {
    return sideOfEdge;
  }

  public void setSideOfEdge(byte sideOfEdge) {
    check();
    this.sideOfEdge = sideOfEdge;
  }

  public byte getSideReference() {
    return sideReference;
  }

  public void setSideReference(byte sideReference) {
    check();
    this.sideReference = sideReference;
  }

  public double getAngle() {
    return angle;
  }

  public void setAngle(double angle) {
    check();
    this.angle = angle;
  }

  public byte getAngleReference() {
    return angleReference;
  }

  public void setAngleReference(byte angleReference) {
    check();
    this.angleReference = angleReference;
  }

  public byte getAngleRotationOnRightSide() {
    return angleRotationOnRightSide;
  }

  public void setAngleRotationOnRightSide(byte angleRotationOnRightSide) {
    check();
    this.angleRotationOnRightSide = angleRotationOnRightSide;
  }

  public byte getAngleOffsetOnRightSide() {
    return angleOffsetOnRightSide;
  }

  public void setAngleOffsetOnRightSide(byte angleOffsetOnRightSide) {
    check();
    this.angleOffsetOnRightSide = angleOffsetOnRightSide;
  }

  /**
   * The preferred distance to the edge; negative means the layouter's own default.
   */
  public double getDistanceToEdge() {
    return distanceToEdge;
  }

  public void setDistanceToEdge(double distanceToEdge) {
    check();
    this.distanceToEdge = distanceToEdge;
  }

  /**
   * Each is-method tests one bit. A field holding several bits answers true for each of them, so
   * placeAlongEdge 3 makes both isAtSource and isAtTarget true.
   */
  public boolean isAtSource() {
    return (placeAlongEdge & PLACE_AT_SOURCE) != 0;
  }

  public boolean isAtTarget() {
    return (placeAlongEdge & PLACE_AT_TARGET) != 0;
  }

  public boolean isAtCenter() {
    return (placeAlongEdge & PLACE_AT_CENTER) != 0;
  }

  public boolean isOnEdge() {
    return (sideOfEdge & PLACE_ON_EDGE) != 0;
  }

  public boolean isLeftOfEdge() {
    return (sideOfEdge & PLACE_LEFT_OF_EDGE) != 0;
  }

  public boolean isRightOfEdge() {
    return (sideOfEdge & PLACE_RIGHT_OF_EDGE) != 0;
  }

  public boolean isSideRelativeToEdgeFlow() {
    return (sideReference & SIDE_IS_RELATIVE_TO_EDGE_FLOW) != 0;
  }

  public boolean isSideAbsoluteWithLeftInNorth() {
    return (sideReference & SIDE_IS_ABSOLUTE_WITH_LEFT_IN_NORTH) != 0;
  }

  public boolean isAngleRelativeToEdgeFlow() {
    return (angleReference & ANGLE_IS_RELATIVE_TO_EDGE_FLOW) != 0;
  }

  public boolean isAngleOnRightSideCoRotating() {
    return (angleRotationOnRightSide & ANGLE_ON_RIGHT_SIDE_CO_ROTATING) != 0;
  }

  public boolean isAngleOnRightSideCounterRotating() {
    return (angleRotationOnRightSide & ANGLE_ON_RIGHT_SIDE_COUNTER_ROTATING) != 0;
  }

  public boolean isAngleOffsetOnRightSide0() {
    return (angleOffsetOnRightSide & ANGLE_OFFSET_ON_RIGHT_SIDE_0) != 0;
  }

  public boolean isAngleOffsetOnRightSide180() {
    return (angleOffsetOnRightSide & ANGLE_OFFSET_ON_RIGHT_SIDE_180) != 0;
  }

  /**
   * Value equality over all settings (not the frozen state).
   */
  public boolean equals(Object o) {
    if (!(o instanceof PreferredPlacementDescriptor)) {
      return false;
    }
    PreferredPlacementDescriptor d = (PreferredPlacementDescriptor) o;
    // angle and distanceToEdge are compared with ==, so a NaN in either never equals itself, and
    // 0.0 equals -0.0.
    return placeAlongEdge == d.placeAlongEdge && sideOfEdge == d.sideOfEdge && sideReference == d.sideReference
        && angle == d.angle && angleReference == d.angleReference && angleRotationOnRightSide == d.angleRotationOnRightSide
        && angleOffsetOnRightSide == d.angleOffsetOnRightSide && distanceToEdge == d.distanceToEdge;
  }

  public int hashCode() {
    // Weights the byte settings and adds the low 32 bits of the bit pattern of angle + 3 *
    // distanceToEdge. The defaults give 4 + 56 + 31 + 101 + 211 + 401 = 804, because -3.0 has
    // all-zero low 32 bits.
    return placeAlongEdge + 7 * sideOfEdge + 31 * sideReference + 101 * angleReference
        + 211 * angleRotationOnRightSide + 401 * angleOffsetOnRightSide + (int) Double.doubleToLongBits(angle + 3 * distanceToEdge);
  }

  public String toString() {
    // Prints the raw byte values, not the names of the constants.
    return "placement " + placeAlongEdge + " side " + sideOfEdge + " sideRef " + sideReference + " angle " + angle
        + " angleRef " + angleReference + " rotation " + angleRotationOnRightSide + " offset " + angleOffsetOnRightSide
        + " distance " + distanceToEdge;
  }
}
