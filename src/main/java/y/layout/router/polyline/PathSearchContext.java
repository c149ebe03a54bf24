package y.layout.router.polyline;

import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;

/**
 * The state of the path search for one group of edges and its current edge.
 */
public class PathSearchContext {
  final PathSearchConfiguration configuration;
  private final PathSearchResult result;
  private final PathSearch pathSearch;
  private final EdgeList edges;
  private Edge currentEdge;
  private EdgeLayoutDescriptor descriptor;
  private Set sourceCells;
  private Set targetCells;
  private PartitionCell combinedSourceCell;
  private PartitionCell combinedTargetCell;

  PathSearchContext(PathSearchConfiguration configuration, PathSearchResult result, PathSearch pathSearch,
                    EdgeList edges) {
    this.configuration = configuration;
    this.result = result;
    this.pathSearch = pathSearch;
    this.edges = edges;
  }

  void setCurrentEdge(Edge edge, EdgeLayoutDescriptor descriptor, Set sourceCells, Set targetCells,
                      PartitionCell combinedSourceCell, PartitionCell combinedTargetCell) {
    this.currentEdge = edge;
    this.descriptor = descriptor;
    this.sourceCells = sourceCells;
    this.targetCells = targetCells;
    this.combinedSourceCell = combinedSourceCell;
    this.combinedTargetCell = combinedTargetCell;
  }

  /** Returns a new cursor over the edges of this context. */
  public EdgeCursor getEdges() {
    return edges.edges();
  }

  public PathSearchResult getPathSearchResult() {
    return result;
  }

  public PathSearch getPathSearch() {
    return pathSearch;
  }

  public Edge getCurrentEdge() {
    return currentEdge;
  }

  public EdgeLayoutDescriptor getCurrentEdgeLayoutDescriptor() {
    return descriptor;
  }

  public boolean isSourceCell(PartitionCell cell) {
    return sourceCells.contains(cell);
  }

  public boolean isTargetCell(PartitionCell cell) {
    return targetCells.contains(cell);
  }

  /** A cell with the bounds of the source node. */
  public PartitionCell getCombinedSourceCell() {
    return combinedSourceCell;
  }

  /** A cell with the bounds of the target node. */
  public PartitionCell getCombinedTargetCell() {
    return combinedTargetCell;
  }
}
