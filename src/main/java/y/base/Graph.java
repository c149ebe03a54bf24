package y.base;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import y.util.GraphCopier;

/**
 * A directed graph with linked adjacency lists. Counts, cursors and indices cover the visible
 * elements only; hidden and removed elements answer getGraph() == null.
 */
public class Graph implements GraphInterface {
  public static int z;

  private Node firstNode;
  private Node lastNode;
  private Edge firstEdge;
  private Edge lastEdge;
  private int nodeCount;
  private int edgeCount;
  boolean nodeIndexDirty;
  boolean edgeIndexDirty;
  private final Map dataProviders = new LinkedHashMap();
  private GraphCopier.CopyFactory copyFactory;

  public Graph() {
  }

  /**
   * Creates a copy of the subgraph induced by the nodes of subset, through the copy factory of g.
   */
  public Graph(Graph g, YCursor subset) {
    GraphCopier.CopyFactory f = g.getGraphCopyFactory();
    Map map = new HashMap();
    for (; subset.ok(); subset.next()) {
      Object o = subset.current();
      if (o instanceof Node && !map.containsKey(o)) {
        map.put(o, f.copyNode(this, (Node) o));
      }
    }
    for (Edge e = g.firstEdge; e != null; e = e.next) {
      Node s = (Node) map.get(e.source);
      Node t = (Node) map.get(e.target);
      if (s != null && t != null) {
        f.copyEdge(this, s, t, e);
      }
    }
  }

  public Graph createCopy() {
    GraphCopier.CopyFactory f = getGraphCopyFactory();
    Graph g = f.createGraph();
    new GraphCopier(f).copy(this, g);
    return g;
  }

  public Graph createGraph() {
    return new Graph();
  }

  public GraphCopier.CopyFactory getGraphCopyFactory() {
    if (copyFactory == null) {
      copyFactory = createGraphCopyFactory();
    }
    return copyFactory;
  }

  /**
   * The default factory creates plain copies with createNode/createEdge of the target graph.
   */
  protected GraphCopier.CopyFactory createGraphCopyFactory() {
    return new GraphCopier.CopyFactory() {
      public Node copyNode(Graph g, Node v) {
        return g.createNode();
      }

      public Edge copyEdge(Graph g, Node s, Node t, Edge e) {
        return g.createEdge(s, t);
      }

      public Graph createGraph() {
        return Graph.this.createGraph();
      }

      public void preCopyGraphData(Graph src, Graph dst) {
      }

      public void postCopyGraphData(Graph src, Graph dst, Map nodeMap, Map edgeMap) {
      }
    };
  }

  public int N() {
    return nodeCount;
  }

  public int E() {
    return edgeCount;
  }

  public int nodeCount() {
    return nodeCount;
  }

  public int edgeCount() {
    return edgeCount;
  }

  public boolean isEmpty() {
    return nodeCount == 0;
  }

  public boolean contains(Edge e) {
    return e.graph == this;
  }

  public Node firstNode() {
    return firstNode;
  }

  public Node lastNode() {
    return lastNode;
  }

  public Edge firstEdge() {
    return firstEdge;
  }

  /**
   * A cursor over the nodes; it survives removal or hiding of its current node.
   */
  public NodeCursor nodes() {
    return new NodeWalk();
  }

  /**
   * A cursor over the edges; it survives removal or hiding of its current edge.
   */
  public EdgeCursor edges() {
    return new EdgeWalk();
  }

  public Node[] getNodeArray() {
    Node[] a = new Node[nodeCount];
    int i = 0;
    for (Node v = firstNode; v != null; v = v.next) {
      a[i++] = v;
    }
    return a;
  }

  public Edge[] getEdgeArray() {
    Edge[] a = new Edge[edgeCount];
    int i = 0;
    for (Edge e = firstEdge; e != null; e = e.next) {
      a[i++] = e;
    }
    return a;
  }

  public Node createNode() {
    return new Node(this);
  }

  public Edge createEdge(Node v, Node w) {
    return createEdge(v, null, w, null, 0, 0);
  }

  /**
   * Creates an edge placed relative to e1 in v's out-list and e2 in w's in-list (0 = after,
   * 1 = before).
   */
  public Edge createEdge(Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
    return new Edge(this, v, e1, w, e2, d1, d2);
  }

  void addNode(Node v) {
    linkNode(v, null, 0);
  }

  void addEdge(Edge e, Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
    linkEdge(e, null, 0);
    linkOut(e, v, e1, d1);
    linkIn(e, w, e2, d2);
  }

  /**
   * Inserts v into the node list after (d = 0) or before (d = 1) ref; a null ref means end or front.
   */
  private void linkNode(Node v, Node ref, int d) {
    v.graph = this;
    if (ref == null) {
      ref = d == 0 ? lastNode : firstNode;
    }
    if (ref == null || d == 0) {
      v.prev = ref;
      v.next = ref == null ? null : ref.next;
    } else {
      v.next = ref;
      v.prev = ref.prev;
    }
    if (v.prev == null) {
      firstNode = v;
    } else {
      v.prev.next = v;
    }
    if (v.next == null) {
      lastNode = v;
      v.index = nodeCount;
    } else {
      v.next.prev = v;
      nodeIndexDirty = true;
    }
    nodeCount++;
  }

  private void linkEdge(Edge e, Edge ref, int d) {
    e.graph = this;
    if (ref == null) {
      ref = d == 0 ? lastEdge : firstEdge;
    }
    if (ref == null || d == 0) {
      e.prev = ref;
      e.next = ref == null ? null : ref.next;
    } else {
      e.next = ref;
      e.prev = ref.prev;
    }
    if (e.prev == null) {
      firstEdge = e;
    } else {
      e.prev.next = e;
    }
    if (e.next == null) {
      lastEdge = e;
      e.index = edgeCount;
    } else {
      e.next.prev = e;
      edgeIndexDirty = true;
    }
    edgeCount++;
  }

  private static void linkOut(Edge e, Node v, Edge ref, int d) {
    e.source = v;
    if (ref == null) {
      ref = d == 0 ? v.lastOut : v.firstOut;
    }
    if (ref == null) {
      e.prevOut = e.nextOut = null;
      v.firstOut = v.lastOut = e;
    } else if (d == 0) {
      e.prevOut = ref;
      e.nextOut = ref.nextOut;
      if (ref.nextOut == null) {
        v.lastOut = e;
      } else {
        ref.nextOut.prevOut = e;
      }
      ref.nextOut = e;
    } else {
      e.nextOut = ref;
      e.prevOut = ref.prevOut;
      if (ref.prevOut == null) {
        v.firstOut = e;
      } else {
        ref.prevOut.nextOut = e;
      }
      ref.prevOut = e;
    }
    v.outDeg++;
  }

  private static void linkIn(Edge e, Node w, Edge ref, int d) {
    e.target = w;
    if (ref == null) {
      ref = d == 0 ? w.lastIn : w.firstIn;
    }
    if (ref == null) {
      e.prevIn = e.nextIn = null;
      w.firstIn = w.lastIn = e;
    } else if (d == 0) {
      e.prevIn = ref;
      e.nextIn = ref.nextIn;
      if (ref.nextIn == null) {
        w.lastIn = e;
      } else {
        ref.nextIn.prevIn = e;
      }
      ref.nextIn = e;
    } else {
      e.nextIn = ref;
      e.prevIn = ref.prevIn;
      if (ref.prevIn == null) {
        w.firstIn = e;
      } else {
        ref.prevIn.nextIn = e;
      }
      ref.prevIn = e;
    }
    w.inDeg++;
  }

  /**
   * Takes e out of its adjacency lists; e keeps its own links so cursors on it can go on.
   */
  private static void unlinkAdj(Edge e) {
    Node v = e.source;
    if (e.prevOut == null) {
      v.firstOut = e.nextOut;
    } else {
      e.prevOut.nextOut = e.nextOut;
    }
    if (e.nextOut == null) {
      v.lastOut = e.prevOut;
    } else {
      e.nextOut.prevOut = e.prevOut;
    }
    v.outDeg--;
    Node w = e.target;
    if (e.prevIn == null) {
      w.firstIn = e.nextIn;
    } else {
      e.prevIn.nextIn = e.nextIn;
    }
    if (e.nextIn == null) {
      w.lastIn = e.prevIn;
    } else {
      e.nextIn.prevIn = e.prevIn;
    }
    w.inDeg--;
  }

  private void unlinkEdge(Edge e) {
    unlinkAdj(e);
    if (e.prev == null) {
      firstEdge = e.next;
    } else {
      e.prev.next = e.next;
    }
    if (e.next == null) {
      lastEdge = e.prev;
    } else {
      e.next.prev = e.prev;
    }
    e.graph = null;
    edgeCount--;
    edgeIndexDirty = true;
  }

  private void unlinkNode(Node v) {
    while (v.firstOut != null) {
      unlinkEdge(v.firstOut);
    }
    while (v.firstIn != null) {
      unlinkEdge(v.firstIn);
    }
    if (v.prev == null) {
      firstNode = v.next;
    } else {
      v.prev.next = v.next;
    }
    if (v.next == null) {
      lastNode = v.prev;
    } else {
      v.next.prev = v.prev;
    }
    v.graph = null;
    nodeCount--;
    nodeIndexDirty = true;
  }

  void reindexNodes() {
    int i = 0;
    for (Node v = firstNode; v != null; v = v.next) {
      v.index = i++;
    }
    nodeIndexDirty = false;
  }

  void reindexEdges() {
    int i = 0;
    for (Edge e = firstEdge; e != null; e = e.next) {
      e.index = i++;
    }
    edgeIndexDirty = false;
  }

  /**
   * Removes v together with its edges.
   */
  public void removeNode(Node v) {
    if (v.graph == this) {
      unlinkNode(v);
    }
  }

  public void removeEdge(Edge e) {
    if (e.graph == this) {
      unlinkEdge(e);
    }
  }

  /**
   * Hides e: it leaves counts, cursors and adjacency lists until {@link #unhide(Edge)}.
   */
  public void hide(Edge e) {
    if (e.graph == this) {
      unlinkEdge(e);
    }
  }

  /**
   * Shows a hidden edge again next to the neighbours it had when hidden, where they are still
   * there (exact when hiding is undone in reverse order). Both ends must be visible.
   */
  public void unhide(Edge e) {
    if (e.graph != null) {
      return;
    }
    Edge p = e.prev;
    Edge n = e.next;
    int d = place(p != null && p.graph == this, n != null && n.graph == this, p == null);
    linkEdge(e, d == 0 ? p : d == 1 ? n : null, d & 1);
    p = e.prevOut;
    n = e.nextOut;
    d = place(p != null && p.graph == this && p.source == e.source,
        n != null && n.graph == this && n.source == e.source, p == null);
    linkOut(e, e.source, d == 0 ? p : d == 1 ? n : null, d & 1);
    p = e.prevIn;
    n = e.nextIn;
    d = place(p != null && p.graph == this && p.target == e.target,
        n != null && n.graph == this && n.target == e.target, p == null);
    linkIn(e, e.target, d == 0 ? p : d == 1 ? n : null, d & 1);
  }

  /**
   * 0 = after the old predecessor, 1 = before the old successor, 3 = front, 2 = end.
   */
  private static int place(boolean predLive, boolean succLive, boolean wasFirst) {
    return predLive ? 0 : succLive ? 1 : wasFirst ? 3 : 2;
  }

  /**
   * Hides v together with its visible edges.
   */
  public void hide(Node v) {
    if (v.graph == this) {
      unlinkNode(v);
    }
  }

  /**
   * Shows a hidden node again, without edges, next to its old neighbours where they are still there.
   */
  public void unhide(Node v) {
    if (v.graph == null) {
      Node p = v.prev;
      Node n = v.next;
      int d = place(p != null && p.graph == this, n != null && n.graph == this, p == null);
      linkNode(v, d == 0 ? p : d == 1 ? n : null, d & 1);
    }
  }

  public void reverseEdge(Edge e) {
    changeEdge(e, e.target, e.source);
  }

  /**
   * Moves e to the new ends; it is appended to their lists.
   */
  public void changeEdge(Edge e, Node newSource, Node newTarget) {
    moveEdge(e, newSource, null, 0, newTarget, null, 0);
  }

  /**
   * Moves e to source s and target t, placed relative to sPred in s's out-list and tPred in t's
   * in-list (0 = after, 1 = before; a null reference means end or front).
   */
  public void changeEdge(Edge e, Node s, Edge sPred, int sd, Node t, Edge tPred, int td) {
    moveEdge(e, s, sPred, sd, t, tPred, td);
  }

  private void moveEdge(Edge e, Node s, Edge sPred, int sd, Node t, Edge tPred, int td) {
    if (sPred == e) {
      sPred = e.prevOut != null ? e.prevOut : e.nextOut;
      sd = e.prevOut != null ? 0 : 1;
    }
    if (tPred == e) {
      tPred = e.prevIn != null ? e.prevIn : e.nextIn;
      td = e.prevIn != null ? 0 : 1;
    }
    unlinkAdj(e);
    linkOut(e, s, sPred, sd);
    linkIn(e, t, tPred, td);
  }

  /**
   * Removes all nodes and edges.
   */
  public void clear() {
    while (firstEdge != null) {
      removeEdge(firstEdge);
    }
    while (firstNode != null) {
      removeNode(firstNode);
    }
  }

  /**
   * A new node map; values survive hiding and re-indexing. Unset values read as null/0/false.
   */
  public NodeMap createNodeMap() {
    return new GraphNodeMap();
  }

  public EdgeMap createEdgeMap() {
    return new GraphEdgeMap();
  }

  public void disposeNodeMap(NodeMap map) {
  }

  public void disposeEdgeMap(EdgeMap map) {
  }

  public void addDataProvider(Object key, DataProvider dp) {
    dataProviders.put(key, dp);
  }

  public DataProvider getDataProvider(Object key) {
    return (DataProvider) dataProviders.get(key);
  }

  public void removeDataProvider(Object key) {
    dataProviders.remove(key);
  }

  public Object[] getDataProviderKeys() {
    return dataProviders.keySet().toArray();
  }

  public Iterator nodeObjects() {
    return Arrays.asList(getNodeArray()).iterator();
  }

  public Iterator edgeObjects() {
    return Arrays.asList(getEdgeArray()).iterator();
  }

  public Object getSource(Object e) {
    return ((Edge) e).source;
  }

  public Object getTarget(Object e) {
    return ((Edge) e).target;
  }

  /**
   * No graph listener API exists, so there are never listeners and the fire methods do nothing.
   */
  public boolean hasListeners() {
    return false;
  }

  public void fireGraphEvent(GraphEvent ev) {
  }

  public void firePreEvent() {
  }

  public void firePostEvent() {
  }

  private final class NodeWalk implements NodeCursor {
    private Node v = firstNode;

    public boolean ok() {
      return v != null;
    }

    public void next() {
      do {
        v = v.next;
      } while (v != null && v.graph != Graph.this);
    }

    public Object current() {
      return v;
    }

    public Node node() {
      return v;
    }

    public int size() {
      return nodeCount;
    }

    public void toFirst() {
      v = firstNode;
    }
  }

  private final class EdgeWalk implements EdgeCursor {
    private Edge e = firstEdge;

    public boolean ok() {
      return e != null;
    }

    public void next() {
      do {
        e = e.next;
      } while (e != null && e.graph != Graph.this);
    }

    public Object current() {
      return e;
    }

    public Edge edge() {
      return e;
    }

    public int size() {
      return edgeCount;
    }

    public void toFirst() {
      e = firstEdge;
    }
  }

  /**
   * Hash-backed map for graph elements. Node and edge maps have distinct classes.
   */
  abstract static class ElementMap implements DataMap {
    private final Map values = new HashMap();

    public Object get(Object k) {
      return values.get(k);
    }

    public int getInt(Object k) {
      Object o = values.get(k);
      return o == null ? 0 : ((Number) o).intValue();
    }

    public double getDouble(Object k) {
      Object o = values.get(k);
      return o == null ? 0 : ((Number) o).doubleValue();
    }

    public boolean getBool(Object k) {
      Object o = values.get(k);
      return o != null && ((Boolean) o).booleanValue();
    }

    public void set(Object k, Object v) {
      if (v == null) {
        values.remove(k);
      } else {
        values.put(k, v);
      }
    }

    public void setInt(Object k, int v) {
      values.put(k, Integer.valueOf(v));
    }

    public void setDouble(Object k, double v) {
      values.put(k, Double.valueOf(v));
    }

    public void setBool(Object k, boolean v) {
      values.put(k, Boolean.valueOf(v));
    }
  }

  static final class GraphNodeMap extends ElementMap implements NodeMap {
  }

  static final class GraphEdgeMap extends ElementMap implements EdgeMap {
  }
}
