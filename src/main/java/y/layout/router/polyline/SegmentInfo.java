package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.List;

import y.layout.Direction;

/**
 * A horizontal or vertical segment of a route: its direction, the range its coordinate may take
 * (x for vertical, y for horizontal segments) and the coordinate placement gave it.
 */
public class SegmentInfo {
  final EdgeInfo owner;
  private final boolean vertical;
  private final Direction direction;
  private final Interval locationRange;
  private final int preferredAlignment;
  private SegmentGroup segmentGroup;
  /** the extent along the segment's own axis */
  final double extentMin;
  final double extentMax;
  /** the placed coordinate */
  double coordinate;
  /** open intervals of coordinates within the node to edge distance of other nodes' borders, as double[2] */
  final List halos = new ArrayList();

  SegmentInfo(EdgeInfo owner, boolean vertical, Direction direction, Interval locationRange,
              int preferredAlignment, double extentMin, double extentMax) {
    this.owner = owner;
    this.vertical = vertical;
    this.direction = direction;
    this.locationRange = locationRange;
    this.preferredAlignment = preferredAlignment;
    this.extentMin = Math.min(extentMin, extentMax);
    this.extentMax = Math.max(extentMin, extentMax);
    this.coordinate = locationRange != null ? locationRange.getCenter() : 0;
  }

  public boolean isVertical() {
    return vertical;
  }

  public Direction getDirection() {
    return direction;
  }

  public Interval getLocationRange() {
    return locationRange;
  }

  /** -1 prefers the minimum of the location range, +1 the maximum, 0 has no preference. */
  public int getPreferredAlignment() {
    return preferredAlignment;
  }

  public SegmentGroup getSegmentGroup() {
    return segmentGroup;
  }

  public void setSegmentGroup(SegmentGroup segmentGroup) {
    this.segmentGroup = segmentGroup;
  }
}
