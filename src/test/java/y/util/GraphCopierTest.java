/*
 * Tests graph copying through a factory that logs each call, and switching between graph
 * partitions. The copy test checks the call order of a full copy, of a node and edge subset, and
 * of the subset copy constructor, and that the source stays unchanged; the partition test shows
 * each partition in turn, then restores everything.
 */
package y.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;

public class GraphCopierTest {
  /**
   * Logs the factory calls; creates elements through the protected constructors, as y.view does.
   */
  static final class LoggingFactory implements GraphCopier.CopyFactory {
    /**
     * Gets '<' for preCopyGraphData, 'n' per copied node, 'e' per copied edge and '>' for
     * postCopyGraphData, so the string records both the calls and their order.
     */
    final StringBuffer log = new StringBuffer();
    /**
     * The source-to-copy node map last passed to postCopyGraphData; the tests look up the copies
     * of source nodes through it.
     */
    Map nodeMap;

    public Node copyNode(Graph g, Node v) {
      log.append('n');
      return new Node(g) {
      };
    }

    public Edge copyEdge(Graph g, Node s, Node t, Edge e) {
      log.append('e');
      return new Edge(g, s, null, t, null, 0, 0) {
      };
    }

    public Graph createGraph() {
      return new Graph();
    }

    public void preCopyGraphData(Graph src, Graph dst) {
      log.append('<');
    }

    public void postCopyGraphData(Graph src, Graph dst, Map nodes, Map edges) {
      log.append('>');
      nodeMap = nodes;
    }
  }

  /**
   * A graph whose own createNode must not be used while it is copied into.
   */
  static final class StrictGraph extends Graph {
    StrictGraph(Graph g, NodeList subset) {
      // Copies the nodes of the subset and the edges among them; since createNode throws, the copy
      // can only succeed if its nodes come through a copy factory.
      super(g, subset.nodes());
    }

    public Node createNode() {
      throw new IllegalStateException();
    }
  }

  @Test
  public void copiesThroughTheFactoryInOrder() {
    final LoggingFactory f = new LoggingFactory();
    Graph src = new Graph() {
      protected GraphCopier.CopyFactory createGraphCopyFactory() {
        return f;
      }
    };
    Node a = src.createNode();
    Node b = src.createNode();
    Node c = src.createNode();
    Edge ab = src.createEdge(a, b);
    src.createEdge(b, c);
    src.createEdge(c, a);
    Graph dst = new Graph();
    NodeList copies = new GraphCopier(f).copy(src, dst);
    assertEquals("<nnneee>", f.log.toString());
    assertEquals(3, copies.size());
    assertEquals(3, dst.E());
    Node a2 = (Node) f.nodeMap.get(a);
    assertSame(a2, copies.firstNode());
    assertSame(f.nodeMap.get(b), a2.firstOutEdge().target());
    // a node subset with an edge subset: only given edges with both ends copied
    f.log.setLength(0);
    dst = new Graph();
    new GraphCopier(f).copy(src, new NodeList(Arrays.asList(new Node[] {a, b})).nodes(), new EdgeList(src.edges()).edges(), dst);
    // Of the three edges only a->b has both ends in {a, b}, so one edge is copied.
    assertEquals("<nne>", f.log.toString());
    // the copy constructor copies the induced subgraph through the source's factory
    f.log.setLength(0);
    Graph sub = new StrictGraph(src, new NodeList(Arrays.asList(new Node[] {c, a})));
    // No '<' or '>': the copy constructor calls only the node and edge hooks, and c->a is the one
    // edge between c and a.
    assertEquals("nne", f.log.toString());
    assertEquals(2, sub.N());
    assertEquals(1, sub.E());
    assertEquals(1, sub.firstNode().outDegree());
    assertEquals(3, src.createCopy().E());
    assertSame(ab, a.firstOutEdge());
  }

  @Test
  public void partitionsAreShownOneAtATime() {
    Graph g = new Graph();
    NodeMap ids = g.createNodeMap();
    Node[] v = new Node[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
      // Even indexes give partition 0 (v0, v2) and odd ones give partition 1 (v1, v3); the edge
      // v0->v1 joins the two partitions.
      ids.set(v[i], Integer.valueOf(i % 2));
    }
    g.createEdge(v[0], v[2]);
    g.createEdge(v[1], v[3]);
    g.createEdge(v[0], v[1]);
    GraphPartitionManager pm = new GraphPartitionManager(g, ids);
    pm.displayPartition(Integer.valueOf(1));
    assertEquals(2, g.N());
    assertEquals(1, g.E());
    assertSame(v[1], g.firstEdge().source());
    pm.displayPartition(Integer.valueOf(0));
    assertSame(v[0], g.firstEdge().source());
    assertEquals(1, v[2].index());
    pm.unhideAll();
    assertEquals(4, g.N());
    assertEquals(3, g.E());
  }
}
