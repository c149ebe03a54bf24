/*
 * Computes the span of partition grid row indices a node occupies and holds it as an immutable min
 * and max pair.
 */
package y.layout.hierarchic.incremental;

import java.util.Collection;
import java.util.Iterator;

import y.base.Node;
import y.layout.LayoutGraph;
import y.layout.grid.PartitionCellId;
import y.layout.grid.PartitionGrid;

/**
 * Represents a range of partition grid row indices
 */
 class PartitionRange {
  private final int min;
  private final int max;

  PartitionRange(int min, int max) {
    this.min = min;
    this.max = max;
  }

  public int getMax() {
    return max;
  }

  public int getMin() {
    return min;
  }

  public static PartitionRange forNode(Node n, LayoutGraph graph) {
    final int guard = HierarchicLayouter.guardFlag;
    final PartitionGrid pg = PartitionGrid.getPartitionGrid(graph);
    // Without a partition grid, every node gets the single range 0 to 0.
    if (pg == null) {
      return new PartitionRange(0, 0);
    } else {
      final PartitionCellId pid = (PartitionCellId) graph.getDataProvider(
          PartitionGrid.PARTITION_CELL_DPKEY).get(n);
      if (pid != null && !pid.getCells().isEmpty()) {
        // Both bounds start at their extremes so the first cell's row sets each; cells in rows 3
        // and 1 give min 1, max 3.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        Collection cells = pid.getCells();
        for (Iterator it = cells.iterator(); it.hasNext();) {
          final PartitionCellId.Pair pair = (PartitionCellId.Pair) it.next();
          final int row = pair.getRow().getIndex();
          if (row < min) {
            min = row;
          }
          if (row > max) {
            max = row;
          }
          if (guard != 0) {
            break;
          }
        }
        return new PartitionRange(min, max);
      } else {
        // A node without assigned cells may lie in any row, so a grid with three rows gives 0 to
        // 2.
        return new PartitionRange(0, pg.getRows().size() - 1);
      }
    }
  }
}
