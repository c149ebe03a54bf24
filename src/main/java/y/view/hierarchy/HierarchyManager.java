package y.view.hierarchy;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;

/**
 * The nesting of a Graph2D: group nodes whose children lie in the same graph, and folder nodes
 * whose content lies in an inner graph that shares this manager. Nodes of an inner graph have
 * the folder as parent. Entries of removed nodes are ignored.
 */
public class HierarchyManager {
  static final Integer GROUP = Integer.valueOf(1);
  static final Integer FOLDER = Integer.valueOf(2);

  final Graph2D root;
  final Map parents = new WeakHashMap();
  final Map types = new WeakHashMap();
  final Map innerGraphs = new WeakHashMap();
  final Map folderOfGraph = new WeakHashMap();
  final DefaultHierarchyGraphFactory graphFactory = new DefaultHierarchyGraphFactory();

  /**
   * Installs the new manager on the graph.
   */
  public HierarchyManager(Graph2D root) {
    this.root = root;
    root.setHierarchyManager(this);
  }

  /**
   * The manager installed on the graph, or null.
   */
  public static HierarchyManager getInstance(Graph g) {
    return g instanceof Graph2D ? ((Graph2D) g).getHierarchyManager() : null;
  }

  public DefaultHierarchyGraphFactory getGraphFactory() {
    return graphFactory;
  }

  private static boolean alive(Node n) {
    return n != null && n.getGraph() != null;
  }

  public boolean isGroupNode(Node n) {
    return GROUP.equals(types.get(n));
  }

  public boolean isFolderNode(Node n) {
    return FOLDER.equals(types.get(n));
  }

  public boolean isNormalNode(Node n) {
    return types.get(n) == null;
  }

  /**
   * A new group node in g with a realizer from the graph factory.
   */
  public Node createGroupNode(Graph g) {
    Node n = ((Graph2D) g).createNode(graphFactory.createNodeRealizer(false));
    types.put(n, GROUP);
    return n;
  }

  /**
   * A new folder node in g with a realizer from the graph factory and an empty inner graph.
   */
  public Node createFolderNode(Graph g) {
    Node n = ((Graph2D) g).createNode(graphFactory.createNodeRealizer(true));
    convertToFolderNode(n);
    return n;
  }

  /**
   * Makes n a group node (a folder keeps its inner graph only while it is a folder).
   */
  public void convertToGroupNode(Node n) {
    types.put(n, GROUP);
    folderOfGraph.remove(innerGraphs.remove(n));
    setDelegate(n, 0);
  }

  /**
   * Makes n a folder node with an (empty, if new) inner graph.
   */
  public void convertToFolderNode(Node n) {
    types.put(n, FOLDER);
    if (innerGraphs.get(n) == null) {
      Graph2D inner = new Graph2D();
      inner.setHierarchyManager(this);
      innerGraphs.put(n, inner);
      folderOfGraph.put(inner, n);
    }
    setDelegate(n, 1);
  }

  private static void setDelegate(Node n, int i) {
    NodeRealizer r = ((Graph2D) n.getGraph()).getRealizer(n);
    if (r instanceof ProxyShapeNodeRealizer && ((ProxyShapeNodeRealizer) r).realizerCount() > i) {
      ProxyShapeNodeRealizer p = (ProxyShapeNodeRealizer) r;
      p.setRealizerDelegate(p.getRealizer(i));
    }
  }

  /**
   * The inner graph of a folder node, or null.
   */
  public Graph2D getInnerGraph(Node folder) {
    return (Graph2D) innerGraphs.get(folder);
  }

  /**
   * Sets the group node (in the same graph) that contains child; null makes child top level.
   */
  public void setParentNode(Node child, Node parent) {
    if (parent == null) {
      parents.remove(child);
    } else {
      parents.put(child, parent);
    }
  }

  /**
   * The containing group node, the folder of an inner graph, or null at top level.
   */
  public Node getParentNode(Node n) {
    Node p = (Node) parents.get(n);
    if (alive(p)) {
      return p;
    }
    Node f = (Node) folderOfGraph.get(n.getGraph());
    return alive(f) ? f : null;
  }

  /**
   * The direct children of parent; with null, the top level nodes of the root graph.
   */
  public NodeCursor getChildren(Node parent) {
    Graph2D g = parent == null ? root : isFolderNode(parent) ? getInnerGraph(parent) : (Graph2D) parent.getGraph();
    NodeList result = new NodeList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node p = (Node) parents.get(nc.node());
      if (alive(p) ? p == parent : parent == null || isFolderNode(parent)) {
        result.add(nc.node());
      }
    }
    return result.nodes();
  }

  /**
   * Makes a folder a group: the nodes and edges of its inner graph move into the folder's graph,
   * top level ones as children of the group.
   */
  public void openFolder(Node folder) {
    Graph2D inner = getInnerGraph(folder), g = (Graph2D) folder.getGraph();
    convertToGroupNode(folder);
    if (inner == null) {
      return;
    }
    Map copies = new HashMap();
    for (NodeCursor nc = inner.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node(), c = g.createNode(inner.getRealizer(n).createCopy());
      copies.put(n, c);
      if (types.get(n) != null) {
        types.put(c, types.get(n));
      }
      if (innerGraphs.get(n) != null) {
        innerGraphs.put(c, innerGraphs.get(n));
        folderOfGraph.put(innerGraphs.get(n), c);
      }
    }
    for (NodeCursor nc = inner.nodes(); nc.ok(); nc.next()) {
      Node p = (Node) parents.get(nc.node());
      setParentNode((Node) copies.get(nc.node()), p != null && copies.get(p) != null ? (Node) copies.get(p) : folder);
    }
    for (EdgeCursor ec = inner.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      g.createEdge((Node) copies.get(e.source()), (Node) copies.get(e.target()), inner.getRealizer(e).createCopy());
    }
    inner.clear();
  }

  /**
   * Whether the edge connects nodes of different graphs; edges of this manager never do.
   */
  public boolean isInterEdge(Edge e) {
    return false;
  }

  public Node getRealSource(Edge e) {
    return e.source();
  }

  public Node getRealTarget(Edge e) {
    return e.target();
  }
}
