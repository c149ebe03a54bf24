/*
 * Adds a path-search cost for routes that cross the borders of group nodes. initialize takes the
 * grouping from the configuration. initializeCurrentEdge reads the edge's group node crossing
 * penalty and, when it is positive, stores the source and target nodes and the bounds of the
 * combined source and target cells. calculateStartEntranceCost and calculateCosts compare the
 * nodes listed under PartitionCellKeys.NODES_KEY in neighbouring cells and charge the penalty once
 * per crossing. cleanup releases the stored references.
 */
package y.layout.router.polyline;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import y.base.Node;
import y.geom.YRectangle;
import y.layout.grouping.Grouping;

class GroupNodeCrossingPenalty extends PathSearchExtension {
  private Node sourceNode;
  private Node targetNode;
  private YRectangle sourceBounds;
  private YRectangle targetBounds;
  private Grouping grouping;
  private double groupCrossingPenalty;
  private boolean penaltyEnabled;

  private static final double EPSILON = 1.0e-6;

  protected void cleanup() {
    super.cleanup();
    sourceNode = null;
    targetNode = null;
    sourceBounds = null;
    targetBounds = null;
    grouping = null;
  }

  protected void initialize(final PathSearchConfiguration configuration) {
    super.initialize(configuration);
    grouping = configuration.getGrouping();
  }

  protected void initializeCurrentEdge(final PathSearchContext context) {
    super.initializeCurrentEdge(context);
    // penaltyEnabled gates every cost method; with a penalty of zero or less the endpoint fields
    // are not refreshed and nothing is charged.
    groupCrossingPenalty = context.getCurrentEdgeLayoutDescriptor().getPenaltySettings().getGroupNodeCrossingPenalty();
    penaltyEnabled = groupCrossingPenalty > 0;
    if (penaltyEnabled) {
      sourceNode = context.getCurrentEdge().source();
      targetNode = context.getCurrentEdge().target();
      sourceBounds = context.getCombinedSourceCell().getBounds();
      targetBounds = context.getCombinedTargetCell().getBounds();
    }
  }

  protected double calculateStartEntranceCost(final CellEntrance entrance) {
    if (!penaltyEnabled) {
      return 0;
    }
    double result = 0.0;
    // A start entrance with a predecessor is charged the penalty once if either of its two cells
    // holds a group node that is not an ancestor of the source; an entrance without a predecessor
    // costs nothing.
    if (entrance.getPreviousEntrance() != null) {
      final PartitionCell lastCell = entrance.getCell();
      final PartitionCell previousLastCell = entrance.getPreviousEntrance().getCell();
      final boolean lastHasGroup = hasForeignGroupNode(lastCell);
      final boolean previousLastHasGroup = hasForeignGroupNode(previousLastCell);
      if (lastHasGroup || previousLastHasGroup) {
        result += groupCrossingPenalty;
      }
    }

    return result;
  }

  void calculateCosts(final CellEntrance entrance, final PartitionCell next, final OrthogonalInterval[] intervals, final EdgeCellInfo[] extensionInfos, final double[] costs, final double[] ignored) {
    if (!penaltyEnabled) {
      traceCost("punish group node crossing", 0, false);
      return;
    }
    double result = 0.0;
    if (crossesGroupNode(entrance, next)) {
      result += groupCrossingPenalty;
    }

    // Every entry of costs gets the same value because the check looks only at the two cells, not
    // at the interval entered; a zero result leaves costs untouched.
    if (result > 0) {
      Arrays.fill(costs, result);
    }
    traceCost("punish group node crossing", result, false);
  }

  // true if the cell contains a group node that is not an ancestor of the source node
  private boolean hasForeignGroupNode(final PartitionCell cell) {
    for (final Iterator it = getCellNodes(cell).iterator(); it.hasNext();) {
      final Node node = (Node) it.next();
      if (grouping.isGroupNode(node)) {
        final boolean ancestorOfSource = isAncestorOfSource(node);
        if (EdgeRouter.z != 0) {
          return ancestorOfSource;
        }
        if (!ancestorOfSource) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The group-node lists of the current and next cells are compared: a group node found only in
   * next has been entered, and one found only in the current cell has been left. Entering is
   * charged unless that group node encloses the target cell bounds, as it must when the route
   * leads to a target inside it.
   */
  private boolean crossesGroupNode(final CellEntrance entrance, final PartitionCell next) {
    final List lastNodes = getCellNodes(entrance.getCell());
    final List nextNodes = getCellNodes(next);

    final Node enteredGroupNode = findEnteredGroupNode(lastNodes, nextNodes);
    if (enteredGroupNode != null && !containsTargetBounds(enteredGroupNode)) {
      return true;
    }

    // Only the first group node found in each direction is examined.
    final Node exitedGroupNode = findExitedGroupNode(lastNodes, nextNodes);
    if (exitedGroupNode != null) {
      final boolean containsSource = containsSourceBounds(exitedGroupNode);
      final boolean containsTarget = containsTargetBounds(exitedGroupNode);
      if (containsTarget && (!containsTarget || exitedGroupNode != sourceNode) &&
          (!containsSource || exitedGroupNode != targetNode)) {
        return true;
      }
    }
    return false;
  }

  private boolean containsTargetBounds(final Node groupNode) {
    return nodeContainsRectangle(targetBounds, groupNode);
  }

  private boolean containsSourceBounds(final Node groupNode) {
    return nodeContainsRectangle(sourceBounds, groupNode);
  }

  private boolean nodeContainsRectangle(final YRectangle bounds, final Node node) {
    final YRectangle nodeBounds = getConfiguration().getGraph().getRectangle(node);
    // The node bounds grow by EPSILON on every side, so cell bounds lying on the group border
    // still count as inside despite rounding.
    final YRectangle rect = new YRectangle(nodeBounds.getX() - EPSILON, nodeBounds.getY() - EPSILON, nodeBounds.getWidth() + 2 * EPSILON, nodeBounds.getHeight() + 2 * EPSILON);
    return rect.contains(bounds);
  }

  private Node findEnteredGroupNode(final List lastNodes, final List nextNodes) {
    for (final Iterator it = nextNodes.iterator(); it.hasNext();) {
      final Node node = (Node) it.next();
      if (grouping.isGroupNode(node) && !lastNodes.contains(node)) {
        return node;
      }
    }
    return null;
  }

  private Node findExitedGroupNode(final List lastNodes, final List nextNodes) {
    for (final Iterator it = lastNodes.iterator(); it.hasNext();) {
      final Node node = (Node) it.next();
      if (grouping.isGroupNode(node) && !nextNodes.contains(node)) {
        return node;
      }
    }
    return null;
  }

  private boolean isAncestorOfSource(final Node potentialAncestor) {
    return isAncestor(potentialAncestor, sourceNode);
  }

  /**
   * Walks parent links from node up to, but not including, the grouping root; a node counts as its
   * own ancestor.
   */
  private boolean isAncestor(final Node potentialAncestor, final Node node) {
    Node ancestor = node;
    while (ancestor != grouping.getRoot()) {
      if (ancestor == potentialAncestor) {
        return true;
      }
      ancestor = grouping.getParent(ancestor);
      if (EdgeRouter.z != 0) {
        break;
      }
    }
    return false;
  }

  private List getCellNodes(final PartitionCell cell) {
    // The nodes stored under NODES_KEY are cast to a List and used only for iteration and
    // membership tests.
    return (List) cell.getData(PartitionCellKeys.NODES_KEY);
  }

}
