package y.layout.organic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import y.algo.GraphConnectivity;
import y.base.DataProvider;
import y.base.EdgeList;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.grid.ColumnDescriptor;
import y.layout.grid.PartitionCellId;
import y.layout.grid.PartitionGrid;
import y.layout.grid.RowDescriptor;
import y.layout.grouping.Grouping;
import y.util.GraphHider;

/**
 * Plain stand-in for a full smart organic engine: it runs the organic placement of
 * {@link GRIP} per connected component, packs the components side by side,
 * sizes group nodes around their children and, if the graph has a {@link PartitionGrid}, moves
 * the contents of every cell into the cell and writes each column's and row's computed position
 * and size to the grid. Group contents are kept together by temporary edges. Nodes without a cell
 * keep their arrangement and are placed to the right of the grid.
 */
public class SmartOrganicLayouter extends CanonicMultiStageLayouter {
  /** Node provider: <code>getBool</code> tells whether a node is in the subset. */
  public static final Object NODE_SUBSET_DATA = "y.layout.organic.SmartOrganicLayouter.NODE_SUBSET_DATA";
  /** Group node provider of one of the GROUP_NODE_MODE constants. */
  public static final Object GROUP_NODE_MODE_DATA = "y.layout.organic.SmartOrganicLayouter.GROUP_NODE_MODE_DATA";
  /** The group keeps its bounds. */
  public static final Object GROUP_NODE_MODE_FIX_BOUNDS = "GROUP_NODE_MODE_FIX_BOUNDS";
  /** The contents of the group keep their places. */
  public static final Object GROUP_NODE_MODE_FIX_CONTENTS = "GROUP_NODE_MODE_FIX_CONTENTS";
  private static final double SPACING = 20;
  private static final double GROUP_INSET = 10;

  /**
   * Components and group nodes are handled by the core itself.
   */
  public SmartOrganicLayouter() {
    setComponentLayouterEnabled(false);
    setGroupNodeHidingEnabled(false);
  }

  /** Always 0: all nodes are placed. */
  public byte getScope() {
    return 0;
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  /**
   * With a partition grid the placement runs as core of an OrganicPartitionGridLayoutStage.
   */
  protected void doLayoutCore(LayoutGraph graph) {
    if (PartitionGrid.getPartitionGrid(graph) == null) {
      place(graph);
      return;
    }
    OrganicPartitionGridLayoutStage stage = new OrganicPartitionGridLayoutStage(this);
    stage.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph g) {
        return true;
      }

      public void doLayout(LayoutGraph g) {
        place(g);
      }
    });
    stage.doLayout(graph);
  }

  private void place(LayoutGraph graph) {
    Grouping grouping = Grouping.isGrouped(graph) ? new Grouping(graph) : null;
    GraphHider hider = new GraphHider(graph);
    NodeList groups = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (grouping != null && grouping.hasChildren(v)) {
        groups.add(v);
      }
    }
    hider.hide(groups);
    // temporary edges tie the placed contents of each group together
    EdgeList ties = new EdgeList();
    for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
      Node first = null;
      for (NodeCursor dc = grouping.getDescendants(nc.node()).nodes(); dc.ok(); dc.next()) {
        Node d = dc.node();
        if (d.getGraph() == graph && !grouping.hasChildren(d)) {
          if (first == null) {
            first = d;
          } else {
            ties.add(graph.createEdge(first, d));
          }
        }
      }
    }
    NodeMap compNum = graph.createNodeMap();
    int count = GraphConnectivity.connectedComponents(graph, compNum);
    NodeList[] components = new NodeList[count];
    for (int i = 0; i < count; i++) {
      components[i] = new NodeList();
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      components[compNum.getInt(nc.node())].add(nc.node());
    }
    graph.disposeNodeMap(compNum);
    GRIP grip = new GRIP();
    grip.setDeterministic(true);
    grip.setNodeSizeAware(true);
    double x = 0;
    for (int i = 0; i < count; i++) {
      GraphHider others = new GraphHider(graph);
      for (int j = 0; j < count; j++) {
        if (j != i) {
          others.hide(components[j]);
        }
      }
      grip.doLayoutCore(graph);
      others.unhideAll();
      double[] box = bounds(graph, components[i]);
      move(graph, components[i], x - box[0], -box[1]);
      x += box[2] + SPACING;
    }
    for (EdgeCursor ec = ties.edges(); ec.ok(); ec.next()) {
      graph.removeEdge(ec.edge());
    }
    hider.unhideAll();
    if (grouping != null) {
      sizeGroups(graph, grouping, grouping.getRoot());
      grouping.dispose();
    }
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    if (grid != null) {
      placeInCells(graph, grid);
    }
    LayoutTool.resetPaths(graph, true);
  }

  /**
   * Sizes the groups below the given node bottom-up around their children plus insets.
   */
  private void sizeGroups(LayoutGraph graph, Grouping grouping, Node group) {
    NodeList children = grouping.getChildren(group);
    for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
      if (grouping.hasChildren(nc.node())) {
        sizeGroups(graph, grouping, nc.node());
      }
    }
    if (group == grouping.getRoot()) {
      return;
    }
    LayoutTool.fitGroupNode(graph, group, children.nodes(), GROUP_INSET);
  }

  /**
   * Columns get the width of their widest cell content plus insets (at least the minimum width),
   * rows likewise; both are laid end to end from 0. Every cell's content keeps its arrangement and
   * is moved to the top left of its cell inside the insets.
   */
  private void placeInCells(LayoutGraph graph, PartitionGrid grid) {
    DataProvider cells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    int rows = grid.getRows().size();
    int cols = grid.getColumns().size();
    Map contents = new HashMap();
    NodeList outside = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      PartitionCellId id = cells == null ? null : (PartitionCellId) cells.get(nc.node());
      if (id == null) {
        outside.add(nc.node());
        continue;
      }
      Integer key = Integer.valueOf(id.getRow().getIndex() * cols + id.getColumn().getIndex());
      NodeList list = (NodeList) contents.get(key);
      if (list == null) {
        list = new NodeList();
        contents.put(key, list);
      }
      list.add(nc.node());
    }
    double[] widths = new double[cols];
    double[] heights = new double[rows];
    ArrayList boxes = new ArrayList();
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        NodeList list = (NodeList) contents.get(Integer.valueOf(r * cols + c));
        double[] box = list == null ? null : bounds(graph, list);
        boxes.add(box);
        if (box != null) {
          widths[c] = Math.max(widths[c], box[2]);
          heights[r] = Math.max(heights[r], box[3]);
        }
      }
    }
    double pos = 0;
    for (int c = 0; c < cols; c++) {
      ColumnDescriptor cd = grid.getColumn(c);
      cd.setComputedPosition(pos);
      cd.setComputedWidth(Math.max(cd.getMinimumWidth(), widths[c] + cd.getLeftInset() + cd.getRightInset()));
      pos += cd.getComputedWidth();
    }
    double right = pos;
    pos = 0;
    for (int r = 0; r < rows; r++) {
      RowDescriptor rd = grid.getRow(r);
      rd.setComputedPosition(pos);
      rd.setComputedHeight(Math.max(rd.getMinimumHeight(), heights[r] + rd.getTopInset() + rd.getBottomInset()));
      pos += rd.getComputedHeight();
    }
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        double[] box = (double[]) boxes.get(r * cols + c);
        if (box != null) {
          ColumnDescriptor cd = grid.getColumn(c);
          RowDescriptor rd = grid.getRow(r);
          move(graph, (NodeList) contents.get(Integer.valueOf(r * cols + c)),
              cd.getComputedPosition() + cd.getLeftInset() - box[0], rd.getComputedPosition() + rd.getTopInset() - box[1]);
        }
      }
    }
    if (!outside.isEmpty()) {
      double[] box = bounds(graph, outside);
      move(graph, outside, right + SPACING - box[0], -box[1]);
    }
  }

  /**
   * x, y, width and height of the given nodes.
   */
  private static double[] bounds(LayoutGraph graph, NodeList nodes) {
    double x1 = Double.MAX_VALUE;
    double y1 = Double.MAX_VALUE;
    double x2 = -Double.MAX_VALUE;
    double y2 = -Double.MAX_VALUE;
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      x1 = Math.min(x1, graph.getX(v));
      y1 = Math.min(y1, graph.getY(v));
      x2 = Math.max(x2, graph.getX(v) + graph.getWidth(v));
      y2 = Math.max(y2, graph.getY(v) + graph.getHeight(v));
    }
    return new double[]{x1, y1, x2 - x1, y2 - y1};
  }

  private static void move(LayoutGraph graph, NodeList nodes, double dx, double dy) {
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      graph.setLocation(v, graph.getX(v) + dx, graph.getY(v) + dy);
    }
  }
}
