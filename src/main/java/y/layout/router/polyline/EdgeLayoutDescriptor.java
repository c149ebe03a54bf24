/*
 * Holds the routing settings of one edge as mutable fields with a getter and setter each, and no
 * setter checks its value. The defaults are 10 for the first and last segment lengths, 5 for edge
 * to edge, 3 for node corner, 0 for the monotonic restriction, and a new PenaltySettings for each
 * descriptor.
 */
package y.layout.router.polyline;

/**
 * The settings of the route of an edge.
 */
public class EdgeLayoutDescriptor {
  private double minimalFirstSegmentLength = 10;
  private double minimalLastSegmentLength = 10;
  private double minimalEdgeToEdgeDistance = 5;
  private double minimalNodeCornerDistance = 3;
  private byte monotonicPathRestriction;
  /**
   * The getter returns this same object, not a copy, so changes made through it stay with this
   * descriptor unless the setter shares one object among several.
   */
  private PenaltySettings penaltySettings = new PenaltySettings();

  public double getMinimalFirstSegmentLength() {
    return minimalFirstSegmentLength;
  }

  public void setMinimalFirstSegmentLength(double length) {
    this.minimalFirstSegmentLength = length;
  }

  public double getMinimalLastSegmentLength() {
    return minimalLastSegmentLength;
  }

  public void setMinimalLastSegmentLength(double length) {
    this.minimalLastSegmentLength = length;
  }

  public double getMinimalEdgeToEdgeDistance() {
    return minimalEdgeToEdgeDistance;
  }

  public void setMinimalEdgeToEdgeDistance(double distance) {
    this.minimalEdgeToEdgeDistance = distance;
  }

  public double getMinimalNodeCornerDistance() {
    return minimalNodeCornerDistance;
  }

  public void setMinimalNodeCornerDistance(double distance) {
    this.minimalNodeCornerDistance = distance;
  }

  public byte getMonotonicPathRestriction() {
    return monotonicPathRestriction;
  }

  public void setMonotonicPathRestriction(byte restriction) {
    this.monotonicPathRestriction = restriction;
  }

  public PenaltySettings getPenaltySettings() {
    return penaltySettings;
  }

  public void setPenaltySettings(PenaltySettings penaltySettings) {
    this.penaltySettings = penaltySettings;
  }
}
