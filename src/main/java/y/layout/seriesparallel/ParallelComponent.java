/*
 * Combines the already laid-out branches of a parallel decomposition node into one NodeState. The
 * branches are sorted by the earliest out-edge position entering each, then packed from left to
 * right; each gap depends on whether the neighbouring branches hold only edges, and the layouter's
 * alignment shifts each branch vertically. The merged state gathers the source and target holders
 * of all branches. At the decomposition root it also places the terminals and starts the context's
 * final phase.
 */
package y.layout.seriesparallel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import y.base.EdgeCursor;
import y.base.Node;

/**
 * Lays out a parallel part: its branches side by side in the out-edge order of the upper node,
 * shorter branches placed within the height of the tallest one by the vertical alignment.
 */
class ParallelComponent implements DecompositionNode {
  public NodeState layout(Node arcNode, LayoutContext context) {
    final LayoutContext ctx = context;
    SeriesParallelLayouter layouter = context.getLayouter();
    List branches = new ArrayList();
    double height = 0;
    for (EdgeCursor ec = arcNode.outEdges(); ec.ok(); ec.next()) {
      NodeState branch = context.findNodeState(ec.edge().target());
      branches.add(branch);
      // The vertical size is taken as extentRight minus extentLeft, the same span the translate
      // below aligns on.
      height = Math.max(height, branch.getExtentRight() - branch.getExtentLeft());
    }
    Collections.sort(branches, new Comparator() {
      public int compare(Object o1, Object o2) {
        // Branches with no target holders rank Integer.MAX_VALUE and so sort after all others.
        return rank(ctx, (NodeState) o1) - rank(ctx, (NodeState) o2);
      }
    });

    NodeState state = new NodeState(context);
    NodeState previous = null;
    for (int i = 0; i < branches.size(); i++) {
      NodeState branch = (NodeState) branches.get(i);
      double x = 0;
      if (previous != null) {
        double space = layouter.getMinimumNodeToNodeDistance();
        // Two edge-only neighbours use the edge gap, one edge-only neighbour the node-to-edge gap,
        // and two real branches the node gap.
        if (previous.isEdgeOnly() && branch.isEdgeOnly()) {
          space = layouter.getMinimumEdgeToEdgeDistance();
        } else if (previous.isEdgeOnly() || branch.isEdgeOnly()) {
          space = layouter.getMinimumNodeToEdgeDistance();
        }
        x = previous.getMaxX() + space;
      }
      double h = branch.getExtentRight() - branch.getExtentLeft();
      // With tallest height 100, branch height 60 and alignment 0.5, the branch's top lands at
      // (100 - 60) * 0.5 = 20.
      branch.translate(x - branch.getMinX(),
          (height - h) * layouter.getVerticalAlignment() - branch.getExtentLeft());
      state.include(branch);
      state.getTargetHolders().addAll(branch.getTargetHolders());
      state.getSourceHolders().addAll(branch.getSourceHolders());
      previous = branch;
    }
    if (context.isRoot(arcNode)) {
      DecompositionInfo info = context.getInfo(arcNode);
      NodePlacer.placeTerminals(state, info.getGraph(), info.getEdgeIndex(), context);
      context.startFinalPhase();
    }
    return state;
  }

  /**
   * The first position among the upper node's out-edges that enter the branch.
   */
  private static int rank(LayoutContext context, NodeState branch) {
    int rank = Integer.MAX_VALUE;
    for (int i = 0; i < branch.getTargetHolders().size(); i++) {
      NodeState.EdgeHolder h = (NodeState.EdgeHolder) branch.getTargetHolders().get(i);
      rank = Math.min(rank, context.getOutEdgeIndex(h.edge));
    }
    return rank;
  }
}
