/*
 * Adds partition grid support to a core layouter by laying it out on a rotated and reflected copy
 * of the grid. doLayout checks the graph and may optimize row and column order.
 * createTransformedGrid then builds the copy for the orientation found under
 * PARTITION_ORIENTATION_DPKEY and points the graph's grid and cell providers at it. Spanning group
 * nodes are hidden and their descendants regrouped, the core layout runs, and the hidden groups
 * are then stretched over their cells. applyComputedPositions copies the results back to the
 * original descriptors through the side maps and orientation fields that createTransformedGrid
 * filled, so the two must run in that order within one doLayout call, after which the original
 * providers are put back.
 */
package y.layout.organic;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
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
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.Maps;
import y.util.WrappedObjectDataProvider;

/**
 * Layout stage that adds partition grid support to its core layouter. The grid is transformed
 * according to the layout orientation before the core layout runs and the computed row and
 * column positions are mapped back to the original grid afterwards.
 * @see Layouter#doLayout(LayoutGraph)
 * @see PartitionGrid#PARTITION_GRID_DPKEY
 * @see PartitionGrid#PARTITION_CELL_DPKEY
 */
public class OrganicPartitionGridLayoutStage extends AbstractLayoutStage
{
	/**
	 * Graph-level key whose provider, if registered, returns the OrientationLayouter whose
	 * orientation and mirroring decide how the grid is transformed; without it, orientation 0 and
	 * no mirroring are used.
	 */
	private static final String PARTITION_ORIENTATION_DPKEY = "PARTITION_ORIENTATION_DPKEY";

	/**
	 * Original grid provider, saved by doLayout so that applyComputedPositions can reach the
	 * untransformed grid and so that it can be registered again after the layout.
	 */
	private DataProvider partitionGridProvider;
	/**
	 * Orientation of the found OrientationLayouter, set by createTransformedGrid; the values 0, 1,
	 * 2 and 3 each select a branch there and in applyComputedPositions.
	 */
	private byte orientation;
	/**
	 * Mirroring flag for the current orientation; it decides which axes have their order reversed
	 * and which edge of a descriptor is copied back.
	 */
	private boolean orientationMirrored;
	// maps from the rows/columns of the original grid to their representatives in the
	// transformed grid
	private HashMap rowSideMap;
	/**
	 * Keys are original ColumnDescriptors; values are ColumnDescriptors for orientations 0 and 2
	 * and RowDescriptors for 1 and 3, and rowSideMap is filled the same way for rows. Both are
	 * rebuilt by every createTransformedGrid call.
	 */
	private HashMap columnSideMap;

	/**
	 * Core layouter when it is a SmartOrganicLayouter, otherwise null; only hasNodeSubset reads
	 * it.
	 */
	private SmartOrganicLayouter layouter;

	/**
	 * Any other core type leaves the layouter field null, which makes hasNodeSubset report a
	 * subset and so turns off row and column order optimization.
	 */
	public OrganicPartitionGridLayoutStage(Layouter layouter)
	{
		super(layouter);
		if(layouter instanceof SmartOrganicLayouter)
		{
			this.layouter = (SmartOrganicLayouter)layouter;
		}
	}

	/**
	 * Only the field is set here: the implicit super() call leaves the core layouter unset, and
	 * doLayout returns at once while getCoreLayouter() is null.
	 */
	OrganicPartitionGridLayoutStage(SmartOrganicLayouter layouter)
	{
		this.layouter = layouter;
	}


	/**
	 * Determines whether this layout stage is capable of laying
	 * out the given graph.
	 * @param graph the graph to be layouted
	 * @return <code>true</code> if this stage is capable of laying out the given graph
	 */
	public boolean canLayout(LayoutGraph graph)
	{
		// Only the core layouter is asked; whether a partition grid is present does not affect the
		// answer.
		return canLayoutCore(graph);
	}

	/**
	 * Reports whether layout is limited to part of the graph, which doLayout uses to skip order
	 * optimization. A null layouter counts as a subset; a scope of 0 or a missing subset provider
	 * does not; otherwise the answer is true only if at least one node is marked.
	 */
	private boolean hasNodeSubset(LayoutGraph graph)
	{
		if(layouter == null)
		{
			return true;
		}
		if(layouter.getScope() == 0)
		{
			return false;
		}
		if(graph.getDataProvider(SmartOrganicLayouter.NODE_SUBSET_DATA) == null)
		{
			return false;
		}
		DataProvider nodeSubSet = graph.getDataProvider(SmartOrganicLayouter.NODE_SUBSET_DATA);
		for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			if(nodeSubSet.getBool(nc.node()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes each top-level group and its whole subtree use a single cell. The group's own cell, or
	 * failing that the first non-null descendant cell, becomes the group cell; any descendant cell
	 * that differs aborts with WrongGraphStructure. Example: group G with no cell, child A in
	 * (r0,c1) and child B without a cell gives A and B the cell (r0,c1), while a further child C
	 * in (r1,c1) throws. The group node itself keeps its own cell in the new map.
	 */
	private static void assignGroupCells(LayoutGraph graph)
	{
		if(PartitionGrid.getPartitionGrid(graph) == null)
		{
			return;
		}

		if(Grouping.isFlat(graph))
		{
			return;
		}

		Grouping grouping = new Grouping(graph);

		DataProvider partitionNodes = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
		NodeMap newPartitionNodes = Maps.createHashedNodeMap();
		NodeList rootChildren = grouping.getChildren(grouping.getRoot());
		for(NodeCursor rcCursor = rootChildren.nodes(); rcCursor.ok(); rcCursor.next())
		{
			Node root = rcCursor.node();
			PartitionCellId cell = (PartitionCellId)partitionNodes.get(root);
			newPartitionNodes.set(root, cell);
			if(grouping.isGroupNode(root))
			{
				PartitionCellId groupCell = cell;
				NodeList children = grouping.getDescendants(root);
				for(NodeCursor children2Cursor = children.nodes(); children2Cursor.ok(); children2Cursor.next())
				{
					PartitionCellId child = (PartitionCellId)partitionNodes.get(children2Cursor.node());
					if(child != null)
					{
						if(groupCell == null)
						{
							groupCell = child;
						}
						else if(!child.equals(groupCell))
						{
							grouping.dispose();
							throw new WrongGraphStructure("Found group that spans multiple cell!");
						}
					}
				}
				if(groupCell != null)
				{
					// all descendants are assigned to the cell of the group
					for(NodeCursor children2Cursor = children.nodes(); children2Cursor.ok(); children2Cursor.next())
					{
						newPartitionNodes.set(children2Cursor.node(), groupCell);
					}
				}
			}
		}

		grouping.dispose();
		// The new map replaces the cell provider for the rest of the layout, wrapped together with
		// the provider it was built from; doLayout registers the saved original again at the end.
		graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, new WrappedObjectDataProvider(
				newPartitionNodes, partitionNodes));
	}

	/**
	 * Scans group nodes until the first whose mode is FIX_CONTENTS or FIX_BOUNDS; modes are
	 * compared by reference. Returns false without building a Grouping when no mode provider
	 * exists or the graph has no groups.
	 */
	private boolean hasFixedGroups(LayoutGraph graph)
	{
		DataProvider groupModeProvider = graph.getDataProvider(SmartOrganicLayouter.GROUP_NODE_MODE_DATA);
		if(groupModeProvider == null || !Grouping.isGrouped(graph))
		{
			return false;
		}
		boolean foundFixed = false;
		Grouping grouping = new Grouping(graph);
		for(NodeCursor groupNodes = graph.nodes(); groupNodes.ok(); groupNodes.next())
		{
			Node group = groupNodes.node();
			if(grouping.isGroupNode(group))
			{
				Object groupMode = groupModeProvider.get(group);
				if(groupMode == SmartOrganicLayouter.GROUP_NODE_MODE_FIX_CONTENTS ||
					groupMode == SmartOrganicLayouter.GROUP_NODE_MODE_FIX_BOUNDS)
				{
					foundFixed = true;
					break;
				}
			}
		}
		grouping.dispose();
		return foundFixed;
	}

	/**
	 * Transforms the partition grid according to the layout orientation, runs the core layouter
	 * and maps the computed positions back to the original grid. The original cell and grid
	 * data providers are restored afterwards.
	 */
	public void doLayout(LayoutGraph graph)
	{
		// Without a core layouter the graph is left untouched.
		if(getCoreLayouter() == null)
		{
			return;
		}
		PartitionGrid pGrid = PartitionGrid.getPartitionGrid(graph);
		// No grid: plain core layout with no transformation and no provider changes.
		if(pGrid == null)
		{
			doLayoutCore(graph);
			return;
		}

		// Checked before any provider is replaced or any order optimized, so a throw here leaves
		// the graph's data unchanged.
		if(hasFixedGroups(graph))
		{
			throw new WrongGraphStructure("Found group that has fixed contents or bounds!");
		}
		// Both originals are kept because createTransformedGrid, collectNodesForLayout and
		// assignGroupCells each register replacements under these keys.
		partitionGridProvider = graph.getDataProvider(PartitionGrid.PARTITION_GRID_DPKEY);
		DataProvider partitionCells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
		// Order optimization runs on the original grid before it is copied, so the transformed
		// grid inherits the optimized indices; it is skipped for node subsets and empty graphs.
		if(!hasNodeSubset(graph) && !graph.isEmpty())
		{
			if(pGrid.isColumnOrderOptimizationEnabled())
			{
				pGrid.optimizeColumnOrder(graph);
			}
			if(pGrid.isRowOrderOptimizationEnabled())
			{
				pGrid.optimizeRowOrder(graph);
			}
		}
		// Replaces the grid and cell providers and fills the orientation fields and side maps that
		// applyComputedPositions later relies on.
		PartitionGrid newGrid = createTransformedGrid(graph, pGrid);

		// Saved because collectNodesForLayout registers its own parent map under this key.
		DataProvider parentNodes = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
		NodeList validNodes = new NodeList();
		GraphHider hider = new GraphHider(graph);
		// collectNodesForLayout reads the transformed cells just registered, reparents children of
		// spanning groups and puts those group nodes into validNodes for hiding.
		if(Grouping.isGrouped(graph))
		{
			collectNodesForLayout(validNodes, graph);
			// spanning group nodes are not part of the core layout
			hider.hide(validNodes);
		}

		// prepare group node handling
		// assert that partitions of group nodes and children are set correctly
		assignGroupCells(graph);

		// When every node is hidden or the graph is empty, the core layout is skipped and the
		// transformed grid gets minimum-size positions instead, so applyComputedPositions still
		// has values to copy.
		if(graph.nodeCount() > 0)
		{
			doLayoutCore(graph);
		}
		else
		{
			layoutGridPositions(newGrid);
		}

		// Hidden group nodes must be back in the graph before they can be sized and moved.
		hider.unhideAll();

		// arrange spanning groups over their cells
		DataProvider groupCells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
		// Each collected group becomes the bounding box of its cells' computed columns and rows,
		// read from the transformed grid. Example: columns at 0 width 100 and at 100 width 50 with
		// one row at 20 height 80 give x1=0, x2=150, y1=20, y2=100, so size 150 by 80 at (0, 20).
		for(NodeCursor vnc = validNodes.nodes(); vnc.ok(); vnc.next())
		{
			Node currentNode = vnc.node();
			PartitionCellId cellId = (PartitionCellId)groupCells.get(currentNode);
			double x1, y1, x2, y2;
			// Start values make the first cell set all four bounds.
			x1 = y1 = Double.MAX_VALUE;
			x2 = y2 = -Double.MAX_VALUE;
			for(Iterator it = cellId.getCells().iterator(); it.hasNext();)
			{
				PartitionCellId.Pair pair = (PartitionCellId.Pair)it.next();
				ColumnDescriptor col = pair.getColumn();
				x1 = Math.min(x1, col.getComputedPosition());
				x2 = Math.max(x2, col.getComputedPosition() + col.getComputedWidth());
				RowDescriptor row = pair.getRow();
				y1 = Math.min(y1, row.getComputedPosition());
				y2 = Math.max(y2, row.getComputedPosition() + row.getComputedHeight());
			}
			graph.setSize(currentNode, x2 - x1, y2 - y1);
			graph.setLocation(currentNode, x1, y1);
		}

		// Edges of these group nodes get their paths reset, since the nodes were hidden during the
		// core layout and have just been resized and moved.
		for(NodeCursor vnc = validNodes.nodes(); vnc.ok(); vnc.next())
		{
			Node node = vnc.node();
			for(EdgeCursor ec = node.edges(); ec.ok(); ec.next())
			{
				Edge e = ec.edge();
				LayoutTool.resetPath(graph, e);
			}
		}
		// Must follow the core layout, which fills the transformed descriptors that are copied
		// from.
		applyComputedPositions(graph);

		// The parent map is restored only when one existed before; cell and grid providers are
		// re-registered in every case.
		if(parentNodes != null)
		{
			graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentNodes);
		}
		graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, partitionCells);
		graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, partitionGridProvider);
	}

	/**
	 * Writes the transformed grid's computed positions and sizes back to the original grid, which
	 * it gets from the saved provider. Each original descriptor is matched through the side maps;
	 * depending on orientation and mirroring, either the near edge or the far edge of its
	 * counterpart becomes its position, and widths and heights swap roles for orientations 1 and
	 * 3.
	 */
	private void applyComputedPositions(LayoutGraph graph)
	{
		PartitionGrid grid = (PartitionGrid)partitionGridProvider.get(graph);

		if(orientation == 0)
		{
			// rows and columns keep their roles
			for(YCursor cc = grid.getColumns().cursor(); cc.ok(); cc.next())
			{
				ColumnDescriptor orig = (ColumnDescriptor)cc.current();
				ColumnDescriptor side = (ColumnDescriptor)columnSideMap.get(orig);
				// Mirrored uses the counterpart's far edge, e.g. position 40 and width 60 give
				// 100.
				if(orientationMirrored)
				{
					orig.setComputedPosition(side.getComputedPosition() + side.getComputedWidth());
				}
				else
				{
					orig.setComputedPosition(side.getComputedPosition());
				}
				orig.setComputedWidth(side.getComputedWidth());
			}
			for(YCursor rc = grid.getRows().cursor(); rc.ok(); rc.next())
			{
				RowDescriptor orig = (RowDescriptor)rc.current();
				RowDescriptor side = (RowDescriptor)rowSideMap.get(orig);
				orig.setComputedPosition(side.getComputedPosition());
				orig.setComputedHeight(side.getComputedHeight());
			}
		}
		// Column extents come from rows and row extents from columns; a row takes its
		// counterpart's near edge only when mirrored.
		if(orientation == 1)
		{
			// columns were transformed into rows and rows into columns
			for(YCursor cc = grid.getColumns().cursor(); cc.ok(); cc.next())
			{
				ColumnDescriptor col = (ColumnDescriptor)cc.current();
				RowDescriptor row = (RowDescriptor)columnSideMap.get(col);
				col.setComputedPosition(row.getComputedPosition());
				col.setComputedWidth(row.getComputedHeight());
			}
			for(YCursor rc = grid.getRows().cursor(); rc.ok(); rc.next())
			{
				RowDescriptor row = (RowDescriptor)rc.current();
				ColumnDescriptor col = (ColumnDescriptor)rowSideMap.get(row);
				if(orientationMirrored)
				{
					row.setComputedPosition(col.getComputedPosition());
				}
				else
				{
					row.setComputedPosition(col.getComputedPosition() + col.getComputedWidth());
				}
				row.setComputedHeight(col.getComputedWidth());
			}
		}

		// Like orientation 1 with the edges swapped: columns take the row's far edge, and rows
		// take the column's far edge only when mirrored.
		if(orientation == 3)
		{
			// columns were transformed into rows and rows into columns
			for(YCursor cc = grid.getColumns().cursor(); cc.ok(); cc.next())
			{
				ColumnDescriptor col = (ColumnDescriptor)cc.current();
				RowDescriptor row = (RowDescriptor)columnSideMap.get(col);
				col.setComputedPosition((row.getComputedPosition() + row.getComputedHeight()));
				col.setComputedWidth(row.getComputedHeight());
			}
			for(YCursor rc = grid.getRows().cursor(); rc.ok(); rc.next())
			{
				RowDescriptor row = (RowDescriptor)rc.current();
				ColumnDescriptor col = (ColumnDescriptor)rowSideMap.get(row);
				if(orientationMirrored)
				{
					row.setComputedPosition((col.getComputedPosition() + col.getComputedWidth()));
				}
				else
				{
					row.setComputedPosition(col.getComputedPosition());
				}
				row.setComputedHeight(col.getComputedWidth());
			}
		}

		// Rows always take the far edge, e.g. a transformed row at 40 with height 60 yields 100;
		// columns take the far edge unless mirrored.
		if(orientation == 2)
		{
			// rows and columns keep their roles
			for(YCursor cc = grid.getColumns().cursor(); cc.ok(); cc.next())
			{
				ColumnDescriptor orig = (ColumnDescriptor)cc.current();
				ColumnDescriptor side = (ColumnDescriptor)columnSideMap.get(orig);
				if(orientationMirrored)
				{
					orig.setComputedPosition(side.getComputedPosition());
				}
				else
				{
					orig.setComputedPosition(side.getComputedPosition() + side.getComputedWidth());
				}
				orig.setComputedWidth(side.getComputedWidth());
			}
			for(YCursor rc = grid.getRows().cursor(); rc.ok(); rc.next())
			{
				RowDescriptor orig = (RowDescriptor)rc.current();
				RowDescriptor side = (RowDescriptor)rowSideMap.get(orig);
				orig.setComputedPosition(side.getComputedPosition() + side.getComputedHeight());
				orig.setComputedHeight(side.getComputedHeight());
			}
		}
	}

	/**
	 * Used only when the core layout did not run: columns are placed side by side from 0 at their
	 * minimum widths, and rows likewise at their minimum heights. Example: minimum widths 30 and
	 * 50 give column positions 0 and 30; insets are not added.
	 */
	private void layoutGridPositions(PartitionGrid pGrid)
	{
		double columnBase = 0;
		for(int i = 0; i < pGrid.getColumns().size(); i++)
		{
			ColumnDescriptor cd = pGrid.getColumn(i);
			cd.setComputedPosition(columnBase);
			cd.setComputedWidth(cd.getMinimumWidth());
			columnBase += cd.getComputedWidth();
		}
		double rowBase = 0;
		for(int i = 0; i < pGrid.getRows().size(); i++)
		{
			RowDescriptor rd = pGrid.getRow(i);
			rd.setComputedPosition(rowBase);
			rd.setComputedHeight(rd.getMinimumHeight());
			rowBase += rd.getComputedHeight();
		}
	}

	/**
	 * Prepares grouped graphs for hiding spanning group nodes. Every other node is given as parent
	 * its nearest ancestor whose cell is not spanning, so children of a spanning group are lifted
	 * out of it; a new Grouping is then built on that hierarchy and each group, with all its
	 * descendants, receives one single cell. The grid and cells read here are the transformed ones
	 * registered by createTransformedGrid.
	 */
	private void collectNodesForLayout(NodeList validNodes, LayoutGraph graph)
	{
		DataProvider idp = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
		PartitionGrid pGrid = PartitionGrid.getPartitionGrid(graph);
		if(pGrid == null)
		{
			return;
		}

		Grouping grouping = new Grouping(graph);
		NodeMap parents = Maps.createHashedNodeMap();

		DataProvider partitionNodes = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
		for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Node currentNode = nc.node();
			Node parent = currentNode;
			PartitionCellId cellId = (PartitionCellId)partitionNodes.get(currentNode);
			// Only group nodes with a spanning cell are collected; an ordinary node with a
			// spanning cell goes through the parent search like any other node.
			if(cellId != null && cellId.isSpanning() && grouping.isGroupNode(currentNode))
			{
				validNodes.add(currentNode);
			}
			else
			{
				parent = grouping.getParent(currentNode);
				cellId = (PartitionCellId)partitionNodes.get(parent);
				// Ancestors with spanning cells are skipped one by one; the walk stops at the
				// first with a non-spanning or missing cell.
				while(cellId != null && cellId.isSpanning())
				{
					parent = grouping.getParent(parent);
					cellId = (PartitionCellId)partitionNodes.get(parent);
				}
				// the nearest ancestor that is not a spanning group node becomes the parent
				parents.set(currentNode, (idp == null || idp.get(parent) == null)
						? parent : idp.get(parent));
			}
		}
		grouping.dispose();
		// Parents are stored as node ids when the id provider has one and as nodes otherwise; the
		// new map replaces the parent provider before the Grouping below is built from it.
		graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);

		// Cells are copied into a fresh map first, so overriding them below does not touch the
		// transformed cell map.
		NodeMap partitions = Maps.createHashedNodeMap();
		graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, partitions);
		// Built after the parent map is registered, so descendants reflect the lifted hierarchy.
		grouping = new Grouping(graph);

		for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Node currentNode = nc.node();
			partitions.set(currentNode, partitionNodes.get(currentNode));
		}
		for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Node currentNode = nc.node();
			if(grouping.isGroupNode(currentNode))
			{
				NodeList children = grouping.getDescendants(currentNode);

				PartitionCellId cellId = null;
				for(NodeCursor nc2 = children.nodes(); nc2.ok(); nc2.next())
				{
					// The first non-spanning descendant cell wins at once; otherwise the first
					// spanning one is reduced to a single cell from its getRow and getColumn.
					PartitionCellId newCellId = (PartitionCellId)partitions.get(nc2.node());
					if(newCellId != null)
					{
						if(!newCellId.isSpanning())
						{
							cellId = newCellId;
							break;
						}
						if(cellId == null)
						{
							// a spanning cell only provides a fallback cell
							cellId = pGrid.createCellId(newCellId.getRow(), newCellId.getColumn());
						}
					}
				}
				// Groups whose descendants have no cells keep their copied cell and leave the
				// descendants alone.
				if(cellId != null)
				{
					partitions.set(currentNode, cellId);
					for(NodeCursor nc2 = children.nodes(); nc2.ok(); nc2.next())
					{
						partitions.set(nc2.node(), cellId);
					}
				}
			}
		}
		grouping.dispose();
	}

	/**
	 * Returns null when the key is not registered; the provider is queried with the graph itself
	 * as key.
	 */
	private static OrientationLayouter findOrientationLayouter(LayoutGraph graph)
	{
		DataProvider dp = graph.getDataProvider(PARTITION_ORIENTATION_DPKEY);
		return dp == null ? null : (OrientationLayouter)dp.get(graph);
	}

	/**
	 * Builds a grid whose rows and columns are the originals rotated and reflected for the
	 * orientation. Index fixing, minimum size, tightness and insets are copied, with insets moved
	 * to the matching sides. Each pair is recorded in the side maps, every node's cell is
	 * converted, and the new cell map and a constant grid provider are registered on the graph.
	 */
	private PartitionGrid createTransformedGrid(LayoutGraph graph, PartitionGrid inputGrid)
	{
		OrientationLayouter orientationLayouter = findOrientationLayouter(graph);
		// Without an OrientationLayouter, orientation 0 and no mirroring are used.
		orientation = (orientationLayouter == null) ? 0 : orientationLayouter.getOrientation();
		orientationMirrored = orientationLayouter == null ? false : orientationLayouter.isOrientationMirrored(orientationLayouter.getOrientation());
		// Fresh maps per call, so mappings from an earlier layout do not remain.
		rowSideMap = new HashMap();
		columnSideMap = new HashMap();

		PartitionGrid ret = null;
		DataProvider nodeCells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
		NodeMap newNodeCells = Maps.createHashedNodeMap();

		if(orientation == 0)
		{
			// rows and columns keep their roles, the column order is reversed if mirrored
			int rightRow;
			// Same row and column counts as the input.
			ret = new PartitionGrid(inputGrid.getRows().size(), inputGrid.getColumns().size());

			for(YCursor cc = inputGrid.getColumns().cursor(); cc.ok(); cc.next())
			{
				ColumnDescriptor inputCol = (ColumnDescriptor)cc.current();
				ColumnDescriptor resCol;
				// Mirrored reverses column order and swaps left and right insets: with 3 columns,
				// rightRow is 2, so input column 0 goes to column 2 and column 2 to column 0.
				if(orientationMirrored)
				{
					rightRow = inputGrid.getColumns().size() - 1;
					resCol = ret.getColumn(rightRow - inputCol.getIndex());
					resCol.setRightInset(inputCol.getLeftInset());
					resCol.setLeftInset(inputCol.getRightInset());
				}
				else
				{
					resCol = ret.getColumn(inputCol.getIndex());
					resCol.setRightInset(inputCol.getRightInset());
					resCol.setLeftInset(inputCol.getLeftInset());
				}

				resCol.setIndexFixed(inputCol.isIndexFixed());
				resCol.setMinimumWidth(inputCol.getMinimumWidth());
				resCol.setTightness(inputCol.getTightness());
				columnSideMap.put(inputCol, resCol);
			}
			for(YCursor cc = inputGrid.getRows().cursor(); cc.ok(); cc.next())
			{
				RowDescriptor inputRow = (RowDescriptor)cc.current();
				RowDescriptor resRow = ret.getRow(inputRow.getIndex());
				resRow.setIndexFixed(inputRow.isIndexFixed());
				resRow.setMinimumHeight(inputRow.getMinimumHeight());
				resRow.setTopInset(inputRow.getTopInset());
				resRow.setBottomInset(inputRow.getBottomInset());
				resRow.setTightness(inputRow.getTightness());
				rowSideMap.put(inputRow, resRow);
			}
			transferGridCells(graph, ret, nodeCells, newNodeCells, true);
		}
		else if(orientation == 1)
		{
			// columns become rows and rows become columns
			ret = new PartitionGrid(inputGrid.getColumns().size(), inputGrid.getRows().size());
			// Input column i becomes row i, its left and right insets becoming top and bottom
			// insets and its minimum width the minimum row height.
			for(YCursor cc = inputGrid.getColumns().cursor(); cc.ok(); cc.next())
			{
				ColumnDescriptor inputCol = (ColumnDescriptor)cc.current();
				RowDescriptor resRow = ret.getRow(inputCol.getIndex());
				resRow.setIndexFixed(inputCol.isIndexFixed());
				resRow.setMinimumHeight(inputCol.getMinimumWidth());
				resRow.setTopInset(inputCol.getLeftInset());
				resRow.setBottomInset(inputCol.getRightInset());
				resRow.setTightness(inputCol.getTightness());
				columnSideMap.put(inputCol, resRow);
			}
			int leftColumn = inputGrid.getRows().size() - 1;

			for(YCursor cc = inputGrid.getRows().cursor(); cc.ok(); cc.next())
			{
				RowDescriptor inputRow = (RowDescriptor)cc.current();
				ColumnDescriptor resCol = null;
				// Mirrored keeps row order; otherwise it is reversed, e.g. with 4 input rows, row
				// 1 becomes column 3 - 1 = 2, and its top inset becomes the right inset.
				if(orientationMirrored)
				{
					resCol = ret.getColumn(inputRow.getIndex());
					resCol.setRightInset(inputRow.getBottomInset());
					resCol.setLeftInset(inputRow.getTopInset());
				}
				else
				{
					resCol = ret.getColumn(leftColumn - inputRow.getIndex());
					resCol.setRightInset(inputRow.getTopInset());
					resCol.setLeftInset(inputRow.getBottomInset());
				}
				resCol.setIndexFixed(inputRow.isIndexFixed());
				resCol.setMinimumWidth(inputRow.getMinimumHeight());
				resCol.setTightness(inputRow.getTightness());
				rowSideMap.put(inputRow, resCol);
			}
			transferGridCells(graph, ret, nodeCells, newNodeCells, false);
		}
		else if(orientation == 3)
		{
			// columns become rows in reversed order and rows become columns
			ret = new PartitionGrid(inputGrid.getColumns().size(), inputGrid.getRows().size());
			// Columns become rows in reversed order: with 3 input columns, column 0 becomes row 2,
			// its right inset the top inset.
			int lastRow = inputGrid.getColumns().size() - 1;
			for(YCursor cc = inputGrid.getColumns().cursor(); cc.ok(); cc.next())
			{
				ColumnDescriptor inputCol = (ColumnDescriptor)cc.current();
				RowDescriptor resRow = ret.getRow(lastRow - inputCol.getIndex());
				resRow.setIndexFixed(inputCol.isIndexFixed());
				resRow.setMinimumHeight(inputCol.getMinimumWidth());
				resRow.setTopInset(inputCol.getRightInset());
				resRow.setBottomInset(inputCol.getLeftInset());
				resRow.setTightness(inputCol.getTightness());
				columnSideMap.put(inputCol, resRow);
			}

			lastRow = inputGrid.getRows().size() - 1;
			ColumnDescriptor resCol;

			for(YCursor cc = inputGrid.getRows().cursor(); cc.ok(); cc.next())
			{
				RowDescriptor inputRow = (RowDescriptor)cc.current();
				// Here the row order is reversed only when mirrored, the opposite of orientation
				// 1.
				if(orientationMirrored)
				{
					resCol = ret.getColumn(lastRow - inputRow.getIndex());
					resCol.setRightInset(inputRow.getTopInset());
					resCol.setLeftInset(inputRow.getBottomInset());
				}
				else
				{
					resCol = ret.getColumn(inputRow.getIndex());
					resCol.setRightInset(inputRow.getBottomInset());
					resCol.setLeftInset(inputRow.getTopInset());
				}
				resCol.setIndexFixed(inputRow.isIndexFixed());
				resCol.setMinimumWidth(inputRow.getMinimumHeight());
				resCol.setTightness(inputRow.getTightness());
				rowSideMap.put(inputRow, resCol);
			}
			transferGridCells(graph, ret, nodeCells, newNodeCells, false);
		}
		else if(orientation == 2)
		{
			// Keeps the counts but reverses rows always and columns unless mirrored, swapping the
			// insets on each reversed axis.
			ret = new PartitionGrid(inputGrid.getRows().size(), inputGrid.getColumns().size());
			int rightRow = inputGrid.getColumns().size() - 1;
			// the column order is reversed unless mirrored
			for(YCursor cc = inputGrid.getColumns().cursor(); cc.ok(); cc.next())
			{
				ColumnDescriptor inputCol = (ColumnDescriptor)cc.current();
				ColumnDescriptor resCol;

				if(orientationMirrored)
				{
					resCol = ret.getColumn(inputCol.getIndex());
					resCol.setRightInset(inputCol.getRightInset());
					resCol.setLeftInset(inputCol.getLeftInset());
				}
				else
				{
					resCol = ret.getColumn(rightRow - inputCol.getIndex());
					resCol.setRightInset(inputCol.getLeftInset());
					resCol.setLeftInset(inputCol.getRightInset());
				}

				resCol.setIndexFixed(inputCol.isIndexFixed());
				resCol.setMinimumWidth(inputCol.getMinimumWidth());
				resCol.setTightness(inputCol.getTightness());
				columnSideMap.put(inputCol, resCol);
			}
			// the row order is reversed
			int lastRow = inputGrid.getRows().size() - 1;
			for(YCursor cc = inputGrid.getRows().cursor(); cc.ok(); cc.next())
			{
				RowDescriptor inputRow = (RowDescriptor)cc.current();
				RowDescriptor resRow = ret.getRow(lastRow - inputRow.getIndex());
				resRow.setIndexFixed(inputRow.isIndexFixed());
				resRow.setMinimumHeight(inputRow.getMinimumHeight());
				resRow.setTopInset(inputRow.getBottomInset());
				resRow.setBottomInset(inputRow.getTopInset());
				resRow.setTightness(inputRow.getTightness());
				rowSideMap.put(inputRow, resRow);
			}
			// Rows still map to rows, so cells are converted horizontally.
			transferGridCells(graph, ret, nodeCells, newNodeCells, true);
		}

		// From here on the graph's cell and grid providers point at the transformed data; doLayout
		// restores the originals.
		graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, newNodeCells);
		graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY,
				DataProviders.createConstantDataProvider(ret));
		return ret;
	}

	/**
	 * Converts each node's cell into a cell of the transformed grid via the side maps. With
	 * horizontally true, an original row maps to a row and a column to a column; with false, the
	 * new row comes from the original column and the new column from the original row. Nodes
	 * without a cell, or all nodes when nodeCells is null, get no entry.
	 */
	private void transferGridCells(LayoutGraph graph, PartitionGrid ret,
								   DataProvider nodeCells, NodeMap newNodeCells, boolean horizontally)
	{
		HashMap rowMap = horizontally ? rowSideMap : columnSideMap;
		HashMap colMap = horizontally ? columnSideMap : rowSideMap;
		for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Node n = nc.node();
			PartitionCellId cellId = nodeCells == null ? null : (PartitionCellId)nodeCells.get(n);

			if(cellId != null)
			{
				// A spanning cell is rebuilt pair by pair as a span over the mapped rows and
				// columns.
				if(cellId.isSpanning())
				{
					YList rows = new YList();
					YList cols = new YList();
					PartitionCellId.Pair pair;
					for(Iterator siter = ((Collection)cellId.getCells()).iterator(); siter.hasNext();)
					{
						pair = (PartitionCellId.Pair)siter.next();
						rows.add((RowDescriptor)rowMap.get(horizontally ? pair.getRow() : pair.getColumn()));
						cols.add((ColumnDescriptor)colMap.get(horizontally ? pair.getColumn() : pair.getRow()));
					}
					newNodeCells.set(n, ret.createCellSpanId(rows, cols));

				}
				else
				{
					// Example, horizontally false: a node in original row 1, column 0 gets the row
					// mapped from column 0 and the column mapped from row 1.
					newNodeCells.set(n, ret.createCellId((RowDescriptor)rowMap.get(
							horizontally ? cellId.getRow() : cellId.getColumn()),
							(ColumnDescriptor)colMap.get(horizontally ? cellId.getColumn() : cellId.getRow())));
				}
			}
		}
	}

}
