/*
 * Lays out a graph in layers from scratch. doLayout keeps one Data record per node in a shared
 * map, hides group nodes with children and self loops, assigns layers (as stacked bands per
 * partition grid row when there is a grid), turns each edge spanning two or more layers into a
 * chain of dummy nodes and adds placeholders where a group's box crosses a layer without a node of
 * it. A single sequencer call orders every layer, after which each group becomes a block in one
 * common order. placeLayers then sets y and placeLane sets x lane by lane; the dummies and
 * placeholders are removed, hidden items return, groups are sized around their children and edges
 * are routed in two passes. Each step reads what earlier steps wrote into the Data map, so the
 * steps cannot be reordered freely.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLabelLayout;
import y.layout.grid.PartitionGrid;
import y.layout.grid.RowDescriptor;
import y.layout.grouping.Grouping;
import y.layout.hierarchic.BFSLayerer;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.Maps;

/*
 * A plain, honest stand-in for a full hierarchic layout engine. It works from scratch only: it
 * layers the graph (BFS from core nodes, or longest path after cycle removal honouring the layer
 * constraints and the rows of a partition grid), splits long edges into dummy nodes, calls the
 * sequencer once for the whole graph (default: barycentre sweeps that keep groups, swim lanes and
 * sequence constraints), keeps each group a block in one order in all the layers its box spans,
 * places the nodes by layer and sequence with no other node inside a group's box, routes the edges
 * as polylines or orthogonally, sizes group nodes around their content and restores the graph.
 */
public class HierarchicLayouter implements Layouter {
  /** Stays 0. */
  public static int guardFlag;

  /**
   * Margin between a group's box and its content; also added once per nesting level to layer gaps,
   * to horizontal gaps between different groups and to lane extents.
   */
  private static final double GROUP_INSET = 10;

  private Sequencer sequencer = new BarycenterSequencer();
  private byte layeringStrategy = 1;
  /**
   * Used between two real nodes; half of it where a dummy or placeholder is involved, see
   * distance.
   */
  private double nodeDistance = 30;
  private double layerDistance = 20;
  private boolean orthogonal;
  private boolean considerNodeLabels;
  private boolean edgeLabeling;

  public Sequencer getSequencer() {
    return sequencer;
  }

  public void setSequencer(Sequencer sequencer) {
    this.sequencer = sequencer;
  }

  /** 4 = BFS from the core nodes, any other value = longest path (hierarchical). */
  public void setLayeringStrategy(byte strategy) {
    this.layeringStrategy = strategy;
  }

  public void setNodeDistance(double distance) {
    this.nodeDistance = distance;
  }

  public void setLayerDistance(double distance) {
    this.layerDistance = distance;
  }

  public void setOrthogonal(boolean orthogonal) {
    this.orthogonal = orthogonal;
  }

  public void setConsiderNodeLabels(boolean consider) {
    this.considerNodeLabels = consider;
  }

  public void setEdgeLabeling(boolean labeling) {
    this.edgeLabeling = labeling;
  }

  /**
   * Returns a factory that writes layer constraints into the graph's layer constraint memento.
   */
  public LayerConstraintFactory createLayerConstraintFactory(Graph graph) {
    return new MementoFactory(graph);
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(final LayoutGraph g) {
    // The layerer is chosen afresh on each call, so a strategy change applies to the next layout.
    final Layerer layerer = layeringStrategy == 4 ? (Layerer) new BFSLayerer() : new TopLayerer();
    LayerConstrainer constrainer = null;
    final DataProvider hints = g.getDataProvider(IncrementalHierarchicLayouter.INCREMENTAL_HINTS_DPKEY);
    // A LayerConstrainer is created only when the graph carries incremental hints. It gets them
    // through a HintMap, whose setHint writes to an overlay and leaves the graph's provider
    // untouched, and it is disposed at the very end.
    if (hints != null) {
      constrainer = new LayerConstrainer(layerer);
      constrainer.createConstraints(g, new HintMap(hints));
    }

    // node data, group nodes and lanes
    final HashMap data = new HashMap();
    final NodeList groups = new NodeList();
    final boolean grouped = Grouping.isGrouped(g);
    final Grouping grouping = grouped ? new Grouping(g) : null;
    final DataProvider laneDp = g.getDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY);
    final ArrayList lanes = new ArrayList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      final Data d = new Data();
      data.put(n, d);
      // Group nodes with children get a Data record with their parent but skip the lane lookup and
      // go into groups, to be hidden before layering; a group node without children is laid out as
      // a plain node.
      if (grouped) {
        final Node p = grouping.getParent(n);
        // Top-level nodes store null rather than the virtual root, so every walk up the group
        // chain ends at null.
        d.group = p == grouping.getRoot() ? null : p;
        if (grouping.isGroupNode(n) && grouping.hasChildren(n)) {
          groups.add(n);
          continue;
        }
      }
      d.lane = laneDp == null ? null : (SwimLaneDescriptor) laneDp.get(n);
      if (d.lane != null && !lanes.contains(d.lane)) {
        lanes.add(d.lane);
      }
    }
    if (grouping != null) {
      // Everything later steps need from the hierarchy is now in Data, so the grouping's maps can
      // go.
      grouping.dispose();
    }
    // The order by computed lane index is the left-to-right order used by placeLane and the scale
    // on which laneBetween interpolates.
    Collections.sort(lanes, new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((SwimLaneDescriptor) o1).getComputedLaneIndex() - ((SwimLaneDescriptor) o2).getComputedLaneIndex();
      }
    });
    final HashSet groupSet = new HashSet(groups);
    final GraphHider hider = new GraphHider(g);
    hider.hide(groups);
    // The edge list is copied because hiding changes the graph's edges during the walk; the hidden
    // self loops are routed by routeSelfLoop at the end.
    for (EdgeCursor ec = new EdgeList(g.edges()).edges(); ec.ok(); ec.next()) {
      if (ec.edge().source() == ec.edge().target()) {
        hider.hide(ec.edge());
      }
    }

    // layering
    final PartitionGrid grid = PartitionGrid.getPartitionGrid(g);
    // rows is 0 without a grid or with a grid of no rows, which turns off banded layering and all
    // row updates.
    final int rows = grid == null || grid.getRows().isEmpty() ? 0 : grid.getRows().size();
    final int layerCount = assignLayers(g, layerer, grid, rows, data);
    final NodeList[] lists = new NodeList[layerCount];
    final int[] rowOfLayer = new int[layerCount];
    for (int i = 0; i < layerCount; i++) {
      lists[i] = new NodeList();
    }
    // Only visible nodes reach the lists, so group nodes with children get no layer. rowOfLayer
    // keeps the row of the last node of each layer; banded layering gives each layer nodes of one
    // row only.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      final Data d = (Data) data.get(nc.node());
      lists[d.layer].add(nc.node());
      rowOfLayer[d.layer] = d.row;
    }

    // long edges become chains of dummy nodes, one per layer in between
    final HashMap chains = new HashMap();
    // Copied again, since dummies and chain edges are added during the walk.
    for (EdgeCursor ec = new EdgeList(g.edges()).edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      final Data ds = (Data) data.get(e.source());
      final Data dt = (Data) data.get(e.target());
      final int span = Math.abs(dt.layer - ds.layer);
      // An edge inside one layer or between neighbouring layers stays as it is. An edge spanning k
      // layers gets k - 1 dummies: from layer 1 to layer 4 they go in layers 2 and 3, from layer 4
      // to layer 1 in layers 3 and 2.
      if (span < 2) {
        continue;
      }
      final Node[] dummies = new Node[span - 1];
      Node prev = e.source();
      for (int i = 0; i < dummies.length; i++) {
        final Node dummy = g.createNode();
        g.setSize(dummy, 1, 1);
        final Data dd = new Data();
        dd.type = 1;
        dd.edge = e;
        dd.layer = ds.layer + (dt.layer > ds.layer ? i + 1 : -i - 1);
        // A dummy lies in a group only when both ends have the same direct group; otherwise it
        // belongs to no group.
        dd.group = ds.group == dt.group ? ds.group : null;
        // The i-th dummy takes the lane lying the fraction (i + 1) / span of the way from the
        // source's lane to the target's.
        dd.lane = laneBetween(lanes, ds.lane, dt.lane, (i + 1) / (double) span);
        data.put(dummy, dd);
        lists[dd.layer].add(dummy);
        // Chain edges run from the source side towards the target whatever the layer direction.
        // The original edge is hidden, and chains maps it to its dummies in order from the source,
        // which route and the clean-up rely on.
        g.createEdge(prev, dummy);
        prev = dummies[i] = dummy;
      }
      g.createEdge(prev, e.target());
      hider.hide(e);
      chains.put(e, dummies);
    }

    // a group keeps a place in every layer its box spans (a placeholder where it has no node); the
    // layers where groups start or end keep room for their insets
    final HashMap spans = new LinkedHashMap();
    final HashSet present = new HashSet();
    for (int i = 0; i < layerCount; i++) {
      for (NodeCursor nc = lists[i].nodes(); nc.ok(); nc.next()) {
        final Data d = (Data) data.get(nc.node());
        for (Node p = d.group; p != null; p = ((Data) data.get(p)).group) {
          if (!spans.containsKey(p)) {
            spans.put(p, new int[]{i, i});
            ((Data) data.get(p)).lane = d.lane;
          }
          ((int[]) spans.get(p))[1] = i;
          // The (group, layer) pairs are two-element lists, which compare by content, so contains
          // finds them with freshly built lists.
          present.add(Arrays.asList(new Object[]{p, new Integer(i)}));
        }
      }
    }
    final NodeList placeholders = new NodeList();
    final int[] above = new int[layerCount];
    final int[] below = new int[layerCount];
    for (Iterator it = spans.keySet().iterator(); it.hasNext();) {
      final Node p = (Node) it.next();
      final int[] span = (int[]) spans.get(p);
      // The first and last layers of a span hold a node of the group by construction, so only
      // layers between them can lack one.
      for (int i = span[0]; i < span[1]; i++) {
        if (!present.contains(Arrays.asList(new Object[]{p, new Integer(i)}))) {
          final Node placeholder = g.createNode();
          g.setSize(placeholder, 1, 1);
          final Data pd = new Data();
          pd.type = 2;
          pd.layer = i;
          pd.group = p;
          pd.lane = ((Data) data.get(p)).lane;
          data.put(placeholder, pd);
          lists[i].add(placeholder);
          placeholders.add(placeholder);
        }
      }
      // starting counts p and each ancestor that starts in p's first layer, and above keeps the
      // largest count per layer. Example: group A inside B, both first present in layer 2: A gives
      // 2, B gives 1, so above[2] is 2 and two insets are stacked above layer 2.
      int starting = 0;
      int ending = 0;
      for (Node q = p; q != null; q = ((Data) data.get(q)).group) {
        starting += ((int[]) spans.get(q))[0] == span[0] ? 1 : 0;
        ending += ((int[]) spans.get(q))[1] == span[1] ? 1 : 0;
      }
      above[span[0]] = Math.max(above[span[0]], starting);
      below[span[1]] = Math.max(below[span[1]], ending);
    }

    // sequencing: one call for the whole graph
    final Layer[] layerArray = new Layer[layerCount];
    for (int i = 0; i < layerCount; i++) {
      final NodeList list = lists[i];
      // Each Layer hands out the live list, so the sequencer's reordering lands directly in
      // lists[i].
      layerArray[i] = new Layer() {
        public byte getType() {
          return 0;
        }

        public NodeList getList() {
          return list;
        }
      };
    }
    // Every node in the lists, dummies and placeholders included, has a Data record, so
    // getNodeData finds one for each of them.
    final LayoutDataProvider ldp = new LayoutDataProvider() {
      public NodeData getNodeData(Node node) {
        return (NodeData) data.get(node);
      }
    };
    // The sequencer sees all layers at once and may reorder each list in place.
    sequencer.sequenceNodeLayers(g, new Layers() {
      public int size() {
        return layerArray.length;
      }

      public Layer getLayer(int index) {
        return layerArray[index];
      }
    }, ldp, new ItemFactory() {
    });
    if (!spans.isEmpty()) {
      // every group a block of its layer, the groups in one order in all layers (by their mean place,
      // then by first appearance)
      final HashMap ranks = new HashMap();
      // ranks maps each group to the sum and count of its nodes' indices over all layers, plus the
      // number of groups seen before it as a tie-break by first appearance.
      for (int i = 0; i < layerCount; i++) {
        int j = 0;
        for (NodeCursor nc = lists[i].nodes(); nc.ok(); nc.next(), j++) {
          for (Node p = ((Data) data.get(nc.node())).group; p != null; p = ((Data) data.get(p)).group) {
            if (!ranks.containsKey(p)) {
              ranks.put(p, new double[]{0, 0, ranks.size()});
            }
            ((double[]) ranks.get(p))[0] += j;
            ((double[]) ranks.get(p))[1]++;
          }
        }
      }
      for (int i = 0; i < layerCount; i++) {
        // Applied after the sequencer, so groups are blocks in every layer and inner groups take
        // their places in the same rank order everywhere.
        final Node[] blocks = BarycenterSequencer.groupTogether(lists[i].toNodeArray(), ldp, ranks);
        lists[i].clear();
        lists[i].addAll(Arrays.asList(blocks));
      }
    }

    // coordinates
    final Node[][] order = new Node[layerCount][];
    // pos records each node's final index in its layer, which route reads for same-layer edges.
    for (int i = 0; i < layerCount; i++) {
      order[i] = lists[i].toNodeArray();
      for (int j = 0; j < order[i].length; j++) {
        final Data d = (Data) data.get(order[i][j]);
        d.pos = j;
        // Only real nodes get extents; dummies and placeholders keep 0 on every side.
        if (d.type == 0) {
          setExtents(g, order[i][j], d);
        }
      }
    }
    final double[] layerTop = new double[layerCount];
    final double[] layerBottom = new double[layerCount];
    placeLayers(grid, rows, order, rowOfLayer, data, layerTop, layerBottom, above, below);
    // The null lane collects the nodes without lane and is placed last, right of all real lanes.
    // After this add, lanes.size() > 1 means at least one real lane exists, which gives every lane
    // its side padding.
    lanes.add(null);
    double laneX = 0;
    for (int i = 0; i < lanes.size(); i++) {
      laneX = placeLane(g, (SwimLaneDescriptor) lanes.get(i), order, data, laneX, lanes.size() > 1);
    }
    for (int i = 0; i < layerCount; i++) {
      for (int j = 0; j < order[i].length; j++) {
        final Data d = (Data) data.get(order[i][j]);
        // Group nodes are still hidden here and are placed later by placeGroups.
        g.setCenter(order[i][j], d.x, d.y);
      }
    }

    // restore the graph
    for (Iterator it = chains.values().iterator(); it.hasNext();) {
      // Removing a dummy also removes its chain edges, so only the hidden original edges come back
      // when the hider unhides everything.
      final Node[] dummies = (Node[]) it.next();
      for (int i = 0; i < dummies.length; i++) {
        g.removeNode(dummies[i]);
      }
    }
    for (NodeCursor nc = placeholders.nodes(); nc.ok(); nc.next()) {
      g.removeNode(nc.node());
    }
    hider.unhideAll();
    // Runs after unhiding, when the group nodes are back and their children hold their final
    // places.
    placeGroups(g, groups, data);

    // edges
    final int[] tracks = new int[layerCount];
    // Pass 0 only counts the horizontal segments of each layer gap in tracks; pass 1 writes the
    // routes and spreads each gap's segments evenly across it.
    for (int pass = 0; pass < 2; pass++) {
      final int[] used = new int[layerCount];
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        final EdgeLayout el = g.getLayout(e);
        if (pass == 1) {
          // Pass 1 starts every edge from scratch: no bends and both ports at the node centres.
          el.clearPoints();
          el.setSourcePoint(new YPoint(0, 0));
          el.setTargetPoint(new YPoint(0, 0));
        }
        if (e.source() == e.target()) {
          if (pass == 1) {
            routeSelfLoop(g, e, el);
          }
        } else if (!groupSet.contains(e.source()) && !groupSet.contains(e.target())) {
          // Edges at a group node with children were reset above and stay straight lines between
          // centres.
          route(g, e, el, (Node[]) chains.get(e), data, layerTop, layerBottom, tracks, pass == 0 ? null : used);
        }
      }
    }
    if (edgeLabeling) {
      placeEdgeLabels(g);
    }
    if (constrainer != null) {
      constrainer.dispose();
    }
  }

  /**
   * Fills Data.layer for every visible node and returns the number of layers left after empty ones
   * are dropped.
   */
  private int assignLayers(LayoutGraph g, Layerer layerer, PartitionGrid grid, int rows, HashMap data) {
    final NodeMap ids = Maps.createHashedNodeMap();
    int count = 0;
    // Without grid rows the layerer sees the whole graph once.
    if (rows == 0) {
      count = layerer.assignLayers(g, ids);
    } else {
      // rows are laid out in bands of consecutive layers
      final NodeList[] byRow = new NodeList[rows];
      for (int r = 0; r < rows; r++) {
        byRow[r] = new NodeList();
      }
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        final Data d = (Data) data.get(nc.node());
        // The lower end of the node's partition range picks its row; negative values are clamped
        // to row 0.
        d.row = Math.max(0, PartitionRange.forNode(nc.node(), g).getMin());
        byRow[d.row].add(nc.node());
      }
      // For each row the layerer runs with the nodes of all other rows hidden, then this row's
      // layer ids are raised by the layers used so far. Example: if row 0 used 3 layers, row 1's
      // layers 0 and 1 become 3 and 4.
      for (int r = 0; r < rows; r++) {
        final NodeList others = new NodeList();
        for (int r2 = 0; r2 < rows; r2++) {
          if (r2 != r) {
            others.addAll(byRow[r2]);
          }
        }
        final GraphHider rowHider = new GraphHider(g);
        rowHider.hide(others);
        final int c = layerer.assignLayers(g, ids);
        rowHider.unhideAll();
        for (NodeCursor nc = byRow[r].nodes(); nc.ok(); nc.next()) {
          ids.setInt(nc.node(), ids.getInt(nc.node()) + count);
        }
        count += c;
      }
    }
    // drop empty layers
    final int[] index = new int[count];
    // index first marks used layers with 1, then a running sum turns it into the compacted index.
    // Example: count 4 with layers 0, 2 and 3 used maps them to 0, 1 and 2, and 3 is returned.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      index[ids.getInt(nc.node())] = 1;
    }
    int k = 0;
    for (int i = 0; i < count; i++) {
      final int used = index[i];
      index[i] = k;
      k += used;
    }
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      ((Data) data.get(nc.node())).layer = index[ids.getInt(nc.node())];
    }
    return k;
  }

  /**
   * A missing lane at one end yields the other end's lane, and null when both are missing.
   * Otherwise the place in the sorted lane list is interpolated and rounded: lanes at indices 0
   * and 3 with ratio 1/3 give index 1.
   */
  private static SwimLaneDescriptor laneBetween(ArrayList lanes, SwimLaneDescriptor a, SwimLaneDescriptor b, double ratio) {
    if (a == null || b == null) {
      return a == null ? b : a;
    }
    final int ia = lanes.indexOf(a);
    return (SwimLaneDescriptor) lanes.get((int) Math.round(ia + (lanes.indexOf(b) - ia) * ratio));
  }

  /**
   * Extents are distances from the centre to each side, by default half the node size. With labels
   * considered they grow to cover the label boxes, measured from the node's current centre: a node
   * 30 wide centred at x = 100 with a label from 80 to 140 gets left 20 and right 40.
   */
  private void setExtents(LayoutGraph g, Node n, Data d) {
    d.left = d.right = g.getWidth(n) / 2;
    d.top = d.bottom = g.getHeight(n) / 2;
    if (considerNodeLabels) {
      final double cx = g.getCenterX(n);
      final double cy = g.getCenterY(n);
      final NodeLabelLayout[] labels = g.getLabelLayout(n);
      for (int i = 0; i < labels.length; i++) {
        final YRectangle box = labels[i].getBox();
        d.left = Math.max(d.left, cx - box.getX());
        d.right = Math.max(d.right, box.getX() + box.getWidth() - cx);
        d.top = Math.max(d.top, cy - box.getY());
        d.bottom = Math.max(d.bottom, box.getY() + box.getHeight() - cy);
      }
    }
  }

  /**
   * Sets the y of every node from its layer, with room above and below a layer for the insets of
   * the groups (above/below: nesting levels) that start or end there; with a grid each row is a
   * band of layers, and the rows' computed positions and heights are written to the grid.
   */
  private void placeLayers(PartitionGrid grid, int rows, Node[][] order, int[] rowOfLayer, HashMap data,
                           double[] layerTop, double[] layerBottom, int[] above, int[] below) {
    final int layerCount = order.length;
    // up and down are the largest top and bottom extents in a layer; every node of the layer is
    // centred on y + up[i], so their centres share one line.
    final double[] up = new double[layerCount];
    final double[] down = new double[layerCount];
    for (int i = 0; i < layerCount; i++) {
      for (int j = 0; j < order[i].length; j++) {
        final Data d = (Data) data.get(order[i][j]);
        up[i] = Math.max(up[i], d.top);
        down[i] = Math.max(down[i], d.bottom);
      }
    }
    int i = 0;
    double cursor = 0;
    // Without a grid a single pass with no row takes all layers.
    for (int r = 0; r < Math.max(1, rows); r++) {
      final RowDescriptor rd = rows == 0 ? null : grid.getRow(r);
      // A row adds half a layer distance above and below its content besides its own insets.
      final double pad = rd == null ? 0 : layerDistance / 2;
      double y = cursor + pad + (rd == null ? 0 : rd.getTopInset());
      final int first = i;
      // A row's band is the run of consecutive layers with its index; banded layering lays the
      // rows out in increasing order, so each run starts where the previous one ended.
      for (; i < layerCount && (rd == null || rowOfLayer[i] == r); i++) {
        y += above[i] * GROUP_INSET;
        layerTop[i] = y;
        layerBottom[i] = y + up[i] + down[i];
        for (int j = 0; j < order[i].length; j++) {
          ((Data) data.get(order[i][j])).y = y + up[i];
        }
        // The next layer starts below this one's bottom, the insets of the groups ending here and
        // one layer distance.
        y = layerBottom[i] + below[i] * GROUP_INSET + layerDistance;
      }
      if (rd != null) {
        // end drops the trailing layer distance and adds the pad; an empty row gets only its
        // insets. Example: one layer 40 high, layer distance 20, no insets: the layer top is at
        // 10, y ends at 70 and end = 60, so the row is 60 high unless its minimum height is
        // larger.
        final double end = (i > first ? y - layerDistance + pad : cursor + rd.getTopInset()) + rd.getBottomInset();
        rd.setComputedPosition(cursor);
        rd.setComputedHeight(Math.max(rd.getMinimumHeight(), end - cursor));
        cursor += rd.getComputedHeight();
      }
    }
  }

  /**
   * Minimum centre distance between neighbours in a layer. Example: two real nodes 30 wide in the
   * same group with node distance 30 give 15 + 15 + 30 = 60; in different direct groups it grows
   * by two insets to 80.
   */
  private double distance(Data d1, Data d2) {
    double dist = d1.type == 0 && d2.type == 0 ? nodeDistance : nodeDistance / 2;
    return d1.right + d2.left + (d1.group == d2.group ? dist : dist + 2 * GROUP_INSET);
  }

  /**
   * Places the nodes of one lane (null = nodes without lane): x by sequence, pulled towards the
   * mean of their neighbours with the minimum distances kept; then shifts the lane to laneX and
   * returns the lane's right end.
   */
  private double placeLane(LayoutGraph g, SwimLaneDescriptor lane, Node[][] order, HashMap data, double laneX,
                           boolean laned) {
    // Here rows are the layers cut down to the nodes of this lane, not grid rows; index i is still
    // the layer.
    final Data[][] rows = new Data[order.length][];
    final Node[][] nodes = new Node[order.length][];
    boolean empty = true;
    for (int i = 0; i < order.length; i++) {
      final ArrayList list = new ArrayList();
      for (int j = 0; j < order[i].length; j++) {
        if (((Data) data.get(order[i][j])).lane == lane) {
          list.add(order[i][j]);
        }
      }
      nodes[i] = (Node[]) list.toArray(new Node[list.size()]);
      rows[i] = new Data[nodes[i].length];
      for (int j = 0; j < nodes[i].length; j++) {
        rows[i][j] = (Data) data.get(nodes[i][j]);
        // Start: packed from 0 at the minimum distances.
        rows[i][j].x = j == 0 ? 0 : rows[i][j - 1].x + distance(rows[i][j - 1], rows[i][j]);
        empty = false;
      }
    }
    // A lane without nodes takes no width, and its computed position and width stay as they were.
    if (empty) {
      return laneX;
    }
    // in every layer a group's nodes lie between its two borders: arcs {from, to, distance}
    final ArrayList arcs = new ArrayList();
    // borders holds one pair of border records per group for the whole lane, so the group's nodes
    // in every layer are held right of the same left border and left of the same right border.
    final HashMap borders = new HashMap();
    for (int i = 0; i < order.length; i++) {
      Data prev = null;
      boolean afterLeft = false;
      ArrayList open = new ArrayList();
      // The extra step j == length closes every group still open at the layer's end.
      for (int j = 0; j <= rows[i].length; j++) {
        final ArrayList chain = new ArrayList();
        for (Node p = j < rows[i].length ? rows[i][j].group : null; p != null; p = ((Data) data.get(p)).group) {
          chain.add(0, p);
        }
        // chain lists the item's groups from outermost to innermost; common is the length of the
        // prefix it shares with the groups open so far.
        int common = 0;
        while (common < open.size() && common < chain.size() && open.get(common) == chain.get(common)) {
          common++;
        }
        // Steps in layer order: the right borders of the groups that close, innermost first, then
        // the left borders of the groups that open, outermost first, then the node.
        final ArrayList steps = new ArrayList();
        for (int k = open.size() - 1; k >= common; k--) {
          steps.add(border(borders, (Node) open.get(k), data)[1]);
        }
        for (int k = common; k < chain.size(); k++) {
          steps.add(border(borders, (Node) chain.get(k), data)[0]);
        }
        if (j < rows[i].length) {
          steps.add(rows[i][j]);
        }
        final int closing = open.size() - common;
        for (int k = 0; k < steps.size(); k++) {
          final Data next = (Data) steps.get(k);
          if (prev != null) {
            // Arcs into a right border or out of a left border need only the inset plus the node's
            // extent, since borders have zero extents; all other arcs use distance.
            final double d = afterLeft || k < closing ? prev.right + next.left + GROUP_INSET : distance(prev, next);
            arcs.add(new Object[]{prev, next, new Double(d)});
          }
          // afterLeft is true when this step is a left border, so the following arc is measured
          // from it with the inset.
          afterLeft = k >= closing && k < closing + chain.size() - common;
          prev = next;
        }
        open = chain;
      }
    }
    // Eight rounds of sweeps, downwards on even rounds and upwards on odd ones.
    for (int iteration = 0; iteration < 8; iteration++) {
      for (int k = 0; k < order.length; k++) {
        final int i = iteration % 2 == 0 ? k : order.length - 1 - k;
        final Data[] row = rows[i];
        final double[] wanted = new double[row.length];
        for (int j = 0; j < row.length; j++) {
          double sum = 0;
          int count = 0;
          for (EdgeCursor ec = nodes[i][j].edges(); ec.ok(); ec.next()) {
            final Data other = (Data) data.get(ec.edge().opposite(nodes[i][j]));
            // Only neighbours in the same lane and an adjacent layer pull; a node without any
            // keeps its x as its wish.
            if (other.lane == lane && Math.abs(other.layer - i) == 1) {
              sum += other.x;
              count++;
            }
          }
          wanted[j] = count > 0 ? sum / count : row[j].x;
        }
        // the mean of the left-packed and the right-packed solution keeps all distances
        final double[] left = new double[row.length];
        // Example: wishes 0 and 10 with distance 60: left packing gives 0 and 60, right packing
        // -50 and 10, and the means -25 and 35 are still 60 apart.
        for (int j = 0; j < row.length; j++) {
          left[j] = j == 0 ? wanted[j] : Math.max(wanted[j], left[j - 1] + distance(row[j - 1], row[j]));
        }
        for (int j = row.length - 1; j >= 0; j--) {
          // The right pass reads row[j + 1].x, which already holds its right-packed value.
          final double right = j == row.length - 1 ? wanted[j] : Math.min(wanted[j], row[j + 1].x - distance(row[j], row[j + 1]));
          row[j].x = right;
        }
        for (int j = 0; j < row.length; j++) {
          row[j].x = (left[j] + row[j].x) / 2;
        }
      }
    }
    // Borders exist only when some node of this lane is in a group, and only then are the arcs
    // enforced.
    if (!borders.isEmpty()) {
      keepArcs(rows, arcs);
    }
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for (int i = 0; i < rows.length; i++) {
      for (int j = 0; j < rows[i].length; j++) {
        // the boxes of the node's groups reach one inset further per level
        double inset = 0;
        // Each enclosing group adds one inset, so the lane also holds the group boxes.
        for (Node p = rows[i][j].group; p != null; p = ((Data) data.get(p)).group) {
          inset += GROUP_INSET;
        }
        min = Math.min(min, rows[i][j].x - rows[i][j].left - inset);
        max = Math.max(max, rows[i][j].x + rows[i][j].right + inset);
      }
    }
    final double pad = laned ? nodeDistance / 2 : 0;
    final double leftInset = (lane == null ? 0 : lane.getLeftLaneInset()) + pad;
    final double rightInset = (lane == null ? 0 : lane.getRightLaneInset()) + pad;
    final double width = Math.max(lane == null ? 0 : lane.getMinimumLaneWidth(), leftInset + max - min + rightInset);
    // The content is centred between the insets when the minimum width is larger. Example: laneX
    // 100, no insets, content from -25 to 75, minimum width 200: shift is 175 and the content
    // spans 150 to 250 of the lane's 100 to 300.
    final double shift = laneX + leftInset + (width - leftInset - (max - min) - rightInset) / 2 - min;
    for (int i = 0; i < rows.length; i++) {
      for (int j = 0; j < rows[i].length; j++) {
        rows[i][j].x += shift;
      }
    }
    if (lane != null) {
      lane.setComputedLanePosition(laneX);
      lane.setComputedLaneWidth(width);
    }
    return laneX + width;
  }

  /** The left and the right border of a group in one lane. */
  private static Data[] border(HashMap borders, Node group, HashMap data) {
    // Borders are created on first use with zero extents and the group's parent as their group, so
    // distance treats them as members of the enclosing group.
    Data[] pair = (Data[]) borders.get(group);
    if (pair == null) {
      borders.put(group, pair = new Data[]{new Data(), new Data()});
      pair[0].group = pair[1].group = ((Data) data.get(group)).group;
    }
    return pair;
  }

  /**
   * Moves the nodes so that each arc keeps its distance: the mean of the left-packed and the
   * right-packed solution nearest to the current places; borders are free.
   */
  private static void keepArcs(Data[][] rows, ArrayList arcs) {
    // Each node gets a lower bound, pushed right by its left neighbours, and an upper bound,
    // pushed left by its right neighbours; both start at its x.
    final HashMap packed = new HashMap();
    for (int i = 0; i < rows.length; i++) {
      for (int j = 0; j < rows[i].length; j++) {
        packed.put(rows[i][j], new double[]{rows[i][j].x, rows[i][j].x});
      }
    }
    // Borders start unbounded and only take bounds from the arcs.
    for (int a = 0; a < arcs.size(); a++) {
      for (int end = 0; end < 2; end++) {
        final Object item = ((Object[]) arcs.get(a))[end];
        if (!packed.containsKey(item)) {
          packed.put(item, new double[]{Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY});
        }
      }
    }
    boolean changed = true;
    // Relaxing all arcs again and again raises lower bounds and lowers upper bounds until nothing
    // changes; the round limit ends the loop even if it never settles.
    for (int round = 0; changed && round <= packed.size(); round++) {
      changed = false;
      for (int a = 0; a < arcs.size(); a++) {
        final Object[] arc = (Object[]) arcs.get(a);
        final double[] from = (double[]) packed.get(arc[0]);
        final double[] to = (double[]) packed.get(arc[1]);
        final double d = ((Double) arc[2]).doubleValue();
        if (to[0] < from[0] + d) {
          to[0] = from[0] + d;
          changed = true;
        }
        if (from[1] > to[1] - d) {
          from[1] = to[1] - d;
          changed = true;
        }
      }
    }
    for (int i = 0; i < rows.length; i++) {
      for (int j = 0; j < rows[i].length; j++) {
        final double[] p = (double[]) packed.get(rows[i][j]);
        // The middle of both bounds becomes the new x.
        rows[i][j].x = (p[0] + p[1]) / 2;
      }
    }
  }

  /** Sizes the group nodes around their content, inner groups first. */
  private static void placeGroups(LayoutGraph g, NodeList groups, final HashMap data) {
    final Node[] sorted = groups.toNodeArray();
    final HashMap depth = new HashMap();
    for (int i = 0; i < sorted.length; i++) {
      // depth counts the group and its ancestors; sorting deepest first sizes an inner group
      // before its parent measures it.
      int k = 0;
      for (Node p = sorted[i]; p != null; p = ((Data) data.get(p)).group) {
        k++;
      }
      depth.put(sorted[i], new Integer(k));
    }
    Arrays.sort(sorted, new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((Integer) depth.get(o2)).intValue() - ((Integer) depth.get(o1)).intValue();
      }
    });
    for (int i = 0; i < sorted.length; i++) {
      double minX = Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      // The box covers the group's direct members, nodes and already sized inner groups, plus one
      // inset on each side. Example: children spanning (0, 0) to (50, 40) give a group at (-10,
      // -10) of size 70 x 60.
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        if (((Data) data.get(n)).group == sorted[i]) {
          minX = Math.min(minX, g.getX(n));
          minY = Math.min(minY, g.getY(n));
          maxX = Math.max(maxX, g.getX(n) + g.getWidth(n));
          maxY = Math.max(maxY, g.getY(n) + g.getHeight(n));
        }
      }
      g.setSize(sorted[i], maxX - minX + 2 * GROUP_INSET, maxY - minY + 2 * GROUP_INSET);
      g.setLocation(sorted[i], minX - GROUP_INSET, minY - GROUP_INSET);
    }
  }

  /**
   * Loops go out on the right: ports a quarter height above and below the centre on the right
   * border, bends a third of the node distance further out. Example: a 40 x 40 node centred at
   * (100, 100) with node distance 30 gets ports (20, -10) and (20, 10) and bends (130, 90) and
   * (130, 110).
   */
  private void routeSelfLoop(LayoutGraph g, Edge e, EdgeLayout el) {
    final Node n = e.source();
    final double w = g.getWidth(n) / 2;
    final double h = g.getHeight(n) / 4;
    el.setSourcePoint(new YPoint(w, -h));
    el.setTargetPoint(new YPoint(w, h));
    el.addPoint(g.getCenterX(n) + w + nodeDistance / 3, g.getCenterY(n) - h);
    el.addPoint(g.getCenterX(n) + w + nodeDistance / 3, g.getCenterY(n) + h);
  }

  /**
   * Routes an edge through its dummy points. With used == null only the horizontal segments of
   * orthogonal routes are counted per layer gap; otherwise the route is written and each such
   * segment gets its own track in the gap.
   */
  private void route(LayoutGraph g, Edge e, EdgeLayout el, Node[] dummies, HashMap data, double[] layerTop,
                     double[] layerBottom, int[] tracks, int[] used) {
    final Node s = e.source();
    final Node t = e.target();
    final Data ds = (Data) data.get(s);
    final Data dt = (Data) data.get(t);
    // Same-layer edges get a detour only in pass 1 and only when routing orthogonally or when they
    // skip over a node; neighbours in the sequence stay straight.
    if (ds.layer == dt.layer) {
      if (used != null && (orthogonal || Math.abs(ds.pos - dt.pos) > 1)) {
        // detour above the layer
        final double y = layerTop[ds.layer] - layerDistance / 3;
        if (orthogonal) {
          el.setSourcePoint(new YPoint(0, -g.getHeight(s) / 2));
          el.setTargetPoint(new YPoint(0, -g.getHeight(t) / 2));
        }
        el.addPoint(g.getCenterX(s), y);
        el.addPoint(g.getCenterX(t), y);
      }
      return;
    }
    // xs holds the x of source, dummies and target in order; without a chain it has two entries.
    final int n = dummies == null ? 2 : dummies.length + 2;
    final double[] xs = new double[n];
    final int step = dt.layer > ds.layer ? 1 : -1;
    xs[0] = g.getCenterX(s);
    xs[n - 1] = g.getCenterX(t);
    for (int i = 1; i < n - 1; i++) {
      final Data dd = (Data) data.get(dummies[i - 1]);
      xs[i] = dd.x;
      // Polyline bends are the dummy centres, written in pass 1 only.
      if (used != null && !orthogonal) {
        el.addPoint(dd.x, dd.y);
      }
    }
    if (!orthogonal) {
      return;
    }
    if (used != null) {
      // Orthogonal ports sit at the middle of the node side facing the next layer, which lies at
      // larger y when step is 1.
      el.setSourcePoint(new YPoint(0, step * g.getHeight(s) / 2));
      el.setTargetPoint(new YPoint(0, -step * g.getHeight(t) / 2));
    }
    for (int i = 0; i + 1 < n; i++) {
      // Equal x needs no horizontal segment; a change of x gets one in the gap between the two
      // layers.
      if (xs[i] == xs[i + 1]) {
        continue;
      }
      // The gap is named by the smaller layer index, for downward and upward edges alike.
      final int gap = Math.min(ds.layer + step * i, ds.layer + step * (i + 1));
      if (used == null) {
        tracks[gap]++;
      } else {
        // Example: two segments in a gap from 100 to 130 get y = 110 and y = 120.
        final double y = layerBottom[gap] + (layerTop[gap + 1] - layerBottom[gap]) * ++used[gap] / (tracks[gap] + 1);
        el.addPoint(xs[i], y);
        el.addPoint(xs[i + 1], y);
      }
    }
  }

  /** Puts every edge label on the middle segment of its edge. */
  private static void placeEdgeLabels(LayoutGraph g) {
    // Runs after routing, so it sees the final ports and bends.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      final EdgeLabelLayout[] labels = g.getLabelLayout(e);
      if (labels.length == 0) {
        continue;
      }
      final EdgeLayout el = g.getLayout(e);
      final YPoint[] points = new YPoint[el.pointCount() + 2];
      points[0] = g.getSourcePointAbs(e);
      for (int i = 0; i < el.pointCount(); i++) {
        points[i + 1] = el.getPoint(i);
      }
      points[points.length - 1] = g.getTargetPointAbs(e);
      // m picks the middle segment: with two bends the points are source, bend, bend, target and m
      // is 1, the segment between the bends; without bends it is the direct segment.
      final int m = (points.length - 2) / 2;
      for (int i = 0; i < labels.length; i++) {
        final OrientedRectangle box = new OrientedRectangle(labels[i].getOrientedBox());
        box.setCenter((points[m].x + points[m + 1].x) / 2, (points[m].y + points[m + 1].y) / 2);
        labels[i].setModelParameter(labels[i].getLabelModel().createModelParameter(
            box, el, g.getLayout(e.source()), g.getLayout(e.target())));
        // The label keeps the box centred here, not a placement recomputed from the new parameter.
        labels[i].getOrientedBox().adoptValues(box);
      }
    }
  }

  /**
   * Layout data of a node: type 0 = real node, 1 = dummy of the long edge {@link #edge}, 2 = place
   * of group {@link #group} in a layer where it has no node.
   */
  private static final class Data implements NodeData {
    byte type;
    Edge edge;
    SwimLaneDescriptor lane;
    Node group;
    int layer;
    /**
     * Grid row of a node, 0 without a grid; set during banded layering.
     */
    int row;
    int pos;
    /**
     * x and y are centre coordinates.
     */
    double x;
    double y;
    /**
     * Extents from the centre to each side; zero for dummies and placeholders.
     */
    double left;
    double right;
    double top;
    double bottom;

    public byte getType() {
      return type;
    }

    public Edge getAssociatedEdge() {
      return edge;
    }

    public SwimLaneDescriptor getSwimLaneDescriptor() {
      return lane;
    }

    public Node getGroupNode() {
      return group;
    }
  }

  /**
   * Longest-path layering after cycle removal. Honours the layer constraints of the graph's
   * memento: same layer, at least distance layers below a reference, topmost layer.
   */
  private static final class TopLayerer implements Layerer {
    public int assignLayers(LayoutGraph g, NodeMap layerIds) {
      // Constraints are stored under node keys, the node's id when one is given and the node
      // otherwise, so byKey turns references back into nodes.
      final DataProvider ids = g.getDataProvider(Layouter.NODE_ID_DPKEY);
      final DataProvider memento = g.getDataProvider(LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY);
      final DataMap constraints = memento == null ? null : (DataMap) memento.get(g);
      final HashMap byKey = new HashMap();
      // rep is a union-find forest for same-layer classes; every node starts as its own
      // representative.
      final HashMap rep = new HashMap();
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        byKey.put(key(nc.node(), ids), nc.node());
        rep.put(nc.node(), nc.node());
      }
      // arcs {from, to, minimum layer distance[, edge marker]}
      final ArrayList arcs = new ArrayList();
      final HashSet top = new HashSet();
      for (NodeCursor nc = g.nodes(); nc.ok() && constraints != null; nc.next()) {
        final YList list = (YList) constraints.get(key(nc.node(), ids));
        for (Iterator it = list == null ? Collections.EMPTY_LIST.iterator() : list.iterator(); it.hasNext();) {
          final LayerOrderConstraint c = (LayerOrderConstraint) it.next();
          final Node ref = c.getReference() == null ? null : (Node) byKey.get(c.getReference());
          // Type 2 marks a topmost node, type 0 with a known reference merges two classes, and
          // other types with a known reference become arcs from the reference with the
          // constraint's distance; constraints with unknown references are dropped.
          if (c.getType() == 2) {
            top.add(nc.node());
          } else if (ref != null && c.getType() == 0) {
            rep.put(find(rep, nc.node()), find(rep, ref));
          } else if (ref != null) {
            arcs.add(new Object[]{ref, nc.node(), new Integer(c.getDistance())});
          }
        }
      }
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        // Edge arcs carry the edge as a fourth element, which lets dfs turn them around;
        // constraint arcs have three.
        arcs.add(new Object[]{ec.edge().source(), ec.edge().target(), new Integer(1), ec.edge()});
      }
      // A class counts as topmost when any member is; the set is copied because it grows during
      // the walk.
      for (Iterator it = new ArrayList(top).iterator(); it.hasNext();) {
        top.add(find(rep, (Node) it.next()));
      }
      // arcs between classes, none into a topmost class
      final HashMap out = new HashMap();
      for (Iterator it = arcs.iterator(); it.hasNext();) {
        final Object[] arc = (Object[]) it.next();
        arc[0] = find(rep, (Node) arc[0]);
        arc[1] = find(rep, (Node) arc[1]);
        // Arcs inside one class, self loops included, and arcs into a topmost class are dropped.
        if (arc[0] != arc[1] && !top.contains(arc[1])) {
          list(out, arc[0]).add(arc);
        }
      }
      // cycle removal: a DFS turns back arcs around, topmost classes first
      final ArrayList roots = new ArrayList(top);
      // Topmost classes come first so the search starts from them; repeated roots are ignored by
      // dfs.
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        if (find(rep, nc.node()) == nc.node()) {
          roots.add(nc.node());
        }
      }
      final HashMap state = new HashMap();
      final ArrayList finished = new ArrayList();
      for (Iterator it = roots.iterator(); it.hasNext();) {
        dfs(it.next(), out, top, state, finished);
      }
      // longest path in topological order
      final HashMap layer = new HashMap();
      int count = 0;
      // Reversed finish order is a topological order of the remaining arcs; a class's layer is its
      // largest predecessor layer plus arc distance, 0 without predecessors. Example: a to b with
      // distance 1 and b to c with distance 2 give layers 0, 1 and 3 and a count of 4.
      for (int i = finished.size() - 1; i >= 0; i--) {
        final Object v = finished.get(i);
        final int l = layer.containsKey(v) ? ((Integer) layer.get(v)).intValue() : 0;
        count = Math.max(count, l + 1);
        for (Iterator it = list(out, v).iterator(); it.hasNext();) {
          final Object[] arc = (Object[]) it.next();
          final int l2 = l + ((Integer) arc[2]).intValue();
          if (!layer.containsKey(arc[1]) || ((Integer) layer.get(arc[1])).intValue() < l2) {
            layer.put(arc[1], new Integer(l2));
          }
        }
      }
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        final Integer l = (Integer) layer.get(find(rep, nc.node()));
        layerIds.setInt(nc.node(), l == null ? 0 : l.intValue());
      }
      return count;
    }

    private static void dfs(Object root, HashMap out, HashSet top, HashMap state, ArrayList finished) {
      if (state.containsKey(root)) {
        return;
      }
      // iterative DFS; state 1 = on the stack, 2 = finished
      final ArrayList stack = new ArrayList();
      stack.add(root);
      state.put(root, new Integer(1));
      final HashMap next = new HashMap();
      while (!stack.isEmpty()) {
        final Object v = stack.get(stack.size() - 1);
        final ArrayList arcs = list(out, v);
        // next holds, per node, the index of the next arc to try.
        final int i = next.containsKey(v) ? ((Integer) next.get(v)).intValue() : 0;
        if (i == arcs.size()) {
          stack.remove(stack.size() - 1);
          state.put(v, new Integer(2));
          finished.add(v);
          continue;
        }
        next.put(v, new Integer(i + 1));
        final Object[] arc = (Object[]) arcs.get(i);
        final Integer s = (Integer) state.get(arc[1]);
        if (s == null) {
          state.put(arc[1], new Integer(1));
          stack.add(arc[1]);
        } else if (s.intValue() == 1) {
          // back arc: an edge is turned around, a constraint dropped
          arcs.remove(i);
          // The arc list shrank at i, so i is tried again with the arc that moved there. An edge
          // arc is added back reversed, from arc[1] to v, unless v is topmost; constraint arcs
          // stay dropped.
          next.put(v, new Integer(i));
          if (arc.length > 3 && !top.contains(v)) {
            list(out, arc[1]).add(new Object[]{arc[1], v, arc[2], arc[3]});
          }
        }
      }
    }

    private static ArrayList list(HashMap map, Object key) {
      ArrayList list = (ArrayList) map.get(key);
      if (list == null) {
        list = new ArrayList();
        map.put(key, list);
      }
      return list;
    }

    /**
     * No path compression; the loop follows rep until a node maps to itself.
     */
    private static Node find(HashMap rep, Node n) {
      Node r = n;
      while (rep.get(r) != r) {
        r = (Node) rep.get(r);
      }
      return r;
    }
  }

  /**
   * Used by both the layerer and the sequence constraints, so both read keys the same way.
   */
  static Object key(Node n, DataProvider ids) {
    return ids != null && ids.get(n) != null ? ids.get(n) : n;
  }

  /**
   * The default sequencer: barycentre sweeps down and up, keeping the order with the fewest
   * crossings. Each layer keeps the nodes of a group together, sorts the nodes by lane and obeys
   * the sequence constraints of the graph.
   */
  static final class BarycenterSequencer implements Sequencer {
    public void sequenceNodeLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
      final int n = layers.size();
      final Node[][] order = new Node[n][];
      final HashMap layerOf = new HashMap();
      final HashMap pos = new HashMap();
      // Null when the graph has no sequence constraint memento, which skips the constraint step.
      final SequenceConstraints constraints = SequenceConstraints.create(graph);
      for (int i = 0; i < n; i++) {
        order[i] = layers.getLayer(i).getList().toNodeArray();
        for (int j = 0; j < order[i].length; j++) {
          layerOf.put(order[i][j], new Integer(i));
        }
        order[i] = normalize(order[i], ldp, constraints, pos);
      }
      // A shallow copy is enough: sweep stores a new array for a layer and never edits the old
      // one.
      Node[][] best = (Node[][]) order.clone();
      int bestCrossings = crossings(order, pos, layerOf);
      // At most four down-and-up rounds, stopping early at zero crossings; an order is kept only
      // when it strictly lowers the count.
      for (int iteration = 0; iteration < 4 && bestCrossings > 0; iteration++) {
        for (int i = 1; i < n; i++) {
          sweep(order, i, i - 1, ldp, constraints, pos, layerOf);
        }
        for (int i = n - 2; i >= 0; i--) {
          sweep(order, i, i + 1, ldp, constraints, pos, layerOf);
        }
        final int c = crossings(order, pos, layerOf);
        if (c < bestCrossings) {
          best = (Node[][]) order.clone();
          bestCrossings = c;
        }
      }
      for (int i = 0; i < n; i++) {
        final NodeList list = layers.getLayer(i).getList();
        list.clear();
        list.addAll(Arrays.asList(best[i]));
      }
    }

    private static void sweep(Node[][] order, int i, int reference, LayoutDataProvider ldp,
                              SequenceConstraints constraints, final HashMap pos, HashMap layerOf) {
      final HashMap bary = new HashMap();
      for (int j = 0; j < order[i].length; j++) {
        final Node v = order[i][j];
        double sum = 0;
        int count = 0;
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          final Node w = ec.edge().opposite(v);
          final Integer l = (Integer) layerOf.get(w);
          if (l != null && l.intValue() == reference) {
            sum += ((Integer) pos.get(w)).intValue();
            count++;
          }
        }
        // Example: neighbours at positions 1 and 4 give 2.5; a node without neighbours in the
        // reference layer keeps its current index as its key. The object sort is stable, so ties
        // keep their current order.
        bary.put(v, new Double(count > 0 ? sum / count : j));
      }
      final Node[] sorted = (Node[]) order[i].clone();
      Arrays.sort(sorted, new Comparator() {
        public int compare(Object o1, Object o2) {
          return Double.compare(((Double) bary.get(o1)).doubleValue(), ((Double) bary.get(o2)).doubleValue());
        }
      });
      order[i] = normalize(sorted, ldp, constraints, pos);
    }

    /** Groups, then lanes, then sequence constraints; records the positions. */
    private static Node[] normalize(Node[] nodes, final LayoutDataProvider ldp, SequenceConstraints constraints,
                                    HashMap pos) {
      Node[] result = nodes;
      for (int i = 0; i < nodes.length; i++) {
        // groupTogether runs only when some node of the layer has a group.
        if (ldp.getNodeData(nodes[i]).getGroupNode() != null) {
          result = groupTogether(nodes, ldp, null);
          break;
        }
      }
      // Stable sort: lanes in ascending computed index, nodes without lane last, and the order
      // inside each lane kept.
      Arrays.sort(result, new Comparator() {
        public int compare(Object o1, Object o2) {
          return laneIndex(ldp, (Node) o1) - laneIndex(ldp, (Node) o2);
        }
      });
      if (constraints != null) {
        constraints.apply(result);
      }
      // pos holds each node's index after all three steps and feeds the next sweep's barycentres
      // and the crossing count.
      for (int i = 0; i < result.length; i++) {
        pos.put(result[i], new Integer(i));
      }
      return result;
    }

    private static int laneIndex(LayoutDataProvider ldp, Node n) {
      final SwimLaneDescriptor lane = ldp.getNodeData(n).getSwimLaneDescriptor();
      return lane == null ? Integer.MAX_VALUE : lane.getComputedLaneIndex();
    }

    /**
     * Orders the layer as a tree of groups: the items of each group (nodes and inner groups) are
     * sorted by the mean position of their nodes, so each group's nodes stay together; with ranks
     * (group to {sum, count, tie-break} of places) the inner groups then take their places in rank
     * order.
     */
    static Node[] groupTogether(Node[] nodes, LayoutDataProvider ldp, HashMap ranks) {
      // items maps each group, or the root object for the top level, to its direct items in order
      // of first appearance; sums adds each node's index to the node and to every ancestor group.
      // Example: a in G, b, c in G at 0, 1, 2: G and b both have mean 1, the stable sort keeps G
      // first, and the result is a, c, b.
      final HashMap items = new HashMap();
      final HashMap sums = new HashMap();
      final Object root = new Object();
      for (int i = 0; i < nodes.length; i++) {
        Object item = nodes[i];
        while (true) {
          double[] sum = (double[]) sums.get(item);
          if (sum == null) {
            sums.put(item, sum = new double[2]);
          }
          sum[0] += i;
          sum[1]++;
          final Node parent = ldp.getNodeData((Node) item).getGroupNode();
          final Object key = parent == null ? root : parent;
          ArrayList list = (ArrayList) items.get(key);
          if (list == null) {
            items.put(key, list = new ArrayList());
          }
          // An item joins its parent's list only on its first visit.
          if (sum[1] == 1) {
            list.add(item);
          }
          if (parent == null) {
            break;
          }
          item = parent;
        }
      }
      final ArrayList result = new ArrayList();
      flatten(root, items, sums, ranks, result);
      return (Node[]) result.toArray(new Node[result.size()]);
    }

    private static void flatten(Object item, HashMap items, HashMap sums, HashMap ranks, ArrayList result) {
      final ArrayList list = (ArrayList) items.get(item);
      // Items without an entry in items are nodes and go out as they are.
      if (list == null) {
        result.add(item);
        return;
      }
      Collections.sort(list, byMean(sums));
      // With ranks, the places in the list held by groups are refilled with those groups in rank
      // order; nodes keep their places.
      if (ranks != null) {
        final ArrayList places = new ArrayList();
        final ArrayList inner = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
          if (items.containsKey(list.get(i))) {
            places.add(new Integer(i));
            inner.add(list.get(i));
          }
        }
        Collections.sort(inner, byMean(ranks));
        for (int i = 0; i < places.size(); i++) {
          list.set(((Integer) places.get(i)).intValue(), inner.get(i));
        }
      }
      for (int i = 0; i < list.size(); i++) {
        flatten(list.get(i), items, sums, ranks, result);
      }
    }

    private static Comparator byMean(final HashMap sums) {
      return new Comparator() {
        public int compare(Object o1, Object o2) {
          final double[] s1 = (double[]) sums.get(o1);
          final double[] s2 = (double[]) sums.get(o2);
          final int c = Double.compare(s1[0] / s1[1], s2[0] / s2[1]);
          // The third entry, present only in rank arrays, breaks ties by first appearance.
          return c != 0 || s1.length < 3 ? c : Double.compare(s1[2], s2[2]);
        }
      };
    }

    private static int crossings(Node[][] order, HashMap pos, HashMap layerOf) {
      int count = 0;
      for (int i = 0; i + 1 < order.length; i++) {
        final ArrayList segments = new ArrayList();
        for (int j = 0; j < order[i].length; j++) {
          for (EdgeCursor ec = order[i][j].edges(); ec.ok(); ec.next()) {
            final Node w = ec.edge().opposite(order[i][j]);
            final Integer l = (Integer) layerOf.get(w);
            // Edges are taken from the upper layer only, so each is counted once; two edges cross
            // when their ends lie in opposite orders, and edges sharing an end give product 0 and
            // do not count.
            if (l != null && l.intValue() == i + 1) {
              segments.add(new int[]{j, ((Integer) pos.get(w)).intValue()});
            }
          }
        }
        for (int a = 0; a < segments.size(); a++) {
          for (int b = a + 1; b < segments.size(); b++) {
            final int[] s1 = (int[]) segments.get(a);
            final int[] s2 = (int[]) segments.get(b);
            if ((s1[0] - s2[0]) * (s1[1] - s2[1]) < 0) {
              count++;
            }
          }
        }
      }
      return count;
    }
  }

  /**
   * The sequence constraints of the graph's order graph (edge a-b: key a left of key b).
   */
  private static final class SequenceConstraints {
    private Graph orderGraph;
    private HashMap lookup;
    private DataProvider ids;

    static SequenceConstraints create(LayoutGraph graph) {
      final DataProvider dp = graph.getDataProvider(SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY);
      if (dp == null) {
        return null;
      }
      final SequenceConstraints c = new SequenceConstraints();
      c.orderGraph = (Graph) dp.get(graph);
      // lookup, read from the order graph under LOOKUP_KEY, maps a node key to a node of the order
      // graph.
      c.lookup = (HashMap) c.orderGraph.getDataProvider(MementoKeys.LOOKUP_KEY).get(c.orderGraph);
      c.ids = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
      return c;
    }

    /** Reorders the constrained nodes of a layer among their own places. */
    void apply(Node[] layer) {
      final ArrayList places = new ArrayList();
      final ArrayList nodes = new ArrayList();
      final ArrayList keys = new ArrayList();
      for (int i = 0; i < layer.length; i++) {
        final Node o = (Node) lookup.get(key(layer[i], ids));
        // Only nodes whose key maps to a node of this order graph are moved; the rest keep their
        // places.
        if (o != null && o.getGraph() == orderGraph) {
          places.add(new Integer(i));
          nodes.add(layer[i]);
          keys.add(o);
        }
      }
      final int k = nodes.size();
      // before[a][b] holds when b is reachable from a in the order graph, so chains of constraints
      // count too.
      final boolean[][] before = new boolean[k][k];
      for (int a = 0; a < k; a++) {
        final HashSet reached = reach((Node) keys.get(a));
        for (int b = 0; b < k; b++) {
          before[a][b] = a != b && reached.contains(keys.get(b));
        }
      }
      final boolean[] done = new boolean[k];
      // Each round places the first unplaced node that no unplaced node must precede, where mutual
      // reachability does not block; if every one is blocked, the first unplaced node is taken.
      // Example: b and a at places 1 and 3 with an edge from a to b put a at 1 and b at 3.
      for (int r = 0; r < k; r++) {
        int pick = -1;
        for (int a = 0; a < k && pick < 0; a++) {
          if (!done[a]) {
            pick = a;
            for (int b = 0; b < k; b++) {
              if (!done[b] && before[b][a] && !before[a][b]) {
                pick = -1;
                break;
              }
            }
          }
        }
        for (int a = 0; a < k && pick < 0; a++) {
          if (!done[a]) {
            pick = a;
          }
        }
        done[pick] = true;
        layer[((Integer) places.get(r)).intValue()] = (Node) nodes.get(pick);
      }
    }

    /**
     * The start itself counts as reached only through a cycle.
     */
    private static HashSet reach(Node start) {
      final HashSet reached = new HashSet();
      final NodeList stack = new NodeList();
      stack.add(start);
      while (!stack.isEmpty()) {
        final Node v = stack.popNode();
        for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
          if (reached.add(ec.edge().target())) {
            stack.add(ec.edge().target());
          }
        }
      }
      return reached;
    }
  }

  /**
   * Writes layer constraints into the graph's memento and removes them on dispose.
   */
  private static final class MementoFactory implements LayerConstraintFactory {
    private final Graph graph;
    private final DataMap map;
    private final boolean added;
    private final ArrayList entries = new ArrayList();

    MementoFactory(Graph graph) {
      this.graph = graph;
      final DataProvider dp = graph.getDataProvider(LAYER_CONSTRAINTS_MEMENTO_DPKEY);
      // added records whether this factory created the memento provider, which decides what
      // dispose undoes.
      added = dp == null;
      map = added ? Maps.createHashedDataMap() : (DataMap) dp.get(graph);
      if (added) {
        graph.addDataProvider(LAYER_CONSTRAINTS_MEMENTO_DPKEY, DataProviders.createConstantDataProvider(map));
      }
    }

    public void addPlaceNodeAtTopConstraint(Object nodeId) {
      // Type 2 is what TopLayerer reads as topmost.
      add(nodeId, new LayerOrderConstraint((byte) 2, null, 0));
    }

    public void addPlaceNodeBelowConstraint(Object nodeId, Object referenceId) {
      if (referenceId != null) {
        // Type 1 with distance 1: at least one layer below the reference; a null reference adds
        // nothing.
        add(nodeId, new LayerOrderConstraint((byte) 1, referenceId, 1));
      }
    }

    private void add(Object key, LayerOrderConstraint c) {
      if (key == null) {
        return;
      }
      YList list = (YList) map.get(key);
      if (list == null) {
        map.set(key, list = new YList());
      }
      list.add(c);
      // entries remember each added constraint so dispose can take back exactly these.
      entries.add(new Object[]{key, c});
    }

    public void dispose() {
      if (added) {
        graph.removeDataProvider(LAYER_CONSTRAINTS_MEMENTO_DPKEY);
      } else {
        for (Iterator it = entries.iterator(); it.hasNext();) {
          final Object[] entry = (Object[]) it.next();
          final YList list = (YList) map.get(entry[0]);
          if (list != null) {
            // Reached only when the factory did not add the provider: each recorded constraint is
            // removed from its node's list, and other constraints stay.
            list.remove(entry[1]);
          }
        }
      }
      entries.clear();
    }
  }

  /**
   * An incremental hint; its type is 1 for a simple hint and 2 for a group hint.
   */
  public static class IncrementalHint {
    /** Marks a node whose layer and order follow from constraints. */
    public static final IncrementalHint GIVEN = new IncrementalHint((byte) 3);
    /** Group hint: the layers and order of the group's content follow their current positions. */
    public static final IncrementalHint GROUP = new IncrementalHint((byte) 2);

    private final byte type;

    private IncrementalHint(byte type) {
      this.type = type;
    }

    public byte getType() {
      return type;
    }
  }

  /**
   * Hints by node with a writable overlay.
   */
  public interface IncrementalHintMap extends DataProvider {
    void setHint(Node node, IncrementalHint hint);
  }

  private static final class HintMap implements IncrementalHintMap {
    private final DataProvider hints;
    private final HashMap overlay = new HashMap();

    HintMap(DataProvider hints) {
      this.hints = hints;
    }

    public Object get(Object key) {
      // An overlay entry wins even when it maps to null, since the test is containsKey.
      return overlay.containsKey(key) ? overlay.get(key) : hints.get(key);
    }

    /**
     * The typed getters return constants whatever the key.
     */
    public int getInt(Object key) {
      return 0;
    }

    public double getDouble(Object key) {
      return 0;
    }

    public boolean getBool(Object key) {
      return false;
    }

    public void setHint(Node node, IncrementalHint hint) {
      overlay.put(node, hint);
    }
  }
}
