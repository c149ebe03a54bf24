/*
 * Splits the graph into components, runs the core layouter on each one in turn while the rest are
 * hidden, then shifts each component as a block into rows that wrap. findComponents builds node
 * lists and merges group nodes into one component through a small union-find over component ids.
 * hideOthers and GraphHider.unhideAll bracket every core call, so the graph is whole again before
 * the next call. bounds measures each laid-out component, and move shifts its nodes, bends and
 * label data by the snapped offsets. With fewer than two components the core layouter works on the
 * whole graph directly.
 */
package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import y.algo.GraphConnectivity;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.grouping.Grouping;
import y.util.GraphHider;

/**
 * Lays out each component of the graph on its own with the core layouter and then places the
 * components side by side, left to right in rows. Components are the connected components, or
 * the node sets sharing an id under <code>GIVEN_COMPONENT_ID_DPKEY</code>; a group node joins the
 * component of its descendants. Components are moved
 * only by multiples of the grid spacing, so a layout on a grid stays on it.
 */
public class ComponentLayouter extends AbstractLayoutStage {
  /** Key for a node provider of component ids. */
  public static final Object GIVEN_COMPONENT_ID_DPKEY = "y.layout.ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY";
  /**
   * Gap left between neighbouring components, both along a row and between rows.
   */
  private static final double COMPONENT_SPACING = 20.0;
  /**
   * Zero or less turns snapping off; see snap.
   */
  private double gridSpacing;

  public void setGridSpacing(double gridSpacing) {
    this.gridSpacing = gridSpacing;
  }

  /**
   * A split graph is accepted only if the core accepts every component on its own, tested under
   * the same hiding that doLayout uses.
   */
  public boolean canLayout(LayoutGraph graph) {
    NodeList[] components = findComponents(graph);
    if (components.length < 2) {
      return canLayoutCore(graph);
    }
    for (int i = 0; i < components.length; i++) {
      GraphHider hider = hideOthers(graph, components, i);
      boolean result = canLayoutCore(graph);
      // The graph is unhidden before the result is checked, so an early false still leaves the
      // graph whole.
      hider.unhideAll();
      if (!result) {
        return false;
      }
    }
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    NodeList[] components = findComponents(graph);
    if (components.length < 2) {
      doLayoutCore(graph);
      return;
    }
    // Each entry holds the x, y, width and height of one component after its own layout, as bounds
    // returns them.
    double[][] boxes = new double[components.length][];
    double area = 0;
    double maxWidth = 0;
    for (int i = 0; i < components.length; i++) {
      GraphHider hider = hideOthers(graph, components, i);
      doLayoutCore(graph);
      boxes[i] = bounds(graph);
      hider.unhideAll();
      // Each box is counted with the spacing added to its width and height, to estimate the room
      // the packing needs.
      area += (boxes[i][2] + COMPONENT_SPACING) * (boxes[i][3] + COMPONENT_SPACING);
      maxWidth = Math.max(maxWidth, boxes[i][2]);
    }
    // Rows are about 1.5 times the side of a square of that area, but never narrower than the
    // widest component. Example: boxes of 100 x 50 and 60 x 40 give area 120*70 + 80*60 = 13200,
    // whose square root is about 114.9, so the limit is about 172.3.
    double rowLimit = Math.max(maxWidth, 1.5 * Math.sqrt(area));
    double x = 0;
    double y = 0;
    double rowHeight = 0;
    for (int i = 0; i < components.length; i++) {
      // Wraps when the box would pass the limit, but never on an empty row. Continuing the example
      // with both boxes at (10,10) and no grid: the first lands at 0,0 and leaves x = 120 and
      // rowHeight = 50; the second would reach 180 > 172.3, so it starts a new row at y = 70.
      if (x > 0 && x + boxes[i][2] > rowLimit) {
        x = 0;
        y += rowHeight + COMPONENT_SPACING;
        rowHeight = 0;
      }
      // The offsets move the box's upper left corner to the cursor, rounded up to the grid, so the
      // box may land a little right of or below the cursor.
      double dx = snap(x - boxes[i][0]);
      double dy = snap(y - boxes[i][1]);
      move(graph, components[i], dx, dy);
      // The cursor and the row height use the snapped position, not the intended one, so later
      // boxes still keep the spacing.
      x = boxes[i][0] + dx + boxes[i][2] + COMPONENT_SPACING;
      rowHeight = Math.max(rowHeight, boxes[i][1] + dy + boxes[i][3] - y);
    }
  }

  /**
   * Rounds toward positive infinity to a multiple of gridSpacing; with spacing 10, 13 becomes 20
   * and -13 becomes -10.
   */
  private double snap(double d) {
    return gridSpacing > 0 ? Math.ceil(d / gridSpacing) * gridSpacing : d;
  }

  /**
   * Lists come out in the order in which their first node appears in graph.nodes(). Ids from the
   * given provider may be any objects, including null, and nodes with equal ids share one list.
   */
  private NodeList[] findComponents(LayoutGraph graph) {
    Map byId = new HashMap();
    ArrayList result = new ArrayList();
    DataProvider given = graph.getDataProvider(GIVEN_COMPONENT_ID_DPKEY);
    NodeMap compNum = null;
    if (given == null) {
      compNum = graph.createNodeMap();
      GraphConnectivity.connectedComponents(graph, compNum);
    }
    Map idOf = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      idOf.put(nc.node(), given != null ? given.get(nc.node()) : Integer.valueOf(compNum.getInt(nc.node())));
    }
    Map merged = new HashMap();
    if (Grouping.isGrouped(graph)) {
      // a group node and its descendants stay in one component
      Grouping grouping = new Grouping(graph);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node parent = grouping.getParent(nc.node());
        if (parent != grouping.getRoot()) {
          // merged maps an id to the id it was joined to; find follows that chain to the id that
          // now stands for the whole merged set.
          Object a = find(merged, idOf.get(nc.node()));
          Object b = find(merged, idOf.get(parent));
          // A null-safe inequality test; joining an id to itself would make a chain that find
          // never leaves.
          if (a == null ? b != null : !a.equals(b)) {
            merged.put(a, b);
          }
        }
      }
      grouping.dispose();
    }
    // This pass runs after all merges, so each node is listed under its final id, whatever order
    // the group links were seen in.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object id = find(merged, idOf.get(nc.node()));
      NodeList list = (NodeList) byId.get(id);
      if (list == null) {
        list = new NodeList();
        byId.put(id, list);
        result.add(list);
      }
      list.add(nc.node());
    }
    // The map exists only when connectivity was computed here, and it is freed once all ids have
    // been read.
    if (compNum != null) {
      graph.disposeNodeMap(compNum);
    }
    return (NodeList[]) result.toArray(new NodeList[result.size()]);
  }

  private static Object find(Map merged, Object id) {
    while (merged.containsKey(id)) {
      id = merged.get(id);
    }
    return id;
  }

  /**
   * Hides every component except the one at index; the caller must call unhideAll on the returned
   * hider before hiding another component.
   */
  private static GraphHider hideOthers(LayoutGraph graph, NodeList[] components, int index) {
    GraphHider hider = new GraphHider(graph);
    for (int i = 0; i < components.length; i++) {
      if (i != index) {
        hider.hide(components[i]);
      }
    }
    return hider;
  }

  /**
   * x, y, width and height of the visible nodes and bends.
   */
  private static double[] bounds(LayoutGraph graph) {
    // Starts from the first node's box, and bends are then added as points. Labels and edge end
    // points are not included.
    Rectangle2D r = null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Rectangle2D b = new Rectangle2D.Double(graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v));
      if (r == null) {
        r = b;
      } else {
        r.add(b);
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLayout el = graph.getLayout(ec.edge());
      for (int i = 0; i < el.pointCount(); i++) {
        r.add(el.getPoint(i).x, el.getPoint(i).y);
      }
    }
    return new double[]{r.getX(), r.getY(), r.getWidth(), r.getHeight()};
  }

  /**
   * Moves the nodes of a component, the bends of their out-edges and their label data.
   */
  private static void move(LayoutGraph graph, NodeList nodes, double dx, double dy) {
    // Either provider may be absent; moveLabels then does nothing for it.
    DataProvider nodeLabels = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    DataProvider edgeLabels = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      graph.setLocation(v, graph.getX(v) + dx, graph.getY(v) + dy);
      moveLabels(nodeLabels, v, dx, dy);
      // Bends move when their source node is visited, so an edge inside the component is shifted
      // exactly once. End points stay as they are because EdgeLayout keeps them relative to the
      // node centers, which have already moved.
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        EdgeLayout el = graph.getLayout(e);
        for (int i = 0; i < el.pointCount(); i++) {
          el.setPoint(i, el.getPoint(i).x + dx, el.getPoint(i).y + dy);
        }
        moveLabels(edgeLabels, e, dx, dy);
      }
    }
  }

  private static void moveLabels(DataProvider labels, Object owner, double dx, double dy) {
    // A missing provider, or a null array for the owner, moves nothing.
    LabelLayoutData[] data = labels != null ? (LabelLayoutData[]) labels.get(owner) : null;
    for (int i = 0; data != null && i < data.length; i++) {
      data[i].setLocation(data[i].getX() + dx, data[i].getY() + dy);
    }
  }
}
