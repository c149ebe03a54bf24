/*
 * Tests that a copy of a layout graph mirrors the original's nodes, edges, bends, labels and data
 * providers. Changes made on the copy reach the original only on commit, and a sync picks up
 * structural changes made to the original later. One test walks through these steps in order, so
 * each later check depends on the state the earlier ones left.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.geom.OrientedRectangle;
import y.geom.YPoint;

public class CopiedLayoutGraphTest {

  @Test
  public void copiesLayoutAndCommitsChangesBack() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    Edge e = g.createEdge(a, b);
    g.setSize(a, 30, 20);
    g.setLocation(a, 0, 0);
    g.setSize(b, 30, 20);
    g.setLocation(b, 100, 0);
    // One bend at (50, 50), which the copy must carry over.
    g.getLayout(e).addPoint(50, 50);
    NodeLabelLayout label = g.getLabelFactory().createNodeLabelLayout(a, new OrientedRectangle(0, 0, 10, 5));
    g.getLabelFactory().addLabelLayout(a, label);
    NodeMap weights = g.createNodeMap();
    weights.setInt(b, 7);
    g.addDataProvider("weights", weights);

    CopiedLayoutGraph copy = new CopiedLayoutGraph(g);
    Node ca = copy.getCopiedNode(a);
    Node cb = copy.getCopiedNode(b);
    Edge ce = copy.getCopiedEdge(e);
    assertEquals(2, copy.nodeCount());
    assertEquals(ca, ce.source());
    assertEquals(100, copy.getX(cb), 0);
    assertEquals(1, copy.getLayout(ce).pointCount());
    // providers answer through the originals, ids default to the original elements
    assertEquals(7, copy.getDataProvider("weights").getInt(cb));
    assertEquals(b, copy.getDataProvider(Layouter.NODE_ID_DPKEY).get(cb));
    assertEquals(1, copy.getLabelLayout(ca).length);
    // The copied label's feature is the copied node, not the original one.
    assertEquals(ca, copy.getFeature(copy.getLabelLayout(ca)[0]));

    // a layout on the copy leaves the original alone until it is committed
    copy.setLocation(cb, 200, 40);
    copy.getLayout(ce).clearPoints();
    copy.getLayout(ce).addPoint(60, 10);
    copy.getLayout(ce).addPoint(60, 50);
    copy.setSourcePointRel(ce, new YPoint(15, 0));
    // Moves the copied label's anchor to (3, 4); after the commit the original label's anchor x
    // must be 3.
    copy.getLabelLayout(ca)[0].getOrientedBox().setAnchor(3, 4);
    // Before the commit, the original still has b at x = 100.
    assertEquals(100, g.getX(b), 0);
    copy.commitLayoutToOriginalGraph();
    assertEquals(200, g.getX(b), 0);
    assertEquals(40, g.getY(b), 0);
    // The commit replaces the original bend list: two points, with the old (50, 50) gone.
    assertEquals(2, g.getLayout(e).pointCount());
    assertEquals(new YPoint(60, 50), g.getLayout(e).getPoint(1));
    assertEquals(new YPoint(15, 0), g.getSourcePointRel(e));
    assertEquals(3, label.getOrientedBox().getAnchorX(), 0);

    // structure sync drops copies of removed originals and copies new ones
    g.removeNode(a);
    Node c = g.createNode();
    g.createEdge(b, c);
    copy.syncStructure();
    assertEquals(2, copy.nodeCount());
    assertEquals(1, copy.edgeCount());
    // The copy of a has been removed from the copied graph, so it belongs to no graph.
    assertNull(ca.getGraph());
    // The new edge b->c is b's only out edge, and its copy must end at the copy of c.
    assertEquals(copy.getCopiedNode(c), copy.getCopiedEdge(b.firstOutEdge()).target());
  }
}
