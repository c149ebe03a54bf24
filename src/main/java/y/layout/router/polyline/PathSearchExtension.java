package y.layout.router.polyline;

import java.util.List;

/**
 * Hooks into the path search of the {@link EdgeRouter}. The router calls them in this order:
 * initialize, then per edge group initializeEdges, per edge initializeCurrentEdge, the start and
 * step costs, finalizeCurrentEdge, then finalizeEdges, and cleanup at the end.
 */
public abstract class PathSearchExtension {
  private PathSearchConfiguration configuration;
  private PathSearchContext context;

  protected void initialize(PathSearchConfiguration configuration) {
    this.configuration = configuration;
  }

  protected void initializeEdges(PathSearchContext context) {
    this.context = context;
  }

  protected void initializeCurrentEdge(PathSearchContext context) {
  }

  protected void finalizeCurrentEdge(PathSearchContext context) {
  }

  protected void finalizeEdges(PathSearchContext context) {
  }

  protected void cleanup() {
    configuration = null;
    context = null;
  }

  /** Returns an additional cost for starting the path at the given entrance. */
  protected double calculateStartEntranceCost(CellEntrance entrance) {
    return 0;
  }

  /** Adds further start entrances to the given list. */
  protected void appendStartEntrances(List entrances) {
  }

  /**
   * Step cost hook: writes the additional cost of a step from the entrance into the next cell
   * through each interval into costs (zeroed by the caller).
   */
  void calculateCosts(CellEntrance entrance, PartitionCell next, OrthogonalInterval[] intervals, EdgeCellInfo[] infos,
                      double[] costs, double[] maxCosts) {
  }

  /** Trace of a cost; has no effect on the routing. */
  void traceCost(String name, double cost, boolean flag) {
  }

  public PathSearchConfiguration getConfiguration() {
    return configuration;
  }

  public PathSearchContext getContext() {
    return context;
  }
}
