/*
 * Exercises the edge lists of Graph: placing an edge relative to a reference edge, cursors that
 * keep going when their current element is removed, and hiding with GraphHider, which keeps
 * indices dense and map values intact. The outOrder helper turns a node's out-list into a string
 * of target indices, and that string is how edge order is checked.
 */
package y.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.util.GraphHider;
import y.util.Maps;

public class GraphTest {
  /**
   * Each index is a single digit only while the graph has at most ten nodes.
   */
  private static String outOrder(Node v) {
    StringBuffer sb = new StringBuffer();
    for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      sb.append(e.target().index());
    }
    return sb.toString();
  }

  @Test
  public void changeEdgePlacesRelativeToReference() {
    Graph g = new Graph();
    Node r = g.createNode();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    Edge ra = g.createEdge(r, a);
    Edge rb = g.createEdge(r, b);
    Edge rc = g.createEdge(r, c);
    Edge ab = g.createEdge(a, b);
    assertEquals("123", outOrder(r));
    // (lastOutEdge, 0): after the last edge, so ra becomes last; (null, 1) puts it first in b's in-list
    g.changeEdge(ra, r, r.lastOutEdge(), 0, b, null, 1);
    // ra now points at b and sits last, so the targets read b, c, b.
    assertEquals("232", outOrder(r));
    assertSame(ra, b.firstInEdge());
    assertSame(b.lastInEdge(), ab);
    // the reference may be the edge itself: it stays where it is
    g.changeEdge(ra, r, r.lastOutEdge(), 0, b, null, 1);
    assertSame(ra, r.lastOutEdge());
    // before the reference
    g.changeEdge(rc, r, rb, 1, c, null, 0);
    // rc moves before rb, so rc, rb, ra give 3, 2, 2.
    assertEquals("322", outOrder(r));
    Edge nw = g.createEdge(r, rc, a, null, 0, 0);
    // With direction 0 the new edge r->a lands after rc, giving 3, 1, 2, 2.
    assertEquals("3122", outOrder(r));
    // the short form moves to the new ends and appends
    g.changeEdge(rc, a, c);
    // rc leaves r for a, so r keeps nw, rb, ra, and the out-list of a becomes ab, rc.
    assertEquals("122", outOrder(r));
    assertEquals("23", outOrder(a));
    assertEquals(2, a.outDegree());
    assertEquals(3, r.outDegree());
    GraphHider hider = new GraphHider(g);
    hider.hide(rb);
    hider.hide(new NodeList(c));
    hider.hide(ra);
    // With rb and ra hidden, only nw is left at r. unhideAll then restores the earlier order at
    // both r and a.
    assertEquals("1", outOrder(r));
    hider.unhideAll();
    assertEquals("122", outOrder(r));
    assertEquals("23", outOrder(a));
    g.reverseEdge(nw);
    assertSame(a, nw.source());
    // Reversal appends nw to the out-list of a, after ab and rc.
    assertEquals("230", outOrder(a));
    assertSame(nw, a.getEdge(r));
    assertSame(ab, a.getEdgeTo(b));
    // ab runs from a to b only, so b has no edge to a.
    assertNull(b.getEdgeTo(a));
  }

  @Test
  public void cursorsSurviveRemovalOfTheirCurrentElement() {
    Graph g = new Graph();
    Node[] v = new Node[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
    }
    for (int i = 0; i < 4; i++) {
      g.createEdge(v[i], v[(i + 1) % 4]);
      g.createEdge(v[i], v[(i + 2) % 4]);
    }
    int seen = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      seen++;
      if (ec.edge().source() == v[1]) {
        g.removeEdge(ec.edge());
      }
    }
    // All 8 edges are visited although the cursor's current edge was removed twice; the 2
    // out-edges of v[1] go, leaving 6.
    assertEquals(8, seen);
    assertEquals(6, g.E());
    Edge e = v[0].firstOutEdge();
    seen = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      seen++;
      if (nc.node() == v[0] || nc.node() == v[2]) {
        g.removeNode(nc.node());
      }
    }
    assertEquals(4, seen);
    assertEquals(2, g.N());
    // Removing v[0] and v[2] takes their edges too; of the 6 edges only v3->v1 touches neither of
    // them.
    assertEquals(1, g.E());
    assertNull(e.getGraph());
    assertNull(v[0].getGraph());
    assertEquals(0, v[1].index());
    // Indices are renumbered densely: v[1] becomes 0 and v[3] becomes 1.
    assertEquals(1, v[3].index());
    // adjacency cursors too
    Node a = g.createNode();
    for (int i = 0; i < 3; i++) {
      g.createEdge(a, v[3]);
    }
    seen = 0;
    for (EdgeCursor ec = a.outEdges(); ec.ok(); ec.next()) {
      seen++;
      g.removeEdge(ec.edge());
    }
    // Removing each out-edge while walking the out-list of a still visits all 3.
    assertEquals(3, seen);
    g.clear();
    assertTrue(g.isEmpty());
  }

  @Test
  public void hidingKeepsIndicesDenseAndMapValues() {
    Graph g = new Graph();
    NodeMap nm = g.createNodeMap();
    EdgeMap em = g.createEdgeMap();
    Node[] v = new Node[5];
    for (int i = 0; i < 5; i++) {
      v[i] = g.createNode();
      nm.setInt(v[i], 10 + i);
    }
    for (int i = 0; i < 4; i++) {
      em.setDouble(g.createEdge(v[i], v[i + 1]), i + 0.5);
    }
    GraphHider hider = new GraphHider(g);
    // hiding the current element while walking the graph
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (nc.node() == v[1] || nc.node() == v[3]) {
        hider.hide(new NodeList(nc.node()));
      }
    }
    assertEquals(3, g.N());
    // Every path edge touches v[1] or v[3], so all 4 edges are hidden with those nodes.
    assertEquals(0, g.E());
    assertNull(v[1].getGraph());
    boolean[] seen = new boolean[3];
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      seen[nc.node().index()] = true;
    }
    // The 3 remaining nodes take indices 0 to 2.
    assertTrue(seen[0] && seen[1] && seen[2]);
    hider.unhideNodes(new NodeList(v[1]), true);
    // Unhiding v[1] together with its edges brings back v0->v1 and v1->v2, whose other ends are
    // visible.
    assertEquals(2, g.E());
    // The index map is backed by an array sized for the 4 nodes visible at this point.
    NodeMap flags = Maps.createIndexNodeMap(new boolean[g.nodeCount()]);
    flags.setBool(v[1], true);
    assertTrue(flags.getBool(v[1]) && !flags.getBool(v[0]));
    hider.unhideAll();
    assertEquals(5, g.N());
    assertEquals(4, g.E());
    // old order and values are back
    for (int i = 0; i < 5; i++) {
      assertEquals(i, v[i].index());
      assertEquals(10 + i, nm.getInt(v[i]));
    }
    // The first out-edge of v[2] is v2->v3, which was given 2 + 0.5.
    assertEquals(2.5, em.getDouble(v[2].firstOutEdge()), 0);
    // A node created after the values were set reads 0 from the map.
    assertEquals(0, nm.getInt(g.createNode()));
    assertNotSame(nm.getClass(), em.getClass());
    assertNotSame(nm.getClass(), Maps.createHashedNodeMap().getClass());
    // hashed maps take any key
    NodeMap hashed = Maps.createHashedNodeMap();
    hashed.setBool(v[0].firstOutEdge(), true);
    assertTrue(hashed.getBool(v[0].firstOutEdge()));
  }
}
