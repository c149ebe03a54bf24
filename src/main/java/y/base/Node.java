package y.base;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A node of a {@link Graph}. Equality is identity.
 */
public class Node {
  Graph graph;
  Node prev;
  Node next;
  int index;
  Edge firstOut;
  Edge lastOut;
  Edge firstIn;
  Edge lastIn;
  int outDeg;
  int inDeg;

  /**
   * Creates a node and inserts it into g.
   */
  protected Node(Graph g) {
    g.addNode(this);
  }

  /**
   * The dense index of this node among the visible nodes of its graph.
   */
  public int index() {
    if (graph != null && graph.nodeIndexDirty) {
      graph.reindexNodes();
    }
    return index;
  }

  /**
   * The owning graph, or null if this node was removed or is hidden.
   */
  public Graph getGraph() {
    return graph;
  }

  public int degree() {
    return inDeg + outDeg;
  }

  public int inDegree() {
    return inDeg;
  }

  public int outDegree() {
    return outDeg;
  }

  public EdgeCursor edges() {
    return new AdjCursor(this, 2, false);
  }

  public EdgeCursor inEdges() {
    return new AdjCursor(this, 1, false);
  }

  public EdgeCursor outEdges() {
    return new AdjCursor(this, 0, false);
  }

  public NodeCursor successors() {
    return new AdjCursor(this, 0, true);
  }

  public NodeCursor neighbors() {
    return new AdjCursor(this, 2, true);
  }

  public Edge firstInEdge() {
    return firstIn;
  }

  public Edge firstOutEdge() {
    return firstOut;
  }

  public Edge lastInEdge() {
    return lastIn;
  }

  public Edge lastOutEdge() {
    return lastOut;
  }

  /**
   * An edge from this node to w, or null.
   */
  public Edge getEdgeTo(Node w) {
    for (Edge e = firstOut; e != null; e = e.nextOut) {
      if (e.target == w) {
        return e;
      }
    }
    return null;
  }

  /**
   * An edge between this node and w in either direction, or null.
   */
  public Edge getEdge(Node w) {
    Edge e = getEdgeTo(w);
    return e != null ? e : w.getEdgeTo(this);
  }

  /**
   * Reorders the out-edges of this node; the comparator compares edges.
   */
  public void sortOutEdges(Comparator c) {
    Edge[] a = new Edge[outDeg];
    int i = 0;
    for (Edge e = firstOut; e != null; e = e.nextOut) {
      a[i++] = e;
    }
    Arrays.sort(a, c);
    Edge p = null;
    for (i = 0; i < a.length; i++) {
      a[i].prevOut = p;
      if (p == null) {
        firstOut = a[i];
      } else {
        p.nextOut = a[i];
      }
      p = a[i];
    }
    if (p != null) {
      p.nextOut = null;
    }
    lastOut = p;
  }

  public String toString() {
    return "node " + index();
  }

  /**
   * Cursor over the adjacency lists; mode 0 = out, 1 = in, 2 = out then in.
   * It tolerates removal or hiding of its current edge.
   */
  static final class AdjCursor implements EdgeCursor, NodeCursor {
    private final Node v;
    private final int mode;
    private final boolean nodes;
    private boolean in;
    private Edge e;

    AdjCursor(Node v, int mode, boolean nodes) {
      this.v = v;
      this.mode = mode;
      this.nodes = nodes;
      toFirst();
    }

    public void toFirst() {
      in = mode == 1;
      e = in ? v.firstIn : v.firstOut;
      if (e == null && mode == 2) {
        in = true;
        e = v.firstIn;
      }
    }

    public boolean ok() {
      return e != null;
    }

    public void next() {
      do {
        e = in ? e.nextIn : e.nextOut;
      } while (e != null && e.graph == null);
      if (e == null && mode == 2 && !in) {
        in = true;
        e = v.firstIn;
      }
    }

    public Object current() {
      return nodes ? e.opposite(v) : e;
    }

    public int size() {
      return mode == 0 ? v.outDeg : mode == 1 ? v.inDeg : v.inDeg + v.outDeg;
    }

    public Edge edge() {
      return e;
    }

    public Node node() {
      return e.opposite(v);
    }
  }
}
