package y.layout.grid;

import java.util.Collection;
import java.util.HashSet;

/**
 * Identifies the cell, or the block of cells, of a <code>PartitionGrid</code> a node belongs
 * to.
 */
public class PartitionCellId {
  private final Collection cells;

  PartitionCellId(Collection cells) {
    this.cells = cells;
  }

  /**
   * The covered cells as <code>Pair</code>s.
   */
  public Collection getCells() {
    return cells;
  }

  public boolean isSpanning() {
    return cells.size() > 1;
  }

  /**
   * The row of the first cell.
   */
  public RowDescriptor getRow() {
    return ((Pair) cells.iterator().next()).getRow();
  }

  /**
   * The column of the first cell.
   */
  public ColumnDescriptor getColumn() {
    return ((Pair) cells.iterator().next()).getColumn();
  }

  /**
   * Ids are equal when they cover the same cells.
   */
  public boolean equals(Object o) {
    return o instanceof PartitionCellId && new HashSet(cells).equals(new HashSet(((PartitionCellId) o).cells));
  }

  public int hashCode() {
    return new HashSet(cells).hashCode();
  }

  public static class Pair {
    private final RowDescriptor row;
    private final ColumnDescriptor column;

    Pair(RowDescriptor row, ColumnDescriptor column) {
      this.row = row;
      this.column = column;
    }

    public RowDescriptor getRow() {
      return row;
    }

    public ColumnDescriptor getColumn() {
      return column;
    }

    public boolean equals(Object o) {
      return o instanceof Pair && ((Pair) o).row == row && ((Pair) o).column == column;
    }

    public int hashCode() {
      return 31 * row.hashCode() + column.hashCode();
    }
  }
}
