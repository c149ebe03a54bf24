/*
 * Exercises the incremental hierarchic layouter on small graphs. The cases are: layering with a
 * cycle and a long edge under both routings, layer constraints with a hand-made same-layer entry,
 * partition grid cells, and group hints that keep a sketched order. Also covered are an empty
 * graph with a self-loop and contradicting constraints, label-aware spacing, and nested group
 * boxes. Shared helpers create uniform 30x30 nodes in a row and assert that no two node boxes
 * overlap. Several tests also check that providers the layouter uses while working are gone or
 * unchanged afterwards.
 */
package y.layout.hierarchic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.grid.ColumnDescriptor;
import y.layout.grid.PartitionGrid;
import y.layout.grid.RowDescriptor;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.incremental.HierarchicLayouter;
import y.layout.hierarchic.incremental.LayerConstraintFactory;
import y.layout.hierarchic.incremental.LayerOrderConstraint;
import y.layout.hierarchic.incremental.MementoKeys;
import y.layout.hierarchic.incremental.SequenceConstraintFactory;
import y.util.DataProviders;
import y.util.Maps;

import org.junit.Test;

public class IncrementalHierarchicLayouterTest {
  /**
   * Creates count 30x30 nodes 50 apart along y = 0, so the initial boxes are 20 apart.
   */
  private static Node[] nodes(LayoutGraph g, int count) {
    final Node[] nodes = new Node[count];
    for (int i = 0; i < count; i++) {
      nodes[i] = g.createNode();
      g.setSize(nodes[i], 30, 30);
      g.setLocation(nodes[i], 50 * i, 0);
    }
    return nodes;
  }

  /**
   * Checks each unordered pair once, by index order; boxes that only touch count as apart.
   */
  public static void assertNoOverlaps(LayoutGraph g) {
    for (NodeCursor a = g.nodes(); a.ok(); a.next()) {
      for (NodeCursor b = g.nodes(); b.ok(); b.next()) {
        final Node n = a.node();
        final Node m = b.node();
        if (n.index() < m.index()) {
          final boolean apart = g.getX(n) + g.getWidth(n) <= g.getX(m) || g.getX(m) + g.getWidth(m) <= g.getX(n)
              || g.getY(n) + g.getHeight(n) <= g.getY(m) || g.getY(m) + g.getHeight(m) <= g.getY(n);
          assertTrue("overlap", apart);
        }
      }
    }
  }

  @Test
  public void layersFollowEdgesWithCyclesAndLongEdges() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = nodes(g, 6);
    // 0->1->2->0 is a cycle; 0->3->4->5 is a chain, so 1->5 and the extra 0->5 span more than one
    // layer.
    final int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {0, 3}, {3, 4}, {4, 5}, {1, 5}};
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(n[edges[i][0]], n[edges[i][1]]);
    }
    final Edge longEdge = g.createEdge(n[0], n[5]);
    final IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    // Run 0 uses default routing and run 1 orthogonal routing on the same graph, so the second run
    // starts from the first run's layout.
    for (int run = 0; run < 2; run++) {
      layouter.setOrthogonallyRouted(run == 1);
      layouter.doLayout(g);
      assertNoOverlaps(g);
      int upward = 0;
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        final YPointPath path = g.getPath(ec.edge());
        // An edge counts as upward when its source centre is not strictly above its target, so
        // same-layer edges would count too.
        if (g.getCenterY(ec.edge().source()) >= g.getCenterY(ec.edge().target())) {
          upward++;
        }
        final YPoint[] points = path.toArray();
        // Only in the orthogonal run, each pair of consecutive points must share x or y exactly.
        for (int i = 0; run == 1 && i + 1 < points.length; i++) {
          assertTrue("orthogonal", points[i].x == points[i + 1].x || points[i].y == points[i + 1].y);
        }
      }
      // only the edge that breaks the cycle points upwards
      assertEquals(1, upward);
      // the long edge runs through its dummy points between the layers
      final YPoint[] points = g.getPath(longEdge).toArray();
      // Two end points plus at least two bends.
      assertTrue(points.length >= 4);
      for (int i = 1; i < points.length - 1; i++) {
        // Each inner point lies strictly between the centres of n[0] and n[5] vertically, which
        // also needs n[0] above n[5].
        assertTrue(points[i].y > g.getCenterY(n[0]) && points[i].y < g.getCenterY(n[5]));
      }
    }
  }

  @Test
  public void layerConstraintsTopBelowAndSameLayer() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = nodes(g, 6);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[2], n[3]);
    final IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    // The factory keeps its constraints in a memento provider on g; dispose removes it, as checked
    // at the end.
    final LayerConstraintFactory factory = layouter.createLayerConstraintFactory(g);
    factory.addPlaceNodeAtTopConstraint(n[3]);
    factory.addPlaceNodeBelowConstraint(n[4], n[2]);
    // Constraints with null on either side; the layout is still expected to run.
    factory.addPlaceNodeBelowConstraint(null, n[2]);
    factory.addPlaceNodeBelowConstraint(n[5], null);
    final DataMap memento = (DataMap) g.getDataProvider(LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY).get(g);
    final YList sameLayer = new YList();
    sameLayer.add(new LayerOrderConstraint((byte) 0, n[1], 0));
    // An entry added by hand to the memento, a list holding one LayerOrderConstraint that refers
    // to n[1], is expected to put n[5] in n[1]'s layer.
    memento.set(n[5], sameLayer);
    layouter.doLayout(g);
    for (int i = 0; i < 3; i++) {
      // n[3] is at or above n[0..2] even though the chain 0->1->2->3 leads down to it.
      assertTrue(g.getCenterY(n[3]) <= g.getCenterY(n[i]));
    }
    assertTrue(g.getCenterY(n[3]) < g.getCenterY(n[2]));
    assertTrue(g.getCenterY(n[4]) > g.getCenterY(n[2]));
    assertEquals(g.getCenterY(n[1]), g.getCenterY(n[5]), 1e-9);
    assertNoOverlaps(g);
    factory.dispose();
    assertNull(g.getDataProvider(LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY));
  }

  @Test
  public void partitionGridCellsLanesAndRows() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = nodes(g, 5);
    // Two rows by two columns; column 1 must be at least 200 wide.
    final PartitionGrid grid = new PartitionGrid(2, 2);
    grid.getColumn(1).setMinimumWidth(200);
    final NodeMap cells = Maps.createHashedNodeMap();
    // Each entry is {row, column} for one node; for example, n[0] goes to row 1, column 0, and
    // n[3] and n[4] share cell (0, 0).
    final int[][] cellOf = {{1, 0}, {0, 1}, {1, 1}, {0, 0}, {0, 0}};
    for (int i = 0; i < n.length; i++) {
      cells.set(n[i], grid.createCellId(cellOf[i][0], cellOf[i][1]));
    }
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[3], n[2]);
    g.createEdge(n[2], n[4]);
    g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
    g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);
    new IncrementalHierarchicLayouter().doLayout(g);
    assertNoOverlaps(g);
    for (int i = 0; i < n.length; i++) {
      final RowDescriptor row = grid.getRow(cellOf[i][0]);
      final ColumnDescriptor column = grid.getColumn(cellOf[i][1]);
      // Each node box must lie fully inside the row and column ranges the layout computed.
      assertTrue(g.getX(n[i]) >= column.getComputedPosition());
      assertTrue(g.getX(n[i]) + 30 <= column.getComputedPosition() + column.getComputedWidth());
      assertTrue(g.getY(n[i]) >= row.getComputedPosition());
      assertTrue(g.getY(n[i]) + 30 <= row.getComputedPosition() + row.getComputedHeight());
    }
    assertTrue(grid.getColumn(1).getComputedWidth() >= 200);
    // Consecutive columns and rows follow each other without gaps.
    assertEquals(grid.getColumn(0).getComputedPosition() + grid.getColumn(0).getComputedWidth(),
        grid.getColumn(1).getComputedPosition(), 1e-9);
    assertEquals(grid.getRow(0).getComputedPosition() + grid.getRow(0).getComputedHeight(),
        grid.getRow(1).getComputedPosition(), 1e-9);
    // The caller's cell map is still the registered provider afterwards.
    assertTrue(g.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY) == cells);

    // without any cell assignment every node goes into the first cell
    g.removeDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    new IncrementalHierarchicLayouter().doLayout(g);
    for (int i = 0; i < n.length; i++) {
      assertTrue(g.getX(n[i]) + 30 <= grid.getColumn(0).getComputedPosition() + grid.getColumn(0).getComputedWidth());
      assertTrue(g.getY(n[i]) + 30 <= grid.getRow(0).getComputedPosition() + grid.getRow(0).getComputedHeight());
    }
  }

  @Test
  public void groupHintKeepsLayersAndOrderOfTheGroup() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = nodes(g, 5);
    // n[0] is the group and n[1]..n[3] its members; n[4] is outside and linked to n[1].
    final Node group = n[0];
    // sketch inside the group: a and b side by side, c below them
    g.setLocation(n[1], 0, 0);
    g.setLocation(n[2], 100, 0);
    g.setLocation(n[3], 50, 200);
    g.createEdge(n[3], n[1]);
    g.createEdge(n[3], n[2]);
    g.createEdge(n[4], n[1]);
    final NodeMap parents = Maps.createHashedNodeMap();
    final NodeMap isGroup = Maps.createHashedNodeMap();
    final NodeMap hints = Maps.createHashedNodeMap();
    for (int i = 1; i < 4; i++) {
      parents.set(n[i], group);
    }
    isGroup.setBool(group, true);
    // The GROUP hint is set on the group node only; the asserts below expect the sketch's layers
    // and order inside it to be kept.
    hints.set(group, HierarchicLayouter.IncrementalHint.GROUP);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new y.util.DataProviderAdapter() {
      public Object get(Object node) {
        return node;
      }
    });
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(IncrementalHierarchicLayouter.INCREMENTAL_HINTS_DPKEY, hints);
    new IncrementalHierarchicLayouter().doLayout(g);
    assertEquals(g.getCenterY(n[1]), g.getCenterY(n[2]), 1e-9);
    assertTrue(g.getCenterX(n[1]) < g.getCenterX(n[2]));
    // c stays below a and b as sketched, even though both edges lead from c to them.
    assertTrue(g.getCenterY(n[3]) > g.getCenterY(n[1]));
    for (int i = 1; i < 4; i++) {
      assertTrue(g.getRectangle(group).contains(g.getRectangle(n[i])));
    }
    assertFalse(YRectangle.intersects(g.getRectangle(n[4]), g.getRectangle(group)));
    // Neither constraint memento is left registered after the layout.
    assertNull(g.getDataProvider(LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY));
    assertNull(g.getDataProvider(SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY));
    // an order graph of the caller's own is left as it was, run after run
    final Graph order = new Graph();
    final HashMap lookup = new HashMap();
    // The order graph carries its own lookup and node providers; after each of two runs, both the
    // graph and the lookup map must still be empty.
    order.addDataProvider(MementoKeys.LOOKUP_KEY, DataProviders.createConstantDataProvider(lookup));
    order.addDataProvider(MementoKeys.NODE_KEY, Maps.createHashedNodeMap());
    g.addDataProvider(SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY, DataProviders.createConstantDataProvider(order));
    for (int run = 0; run < 2; run++) {
      new IncrementalHierarchicLayouter().doLayout(g);
      assertTrue(g.getCenterX(n[1]) < g.getCenterX(n[2]));
      assertTrue(order.isEmpty() && lookup.isEmpty());
    }
  }

  @Test
  public void emptyGraphSelfLoopsAndConflictingConstraints() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    // An empty graph is laid out first; nodes are then added to that same graph.
    layouter.doLayout(g);
    final Node[] n = nodes(g, 3);
    final Edge loop = g.createEdge(n[0], n[0]);
    g.createEdge(n[0], n[1]);
    final LayerConstraintFactory factory = layouter.createLayerConstraintFactory(g);
    // n[1] below n[2] and n[2] below n[1] contradict each other; the layout must still finish and
    // keep them in different layers.
    factory.addPlaceNodeBelowConstraint(n[1], n[2]);
    factory.addPlaceNodeBelowConstraint(n[2], n[1]);
    layouter.doLayout(g);
    // The self-loop at n[0] is expected to get two bends.
    assertEquals(2, g.getLayout(loop).pointCount());
    assertTrue(g.getCenterY(n[1]) != g.getCenterY(n[2]));
    assertNoOverlaps(g);
    factory.dispose();
  }

  @Test
  public void nodeLabelsKeepTheirSpaceAndEdgeLabelsSitOnTheMiddleSegment() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = nodes(g, 3);
    final NodeLabelLayout[] labels = new NodeLabelLayout[3];
    for (int i = 0; i < 3; i++) {
      // a label wider than the node distance, centred below its node
      labels[i] = g.getLabelFactory().createNodeLabelLayout(n[i], new OrientedRectangle(50 * i - 35, 50, 100, 15));
      g.getLabelFactory().addLabelLayout(n[i], labels[i]);
    }
    final Edge e = g.createEdge(n[0], n[1]);
    g.createEdge(n[0], n[2]);
    final EdgeLabelLayout label = g.getLabelFactory().createEdgeLabelLayout(e, new OrientedRectangle(0, 0, 20, 10));
    g.getLabelFactory().addLabelLayout(e, label);
    final IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setOrthogonallyRouted(true);
    // A node distance of 5 is far less than the 100-wide labels, so any gap between their boxes
    // has to come from the labels being considered.
    layouter.setNodeToNodeDistance(5);
    layouter.setConsiderNodeLabelsEnabled(true);
    layouter.setIntegratedEdgeLabelingEnabled(true);
    layouter.doLayout(g);
    // Label boxes are recomputed from each label's model and parameter on the final node layout,
    // at the 100x15 size they were created with.
    final YRectangle b1 = labels[1].getLabelModel().getLabelPlacement(new YDimension(100, 15), g.getLayout(n[1]),
        labels[1].getModelParameter()).getBoundingBox();
    final YRectangle b2 = labels[2].getLabelModel().getLabelPlacement(new YDimension(100, 15), g.getLayout(n[2]),
        labels[2].getModelParameter()).getBoundingBox();
    assertFalse(YRectangle.intersects(b1, b2));
    final YPoint[] path = g.getPath(e).toArray();
    // A path of k points has segments 0..k-2, and m = (k-2)/2 picks the middle one; for example, k
    // = 4 gives m = 1, the segment between the two bends.
    final int m = (path.length - 2) / 2;
    final YPoint center = label.getLabelModel().getLabelPlacement(new YDimension(20, 10), g.getLayout(e),
        g.getLayout(n[0]), g.getLayout(n[1]), label.getModelParameter()).getCenter();
    // The label centre must be the midpoint of that segment.
    assertEquals((path[m].x + path[m + 1].x) / 2, center.x, 1e-6);
    assertEquals((path[m].y + path[m + 1].y) / 2, center.y, 1e-6);
  }

  @Test
  public void groupBoxesHoldTheirMembersOnly() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    // r, x, e, f outside; group G (4) holds a, b and group H (7), which holds c and d
    final Node[] n = nodes(g, 10);
    // parent[i] is the index of n[i]'s parent, or -1 at top level; H (7) holds n[8] and n[9], and
    // lies in G (4) together with n[5] and n[6].
    final int[] parent = {-1, -1, -1, -1, -1, 4, 4, 4, 7, 7};
    // Several edges cross group borders, for example x->b into G and e->c into the nested H.
    final int[][] edges = {{0, 1}, {1, 6}, {6, 2}, {2, 8}, {9, 3}, {5, 3}};
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(n[edges[i][0]], n[edges[i][1]]);
    }
    final NodeMap parents = Maps.createHashedNodeMap();
    final NodeMap isGroup = Maps.createHashedNodeMap();
    for (int i = 0; i < n.length; i++) {
      parents.set(n[i], parent[i] < 0 ? null : n[parent[i]]);
      isGroup.setBool(n[i], i == 4 || i == 7);
    }
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new y.util.DataProviderAdapter() {
      public Object get(Object node) {
        return node;
      }
    });
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    for (int run = 0; run < 2; run++) {
      // The second run adds a GROUP hint on G and lays out again from the first run's result.
      if (run == 1) {
        final NodeMap hints = Maps.createHashedNodeMap();
        hints.set(n[4], HierarchicLayouter.IncrementalHint.GROUP);
        g.addDataProvider(IncrementalHierarchicLayouter.INCREMENTAL_HINTS_DPKEY, hints);
      }
      new IncrementalHierarchicLayouter().doLayout(g);
      for (int group = 4; group <= 7; group += 3) {
        final YRectangle box = g.getRectangle(n[group]);
        for (int i = 0; i < n.length; i++) {
          int p = parent[i];
          // Walks up the parent chain to the group or to the top level, so members of H count as
          // members of G as well.
          while (p >= 0 && p != group) {
            p = parent[p];
          }
          if (p == group) {
            assertTrue(box.contains(g.getRectangle(n[i])));
          } else if (i != group && i != 4) {
            assertFalse(YRectangle.intersects(box, g.getRectangle(n[i])));
          }
        }
      }
    }
  }
}
