/*
 * Checks graph algorithms on small graphs whose results are worked out by hand: breadth-first
 * layering in its argument forms, tree recognition, roots and orientation, and node orders with
 * connected components. Every test builds its nodes through the nodes helper, so v[i] is the i-th
 * created node.
 */
package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.Maps;

public class AlgoTest {
  private static Node[] nodes(Graph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    return v;
  }

  @Test
  public void bfsLayersInAllThreeForms() {
    Graph g = new Graph();
    Node[] v = nodes(g, 5);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[3], v[0]);
    // v[4] is isolated
    NodeMap ids = Maps.createHashedNodeMap();
    // From v[1] the edge 0->1 is followed backwards as well, so the layers are {v1}, {v0, v2},
    // {v3}; v[4] is never reached and reads -1.
    NodeList[] layers = Bfs.getLayers(g, new NodeList(v[1]), ids);
    assertEquals(3, layers.length);
    assertEquals(2, layers[1].size());
    assertEquals(2, ids.getInt(v[3]));
    assertEquals(-1, ids.getInt(v[4]));
    // Following only out-edges from v[0] and stopping after 2 layers gives {v0} and {v1}.
    layers = Bfs.getLayers(g, new NodeList(v[0]), true, Maps.createHashedNodeMap(), 2);
    assertEquals(2, layers.length);
    assertSame(v[1], layers[1].firstNode());
    // Byte 1 walks in-edges here, v1 <- v0 <- v3. The reused ids map reads -1 for v[2], which the
    // first call had put in layer 1.
    layers = Bfs.getLayers(g, new NodeList(v[1]), (byte) 1, ids, 0);
    assertEquals(3, layers.length);
    assertSame(v[3], layers[2].firstNode());
    assertEquals(-1, ids.getInt(v[2]));
    // A limit of 1 leaves only the start layer, while the 0 above limited nothing.
    layers = Bfs.getLayers(g, new NodeList(v[1]), false, ids, 1);
    assertEquals(1, layers.length);
  }

  @Test
  public void treesRootsCentresAndDirection() {
    Graph g = new Graph();
    // An empty graph counts as a tree.
    assertTrue(Trees.isTree(g));
    // path 0-1-2-3-4 with a branch 2-5, some edges pointing towards 0
    Node[] v = nodes(g, 6);
    g.createEdge(v[1], v[0]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[3], v[2]);
    g.createEdge(v[3], v[4]);
    g.createEdge(v[5], v[2]);
    assertTrue(Trees.isTree(g));
    assertSame(v[1], Trees.getRoot(g));
    assertSame(v[2], Trees.getCenterRoot(g));
    assertSame(v[2], Trees.getWeightedCenterNode(g));
    EdgeList reversed = Trees.directTree(g);
    // Two edges had to turn. Afterwards every edge target has in-degree 1, so all edges lead away
    // from a single root.
    assertEquals(2, reversed.size());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertEquals(1, ec.edge().target().inDegree());
    }
    // The leaves v[0], v[4] and v[5] are the nodes of degree one.
    assertEquals(3, Trees.getLeafNodes(g, true).size());
    g.createEdge(v[4], v[0]);
    assertFalse(Trees.isTree(g));
    // Six nodes give a spanning tree of 5 edges, even though 4->0 closed a cycle.
    assertEquals(5, SpanningTrees.uniform(g).size());
  }

  @Test
  public void ordersAndComponents() {
    Graph g = new Graph();
    Node[] v = nodes(g, 4);
    g.createEdge(v[2], v[0]);
    g.createEdge(v[0], v[1]);
    int[] order = new int[4];
    assertTrue(NodeOrders.topological(g, order));
    assertTrue(order[2] < order[0] && order[0] < order[1]);
    NodeOrders.dfsCompletion(g, order);
    // Completion finishes v[1] before v[0] before v[2], the reverse of the topological order.
    assertTrue(order[1] < order[0] && order[0] < order[2]);
    NodeMap comp = g.createNodeMap();
    assertEquals(2, GraphConnectivity.connectedComponents(g, comp));
    assertEquals(comp.getInt(v[1]), comp.getInt(v[2]));
    // The components are {v0, v1, v2} and {v3}; numbering starts at 0 with the component of v[0].
    assertEquals(1, comp.getInt(v[3]));
    g.createEdge(v[1], v[2]);
    // 1->2 closes the cycle 2->0->1->2, so no topological order exists.
    assertFalse(NodeOrders.topological(g, order));
    // v[3] has degree 0, the smallest, and comes first.
    assertSame(v[3], Sorting.sortNodesByDegree(g)[0]);
  }
}
