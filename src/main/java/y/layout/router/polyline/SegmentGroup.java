package y.layout.router.polyline;

import java.util.List;

/**
 * Segments of several edges that share one coordinate.
 */
public class SegmentGroup {
  private Interval range;
  private final List segmentInfos;

  /** The list is kept by reference; it may be filled after construction. */
  public SegmentGroup(Interval range, List segmentInfos) {
    this.range = range;
    this.segmentInfos = segmentInfos;
  }

  public List getSegmentInfos() {
    return segmentInfos;
  }

  public Interval getRange() {
    return range;
  }

  /** Fixes the shared range: the range intersected with the ranges of the members. */
  void narrowRange() {
    for (int i = 0; i < segmentInfos.size(); i++) {
      Interval r = ((SegmentInfo) segmentInfos.get(i)).getLocationRange();
      Interval x = Interval.calculateIntersection(range, r);
      if (x != null) {
        range = x;
      }
    }
  }
}
