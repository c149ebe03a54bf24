package y.layout.router.polyline;

/**
 * How the route of an edge passes a partition cell: the intervals it enters and leaves the cell
 * through, cut to the location ranges of the segments that cross them.
 */
public class EdgeCellInfo {
  private final OrthogonalInterval enterInterval;
  private final OrthogonalInterval exitInterval;
  private final int enterSegmentNo;
  private final int exitSegmentNo;
  private SegmentGroup enterSegmentGroup;
  private SegmentGroup exitSegmentGroup;

  EdgeCellInfo(OrthogonalInterval enterInterval, int enterSegmentNo,
               OrthogonalInterval exitInterval, int exitSegmentNo) {
    this.enterInterval = enterInterval;
    this.enterSegmentNo = enterSegmentNo;
    this.exitInterval = exitInterval;
    this.exitSegmentNo = exitSegmentNo;
  }

  public OrthogonalInterval getEnterInterval() {
    return enterInterval;
  }

  public OrthogonalInterval getExitInterval() {
    return exitInterval;
  }

  public int getEnterSegmentNo() {
    return enterSegmentNo;
  }

  public int getExitSegmentNo() {
    return exitSegmentNo;
  }

  public void setEnterSegmentGroup(SegmentGroup group) {
    this.enterSegmentGroup = group;
  }

  public void setExitSegmentGroup(SegmentGroup group) {
    this.exitSegmentGroup = group;
  }
}
