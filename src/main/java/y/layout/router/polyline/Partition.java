/*
 * Builds a grid partition of the routing area from node rectangles. Its column and row lines are
 * each node's borders, those borders widened by distance, and one margin line beyond the nodes,
 * widened borders and edge path points on each side. Cells are stored row-major, and each records
 * the nodes covering it and the nodes whose widened bounds cover it. col and row map coordinates
 * to cells by binary search, clamped to the grid, and neighbour, border and cellsIn derive steps
 * and start and goal cell sets from them.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.Direction;
import y.layout.LayoutGraph;

/**
 * Plain stand-in for a full partition: a rectangular grid whose lines are the node borders, the
 * node borders widened by the node to edge distance, and a margin around the graph. Each cell
 * knows the nodes that cover it.
 */
class Partition {
  /** directions by index: 0 right, 1 down, 2 left, 3 up (y grows downward) */
  static final Direction[] DIRECTIONS = {Direction.RIGHT, Direction.DOWN, Direction.LEFT, Direction.UP};
  static final int[] DX = {1, 0, -1, 0};
  static final int[] DY = {0, 1, 0, -1};

  final double[] xs;
  final double[] ys;
  final int cols;
  final int rows;
  /** the node to edge distance */
  final double distance;
  private final PartitionCell[] cells;

  Partition(LayoutGraph graph, double distance) {
    this.distance = distance;
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    // Four x and four y values per node, plus two slots for the margin lines, so k ends at 4 *
    // nodeCount.
    double[] x = new double[4 * graph.nodeCount() + 2];
    double[] y = new double[x.length];
    int k = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      YRectangle r = graph.getRectangle(nc.node());
      double[] vx = {r.getX(), r.getX() + r.getWidth(), r.getX() - distance, r.getX() + r.getWidth() + distance};
      double[] vy = {r.getY(), r.getY() + r.getHeight(), r.getY() - distance, r.getY() + r.getHeight() + distance};
      for (int i = 0; i < 4; i++, k++) {
        x[k] = vx[i];
        y[k] = vy[i];
      }
      minX = Math.min(minX, vx[2]);
      maxX = Math.max(maxX, vx[3]);
      minY = Math.min(minY, vy[2]);
      maxY = Math.max(maxY, vy[3]);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      YPoint[] pts = graph.getPath(ec.edge()).toArray();
      for (int i = 0; i < pts.length; i++) {
        minX = Math.min(minX, pts[i].getX());
        maxX = Math.max(maxX, pts[i].getX());
        minY = Math.min(minY, pts[i].getY());
        maxY = Math.max(maxY, pts[i].getY());
      }
    }
    // With no nodes the extremes are reset to 0, so the grid becomes the margin square around the
    // origin.
    if (k == 0) {
      minX = minY = 0;
      maxX = maxY = 0;
    }
    // With distance 10 the outer lines lie 30 beyond the outermost extent.
    double margin = 2 * distance + 10;
    x[k] = minX - margin;
    y[k] = minY - margin;
    x[k + 1] = maxX + margin;
    y[k + 1] = maxY + margin;
    xs = unique(x);
    ys = unique(y);
    cols = xs.length - 1;
    rows = ys.length - 1;
    cells = new PartitionCell[cols * rows];
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        PartitionCell cell = new PartitionCell(new YRectangle(xs[c], ys[r], xs[c + 1] - xs[c], ys[r + 1] - ys[r]), c, r);
        cell.setData(PartitionCellKeys.NODES_KEY, new ArrayList(2));
        cell.setData(PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY, new ArrayList(2));
        cells[r * cols + c] = cell;
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      YRectangle r = graph.getRectangle(n);
      addNode(n, r, PartitionCellKeys.NODES_KEY);
      addNode(n, new YRectangle(r.getX() - distance, r.getY() - distance,
          r.getWidth() + 2 * distance, r.getHeight() + 2 * distance), PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY);
    }
  }

  /**
   * Sorts, then keeps a value only if it exceeds the last kept one by more than 1e-6, so {0, 5,
   * 5.0000001, 10} becomes {0, 5, 10}. A single remaining value gets a second at value + 1, so
   * there is at least one column or row.
   */
  private static double[] unique(double[] v) {
    double[] s = v.clone();
    Arrays.sort(s);
    int n = 0;
    for (int i = 0; i < s.length; i++) {
      if (n == 0 || s[i] - s[n - 1] > 1e-6) {
        s[n++] = s[i];
      }
    }
    if (n == 1) {
      s[n++] = s[0] + 1;
    }
    double[] r = new double[n];
    System.arraycopy(s, 0, r, 0, n);
    return r;
  }

  private void addNode(Node n, YRectangle r, Object key) {
    // The 1e-6 inset keeps a border lying exactly on a grid line from claiming the cell beyond it:
    // for a node spanning x 0 to 30 with a line at 30, the last column is the one ending at 30.
    int c0 = col(r.getX() + 1e-6), c1 = col(r.getX() + r.getWidth() - 1e-6);
    int r0 = row(r.getY() + 1e-6), r1 = row(r.getY() + r.getHeight() - 1e-6);
    for (int row = r0; row <= r1; row++) {
      for (int c = c0; c <= c1; c++) {
        ((List) cell(c, row).getData(key)).add(n);
      }
    }
  }

  /**
   * Finds the largest i in [0, length - 2] with v[i] <= value. Values below v[0] give 0 and values
   * past the end give the last cell. The upward-rounded mid lets lo = mid make progress. For {0,
   * 10, 20, 30} and 15: mid 1 sets lo to 1, mid 2 sets hi to 1, and the result is 1.
   */
  private static int index(double[] v, double value) {
    int lo = 0, hi = v.length - 2;
    while (lo < hi) {
      int mid = (lo + hi + 1) >> 1;
      if (v[mid] <= value) {
        lo = mid;
      } else {
        hi = mid - 1;
      }
    }
    return lo;
  }

  /** The column whose x range holds the value, clamped to the partition. */
  int col(double x) {
    return index(xs, x);
  }

  int row(double y) {
    return index(ys, y);
  }

  int size() {
    return cells.length;
  }

  PartitionCell cell(int col, int row) {
    return cells[row * cols + col];
  }

  /**
   * Only meaningful for cells of this partition, not for those built with col and row -1.
   */
  int id(PartitionCell cell) {
    return cell.row * cols + cell.col;
  }

  PartitionCell locate(double x, double y) {
    return cell(col(x), row(y));
  }

  /** The neighbour of the cell in direction d or null at the partition border. */
  PartitionCell neighbour(PartitionCell cell, int d) {
    int c = cell.col + DX[d], r = cell.row + DY[d];
    return c < 0 || r < 0 || c >= cols || r >= rows ? null : cell(c, r);
  }

  /** The border of the cell that a step in direction d crosses. */
  static OrthogonalInterval border(PartitionCell cell, int d) {
    // d < 2 (right or down) crosses the max side. For a cell spanning x 10 to 20 and y 0 to 5, d =
    // 0 gives the vertical interval 0 to 5 at x = 20.
    boolean horizontalStep = d == 0 || d == 2;
    double at = d < 2 ? cell.max(horizontalStep) : cell.min(horizontalStep);
    return new OrthogonalInterval(cell.min(!horizontalStep), cell.max(!horizontalStep), at, horizontalStep);
  }

  /** The cells whose centres lie inside the rectangle, in row order; at least the cell at its centre. */
  Set cellsIn(YRectangle r) {
    Set set = new LinkedHashSet();
    // Only cells whose centre lies strictly inside count, so a cell touching the rectangle at a
    // border is left out.
    for (int row = row(r.getY()); row < rows && ys[row] < r.getY() + r.getHeight(); row++) {
      for (int c = col(r.getX()); c < cols && xs[c] < r.getX() + r.getWidth(); c++) {
        YRectangle b = cell(c, row).getBounds();
        double cx = b.getX() + b.getWidth() / 2, cy = b.getY() + b.getHeight() / 2;
        if (cx > r.getX() && cx < r.getX() + r.getWidth() && cy > r.getY() && cy < r.getY() + r.getHeight()) {
          set.add(cell(c, row));
        }
      }
    }
    // A rectangle too small to hold any cell centre, such as a zero-size node, still yields the
    // cell at its centre.
    if (set.isEmpty()) {
      set.add(locate(r.getX() + r.getWidth() / 2, r.getY() + r.getHeight() / 2));
    }
    return set;
  }

  static int dirIndex(Direction d) {
    for (int i = 0; i < 4; i++) {
      if (DIRECTIONS[i] == d) {
        return i;
      }
    }
    // Reached for any value outside the four directions, including null.
    return -1;
  }
}
