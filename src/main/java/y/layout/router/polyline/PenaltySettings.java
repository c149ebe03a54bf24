package y.layout.router.polyline;

/**
 * Costs that the path search adds for unwanted routes.
 */
public class PenaltySettings {
  private double invalidEdgeGroupingPenalty = 500;
  private double groupNodeCrossingPenalty;

  /** The cost of a start that does not follow the recorded route of the edge's group. */
  public double getInvalidEdgeGroupingPenalty() {
    return invalidEdgeGroupingPenalty;
  }

  public void setInvalidEdgeGroupingPenalty(double penalty) {
    this.invalidEdgeGroupingPenalty = penalty;
  }

  /** The cost of entering or leaving a group node; 0 or less turns it off (default 0). */
  public double getGroupNodeCrossingPenalty() {
    return groupNodeCrossingPenalty;
  }

  public void setGroupNodeCrossingPenalty(double penalty) {
    this.groupNodeCrossingPenalty = penalty;
  }
}
