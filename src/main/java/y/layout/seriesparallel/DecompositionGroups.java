package y.layout.seriesparallel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YInsets;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.grouping.Grouping;
import y.util.GraphHider;

/**
 * Plain stand-in for the group handling of the series-parallel layout. Each group node with
 * children gets a top and a bottom terminal of no size, joined by an edge that stands for the
 * group in the graph around it. An edge that crosses group borders is hidden and replaced by
 * pieces from level to level through the terminals (shared by edges with the same ends); a node
 * of a group's content with no edge from (to) the content hangs from the top (bottom) terminal.
 * So each group's content is decomposed and laid out on its own between its terminals, and the
 * part it forms takes the place of the group's edge around it as one box of the content's size
 * grown by the group's insets, moved there with its content. Afterwards the hidden edges get the
 * joined routes of their pieces, each group node is fitted around its children (innermost groups
 * first) with its insets and the terminals are removed. A grouping whose groups do not form such
 * parts is not series-parallel.
 */
class DecompositionGroups {
  private static final double DEFAULT_INSET = 15;

  private final LayoutContext context;
  private GraphHider hider;
  private final List groups = new ArrayList();
  private final List children = new ArrayList();
  private final Map terminals = new HashMap();
  private final Map topGroups = new HashMap();
  private final Map pieces = new HashMap();
  private final NodeList dummies = new NodeList();

  DecompositionGroups(Graph graph, LayoutContext context) {
    this.context = context;
  }

  /**
   * Returns the groups with children, innermost first; each is decomposed on its own before the
   * root.
   */
  static NodeList collectGroups(Grouping grouping) {
    NodeList result = new NodeList();
    collect(grouping, grouping.getRoot(), result);
    return result;
  }

  private static void collect(Grouping grouping, Node parent, NodeList result) {
    for (NodeCursor nc = grouping.getChildren(parent).nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (grouping.hasChildren(v)) {
        collect(grouping, v, result);
        result.add(v);
      }
    }
  }

  /**
   * Gives each group its terminals, replaces the edges that cross group borders by their pieces
   * and hides the groups and the crossing edges.
   */
  void prepare(Graph graph, Grouping grouping, NodeList groupList) {
    hider = new GraphHider(graph);
    EdgeList edges = new EdgeList(graph.edges());
    for (NodeCursor nc = groupList.nodes(); nc.ok(); nc.next()) {
      Node group = nc.node();
      if (group != grouping.getRoot()) {
        NodeList ends = new NodeList();
        for (int i = 0; i < 2; i++) {
          Node v = graph.createNode();
          if (graph instanceof LayoutGraph) {
            LayoutGraph layoutGraph = (LayoutGraph) graph;
            layoutGraph.setSize(v, 0, 0);
            layoutGraph.setCenter(v, layoutGraph.getCenter(group));
          }
          ends.add(v);
          dummies.add(v);
        }
        graph.createEdge(ends.firstNode(), ends.lastNode());
        groups.add(group);
        children.add(grouping.getChildren(group));
        terminals.put(group, ends);
        topGroups.put(ends.firstNode(), group);
      }
    }
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      NodeList path = path(e.source(), e.target(), grouping);
      if (path.size() > 2) {
        hider.hide(e);
        EdgeList list = new EdgeList();
        for (int i = 1; i < path.size(); i++) {
          Edge piece = ((Node) path.get(i - 1)).getEdgeTo((Node) path.get(i));
          if (piece == null) {
            piece = graph.createEdge((Node) path.get(i - 1), (Node) path.get(i));
            if (context != null) {
              context.setOriginalEdge(piece, e);
            }
          }
          list.add(piece);
        }
        pieces.put(e, list);
      }
    }
    for (int i = 0; i < groups.size(); i++) {
      NodeList ends = (NodeList) terminals.get(groups.get(i));
      for (NodeCursor nc = getChildren((Node) groups.get(i), grouping).nodes(); nc.ok(); nc.next()) {
        if (nc.node().inDegree() == 0) {
          graph.createEdge(ends.firstNode(), nc.node());
        }
        if (nc.node().outDegree() == 0) {
          graph.createEdge(nc.node(), ends.lastNode());
        }
      }
    }
    for (int i = 0; i < groups.size(); i++) {
      hider.hide((Node) groups.get(i));
    }
  }

  /**
   * The nodes an edge from u to v passes from level to level: u, the bottom terminals of the
   * groups around u but not v, the top terminals of the groups around v but not u, and v.
   */
  private NodeList path(Node u, Node v, Grouping grouping) {
    NodeList result = new NodeList(u);
    for (Node g = grouping.getParent(u); !encloses(g, v, grouping); g = grouping.getParent(g)) {
      result.add(((NodeList) terminals.get(g)).lastNode());
    }
    NodeList lower = new NodeList(v);
    for (Node g = grouping.getParent(v); !encloses(g, u, grouping); g = grouping.getParent(g)) {
      lower.addFirst(((NodeList) terminals.get(g)).firstNode());
    }
    result.addAll(lower);
    return result;
  }

  private static boolean encloses(Node group, Node v, Grouping grouping) {
    for (Node p = grouping.getParent(v); p != null; p = grouping.getParent(p)) {
      if (p == group) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the nodes decomposed for the given group (or the root): its children, each group
   * among them given by its terminals.
   */
  NodeList getChildren(Node group, Grouping grouping) {
    NodeList result = new NodeList();
    for (NodeCursor nc = grouping.getChildren(group).nodes(); nc.ok(); nc.next()) {
      NodeList ends = (NodeList) terminals.get(nc.node());
      if (ends != null) {
        result.addAll(ends);
      } else {
        result.add(nc.node());
      }
    }
    return result;
  }

  /**
   * Returns the top and bottom terminal of a group, or null for the root.
   */
  NodeList getTerminalNodes(Node group) {
    return (NodeList) terminals.get(group);
  }

  /**
   * Removes the terminals with their pieces and shows the groups and crossing edges again.
   */
  void resetGroups(Graph graph) {
    for (NodeCursor nc = dummies.nodes(); nc.ok(); nc.next()) {
      graph.removeNode(nc.node());
    }
    dummies.clear();
    if (hider != null) {
      hider.unhideAll();
    }
  }

  void release() {
    hider = null;
    groups.clear();
    children.clear();
    terminals.clear();
    topGroups.clear();
    pieces.clear();
    dummies.clear();
  }

  /**
   * Prepares the graph for the layout: labelled edges get their holder nodes.
   */
  void prepare() {
    context.createEdgeHolders();
  }

  void setRoot(Graph arc, Node root) {
    context.setRoot(root);
  }

  /**
   * Hooks around the sorting of out-edges; nothing needs to be shown or hidden for it here.
   */
  void startSubtree() {
  }

  void finishSubtree() {
  }

  /**
   * Returns the part that lays out the decomposition node. The topmost part between the terminals
   * of a group is grown by the group's insets, so the group box fits around its content.
   */
  DecompositionNode attach(final DecompositionNode node, Node arcNode) {
    DecompositionInfo info = context.getInfo(arcNode);
    DecompositionInfo parent = arcNode.inDegree() > 0 ? context.getInfo(arcNode.firstInEdge().source()) : null;
    final Node group = (Node) topGroups.get(info.getGraph());
    if (group == null || info.getEdgeIndex() != getTerminalNodes(group).lastNode()
        || parent != null && parent.getGraph() == info.getGraph() && parent.getEdgeIndex() == info.getEdgeIndex()) {
      return node;
    }
    return new DecompositionNode() {
      public NodeState layout(Node arcNode, LayoutContext context) {
        NodeState state = node.layout(arcNode, context);
        YInsets insets = LayoutTool.getGroupInsets(context.getLayoutGraph(), group, DEFAULT_INSET);
        state.include(state.getMinX() - insets.left, state.getExtentLeft() - insets.top,
            state.getMaxX() - state.getMinX() + insets.left + insets.right,
            state.getExtentRight() - state.getExtentLeft() + insets.top + insets.bottom);
        return state;
      }
    };
  }

  /**
   * Gives each crossing edge the joined route of its pieces, through the terminals between them.
   */
  void expandGroups() {
    LayoutGraph graph = context.getLayoutGraph();
    for (Iterator it = pieces.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      EdgeList list = (EdgeList) entry.getValue();
      EdgeLayout el = graph.getEdgeLayout(entry.getKey());
      el.clearPoints();
      el.setSourcePoint(graph.getEdgeLayout(list.first()).getSourcePoint());
      el.setTargetPoint(graph.getEdgeLayout(list.last()).getTargetPoint());
      for (EdgeCursor ec = list.edges(); ec.ok(); ec.next()) {
        Edge piece = ec.edge();
        if (piece != list.first()) {
          el.addPoint(graph.getCenterX(piece.source()), graph.getCenterY(piece.source()));
        }
        EdgeLayout pl = graph.getEdgeLayout(piece);
        for (int i = 0; i < pl.pointCount(); i++) {
          el.addPoint(pl.getPoint(i).getX(), pl.getPoint(i).getY());
        }
      }
    }
  }

  /**
   * Fits each group node around its children, innermost groups first.
   */
  void collapseGroups(LayoutGraph graph, LayoutContext context) {
    for (int i = 0; i < groups.size(); i++) {
      LayoutTool.fitGroupNode(graph, (Node) groups.get(i), ((NodeList) children.get(i)).nodes(), DEFAULT_INSET);
    }
  }
}
