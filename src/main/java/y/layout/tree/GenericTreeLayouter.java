package y.layout.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeHalo;
import y.layout.grouping.Grouping;
import y.util.DataProviderAdapter;
import y.util.GraphHider;
import y.util.Maps;

/**
 * A tree layouter that places each subtree through the {@link NodePlacer} of its root. It checks
 * the tree, directs the edges away from the root, runs the placers' processors, sorts the children,
 * assigns the ports and then places the subtrees bottom-up, each as a {@link SubtreeShape}.
 * Afterwards it restores the edges.
 * <p>
 * Plain stand-ins, kept to what the callers need: parents that share the same children
 * (multi-parent trees) are placed as one block and then put side by side in it; group nodes take
 * no part in the placement and are fitted around their content afterwards, so they may overlap
 * other nodes; the labels of a node's in-edge are stacked above the node.
 * </p>
 */
public class GenericTreeLayouter extends CanonicMultiStageLayouter {
  /** Key of the provider of each node's {@link NodePlacer}; without one a default placer is used. */
  public static final Object NODE_PLACER_DPKEY = "y.layout.tree.GenericTreeLayouter.NODE_PLACER_DPKEY";
  /** Key of the provider of each node's comparator of its out-edges; without one the placer's. */
  public static final Object CHILD_COMPARATOR_DPKEY =
      "y.layout.tree.GenericTreeLayouter.CHILD_COMPARATOR_DPKEY";
  /** Key of the provider of each node's {@link PortAssignment}; without one ports are centred. */
  public static final Object PORT_ASSIGNMENT_DPKEY =
      "y.layout.tree.GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY";
  /** Key of the provider of the {@link MultiParentDescriptor} for a parent of shared children. */
  public static final Object MULTI_PARENT_DESCRIPTOR_DPKEY =
      "y.layout.tree.GenericTreeLayouter.MULTI_PARENT_DESCRIPTOR_DPKEY";

  private static final double FOREST_SPACING = 20.0d;
  private static final double GROUP_INSET = 15.0d;

  /** The graph of the current run. */
  protected LayoutGraph graph;

  private boolean multiParentAllowed;
  private boolean integratedEdgeLabeling;
  private boolean integratedNodeLabeling;
  private boolean groupingSupported = true;

  private DataMap placers;
  private NodePlacer defaultPlacer;
  private NodeMap connectors;
  private NodeMap nodeShapes;
  private NodeMap subtreeShapes;
  private DataProvider nodeShapeProvider;
  private List labelSlots;

  public GenericTreeLayouter() {
    setGroupNodeHidingEnabled(!groupingSupported);
  }

  public void setMultiParentAllowed(boolean multiParentAllowed) {
    this.multiParentAllowed = multiParentAllowed;
  }

  /**
   * Specifies whether the labels of each node's in-edge get space above the node and are placed
   * there.
   */
  public void setIntegratedEdgeLabeling(boolean integratedEdgeLabeling) {
    this.integratedEdgeLabeling = integratedEdgeLabeling;
  }

  /** Specifies whether node labels are part of the node shapes. */
  public void setIntegratedNodeLabeling(boolean integratedNodeLabeling) {
    this.integratedNodeLabeling = integratedNodeLabeling;
  }

  /** Specifies whether group nodes are kept out of the tree and fitted around their content. */
  public void setGroupingSupported(boolean groupingSupported) {
    this.groupingSupported = groupingSupported;
    setGroupNodeHidingEnabled(!groupingSupported);
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return isForest(graph, groupingSupported, multiParentAllowed);
  }

  public void doLayoutCore(LayoutGraph graph) {
    this.graph = graph;
    final Grouping grouping = groupingSupported && Grouping.isGrouped(graph) ? new Grouping(graph) : null;
    final GraphHider groupHider = hideGroupNodes(graph, grouping);
    final EdgeList flipped = findEdgesToReverse(graph, multiParentAllowed);
    if (flipped == null) {
      groupHider.unhideAll();
      throw new WrongGraphStructure("Graph is not a tree");
    }
    for (EdgeCursor ec = flipped.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }
    final GraphHider parentHider = new GraphHider(graph);
    final NodeMap keys = Maps.createHashedNodeMap();
    final List blocks = multiParentAllowed ? contractParents(parentHider, keys) : new ArrayList();

    final DataProvider placerDP = graph.getDataProvider(NODE_PLACER_DPKEY);
    final DataProvider comparatorDP = graph.getDataProvider(CHILD_COMPARATOR_DPKEY);
    final DataProvider portDP = graph.getDataProvider(PORT_ASSIGNMENT_DPKEY);
    placers = Maps.createHashedDataMap();
    defaultPlacer = new DefaultNodePlacer();
    final DataMap ports = Maps.createHashedDataMap();
    final DataMap comparators = Maps.createHashedDataMap();
    final NodeList nodes = new NodeList(graph.nodes());
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      // a block of parents takes the settings of its first parent
      final Node key = keys.get(n) != null ? (Node) keys.get(n) : n;
      final NodePlacer placer = placerDP != null && placerDP.get(key) != null
          ? (NodePlacer) placerDP.get(key) : defaultPlacer;
      placers.set(n, placer);
      final Object cmp = comparatorDP != null ? comparatorDP.get(key) : null;
      comparators.set(n, cmp != null ? cmp : placer.createComparator());
      ports.set(n, portDP != null ? portDP.get(key) : null);
    }
    final List processors = new ArrayList();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      final Processor p = placer(nc.node()).createProcessor(this, graph, nc.node());
      if (p != null) {
        processors.add(p);
      }
    }
    for (int i = 0; i < processors.size(); i++) {
      ((Processor) processors.get(i)).preProcess(placers, ports, comparators);
    }

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      if (comparators.get(n) != null) {
        n.sortOutEdges((Comparator) comparators.get(n));
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getLayout(ec.edge()).clearPoints();
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      if (ports.get(n) != null) {
        ((PortAssignment) ports.get(n)).assignPorts(graph, n);
      } else {
        for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
          graph.setSourcePointRel(ec.edge(), new YPoint(0, 0));
        }
        for (EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
          graph.setTargetPointRel(ec.edge(), new YPoint(0, 0));
        }
      }
    }
    connectors = Maps.createHashedNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      placer(nc.node()).determineChildConnectors(nc.node(), connectors);
    }

    labelSlots = new ArrayList();
    nodeShapes = Maps.createHashedNodeMap();
    subtreeShapes = Maps.createHashedNodeMap();
    nodeShapeProvider = new DataProviderAdapter() {
      public Object get(Object node) {
        if (nodeShapes.get(node) == null) {
          nodeShapes.set(node, getNodeShape((Node) node));
        }
        return nodeShapes.get(node);
      }
    };
    double x = 0;
    final NodeList roots = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        roots.add(nc.node());
      }
    }
    for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
      final SubtreeShape shape = layoutRoot(nc.node());
      shape.move(x - shape.minX, -shape.minY);
      x = shape.maxX + FOREST_SPACING;
    }

    for (int i = processors.size() - 1; i >= 0; i--) {
      ((Processor) processors.get(i)).postProcess();
    }
    expandParents(blocks, parentHider);
    for (EdgeCursor ec = flipped.edges(); ec.ok(); ec.next()) {
      LayoutTool.reverseEdgeLayout(graph.getLayout(ec.edge()));
      graph.reverseEdge(ec.edge());
    }
    if (integratedEdgeLabeling) {
      // each label goes beside its edge's segment at the node where it meets no node and no other
      // label, or else stays in the place kept for it
      final List boxes = new ArrayList();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        boxes.add(graph.getRectangle(nc.node()));
      }
      final int first = boxes.size();
      for (int i = 0; i < labelSlots.size(); i++) {
        final Object[] slot = (Object[]) labelSlots.get(i);
        final YPoint offset = (YPoint) slot[2];
        boxes.add(new YRectangle(graph.getCenterX((Node) slot[1]) + offset.getX(),
            graph.getCenterY((Node) slot[1]) + offset.getY(), ((LabelLayoutData) slot[0]).getWidth(),
            ((LabelLayoutData) slot[0]).getHeight()));
      }
      for (int i = 0; i < labelSlots.size(); i++) {
        final Object[] slot = (Object[]) labelSlots.get(i);
        final YRectangle kept = (YRectangle) boxes.get(first + i);
        final double[] xs = besideSegment((Edge) slot[3], (Node) slot[1], kept,
            ((Double) slot[4]).doubleValue());
        for (int k = 0; k < xs.length && boxes.get(first + i) == kept; k++) {
          final YRectangle box = new YRectangle(xs[k], kept.y, kept.width, kept.height);
          boolean free = true;
          for (int j = 0; j < boxes.size() && free; j++) {
            free = j == first + i || !YRectangle.intersects(box, (YRectangle) boxes.get(j));
          }
          if (free) {
            boxes.set(first + i, box);
          }
        }
        final YRectangle box = (YRectangle) boxes.get(first + i);
        ((LabelLayoutData) slot[0]).setLocation(box.x, box.y);
      }
    }
    groupHider.unhideAll();
    if (grouping != null) {
      fitGroupNodes(grouping, grouping.getRoot());
      grouping.dispose();
    }
    placers = null;
    defaultPlacer = null;
    connectors = null;
    nodeShapes = null;
    subtreeShapes = null;
    labelSlots = null;
  }

  /**
   * Returns the x values that put the label box the gap beside the edge's segment at the node,
   * whatever its slope, the one nearer to the box first; none if the segment is horizontal.
   */
  private double[] besideSegment(Edge edge, Node node, YRectangle box, double gap) {
    final YPoint[] path = graph.getPath(edge).toArray();
    final YPoint end = edge.target() == node ? path[path.length - 1] : path[0];
    final YPoint other = edge.target() == node ? path[path.length - 2] : path[1];
    final double dx = end.getX() - other.getX();
    final double dy = end.getY() - other.getY();
    if (dy == 0) {
      return new double[0];
    }
    final double atTop = end.getX() + dx * (box.y - end.getY()) / dy;
    final double atBottom = atTop + dx * box.height / dy;
    final double d = gap * Math.sqrt(dx * dx + dy * dy) / Math.abs(dy);
    final double right = Math.max(atTop, atBottom) + d;
    final double left = Math.min(atTop, atBottom) - d - box.width;
    return Math.abs(right - box.x) <= Math.abs(left - box.x)
        ? new double[]{right, left} : new double[]{left, right};
  }

  private NodePlacer placer(Node node) {
    final Object placer = placers.get(node);
    return placer != null ? (NodePlacer) placer : defaultPlacer;
  }

  /**
   * Returns the shape of a node on its own: its box, grown by its halo, with its labels if node
   * labels are integrated and the labels of its in-edge if edge labels are. The connector is the
   * in-port.
   */
  protected SubtreeShape getNodeShape(Node node) {
    final SubtreeShape shape = new SubtreeShape(graph, node);
    final NodeHalo halo = NodeHalo.getHalo(graph, node);
    shape.addBox(graph.getX(node) - halo.left, graph.getY(node) - halo.top,
        graph.getX(node) + graph.getWidth(node) + halo.right,
        graph.getY(node) + graph.getHeight(node) + halo.bottom);
    final DataProvider nodeLabels = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    if (integratedNodeLabeling && nodeLabels != null && nodeLabels.get(node) != null) {
      final LabelLayoutData[] labels = (LabelLayoutData[]) nodeLabels.get(node);
      for (int i = 0; i < labels.length; i++) {
        shape.addBox(labels[i].getX(), labels[i].getY(), labels[i].getX() + labels[i].getWidth(),
            labels[i].getY() + labels[i].getHeight());
      }
    }
    if (integratedEdgeLabeling) {
      new InEdgeLabelSpace(node, graph).reserve(shape, (byte) 0, 2.0d, getLabelSlots());
    }
    return shape;
  }

  /** The list into which the in-edge labels' places are recorded, see {@link InEdgeLabelSpace}. */
  List getLabelSlots() {
    return labelSlots;
  }

  /**
   * Places the subtree of the root bottom-up, each node through its placer, and returns its shape.
   */
  protected SubtreeShape layoutRoot(Node root) {
    final NodeList stack = new NodeList(root);
    final NodeList order = new NodeList();
    while (!stack.isEmpty()) {
      final Node n = stack.popNode();
      order.push(n);
      for (NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
        stack.push(nc.node());
      }
    }
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      subtreeShapes.set(n, placer(n).placeSubtree(nodeShapeProvider, subtreeShapes, graph, n,
          (byte) connectors.getInt(n)));
    }
    return (SubtreeShape) subtreeShapes.get(root);
  }

  /**
   * Returns whether the graph, without its group nodes if grouping is supported, is a forest, or
   * with multiParent a forest once the parents that share the same children count as one node.
   */
  static boolean isForest(LayoutGraph graph, boolean groupingSupported, boolean multiParent) {
    final Grouping grouping = groupingSupported && Grouping.isGrouped(graph) ? new Grouping(graph) : null;
    final GraphHider hider = hideGroupNodes(graph, grouping);
    final boolean result = findEdgesToReverse(graph, multiParent) != null;
    hider.unhideAll();
    if (grouping != null) {
      grouping.dispose();
    }
    return result;
  }

  /**
   * Returns the edges that must be reversed so that all edges point away from the roots, or null
   * if the graph is no forest. With multiParent, the parents that share the same children count
   * as one node, and the edges to those children must already point away from the parents. Each
   * component's root is its first node without in-edges.
   */
  static EdgeList findEdgesToReverse(LayoutGraph graph, boolean multiParent) {
    final NodeMap rep = Maps.createHashedNodeMap();
    final NodeMap members = Maps.createHashedNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      if (multiParent && v.inDegree() > 1 && rep.get(v.firstInEdge().source()) == null) {
        final NodeList parents = parents(v);
        for (NodeCursor pc = parents.nodes(); pc.ok(); pc.next()) {
          for (NodeCursor sc = pc.node().successors(); sc.ok(); sc.next()) {
            if (!sameNodes(parents(sc.node()), parents)) {
              return null;
            }
          }
          rep.set(pc.node(), parents.firstNode());
        }
        members.set(parents.firstNode(), parents);
      }
    }
    final NodeMap set = Maps.createHashedNodeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      if (rep.get(e.source()) != null && rep.get(e.source()) != e.source()) {
        continue;
      }
      final Node s = find(set, vertex(rep, e.source()));
      final Node t = find(set, vertex(rep, e.target()));
      if (s == t) {
        return null;
      }
      set.set(s, t);
    }
    final EdgeList flip = new EdgeList();
    final NodeMap visited = Maps.createHashedNodeMap();
    for (int pass = 0; pass < 2; pass++) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node start = vertex(rep, nc.node());
        if (visited.getBool(start) || pass == 0 && nc.node().inDegree() > 0) {
          continue;
        }
        visited.setBool(start, true);
        final NodeList queue = new NodeList(start);
        while (!queue.isEmpty()) {
          final Node u = queue.popNode();
          final NodeList group = members.get(u) != null ? (NodeList) members.get(u) : new NodeList(u);
          for (NodeCursor gc = group.nodes(); gc.ok(); gc.next()) {
            for (EdgeCursor ec = gc.node().edges(); ec.ok(); ec.next()) {
              final Edge e = ec.edge();
              final Node w = vertex(rep, e.opposite(gc.node()));
              if (!visited.getBool(w)) {
                visited.setBool(w, true);
                queue.add(w);
                if (e.target() == gc.node()) {
                  // edges from shared parents to their children must keep their direction
                  if (rep.get(e.source()) != null) {
                    return null;
                  }
                  flip.add(e);
                }
              }
            }
          }
        }
      }
    }
    return flip;
  }

  private static NodeList parents(Node v) {
    final NodeList parents = new NodeList();
    for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
      parents.add(ec.edge().source());
    }
    return parents;
  }

  private static boolean sameNodes(NodeList a, NodeList b) {
    return a.size() == b.size() && new HashSet(a).containsAll(b);
  }

  private static Node vertex(NodeMap rep, Node v) {
    return rep.get(v) != null ? (Node) rep.get(v) : v;
  }

  private static Node find(NodeMap set, Node v) {
    while (set.get(v) != null) {
      v = (Node) set.get(v);
    }
    return v;
  }

  /**
   * Hides the group nodes with their edges; the returned hider shows them again.
   */
  private static GraphHider hideGroupNodes(LayoutGraph graph, Grouping grouping) {
    final GraphHider hider = new GraphHider(graph);
    if (grouping != null) {
      final NodeList groups = new NodeList();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (grouping.isGroupNode(nc.node())) {
          groups.add(nc.node());
        }
      }
      hider.hide(groups);
    }
    return hider;
  }

  /**
   * Fits each group node below the given one around its children, innermost first. Group nodes
   * take no part in the placement, so they may overlap other nodes.
   */
  private void fitGroupNodes(Grouping grouping, Node parent) {
    for (NodeCursor nc = grouping.getChildren(parent).nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      if (!grouping.isGroupNode(n) || !grouping.hasChildren(n)) {
        continue;
      }
      fitGroupNodes(grouping, n);
      LayoutTool.fitGroupNode(graph, n, grouping.getChildren(n).nodes(), GROUP_INSET);
    }
  }

  /**
   * Replaces each set of parents that share the same children by one block node as wide as the
   * parents side by side and as high as the highest; returns {block, parents, moved edges, their
   * former parent ends} for each and maps each block to its first parent in keys.
   */
  private List contractParents(GraphHider hider, NodeMap keys) {
    final List blocks = new ArrayList();
    final NodeMap done = Maps.createHashedNodeMap();
    final NodeList nodes = new NodeList(graph.nodes());
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      if (v.inDegree() < 2 || done.getBool(v.firstInEdge().source())) {
        continue;
      }
      final NodeList parents = parents(v);
      final MultiParentDescriptor mpd = descriptor(parents.firstNode());
      final Node block = graph.createNode();
      double w = -mpd.getMinimumNodeDistance();
      double h = 0;
      final EdgeList moved = new EdgeList();
      final NodeList ends = new NodeList();
      for (NodeCursor pc = parents.nodes(); pc.ok(); pc.next()) {
        final Node p = pc.node();
        done.setBool(p, true);
        w += graph.getWidth(p) + mpd.getMinimumNodeDistance();
        h = Math.max(h, graph.getHeight(p));
        for (EdgeCursor ec = new EdgeList(p.edges()).edges(); ec.ok(); ec.next()) {
          final Edge e = ec.edge();
          if (e.target() == p) {
            graph.changeEdge(e, e.source(), block);
          } else if (p == parents.firstNode()) {
            graph.changeEdge(e, block, e.target());
          } else {
            continue;
          }
          moved.add(e);
          ends.add(p);
        }
      }
      graph.setSize(block, w, h);
      hider.hide(parents);
      keys.set(block, parents.firstNode());
      blocks.add(new Object[]{block, parents, moved, ends});
    }
    return blocks;
  }

  private MultiParentDescriptor descriptor(Node parent) {
    final DataProvider dp = graph.getDataProvider(MULTI_PARENT_DESCRIPTOR_DPKEY);
    return dp != null && dp.get(parent) != null
        ? (MultiParentDescriptor) dp.get(parent) : new MultiParentDescriptor();
  }

  /**
   * Puts the parents side by side into the place of their block and routes the edges to their
   * children through a bus below the block.
   */
  private void expandParents(List blocks, GraphHider hider) {
    hider.unhideAll();
    for (int i = 0; i < blocks.size(); i++) {
      final Object[] entry = (Object[]) blocks.get(i);
      final Node block = (Node) entry[0];
      final NodeList parents = (NodeList) entry[1];
      final MultiParentDescriptor mpd = descriptor(parents.firstNode());
      double x = graph.getX(block);
      for (NodeCursor pc = parents.nodes(); pc.ok(); pc.next()) {
        final Node p = pc.node();
        graph.setLocation(p, x, graph.getY(block)
            + (graph.getHeight(block) - graph.getHeight(p)) * mpd.getVerticalAlignment());
        x += graph.getWidth(p) + mpd.getMinimumNodeDistance();
      }
      final NodeCursor ends = ((NodeList) entry[3]).nodes();
      for (EdgeCursor ec = ((EdgeList) entry[2]).edges(); ec.ok(); ec.next(), ends.next()) {
        final Edge e = ec.edge();
        if (e.target() == block) {
          graph.changeEdge(e, e.source(), ends.node());
          graph.setTargetPointRel(e, new YPoint(0, 0));
        } else {
          graph.changeEdge(e, ends.node(), e.target());
        }
      }
      final double busY = graph.getY(block) + graph.getHeight(block) + mpd.getMinimumBusDistance();
      for (NodeCursor pc = parents.nodes(); pc.ok(); pc.next()) {
        for (EdgeCursor ec = pc.node().outEdges(); ec.ok(); ec.next()) {
          final Edge e = ec.edge();
          final EdgeLayout el = graph.getLayout(e);
          el.clearPoints();
          el.setSourcePoint(new YPoint(0, 0));
          el.setTargetPoint(new YPoint(0, 0));
          if (mpd.getEdgeStyle() == 1 && graph.getCenterX(pc.node()) != graph.getCenterX(e.target())) {
            el.addPoint(graph.getCenterX(pc.node()), busY);
            el.addPoint(graph.getCenterX(e.target()), busY);
          }
        }
      }
      graph.removeNode(block);
    }
  }

  /**
   * The space a placed subtree takes: a set of boxes, some of them lines, together with the
   * connector, where the edge from the parent enters the subtree, and the route from there to the
   * in-port of the subtree's root. Moving the shape moves its nodes and the bends of its edges.
   */
  public static class SubtreeShape {
    final LayoutGraph graph;
    final Node root;
    /** Boxes as {minX, minY, maxX, maxY}. */
    final List boxes = new ArrayList();
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    /** The bounds of the node shape: boxes added before anything is merged in. */
    final double[] nodeBox = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    double cx;
    double cy;
    /** The connector's places after the in-port, as {x, y}, the one nearest to the in-port first. */
    private final List route = new ArrayList();
    private final NodeList nodes = new NodeList();
    private final List edges = new ArrayList();
    private boolean merged;

    /**
     * Creates the shape of the node's bare box, with the connector at its in-port.
     */
    SubtreeShape(LayoutGraph graph, Node root) {
      this.graph = graph;
      this.root = root;
      nodes.add(root);
      addBox(graph.getX(root), graph.getY(root), graph.getX(root) + graph.getWidth(root),
          graph.getY(root) + graph.getHeight(root));
      final YPoint port = root.firstInEdge() != null
          ? graph.getTargetPointAbs(root.firstInEdge()) : graph.getCenter(root);
      cx = port.getX();
      cy = port.getY();
    }

    void addBox(double x1, double y1, double x2, double y2) {
      boxes.add(new double[]{x1, y1, x2, y2});
      minX = Math.min(minX, x1);
      minY = Math.min(minY, y1);
      maxX = Math.max(maxX, x2);
      maxY = Math.max(maxY, y2);
      if (!merged) {
        nodeBox[0] = minX;
        nodeBox[1] = minY;
        nodeBox[2] = maxX;
        nodeBox[3] = maxY;
      }
    }

    void moveConnector(double x, double y) {
      if (x != cx || y != cy) {
        cx = x;
        cy = y;
        route.add(new double[]{x, y});
      }
    }

    void merge(SubtreeShape child) {
      merged = true;
      for (int i = 0; i < child.boxes.size(); i++) {
        final double[] b = (double[]) child.boxes.get(i);
        addBox(b[0], b[1], b[2], b[3]);
      }
      nodes.addAll(child.nodes);
      edges.addAll(child.edges);
    }

    void move(double dx, double dy) {
      for (int i = 0; i < boxes.size(); i++) {
        final double[] b = (double[]) boxes.get(i);
        b[0] += dx;
        b[1] += dy;
        b[2] += dx;
        b[3] += dy;
      }
      minX += dx;
      minY += dy;
      maxX += dx;
      maxY += dy;
      nodeBox[0] += dx;
      nodeBox[1] += dy;
      nodeBox[2] += dx;
      nodeBox[3] += dy;
      cx += dx;
      cy += dy;
      for (int i = 0; i < route.size(); i++) {
        final double[] p = (double[]) route.get(i);
        p[0] += dx;
        p[1] += dy;
      }
      for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        graph.setLocation(nc.node(), graph.getX(nc.node()) + dx, graph.getY(nc.node()) + dy);
      }
      for (int i = 0; i < edges.size(); i++) {
        final EdgeLayout el = (EdgeLayout) edges.get(i);
        for (int j = 0; j < el.pointCount(); j++) {
          el.setPoint(j, el.getPoint(j).getX() + dx, el.getPoint(j).getY() + dy);
        }
      }
    }

    /**
     * Appends the route from the connector to the root's in-port to the edge as bends, and lets
     * the edge's bends move with this shape from now on.
     */
    public void appendTargetPoints(EdgeLayout edgeLayout) {
      for (int i = route.size() - 1; i >= 0; i--) {
        final double[] p = (double[]) route.get(i);
        edgeLayout.addPoint(p[0], p[1]);
      }
      edges.add(edgeLayout);
    }
  }
}
