package y.layout.seriesparallel;

import java.util.ArrayList;
import java.util.List;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.grouping.Grouping;
import y.util.GraphHider;

/**
 * Plain stand-in for a full group handling of the series-parallel layout, which would decompose and
 * place each group's content on its own. Here group nodes with children are hidden while the graph
 * is decomposed and laid out as one flat graph; afterwards each group node is fitted around its
 * children (innermost groups first) with its insets. Nodes outside a group may end up inside its
 * box.
 */
class DecompositionGroups {
  private static final double DEFAULT_INSET = 15;

  private final LayoutContext context;
  private GraphHider hider;
  private final List groups = new ArrayList();
  private final List children = new ArrayList();

  DecompositionGroups(Graph graph, LayoutContext context) {
    this.context = context;
  }

  /**
   * Returns the groups decomposed one by one before the root: none, since the content of all
   * groups is decomposed together with the root.
   */
  static NodeList collectGroups(Grouping grouping) {
    return new NodeList();
  }

  /**
   * Records the groups with children, innermost first, and hides them.
   */
  void prepare(Graph graph, Grouping grouping, NodeList groupList) {
    hider = new GraphHider(graph);
    collect(grouping, grouping.getRoot());
    NodeList hidden = new NodeList();
    for (int i = 0; i < groups.size(); i++) {
      hidden.add(groups.get(i));
    }
    hider.hide(hidden);
  }

  private void collect(Grouping grouping, Node parent) {
    for (NodeCursor nc = grouping.getChildren(parent).nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (grouping.hasChildren(v)) {
        collect(grouping, v);
        groups.add(v);
        children.add(new NodeList(grouping.getChildren(v).nodes()));
      }
    }
  }

  /**
   * Returns the nodes decomposed for the given group: for the root, every node that is no group
   * with children.
   */
  NodeList getChildren(Node group, Grouping grouping) {
    NodeList result = new NodeList();
    for (NodeCursor nc = grouping.getDescendants(group).nodes(); nc.ok(); nc.next()) {
      if (!grouping.hasChildren(nc.node())) {
        result.add(nc.node());
      }
    }
    return result;
  }

  /**
   * Returns the terminal nodes of a group: none, as groups are not decomposed on their own.
   */
  NodeList getTerminalNodes(Node group) {
    return null;
  }

  /**
   * Shows the hidden group nodes again.
   */
  void resetGroups(Graph graph) {
    if (hider != null) {
      hider.unhideAll();
    }
  }

  void release() {
    hider = null;
    groups.clear();
    children.clear();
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
   * Returns the part that lays out the decomposition node; groups need no extra handling there.
   */
  DecompositionNode attach(DecompositionNode node, Node arcNode) {
    return node;
  }

  void expandGroups() {
    resetGroups(null);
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
