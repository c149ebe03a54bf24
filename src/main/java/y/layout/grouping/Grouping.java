package y.layout.grouping;

import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * The group hierarchy of a graph as read from the <code>GroupingKeys</code> providers when the
 * instance is created. Top level nodes have a virtual root as parent; the root has none.
 */
public class Grouping {
  private final Node root = new Graph().createNode();
  private final DataProvider groupDP;
  private Map parents = new HashMap();
  private Map children = new HashMap();

  public Grouping(Graph graph) {
    groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataProvider idDP = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentDP = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    Map byId = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      byId.put(idDP != null ? idDP.get(nc.node()) : nc.node(), nc.node());
    }
    children.put(root, new NodeList());
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object parentId = parentDP != null ? parentDP.get(nc.node()) : null;
      Node parent = parentId != null ? (Node) byId.get(parentId) : null;
      if (parent == null || parent == nc.node()) {
        parent = root;
      }
      parents.put(nc.node(), parent);
      NodeList list = (NodeList) children.get(parent);
      if (list == null) {
        list = new NodeList();
        children.put(parent, list);
      }
      list.add(nc.node());
    }
  }

  public void dispose() {
    parents = new HashMap();
    children = new HashMap();
  }

  public Node getRoot() {
    return root;
  }

  public Node getParent(Node node) {
    return (Node) parents.get(node);
  }

  /**
   * The direct children in graph order, as a new list.
   */
  public NodeList getChildren(Node group) {
    NodeList list = (NodeList) children.get(group);
    return list != null ? new NodeList(list.nodes()) : new NodeList();
  }

  /**
   * All nodes below the group, level by level.
   */
  public NodeList getDescendants(Node group) {
    NodeList result = getChildren(group);
    for (ListCell cell = result.firstCell(); cell != null; cell = cell.succ()) {
      NodeList list = (NodeList) children.get(cell.getInfo());
      if (list != null) {
        result.addAll(list);
      }
    }
    return result;
  }

  public boolean hasChildren(Node node) {
    NodeList list = (NodeList) children.get(node);
    return list != null && !list.isEmpty();
  }

  public boolean isGroupNode(Node node) {
    return node == root || groupDP != null && groupDP.getBool(node);
  }

  /**
   * True if the three providers that describe a grouping are present.
   */
  public static boolean isGrouped(Graph graph) {
    return graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY) != null;
  }

  /**
   * True if no node has a parent group.
   */
  public static boolean isFlat(Graph graph) {
    if (!isGrouped(graph)) {
      return true;
    }
    Grouping grouping = new Grouping(graph);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (grouping.getParent(nc.node()) != grouping.getRoot()) {
        return false;
      }
    }
    return true;
  }
}
