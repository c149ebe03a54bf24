/*
 * Holds the layout graph, the edge router and the grouping given at construction, plus a
 * package-visible partition that PathSearch.search reads through its context.
 */
package y.layout.router.polyline;

import y.layout.LayoutGraph;
import y.layout.grouping.Grouping;

/**
 * The graph, the router and the partition of one routing run.
 */
public class PathSearchConfiguration {
  private final LayoutGraph graph;
  private final EdgeRouter router;
  private final Grouping grouping;
  /**
   * Not set by the constructor, so it stays null until assigned; the search needs it for cell
   * neighbours and sizes.
   */
  Partition partition;

  PathSearchConfiguration(LayoutGraph graph, EdgeRouter router, Grouping grouping) {
    this.graph = graph;
    this.router = router;
    this.grouping = grouping;
  }

  public LayoutGraph getGraph() {
    return graph;
  }

  public EdgeRouter getEdgeRouter() {
    return router;
  }

  public Grouping getGrouping() {
    return grouping;
  }
}
