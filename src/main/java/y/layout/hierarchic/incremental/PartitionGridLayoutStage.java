/*
 * Runs a core layouter on a graph whose nodes sit in cells of a partition grid, and writes the
 * resulting geometry back to the grid. The stage turns each grid column that holds a node into a
 * swim lane. doLayout first rewrites the group and cell data providers. createOrientedGrid then
 * builds a rotated or mirrored copy of the grid that matches any registered OrientationLayouter,
 * and swaps in matching providers. Group nodes with spanning cells are hidden, configureSwimLanes
 * installs lanes and per-row lane bounds, the core layouter runs, and layoutSwimLanes turns lane
 * geometry back into column positions. Spanning nodes are then sized to their cells,
 * restoreGridPositions copies positions to the original grid, and the saved providers are put
 * back; the fields carry state between these steps in this order.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.OrientationLayouter;
import y.layout.grid.ColumnDescriptor;
import y.layout.grid.PartitionCellId;
import y.layout.grid.PartitionGrid;
import y.layout.grid.RowDescriptor;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.Comparators;
import y.util.DataProviderAdapter;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.Maps;

/**
 * Layout stage for partition grid layout.
 * The columns of the {@link y.layout.grid.PartitionGrid} that is associated
 * with the graph are mapped to swim lanes for the core layout algorithm.
 */
public class PartitionGridLayoutStage extends AbstractLayoutStage
{
  /**
   * Key under which the core layouter reads each node's SwimLaneDescriptor; its provider is
   * replaced during the core layout and restored afterwards.
   */
  private static final Object swimLaneKey = IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY;
  /**
   * Key under which an OrientationLayouter is looked up on the graph; its orientation and
   * mirroring decide how the grid copy is turned.
   */
  private static final String orientationKey = "PARTITION_ORIENTATION_DPKEY";

  /**
   * Maps each reference column, meaning a column holding the cell of a visible non-group node, to
   * the lane created for it; columns without such a node are not keys.
   */
  private HashMap columnToLane;
  /**
   * Swim lane provider that was registered before configureSwimLanes replaced it; layoutSwimLanes
   * puts it back, or leaves the key empty when this was null.
   */
  private DataProvider savedLaneProvider;
  /**
   * Maps each lane to the columns without nodes that directly precede its reference column; those
   * columns are later placed at minimum width on the lane's left side.
   */
  private HashMap laneColumns;
  /**
   * Columns without nodes after the last reference column, or null when there are none; their
   * widths go into the last lane's right inset.
   */
  private YList trailingColumns;
  /**
   * Last reference column met while building lanes; trailing columns are carved from its right
   * end.
   */
  private ColumnDescriptor lastColumn;

  /**
   * Original grid provider, saved before createOrientedGrid replaces it; restoreGridPositions
   * reads the original grid through it and doLayout re-registers it at the end.
   */
  private DataProvider gridProvider;
  /**
   * Original cell provider; it may be null, which the cell adapter in doLayout checks for.
   */
  private DataProvider cellProvider;
  /**
   * Orientation of the registered OrientationLayouter, 0 when there is none; 1 and 3 swap rows and
   * columns, 2 reverses the row order, 0 keeps it.
   */
  private byte orientation = 0;
  /**
   * Toggles whether the axis that becomes the columns of the copy is reversed, so with the same
   * orientation a mirrored layout reverses columns that an unmirrored one keeps, or the other way
   * round.
   */
  private boolean mirrored = false;

  /**
   * Maps each original descriptor to its descriptor in the oriented grid. For orientations 1 and 3
   * rowMapping holds ColumnDescriptors and columnMapping holds RowDescriptors, since rows and
   * columns trade places.
   */
  private HashMap rowMapping;
  private HashMap columnMapping;

  /**
   * Determines whether or not the core layout algorithm can be applied to a
   * given graph.
   */
  public boolean canLayout( LayoutGraph graph )
  {
    // Without a core layouter the stage reports true; otherwise it defers to the core layouter.
    final Layouter coreLayouter = getCoreLayouter();
    return coreLayouter == null ? true : coreLayouter.canLayout( graph );
  }

  /**
   * Returns true only when n is a group node and each of its children is itself a group node with
   * a spanning cell; when getChildren yields no nodes the loop never runs and the result is true.
   * doLayout uses this to decide whether a group without a spanning cell of its own still counts
   * as a group.
   */
  private static boolean hasSpanningChildren(Node n, Grouping grouping, DataProvider cellProvider)
  {
    if (!grouping.isGroupNode(n)) {
      return false;
    }
    for (NodeCursor cursor = grouping.getChildren(n).nodes(); cursor.ok(); cursor.next()) {
      Node child = cursor.node();
      PartitionCellId cellId = (PartitionCellId)cellProvider.get(child);
      // The empty branch accepts the child and moves on; the first child that fails the test ends
      // the check with false.
      if (grouping.isGroupNode(child) && cellId != null && cellId.isSpanning()) {
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Performs the layout scheme.
   * The input graph <code>graph</code> is reorganized by arranging the nodes
   * according to the underlying grid. Spanning nodes are collected and hidden
   * from the graph, and then a layout is calculated by a core
   * layouting algorithm. During that process, <i>swimlane</i> constraints
   * are created for the non-spanning nodes in order to preserve the
   * column-based layout.
   * @see #setCoreLayouter(y.layout.Layouter)
   */
  public void doLayout(LayoutGraph graph)
  {
    {
      // Without a partition grid the stage only delegates to the core layouter and leaves every
      // data provider untouched.
      PartitionGrid pg = PartitionGrid.getPartitionGrid(graph);
      if (pg == null) {
        getCoreLayouter().doLayout(graph);
        return;
      }
      // The original providers are kept in fields because the grid and cell keys are overwritten
      // below and must be put back at the end.
      gridProvider = graph.getDataProvider(PartitionGrid.PARTITION_GRID_DPKEY);
      cellProvider = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);

      // hasSpanningCells turns off column and row order optimization; hasOnlyEmptyCells makes
      // every unassigned non-group node share cell (0, 0).
      boolean hasSpanningCells = false;
      boolean hasOnlyEmptyCells = true;

      // temporarily add a data provider for default cells if necessary
      DataProvider nodeCells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      if (nodeCells == null) {
        // no node has a cell yet
        nodeCells = DataProviders.createConstantDataProvider(null);
      }
      // The caller's group provider, restored at the end of doLayout.
      DataProvider grouping = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
      {
        // Builds a new group marking. A group node is marked when it has a spanning cell, or when
        // not all of its children are spanning groups. A group with no spanning cell whose
        // children are all spanning groups stays unmarked, so it is treated as an ordinary node:
        // it gets a cell and a lane, and its cell counts in the flags. Marked groups are skipped
        // by the flag scan.
        Grouping grouping1 = new Grouping(graph);
        NodeMap isGroup = Maps.createHashedNodeMap();
        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
          Node n = cursor.node();
          Object cellId = nodeCells.get(n);
          if (grouping1.isGroupNode(n)) {
            if ((cellId != null && ((PartitionCellId) cellId).isSpanning())
                || !hasSpanningChildren(n, grouping1, nodeCells)) {
              isGroup.setBool(n, true);
              continue;
            }
          }
          if (cellId != null) {
            if (((PartitionCellId) cellId).isSpanning()) {
              hasSpanningCells = true;
            }
            hasOnlyEmptyCells = false;
          }
        }
        // The Grouping was built from the old group provider; it is disposed before that provider
        // is replaced by the new marking.
        grouping1.dispose();
        graph.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
        if (!graph.isEmpty()) {
          // Column and row order are optimized only when no counted node has a spanning cell.
          if (!hasSpanningCells && pg.isColumnOrderOptimizationEnabled()) {
            pg.optimizeColumnOrder(graph);
          }
          if (!hasSpanningCells && pg.isRowOrderOptimizationEnabled()) {
            pg.optimizeRowOrder(graph);
          }
          // If no counted node has a cell, every non-group node falls into cell (0, 0). If at
          // least one has a cell, unassigned nodes get null and later receive no lane.
          final PartitionCellId defaultCellId = hasOnlyEmptyCells ? pg.createCellId(0, 0) : null;
          final DataProviderAdapter cellAdapter = new DataProviderAdapter() {
            /**
             * Returns the assigned cell.
             * Group nodes only keep a cell assignment if it is spanning,
             * other nodes without an assignment get the default cell.
             */
            public Object get(Object dataHolder) {
              // Reads the saved original provider, not nodeCells, so this branch is skipped when
              // the graph had no cell provider at all.
              if (cellProvider != null && cellProvider.get(dataHolder) != null) {
                PartitionCellId inner = (PartitionCellId) cellProvider.get(dataHolder);
                if (isGroup.getBool(dataHolder) && !inner.isSpanning()) {
                  // group nodes only keep spanning cells
                  return null;
                }
                return inner;
              } else {
                if (isGroup.getBool(dataHolder)) {
                  return null;
                }
                return defaultCellId;
              }
            }
          };
          // From here on, lookups by the cell key return adapted cells; createOrientedGrid reads
          // them through this adapter.
          graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cellAdapter);
        }
      }

      // Registers a turned copy of the grid and translated cell ids under the grid and cell keys;
      // everything below works on the copy until restoreGridPositions.
      PartitionGrid grid = createOrientedGrid(graph, pg);

      // Saved before collectSpanningNodes installs its own parent id provider, so the caller's
      // provider can be restored.
      DataProvider parentId = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      NodeList spanningNodes = collectSpanningNodes(graph);
      // Spanning group nodes are hidden so the core layouter never sees them; they are placed
      // afterwards from the grid geometry.
      GraphHider hider = new GraphHider(graph);
      hider.hide(spanningNodes);
      // When only spanning nodes existed, nothing is laid out and the grid only receives positions
      // from minimum sizes.
      if ((graph.nodeCount() > 0)) {
        configureSwimLanes(grid, graph);
        getCoreLayouter().doLayout(graph);
        layoutSwimLanes(graph);
      } else {
        assignGridPositions(grid);
      }
      hider.unhideAll();

      // This provider returns the oriented cells, so the bounds use the copy's computed
      // coordinates. Example: a span over columns at x 0 (width 100) and x 100 (width 50) and a
      // row at y 20 (height 80) gets location (0, 20) and size 150 by 80.
      DataProvider spanningCells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      for (NodeCursor nc = spanningNodes.nodes(); nc.ok(); nc.next()) {
        Node span = nc.node();
        PartitionCellId cellId = (PartitionCellId) spanningCells.get(span);
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Iterator iterator1 = cellId.getCells().iterator(); iterator1.hasNext();) {
          PartitionCellId.Pair column = (PartitionCellId.Pair) iterator1.next();
          ColumnDescriptor col = column.getColumn();
          minX = Math.min(minX, col.getComputedPosition());
          maxX = Math.max(maxX, col.getComputedPosition() + col.getComputedWidth());
          RowDescriptor row = column.getRow();
          minY = Math.min(minY, row.getComputedPosition());
          maxY = Math.max(maxY, row.getComputedPosition() + row.getComputedHeight());
        }
        graph.setSize(span, maxX - minX, maxY - minY);
        graph.setLocation(span, minX, minY);
      }
      // remove the bends of the edges at spanning nodes
      for (NodeCursor nc = spanningNodes.nodes(); nc.ok(); nc.next()) {
        for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
          LayoutTool.resetPath(graph, ec.edge());
        }
      }

      // copy the computed positions back to the original grid
      restoreGridPositions(graph);
      // Puts the caller's parent id provider back, or removes the one collectSpanningNodes may
      // have added when there was none before.
      if (parentId != null) {
        graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentId);
      } else if (graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY) != null) {
        graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      }
      if (grouping != null) {
        graph.addDataProvider(GroupingKeys.GROUP_DPKEY,  grouping);
      } else {
        graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
      }
      // The original cell and grid providers replace the oriented ones that createOrientedGrid
      // registered.
      graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cellProvider);
      graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, gridProvider);
    }
  }


  /**
   * Copies computed positions and sizes from the oriented grid back to the original grid through
   * columnMapping and rowMapping. For orientations 1 and 3 an original column takes its position
   * from an oriented row and its width from that row's height, and an original row takes them from
   * an oriented column. Where createOrientedGrid reversed an axis, the position copied is the
   * source's far edge: a reversed source at 200 with size 50 gives 250.
   */
  private void restoreGridPositions(LayoutGraph graph) {
    PartitionGrid grid = (PartitionGrid)gridProvider.get(graph);

    // Orientation 0: columns map to columns and rows to rows; only the columns can be reversed,
    // when mirrored.
    if ((orientation == 0)) {
      {
        for (YCursor cursor = grid.getColumns().cursor();cursor.ok();cursor.next())
        {
          ColumnDescriptor cd = (ColumnDescriptor) cursor.current();
          final ColumnDescriptor source = (ColumnDescriptor)columnMapping.get(cd);
          if (mirrored) {
            cd.setComputedPosition(source.getComputedPosition() + source.getComputedWidth());
          } else {
            cd.setComputedPosition(source.getComputedPosition());
          }
          cd.setComputedWidth(source.getComputedWidth());
        }

        for (YCursor cursor = grid.getRows().cursor();cursor.ok();cursor.next())
        {
          RowDescriptor rd = (RowDescriptor)cursor.current();
          final RowDescriptor source = (RowDescriptor)rowMapping.get(rd);
          rd.setComputedPosition(source.getComputedPosition());
          rd.setComputedHeight(source.getComputedHeight());
        }
      }
    }

    // Orientation 1: original columns come from oriented rows in the same order; original rows
    // come from oriented columns, reversed unless mirrored.
    if ((orientation == 1)) {
      {
        for (YCursor cursor = grid.getColumns().cursor();cursor.ok();cursor.next())
        {
          ColumnDescriptor cd = (ColumnDescriptor) cursor.current();
          final RowDescriptor source = (RowDescriptor)columnMapping.get(cd);
          cd.setComputedPosition(source.getComputedPosition());
          cd.setComputedWidth(source.getComputedHeight());
        }

        for (YCursor cursor = grid.getRows().cursor();cursor.ok();cursor.next())
        {
          RowDescriptor rd = (RowDescriptor)cursor.current();
          final ColumnDescriptor source = (ColumnDescriptor)rowMapping.get(rd);
          if (mirrored) {
            rd.setComputedPosition(source.getComputedPosition());
          } else {
            rd.setComputedPosition(source.getComputedPosition() + source.getComputedWidth());
          }
          rd.setComputedHeight(source.getComputedWidth());
        }
      }
    }

    // Orientation 3: original columns come from oriented rows, always reversed; original rows come
    // from oriented columns, reversed only when mirrored.
    if ((orientation == 3)) {
      {
        for (YCursor cursor = grid.getColumns().cursor();cursor.ok();cursor.next())
        {
          ColumnDescriptor cd = (ColumnDescriptor) cursor.current();
          final RowDescriptor source = (RowDescriptor)columnMapping.get(cd);
          cd.setComputedPosition(source.getComputedPosition() + source.getComputedHeight());
          cd.setComputedWidth(source.getComputedHeight());
        }

        for (YCursor cursor = grid.getRows().cursor();cursor.ok();cursor.next())
        {
          RowDescriptor rd = (RowDescriptor)cursor.current();
          final ColumnDescriptor source = (ColumnDescriptor)rowMapping.get(rd);
          if (mirrored) {
            rd.setComputedPosition(source.getComputedPosition() + source.getComputedWidth());
          } else {
            rd.setComputedPosition(source.getComputedPosition());
          }
          rd.setComputedHeight(source.getComputedWidth());
        }
      }
    }

    // Orientation 2: columns are reversed unless mirrored, and rows are always reversed.
    if ((orientation == 2)) {
      {
        for (YCursor cursor = grid.getColumns().cursor();cursor.ok();cursor.next())
        {
          ColumnDescriptor cd = (ColumnDescriptor) cursor.current();
          final ColumnDescriptor source = (ColumnDescriptor)columnMapping.get(cd);
          if (mirrored) {
            cd.setComputedPosition(source.getComputedPosition());
          } else {
            cd.setComputedPosition(source.getComputedPosition() + source.getComputedWidth());
          }
          cd.setComputedWidth(source.getComputedWidth());
        }

        for (YCursor cursor = grid.getRows().cursor();cursor.ok();cursor.next())
        {
          RowDescriptor rd = (RowDescriptor)cursor.current();
          final RowDescriptor source = (RowDescriptor)rowMapping.get(rd);
          rd.setComputedPosition(source.getComputedPosition() + source.getComputedHeight());
          rd.setComputedHeight(source.getComputedHeight());
        }
      }
    }
  }

  /**
   * Runs after the core layout and turns the computed lane positions and widths into column
   * geometry. It needs columnToLane, laneColumns, trailingColumns and lastColumn as left by
   * configureSwimLanes, and restores the caller's swim lane provider.
   */
  private void layoutSwimLanes(LayoutGraph graph) {
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    if (grid == null) {
      return;
    }

    // Removes the temporary lane provider before putting back the saved one.
    graph.removeDataProvider(swimLaneKey);
    if (savedLaneProvider != null) {
      graph.addDataProvider(swimLaneKey, savedLaneProvider);
    }

    YList columns = grid.getColumns();
    if (columns != null) {
      // position the reference column "after" the other columns of its lane
      for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
        ColumnDescriptor cd = ((ColumnDescriptor) iterator.next());
        final SwimLaneDescriptor sld = (SwimLaneDescriptor)columnToLane.get(cd);
        if (sld == null) {continue;}
        double laneStart = sld.getComputedLanePosition();
        double columnsWidth = 0;
        YList list = (YList)laneColumns.get(sld);
        if (list != null) {
          // fix the column widths
          for (YCursor cursor = list.cursor();cursor.ok();cursor.next())
          {
            ColumnDescriptor cd2 = (ColumnDescriptor) cursor.current();
            cd2.setComputedPosition(laneStart);
            cd2.setComputedWidth(cd2.getMinimumWidth());
            columnsWidth += cd2.getComputedWidth();
            laneStart += cd2.getComputedWidth();
          }
        }
        cd.setComputedPosition(laneStart);
        cd.setComputedWidth(sld.getComputedLaneWidth() - columnsWidth);
      }
      // Trailing columns are cut off the right end of the last reference column. Example: the last
      // column ends at 500 and the trailing minimum widths are 30 then 20; the 20 column is placed
      // at 480 and the 30 column at 450, and the last column shrinks to end at 450.
      if (trailingColumns != null) {
        // give the remaining columns minimum width in reverse order
        double countRight = lastColumn.getComputedPosition() + lastColumn.getComputedWidth();
        // reverse() reorders the stored list in place, so the walk runs leftward from the right
        // edge.
        trailingColumns.reverse();
        for (YCursor cursor = trailingColumns.cursor();cursor.ok();cursor.next())
        {
          ColumnDescriptor cd = (ColumnDescriptor) cursor.current();
          countRight -= cd.getMinimumWidth();
          cd.setComputedPosition(countRight);
          cd.setComputedWidth(cd.getMinimumWidth());
        }
        lastColumn.setComputedWidth(countRight - lastColumn.getComputedPosition());
      }
    }
  }

  /**
   * Used when nothing is left to lay out. Stacks columns from x 0 and rows from y 0 at their
   * minimum sizes; minimum widths 30 and 50 give columns at 0 (30 wide) and at 30 (50 wide).
   */
  private void assignGridPositions(PartitionGrid grid) {
    double columnX = 0;
    for (int i = 0; i < grid.getColumns().size(); i++) {
      final ColumnDescriptor item = grid.getColumn(i);
      item.setComputedPosition(columnX);
      item.setComputedWidth(item.getMinimumWidth());
      columnX += item.getComputedWidth();
    }
    double rowY = 0;
    for (int i = 0; i < grid.getRows().size(); i++) {
      final RowDescriptor item = grid.getRow(i);
      item.setComputedPosition(rowY);
      item.setComputedHeight(item.getMinimumHeight());
      rowY += item.getComputedHeight();
    }
  }


  /**
   * Returns the group nodes whose cell is spanning. For all other nodes it registers a parent id
   * provider that skips spanning ancestors, so hidden spans never appear as parents during the
   * core layout. It collects nothing and registers nothing when the graph is not grouped or has no
   * cell provider.
   */
  private NodeList collectSpanningNodes(LayoutGraph graph) {
    NodeList spanningNodes = new NodeList();
    if (Grouping.isGrouped(graph)) {
      DataProvider nodeId = null;
      DataProvider cellIds = null;
      nodeId = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
      cellIds = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      if (cellIds != null) {// assign each node its nearest non-spanning ancestor as parent
        Grouping grouping = new Grouping(graph);
        NodeMap parentIdDP = Maps.createHashedNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          Node n = nc.node();
          PartitionCellId childCellId = (PartitionCellId) cellIds.get(n);
          if (grouping.isGroupNode(n) && childCellId != null && childCellId.isSpanning()) {
            spanningNodes.add(n);
          } else {
            Node parent = grouping.getParent(n);
            PartitionCellId cellId = (parent == null) ? null : (PartitionCellId) cellIds.get(parent);
            while (cellId != null && cellId.isSpanning()) {
              // skip spanning ancestors
              parent = grouping.getParent(parent);
              cellId = (parent == null) ? null : (PartitionCellId) cellIds.get(parent);
            }
            // Uses the parent's node id when a node id provider gives one, otherwise the parent
            // node itself; top-level nodes get null. Example: for a chain A (plain group), then S
            // (spanning), then n, n gets A.
            parentIdDP.set(n, (nodeId == null || parent == null || nodeId.get(parent) == null) ? parent : nodeId.get(parent));
          }
        }
        grouping.dispose();
        graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentIdDP);
      }
    }
    return spanningNodes;
  }

  // checks whether the node is marked as group node by the GROUP_DPKEY provider
  private static boolean isGroupedNode(Node node, LayoutGraph layoutGraph) {
    // During doLayout this provider is the isGroup marking built there, not the caller's original
    // group provider.
    DataProvider grouping = layoutGraph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    if (grouping == null) {
      return false;
    }
    return grouping.getBool(node);
  }

  /**
   * Builds a [column][row] table of the cell ids of non-group nodes in the oriented grid; a
   * spanning id fills every cell it covers. Nodes with equal ids may share cells, but two
   * different ids on one cell raise IllegalArgumentException. Returns null when the graph has no
   * grid.
   */
  private static PartitionCellId[][] buildCellIndex(LayoutGraph graph) {
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    if (grid == null) {
      return null;
    }

    // build dictionary
    // index:  [column][row] -> pid
    final PartitionCellId[][] cellDictionary;
    cellDictionary = new PartitionCellId[grid.getColumns().size()][grid.getRows().size()];
    DataProvider nodeCells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    NodeCursor nc = graph.nodes();
    for (; nc.ok(); nc.next()) {
      Node n = nc.node();
      PartitionCellId cellId = (PartitionCellId) nodeCells.get(n);
      if (cellId == null || isGroupedNode(n, graph)) {
        continue;
      }
      for (Iterator iterator = cellId.getCells().iterator(); iterator.hasNext();) {
        PartitionCellId.Pair pair = (PartitionCellId.Pair) iterator.next();
        final PartitionCellId c = cellDictionary[pair.getColumn().getIndex()][pair.getRow().getIndex()];
        if (c == null) {
          cellDictionary[pair.getColumn().getIndex()][pair.getRow().getIndex()] = cellId;
        } else if (!c.equals(cellId)) {
          throw new IllegalArgumentException("Grid assignment is not valid!");
        }
      }

    }
    return cellDictionary;
  }

  /**
   * Builds one lane per reference column, folds the minimum widths of columns without nodes into
   * neighbouring lanes' insets, computes per-row lane bounds, and installs a lane provider for the
   * core layouter. The maps it fills are read by layoutSwimLanes after the core layout.
   */
  private void configureSwimLanes(PartitionGrid grid, LayoutGraph graph) {
    PartitionCellId[][] cellDictionary = buildCellIndex(graph);
    this.columnToLane = new HashMap();
    this.laneColumns = new HashMap();

    final SwimLaneBuilder laneBuilder = new SwimLaneBuilder();
    this.trailingColumns = null;
    SwimLaneDescriptor laneFound;

    // A column is a reference column when a visible non-group node has a cell in it; only these
    // columns get lanes.
    final Set referenceColumns = new HashSet();
    referenceColumns.add(null);
    DataProvider nodeCell = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    for (NodeCursor nc = graph.nodes(); nc.ok();nc.next())
    {
      Node node = nc.node();
      PartitionCellId cellId = (PartitionCellId) nodeCell.get(node);
      if (cellId != null && !(isGroupedNode(node, graph) && cellId.isSpanning())) {
        referenceColumns.add(cellId.getColumn());
      }
    }
    HashMap laneForReferenceColumn = new HashMap();
    YList columns = grid.getColumns();
    if (columns == null || columns.isEmpty()) {
      return;
    }

    // Sorts the grid's column list in place, so that runs of columns without nodes are found in
    // list order.
    Comparators.sort(columns, null);

    // Each pass collects a run of columns without nodes and ends at the next reference column,
    // which becomes a lane whose left inset and minimum width grow by the run's minimum widths.
    // Example: A (20, empty), B (used), C (30, empty), D (10, empty) give one lane from B with 20
    // added on the left; C and D form the trailing run, adding 40 to its right inset and minimum
    // width.
    Iterator iterator = columns.iterator();
    for (laneFound = null; iterator.hasNext(); ) {
      YList columnsOfLane = new YList();
      laneFound = null;
      double insets = 0d;
      Object nextObject = iterator.next();
      while (!referenceColumns.contains(nextObject)) {
        insets += ((ColumnDescriptor) nextObject).getMinimumWidth();
        columnsOfLane.add(nextObject);
        if ( iterator.hasNext()) {
          nextObject = iterator.next();
        } else {
          break;
        }
      }
      if (referenceColumns.contains(nextObject)) {
        ColumnDescriptor referenceColumn = (ColumnDescriptor) nextObject;
        laneFound = laneBuilder.createLane(referenceColumn);
        laneFound.setLeftLaneInset(laneFound.getLeftLaneInset() + insets);
        laneFound.setMinimumLaneWidth(laneFound.getMinimumLaneWidth() + insets);
        laneColumns.put(laneFound, columnsOfLane);
        columnToLane.put(referenceColumn, laneFound);
        laneForReferenceColumn.put(laneFound, referenceColumn);
        lastColumn = referenceColumn;
      } else {
        trailingColumns = columnsOfLane;
        laneFound = (SwimLaneDescriptor) columnToLane.get(lastColumn);
        laneFound.setRightLaneInset(laneFound.getRightLaneInset() + insets);
        laneFound.setMinimumLaneWidth(laneFound.getMinimumLaneWidth() + insets);
      }
    }
    // Every lane gets the row-by-row bounds of the cells in its reference column.
    for (iterator = laneBuilder.getLanes().iterator(); iterator.hasNext();)
    {
      final SwimLaneDescriptor laneDescriptor = (SwimLaneDescriptor) iterator.next();
      final SwimLaneDescriptor.LaneBounds[] laneBounds = getLaneBounds((ColumnDescriptor) laneForReferenceColumn.get(laneDescriptor), columnToLane, cellDictionary);
      laneDescriptor.setLaneBounds(laneBounds);
    }

    // assign the lanes to the nodes and save the original swimlane descriptors
    final NodeMap swimlaneProvider = Maps.createHashedNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok();nc.next())
    {
      Node n = nc.node();
      PartitionCellId pid = (PartitionCellId) nodeCell.get(n);
      if (pid == null) { continue; }
      // Group nodes get no lane; nodes without a cell are skipped and get none either.
      if (!isGroupedNode(n, graph)) {
        swimlaneProvider.set(n, columnToLane.get(pid.getColumn()));
      }
    }
    // The caller's lane provider is saved so layoutSwimLanes can reinstate it.
    this.savedLaneProvider = graph.getDataProvider(swimLaneKey);
    graph.addDataProvider(swimLaneKey, swimlaneProvider);
  }

  /**
   * Returns one entry per oriented row for the given reference column: null where no node's cell
   * covers that row, otherwise the range from the lowest to the highest lane index among the
   * reference columns the covering id spans. The covering id includes this column itself, so both
   * ends are found. Example: an id over columns 1 to 3, where 1 and 3 own lanes 0 and 1, yields
   * bounds (0, 1).
   */
  private static SwimLaneDescriptor.LaneBounds[] getLaneBounds(ColumnDescriptor lane, HashMap columnToLane, PartitionCellId[][] cellDictionary) {
    final PartitionCellId[] columnCells = cellDictionary[lane.getIndex()];
    SwimLaneDescriptor.LaneBounds[] laneBounds = new SwimLaneDescriptor.LaneBounds[columnCells.length];
    for (int i = 0; i < columnCells.length; i++) {
      PartitionCellId cellId = columnCells[i];
      if (cellId != null) {
        ColumnDescriptor minIndex = null;
        ColumnDescriptor maxIndex = null;
        for (Iterator iterator = cellId.getCells().iterator(); iterator.hasNext();) {
          PartitionCellId.Pair pair = (PartitionCellId.Pair) iterator.next();
          final ColumnDescriptor cd = pair.getColumn();
          if (columnToLane.containsKey(cd)) {
            if (minIndex == null || minIndex.getIndex() > cd.getIndex()) {
              minIndex = cd;
            }
            if (maxIndex == null || maxIndex.getIndex() < cd.getIndex()) {
              maxIndex = cd;
            }
          }
        }
        final SwimLaneDescriptor minLane = (SwimLaneDescriptor)columnToLane.get(minIndex);
        final SwimLaneDescriptor maxLane = (SwimLaneDescriptor)columnToLane.get(maxIndex);

        laneBounds[i] = new SwimLaneDescriptor.LaneBounds(minLane.getComputedLaneIndex(), maxLane.getComputedLaneIndex());
      }
    }
    return laneBounds;
  }


  /**
   * Small convenience class for creating the SwimLaneDescriptor instances.
   */
  private static final class SwimLaneBuilder
  {
    /**
     * Lanes in creation order; a lane's position in this list equals its computed index.
     */
    private final ArrayList lanes = new ArrayList();
    private final Collection laneView = Collections.unmodifiableCollection(lanes);

    /**
     * Gives the lane the next index and fixes it, then seeds it with the column's minimum width,
     * insets and tightness; configureSwimLanes later adds the widths of columns without nodes to
     * these values.
     */
    SwimLaneDescriptor createLane(ColumnDescriptor source)
    {
      int index = lanes.size();
      SwimLaneDescriptor lane = new SwimLaneDescriptor(new Integer(index));
      lane.setComputedLaneIndex(index);
      lane.setIndexFixed(true);
      lane.setMinimumLaneWidth(source.getMinimumWidth());
      lane.setLeftLaneInset(source.getLeftInset());
      lane.setRightLaneInset(source.getRightInset());
      lane.setLaneTightness(source.getTightness());
      lanes.add(lane);
      return lane;
    }

    /**
     * Read-only view of the lanes, in creation order.
     */
    Collection getLanes() { return laneView; }
  }

  /**
   * Convenient access to the {@link y.layout.OrientationLayouter} instance that
   * is associated with the graph.
   * @param graph The graph that is subject to layout
   * @return The currently registered orientation layouter or <code>null</code>
   */
    private static OrientationLayouter getOrientationLayouter(LayoutGraph graph) {
        // The provider is queried with the graph itself as the key.
        DataProvider dp = graph.getDataProvider(PartitionGridLayoutStage.orientationKey);
        return dp == null ? null : (OrientationLayouter)dp.get(graph);
    }

  /**
   * Builds a grid whose rows and columns follow the registered orientation and fills rowMapping
   * and columnMapping from original to new descriptors. It then registers the new grid, and each
   * node's translated cell id, under the grid and cell keys. Minimum sizes, tightness and
   * fixed-index flags carry over, and insets are swapped wherever an axis is reversed or turned.
   */
  private PartitionGrid createOrientedGrid(final LayoutGraph host, PartitionGrid base) {
    OrientationLayouter ol = getOrientationLayouter(host);

    // Stored in fields because restoreGridPositions must undo exactly this mapping.
    orientation = (ol == null) ? 0 : ol.getOrientation();
    mirrored = (ol != null) && ol.isOrientationMirrored(ol.getOrientation());

    rowMapping = new HashMap();
    columnMapping = new HashMap();
    DataProvider nodeCellMap = host.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);

    PartitionGrid result = null;

    final NodeMap cellMap = Maps.createHashedNodeMap();

    // Orientation 0 keeps the grid's shape. Example with mirroring and 4 columns: column 0 becomes
    // column 3, and its left inset becomes the new right inset.
    if (orientation == 0) {{
      int maxColumnIdx = base.getColumns().size() - 1;
      result = new PartitionGrid(base.getRows().size(), base.getColumns().size());

      for (YCursor cursor = base.getColumns().cursor();cursor.ok();cursor.next())
      {
        ColumnDescriptor cd = (ColumnDescriptor) cursor.current();

        ColumnDescriptor target = mirrored ?
                                  result.getColumn(maxColumnIdx - cd.getIndex()) :
                                  result.getColumn(cd.getIndex());
        if (mirrored) {
          target.setRightInset(cd.getLeftInset());
          target.setLeftInset(cd.getRightInset());
        } else {
          target.setRightInset(cd.getRightInset());
          target.setLeftInset(cd.getLeftInset());
        }
        target.setIndexFixed(cd.isIndexFixed());
        target.setMinimumWidth(cd.getMinimumWidth());
        target.setTightness(cd.getTightness());
        columnMapping.put(cd, target);
      }
      for (YCursor cursor = base.getRows().cursor();cursor.ok();cursor.next())
      {
        RowDescriptor rd = (RowDescriptor) cursor.current();
        RowDescriptor target = result.getRow(rd.getIndex());

        target.setIndexFixed(rd.isIndexFixed());
        target.setMinimumHeight(rd.getMinimumHeight());
        target.setTopInset(rd.getTopInset());
        target.setBottomInset(rd.getBottomInset());
        target.setTightness(rd.getTightness());
        rowMapping.put(rd, target);
      }
      // Nodes without a cell get none in the new map. A spanning id is rebuilt from its rows and
      // columns with duplicates dropped; the sets filter repeats and the lists keep first-seen
      // order.
      for (NodeCursor nc = host.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        PartitionCellId nodeCellId = (PartitionCellId) nodeCellMap.get(node);
        if (nodeCellId == null) {
          continue;
        }
        if (nodeCellId.isSpanning()) {
          Set createCellSpanIdRIndex = new HashSet();
          YList createCellSpanIdRows = new YList();
          Set createCellSpanIdCIndex = new HashSet();
          YList createCellSpanIdCols = new YList();

          for (Iterator iterator1 = nodeCellId.getCells().iterator(); iterator1.hasNext();) {
            PartitionCellId.Pair pair = (PartitionCellId.Pair) iterator1.next();
            final RowDescriptor row = (RowDescriptor) rowMapping.get(pair.getRow());
            if (createCellSpanIdRIndex.add(row)) {
              createCellSpanIdRows.add(row);
            }
            final ColumnDescriptor col = (ColumnDescriptor) columnMapping.get(pair.getColumn());
            if (createCellSpanIdCIndex.add(col)) {
              createCellSpanIdCols.add(col);
            }
          }
          cellMap.set(node, result.createCellSpanId(createCellSpanIdRows, createCellSpanIdCols));
        } else {
          cellMap.set(node,
                      result.createCellId((RowDescriptor) rowMapping.get(nodeCellId.getRow()),
                                          (ColumnDescriptor) columnMapping.get(nodeCellId.getColumn())));
        }
      }
    }} else
  if (orientation == 1) {{
      // Rows and columns trade places, so 3 rows and 2 columns become 2 rows and 3 columns.
      // Original column i becomes row i; original row j becomes column 2 minus j, or column j when
      // mirrored.
      result = new PartitionGrid(base.getColumns().size(), base.getRows().size());

      // flip rows and columns
      for (YCursor cursor = base.getColumns().cursor();cursor.ok();cursor.next())
      {
        ColumnDescriptor cd = (ColumnDescriptor) cursor.current();

        RowDescriptor target = null;
        target = result.getRow(cd.getIndex());

        target.setIndexFixed(cd.isIndexFixed());
        target.setMinimumHeight(cd.getMinimumWidth());
        target.setTopInset(cd.getLeftInset());
        target.setBottomInset(cd.getRightInset());
        target.setTightness(cd.getTightness());
        columnMapping.put(cd, target);
      }

      int maxRowIdx = base.getRows().size() - 1;

      for (YCursor cursor = base.getRows().cursor();cursor.ok();cursor.next()) {
        RowDescriptor rd = (RowDescriptor) cursor.current();
        ColumnDescriptor target = null;
        if (mirrored) {
          target = result.getColumn(rd.getIndex());
          target.setRightInset(rd.getBottomInset());
          target.setLeftInset(rd.getTopInset());
        } else {
          target = result.getColumn(maxRowIdx - rd.getIndex());
          target.setRightInset(rd.getTopInset());
          target.setLeftInset(rd.getBottomInset());
        }

        target.setIndexFixed(rd.isIndexFixed());
        target.setMinimumWidth(rd.getMinimumHeight());
        target.setTightness(rd.getTightness());
        rowMapping.put(rd, target);
      }

      for (NodeCursor nc = host.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        PartitionCellId nodeCellId = (PartitionCellId) nodeCellMap.get(node);
        if (nodeCellId == null) {
          continue;
        }
        if (nodeCellId.isSpanning()) {
          Set createCellSpanIdRIndex = new HashSet();
          YList createCellSpanIdRows = new YList();
          Set createCellSpanIdCIndex = new HashSet();
          YList createCellSpanIdCols = new YList();

          for (Iterator iterator1 = nodeCellId.getCells().iterator(); iterator1.hasNext();) {
            PartitionCellId.Pair pair = (PartitionCellId.Pair) iterator1.next();
            // Here a pair's column gives the new row and its row gives the new column.
            final RowDescriptor row = (RowDescriptor) columnMapping.get(pair.getColumn());
            if (createCellSpanIdRIndex.add(row)) {
              createCellSpanIdRows.add(row);
            }
            final ColumnDescriptor col = (ColumnDescriptor) rowMapping.get(pair.getRow());
            if (createCellSpanIdCIndex.add(col)) {
              createCellSpanIdCols.add(col);
            }
          }
          cellMap.set(node, result.createCellSpanId(createCellSpanIdRows, createCellSpanIdCols));
        } else {
          cellMap.set(node,
                      result.createCellId((RowDescriptor) columnMapping.get(nodeCellId.getColumn()),
                                          (ColumnDescriptor) rowMapping.get(nodeCellId.getRow())));
        }
      }
    }} else
   if (orientation == 3) {{
    // Rows and columns trade places. Original column i becomes row (column count minus 1) minus i,
    // with top and bottom insets taken from right and left; original row j becomes column j, or
    // the reversed index when mirrored.
    result = new PartitionGrid(base.getColumns().size(), base.getRows().size());

    int maxRowIdx = base.getRows().size() - 1;
    int maxColumnIdx = base.getColumns().size() - 1;

    // flip rows and columns
    for (YCursor cursor = base.getColumns().cursor();cursor.ok();cursor.next())
    {
      ColumnDescriptor cd = (ColumnDescriptor) cursor.current();
      RowDescriptor target = null;
      target = result.getRow(maxColumnIdx - cd.getIndex());

      target.setIndexFixed(cd.isIndexFixed());
      target.setMinimumHeight(cd.getMinimumWidth());
      target.setTopInset(cd.getRightInset());
      target.setBottomInset(cd.getLeftInset());
      target.setTightness(cd.getTightness());
      columnMapping.put(cd, target);
    }
    for (YCursor cursor = base.getRows().cursor();cursor.ok();cursor.next()) {
      RowDescriptor rd = (RowDescriptor) cursor.current();
      ColumnDescriptor target = null;
      if (mirrored) {
        target = result.getColumn(maxRowIdx - rd.getIndex());
        target.setRightInset(rd.getTopInset());
        target.setLeftInset(rd.getBottomInset());
      } else {
        target = result.getColumn(rd.getIndex());
        target.setRightInset(rd.getBottomInset());
        target.setLeftInset(rd.getTopInset());
      }

      target.setIndexFixed(rd.isIndexFixed());
      target.setMinimumWidth(rd.getMinimumHeight());
      target.setTightness(rd.getTightness());
      rowMapping.put(rd, target);
    }
    for (NodeCursor nc = host.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      PartitionCellId nodeCellId = (PartitionCellId) nodeCellMap.get(node);
      if (nodeCellId == null) {
        continue;
      }
      if (nodeCellId.isSpanning()) {
        Set createCellSpanIdRIndex = new HashSet();
        YList createCellSpanIdRows = new YList();
        Set createCellSpanIdCIndex = new HashSet();
        YList createCellSpanIdCols = new YList();

        for (Iterator iterator1 = nodeCellId.getCells().iterator(); iterator1.hasNext();) {
          PartitionCellId.Pair pair = (PartitionCellId.Pair) iterator1.next();
          final RowDescriptor row = (RowDescriptor) columnMapping.get(pair.getColumn());
          if (createCellSpanIdRIndex.add(row)) {
            createCellSpanIdRows.add(row);
          }
          final ColumnDescriptor col = (ColumnDescriptor) rowMapping.get(pair.getRow());
          if (createCellSpanIdCIndex.add(col)) {
            createCellSpanIdCols.add(col);
          }
        }
        cellMap.set(node, result.createCellSpanId(createCellSpanIdRows, createCellSpanIdCols));
      } else {
        cellMap.set(node,
                    result.createCellId((RowDescriptor) columnMapping.get(nodeCellId.getColumn()),
                                        (ColumnDescriptor) rowMapping.get(nodeCellId.getRow())));
      }
    }
   }} else
  if (orientation == 2) {{
    // Same shape as the original. Rows are always reversed with top and bottom insets swapped;
    // columns are reversed with left and right swapped unless mirrored.
    result = new PartitionGrid(base.getRows().size(), base.getColumns().size());
    int maxColumnIdx = base.getColumns().size() - 1;

    for (YCursor cursor = base.getColumns().cursor();cursor.ok();cursor.next())
    {
      ColumnDescriptor cd = (ColumnDescriptor) cursor.current();
      ColumnDescriptor target = null;
      if (mirrored) {
        target = result.getColumn(cd.getIndex());
        target.setRightInset(cd.getRightInset());
        target.setLeftInset(cd.getLeftInset());
      } else {
        target = result.getColumn(maxColumnIdx - cd.getIndex());
        target.setRightInset(cd.getLeftInset());
        target.setLeftInset(cd.getRightInset());
      }

      target.setIndexFixed(cd.isIndexFixed());
      target.setMinimumWidth(cd.getMinimumWidth());
      target.setTightness(cd.getTightness());
      columnMapping.put(cd, target);
    }
    int maxRowIdx = base.getRows().size() - 1;
    for (YCursor cursor = base.getRows().cursor();cursor.ok();cursor.next())
    {
      RowDescriptor rd = (RowDescriptor) cursor.current();
      RowDescriptor target = null;
      target = result.getRow(maxRowIdx - rd.getIndex());

      target.setIndexFixed(rd.isIndexFixed());
      target.setMinimumHeight(rd.getMinimumHeight());
      target.setTopInset(rd.getBottomInset());
      target.setBottomInset(rd.getTopInset());
      target.setTightness(rd.getTightness());
      rowMapping.put(rd, target);
    }
    for (NodeCursor nc = host.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      PartitionCellId nodeCellId = (PartitionCellId) nodeCellMap.get(node);
      if (nodeCellId == null) {
        continue;
      }
      if (nodeCellId.isSpanning()) {
        Set createCellSpanIdRIndex = new HashSet();
        YList createCellSpanIdRows = new YList();
        Set createCellSpanIdCIndex = new HashSet();
        YList createCellSpanIdCols = new YList();

        for (Iterator iterator1 = nodeCellId.getCells().iterator(); iterator1.hasNext();) {
          PartitionCellId.Pair pair = (PartitionCellId.Pair) iterator1.next();
          final RowDescriptor row = (RowDescriptor) rowMapping.get(pair.getRow());
          if (createCellSpanIdRIndex.add(row)) {
            createCellSpanIdRows.add(row);
          }
          final ColumnDescriptor col = (ColumnDescriptor) columnMapping.get(pair.getColumn());
          if (createCellSpanIdCIndex.add(col)) {
            createCellSpanIdCols.add(col);
          }
        }
        cellMap.set(node, result.createCellSpanId(createCellSpanIdRows, createCellSpanIdCols));
      } else {
        cellMap.set(node,
                    result.createCellId((RowDescriptor) rowMapping.get(nodeCellId.getRow()),
                                        (ColumnDescriptor) columnMapping.get(nodeCellId.getColumn())));
      }
    }
  }}
    // These replace the providers doLayout saved, so from here on every lookup by the grid and
    // cell keys sees the oriented copy.
    host.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cellMap);
    host.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(result));

    return result;
  }
}
