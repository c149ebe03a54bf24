package y.layout.grid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import y.base.DataProvider;
import y.base.Graph;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.OrientationLayouter;

/**
 * A grid of rows and columns that nodes are assigned to through
 * <code>PARTITION_CELL_DPKEY</code>. The grid itself is registered under
 * <code>PARTITION_GRID_DPKEY</code>.
 */
public class PartitionGrid {
  public static final Object PARTITION_GRID_DPKEY = "y.layout.grid.PartitionGrid.PARTITION_GRID_DPKEY";
  public static final Object PARTITION_CELL_DPKEY = "y.layout.grid.PartitionGrid.PARTITION_CELL_DPKEY";
  private final YList rows = new YList();
  private final YList columns = new YList();
  private boolean rowOrderOptimizationEnabled;
  private boolean columnOrderOptimizationEnabled;

  public PartitionGrid(int rowCount, int columnCount) {
    for (int i = 0; i < rowCount; i++) {
      rows.add(new RowDescriptor(i));
    }
    for (int i = 0; i < columnCount; i++) {
      columns.add(new ColumnDescriptor(i));
    }
  }

  /**
   * The grid registered with the graph, or null.
   */
  public static PartitionGrid getPartitionGrid(Graph graph) {
    DataProvider dp = graph.getDataProvider(PARTITION_GRID_DPKEY);
    return dp != null ? (PartitionGrid) dp.get(graph) : null;
  }

  /**
   * The rows in index order.
   */
  public YList getRows() {
    return rows;
  }

  /**
   * The columns in index order.
   */
  public YList getColumns() {
    return columns;
  }

  public RowDescriptor getRow(int index) {
    return (RowDescriptor) rows.get(index);
  }

  public ColumnDescriptor getColumn(int index) {
    return (ColumnDescriptor) columns.get(index);
  }

  public PartitionCellId createCellId(int rowIndex, int columnIndex) {
    return createCellId(getRow(rowIndex), getColumn(columnIndex));
  }

  public PartitionCellId createCellId(RowDescriptor row, ColumnDescriptor column) {
    ArrayList cells = new ArrayList();
    cells.add(new PartitionCellId.Pair(row, column));
    return new PartitionCellId(cells);
  }

  /**
   * A cell id covering every pair of the given rows and columns; repeated descriptors count once.
   */
  public PartitionCellId createCellSpanId(Collection rows, Collection columns) {
    ArrayList cells = new ArrayList();
    for (Iterator r = new LinkedHashSet(rows).iterator(); r.hasNext();) {
      RowDescriptor row = (RowDescriptor) r.next();
      for (Iterator c = new LinkedHashSet(columns).iterator(); c.hasNext();) {
        cells.add(new PartitionCellId.Pair(row, (ColumnDescriptor) c.next()));
      }
    }
    return new PartitionCellId(cells);
  }

  public boolean isRowOrderOptimizationEnabled() {
    return rowOrderOptimizationEnabled;
  }

  public void setRowOrderOptimizationEnabled(boolean enabled) {
    this.rowOrderOptimizationEnabled = enabled;
  }

  public boolean isColumnOrderOptimizationEnabled() {
    return columnOrderOptimizationEnabled;
  }

  public void setColumnOrderOptimizationEnabled(boolean enabled) {
    this.columnOrderOptimizationEnabled = enabled;
  }

  /**
   * Reorders the rows that are not index-fixed and hold nodes by the mean center y of their
   * nodes; the other rows keep their places.
   */
  public void optimizeRowOrder(LayoutGraph graph) {
    optimizeOrder(graph, rows, true);
  }

  /**
   * Reorders the columns that are not index-fixed and hold nodes by the mean center x of their
   * nodes; the other columns keep their places.
   */
  public void optimizeColumnOrder(LayoutGraph graph) {
    optimizeOrder(graph, columns, false);
  }

  private void optimizeOrder(LayoutGraph graph, YList list, final boolean byRows) {
    final Map sums = new HashMap();
    final Map counts = new HashMap();
    DataProvider cells = graph.getDataProvider(PARTITION_CELL_DPKEY);
    for (NodeCursor nc = graph.nodes(); cells != null && nc.ok(); nc.next()) {
      PartitionCellId id = (PartitionCellId) cells.get(nc.node());
      if (id != null && !id.isSpanning()) {
        Object d = byRows ? (Object) id.getRow() : id.getColumn();
        double c = byRows ? graph.getCenterY(nc.node()) : graph.getCenterX(nc.node());
        Double s = (Double) sums.get(d);
        sums.put(d, Double.valueOf(s == null ? c : s.doubleValue() + c));
        Integer n = (Integer) counts.get(d);
        counts.put(d, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
      }
    }
    Object[] order = list.toArray();
    ArrayList movable = new ArrayList();
    ArrayList slots = new ArrayList();
    for (int i = 0; i < order.length; i++) {
      boolean fixed = byRows ? ((RowDescriptor) order[i]).isIndexFixed() : ((ColumnDescriptor) order[i]).isIndexFixed();
      if (!fixed && sums.containsKey(order[i])) {
        movable.add(order[i]);
        slots.add(Integer.valueOf(i));
      }
    }
    Collections.sort(movable, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(mean(o1), mean(o2));
      }

      private double mean(Object d) {
        return ((Double) sums.get(d)).doubleValue() / ((Integer) counts.get(d)).intValue();
      }
    });
    for (int k = 0; k < movable.size(); k++) {
      order[((Integer) slots.get(k)).intValue()] = movable.get(k);
    }
    list.clear();
    for (int i = 0; i < order.length; i++) {
      list.add(order[i]);
      if (byRows) {
        ((RowDescriptor) order[i]).setIndex(i);
      } else {
        ((ColumnDescriptor) order[i]).setIndex(i);
      }
    }
  }

  /**
   * Nothing to do: the grid stages build their own oriented grids.
   */
  public void prepareOrientationChange(OrientationLayouter orientationLayouter, OrientationLayouter.Transformer transformer) {
  }

  /**
   * Maps the computed positions from the frame the core worked in back to the final frame. The
   * grid stages store the far edge of a row or column whose axis is reversed, so each stored
   * position maps to the near edge in the final frame.
   */
  public void finalizeOrientationChange(OrientationLayouter orientationLayouter, OrientationLayouter.Transformer transformer) {
    boolean horizontal = orientationLayouter.isHorizontalOrientation();
    for (Iterator it = columns.iterator(); it.hasNext();) {
      ColumnDescriptor cd = (ColumnDescriptor) it.next();
      double p = cd.getComputedPosition();
      cd.setComputedPosition(transformer.finalizeTransform(horizontal ? new YPoint(0, p) : new YPoint(p, 0)).x);
    }
    for (Iterator it = rows.iterator(); it.hasNext();) {
      RowDescriptor rd = (RowDescriptor) it.next();
      double p = rd.getComputedPosition();
      rd.setComputedPosition(transformer.finalizeTransform(horizontal ? new YPoint(p, 0) : new YPoint(0, p)).y);
    }
  }
}
