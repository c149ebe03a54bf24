/*
 * Runs the GRIP and SmartOrganicLayouter layouts on small generated graphs of 20 x 20 nodes and
 * checks the geometry they produce. latticeAndPath and nodes build the inputs. centers snapshots
 * node positions so two runs can be compared. checkOrganic holds the shared expectations: edge
 * lengths close to the preferred length, straight edges and no coinciding centres. The partition
 * grid tests register the grid, the cell ids and the grouping through addGridAndGroups before the
 * layout runs. They then compare each node box with the computed column and row geometry of the
 * same PartitionGrid instance.
 */
package y.layout.organic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.grid.ColumnDescriptor;
import y.layout.grid.PartitionCellId;
import y.layout.grid.PartitionGrid;
import y.layout.grid.RowDescriptor;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.util.DataProviders;

public class OrganicLayoutTest {

  /**
   * Nodes are created in order, so array position i matches creation order, and the tests address
   * nodes by these positions.
   */
  private static Node[] nodes(DefaultLayoutGraph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 20, 20);
    }
    return v;
  }

  /** A w x h lattice plus a path of m nodes as a second component. */
  private static DefaultLayoutGraph latticeAndPath(int w, int h, int m) {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // The first w*h nodes form the lattice in row-major order and the last m nodes form the path.
    Node[] v = nodes(g, w * h + m);
    for (int i = 0; i < w * h; i++) {
      // Only nodes outside the last column get a right neighbour, so no edge wraps into the next
      // row. For w = 3, node 2 gets none and node 3 starts row 1.
      if (i % w < w - 1) {
        g.createEdge(v[i], v[i + 1]);
      }
      // A downward edge exists only when a row lies below. A 3 x 3 lattice gets 6 right edges and
      // 6 down edges, 12 in all.
      if (i + w < w * h) {
        g.createEdge(v[i], v[i + w]);
      }
    }
    // Each path node after the first is linked to its predecessor. With m = 0 the loop does
    // nothing, and with m = 6 on a 6 x 5 lattice nodes 30..35 get 5 edges.
    for (int i = w * h + 1; i < w * h + m; i++) {
      g.createEdge(v[i - 1], v[i]);
    }
    return g;
  }

  private static double[] centers(DefaultLayoutGraph g) {
    // Coordinates are stored flat by node index, with x at 2*index and y at 2*index+1. Two
    // snapshots are only comparable on the same unchanged graph.
    double[] c = new double[2 * g.nodeCount()];
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      c[2 * nc.node().index()] = g.getCenterX(nc.node());
      c[2 * nc.node().index() + 1] = g.getCenterY(nc.node());
    }
    return c;
  }

  /**
   * Each edge must be longer than half and shorter than twice len, so len 40 allows (20, 80). The
   * mean must lie in (0.8 len, 1.6 len), edges must have no bends, and every pair of centres must
   * be more than 1 apart. A graph without edges would make the mean NaN and fail.
   */
  private static void checkOrganic(DefaultLayoutGraph g, double len) {
    double sum = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      double d = YPoint.distance(g.getCenter(e.source()), g.getCenter(e.target()));
      assertTrue("edge length " + d, d > 0.5 * len && d < 2 * len);
      assertEquals(0, g.getLayout(e).pointCount());
      sum += d;
    }
    double mean = sum / g.edgeCount();
    assertTrue("mean edge length " + mean, mean > 0.8 * len && mean < 1.6 * len);
    Node[] v = g.getNodeArray();
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        assertTrue(YPoint.distance(g.getCenter(v[i]), g.getCenter(v[j])) > 1);
      }
    }
  }

  /** Registers the grid, the cells and a grouping whose node ids are the nodes themselves. */
  private static void addGridAndGroups(DefaultLayoutGraph g, PartitionGrid grid, NodeMap cells, NodeMap groups, NodeMap parents) {
    // A constant provider hands the same grid to every node that asks.
    g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
    g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    // Node ids are the nodes themselves, so the parents map can hold the parent node directly as
    // its id.
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object node) {
        return node;
      }
    });
  }

  @Test
  public void gripConnectedAndTwoComponentsDeterministicAndThreaded() {
    DefaultLayoutGraph connected = latticeAndPath(3, 3, 0);
    GRIP grip = new GRIP();
    // Determinism is what lets the second run reproduce the first to 1e-9. That second run starts
    // from the first run's positions rather than from the initial ones.
    grip.setDeterministic(true);
    grip.doLayout(connected);
    checkOrganic(connected, 40);
    double[] first = centers(connected);
    grip.doLayout(connected);
    double[] second = centers(connected);
    for (int i = 0; i < first.length; i++) {
      assertEquals(first[i], second[i], 1e-9);
    }

    // A 6 x 5 lattice (nodes 0..29) plus a separate 6-node path (nodes 30..35) gives two
    // components.
    DefaultLayoutGraph two = latticeAndPath(6, 5, 6);
    // The same instance is reused, so deterministic mode stays on for this layout.
    grip.setMultiThreadingAllowed(true);
    grip.setPreferredEdgeLength(60);
    grip.doLayout(two);
    checkOrganic(two, 60);
    // the components do not overlap
    double maxX = -Double.MAX_VALUE;
    Node[] v = two.getNodeArray();
    // maxX ends as the right border of the lattice, and every path node must start to the right of
    // it.
    for (int i = 0; i < 30; i++) {
      maxX = Math.max(maxX, two.getX(v[i]) + two.getWidth(v[i]));
    }
    for (int i = 30; i < 36; i++) {
      assertTrue(two.getX(v[i]) > maxX);
    }
  }

  @Test
  public void smartOrganicPlacesNodesInPartitionCells() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 9);
    PartitionGrid grid = new PartitionGrid(2, 2);
    grid.getColumn(0).setLeftInset(5);
    grid.getRow(1).setMinimumHeight(300);
    NodeMap cells = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap groups = g.createNodeMap();
    for (int i = 0; i < 8; i++) {
      // The first argument i / 4 is 0 for v[0..3] and 1 for v[4..7]. The second, (i / 2) % 2, goes
      // 0,0,1,1 in each half, so every cell holds exactly two nodes.
      cells.set(v[i], grid.createCellId(i / 4, (i / 2) % 2));
      // Ring edges i to i+1 and chords i to i+3, both modulo 8, give 16 edges. For example v[7]
      // links to v[0] and v[2], so edges cross between cells.
      g.createEdge(v[i], v[(i + 1) % 8]);
      g.createEdge(v[i], v[(i + 3) % 8]);
    }
    // v[8] groups v[0..3], which lie in the two cells of row 0
    groups.setBool(v[8], true);
    for (int i = 0; i < 4; i++) {
      parents.set(v[i], v[8]);
    }
    // Both entries name row 0, so combined with all columns the span covers row 0 across the grid.
    // The assertions below expect exactly that box.
    ArrayList rows = new ArrayList();
    rows.add(grid.getRow(0));
    rows.add(grid.getRow(0));
    cells.set(v[8], grid.createCellSpanId(rows, grid.getColumns()));
    addGridAndGroups(g, grid, cells, groups, parents);

    new SmartOrganicLayouter().doLayout(g);

    ColumnDescriptor c0 = grid.getColumn(0);
    ColumnDescriptor c1 = grid.getColumn(1);
    RowDescriptor r0 = grid.getRow(0);
    RowDescriptor r1 = grid.getRow(1);
    // Columns and rows must follow each other with no gap.
    assertEquals(c0.getComputedPosition() + c0.getComputedWidth(), c1.getComputedPosition(), 1e-6);
    assertEquals(r0.getComputedPosition() + r0.getComputedHeight(), r1.getComputedPosition(), 1e-6);
    // Each size must exceed 20 so that a 20-wide node fits.
    assertTrue(c0.getComputedWidth() > 20 && c1.getComputedWidth() > 20 && r0.getComputedHeight() > 20);
    // Row 1 has only two 20-high nodes, yet it must end at exactly its minimum height of 300.
    assertEquals(300, r1.getComputedHeight(), 1e-6);
    for (int i = 0; i < 8; i++) {
      PartitionCellId id = (PartitionCellId) cells.get(v[i]);
      ColumnDescriptor c = id.getColumn();
      RowDescriptor r = id.getRow();
      // The left bound adds the column's left inset, 5 for column 0. The other bounds use the raw
      // computed extent.
      assertTrue(g.getX(v[i]) >= c.getComputedPosition() + c.getLeftInset() - 1e-6);
      assertTrue(g.getX(v[i]) + 20 <= c.getComputedPosition() + c.getComputedWidth() + 1e-6);
      assertTrue(g.getY(v[i]) >= r.getComputedPosition() - 1e-6);
      assertTrue(g.getY(v[i]) + 20 <= r.getComputedPosition() + r.getComputedHeight() + 1e-6);
    }
    // the spanning group covers its two cells and so its content
    assertEquals(c0.getComputedPosition(), g.getX(v[8]), 1e-6);
    assertEquals(c0.getComputedWidth() + c1.getComputedWidth(), g.getWidth(v[8]), 1e-6);
    assertEquals(r0.getComputedHeight(), g.getHeight(v[8]), 1e-6);
    // providers of the caller are back
    assertTrue(g.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY) == cells);
    assertTrue(g.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY) == parents);
  }

  @Test
  public void smartOrganicKeepsAGroupInTheCellOfItsFirstMember() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 4);
    PartitionGrid grid = new PartitionGrid(1, 2);
    NodeMap cells = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap groups = g.createNodeMap();
    // v[3] groups v[0] of column 0 and v[1] of column 1; v[2] stays in column 1
    cells.set(v[0], grid.createCellId(0, 0));
    cells.set(v[1], grid.createCellId(0, 1));
    cells.set(v[2], grid.createCellId(0, 1));
    // The group v[3] gets no cell of its own while its members sit in different columns.
    groups.setBool(v[3], true);
    parents.set(v[0], v[3]);
    parents.set(v[1], v[3]);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    addGridAndGroups(g, grid, cells, groups, parents);

    new SmartOrganicLayouter().doLayout(g);

    ColumnDescriptor c0 = grid.getColumn(0);
    // Stepping by 3 visits v[0] and the group v[3], and both must lie within column 0.
    for (int i = 0; i < 4; i += 3) {
      assertTrue(g.getX(v[i]) >= c0.getComputedPosition() - 1e-6);
      assertTrue(g.getX(v[i]) + g.getWidth(v[i]) <= c0.getComputedPosition() + c0.getComputedWidth() + 1e-6);
    }
    // Only the right border is checked: member v[1] must end inside column 0 even though its cell
    // id names column 1.
    assertTrue(g.getX(v[1]) + 20 <= c0.getComputedPosition() + c0.getComputedWidth() + 1e-6);
    assertTrue(g.getX(v[2]) >= grid.getColumn(1).getComputedPosition() - 1e-6);

    // without any cell assignment all nodes are placed beside the grid
    g.removeDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    new SmartOrganicLayouter().doLayout(g);
    for (int i = 0; i < 4; i++) {
      // Every node must start at or right of the right edge of column 1.
      assertTrue(g.getX(v[i]) >= grid.getColumn(1).getComputedPosition() + grid.getColumn(1).getComputedWidth());
    }
  }
}
